/*
 * Turns a pager page's resume and pause into visibility callbacks. onCreateView inflates the
 * subclass's layout and arms isFirstVisible. The next onResume runs onFragmentFirstVisible once,
 * then each onResume reports visible and each onPause reports hidden. newInstance builds a page by
 * reflection and attaches its arguments.
 */
package com.cydevio.offlineotp.fragment.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Page of MainAct's pager. The pager resumes only the current page, so visibility follows
 * onResume/onPause.
 */
abstract class BaseFragment : Fragment() {

    //宿主Activity
    val act: FragmentActivity
        get() = requireActivity()

    private var isFirstVisible = true

    abstract fun getLayoutId(): Int

    /**
     * 第一次可见时调用一次（视图已创建）
     */
    abstract fun onFragmentFirstVisible()

    abstract fun onFragmentVisibleChange(isVisible: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new view needs its first-visible setup again.
        isFirstVisible = true
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onResume() {
        super.onResume()
        // First-visible setup runs before the visible-change call, so that call can rely on it.
        if (isFirstVisible) {
            isFirstVisible = false
            onFragmentFirstVisible()
        }
        onFragmentVisibleChange(true)
    }

    override fun onPause() {
        onFragmentVisibleChange(false)
        super.onPause()
    }

    companion object {
        /**
         * Needs an accessible no-argument constructor, or the reflective call throws.
         */
        fun newInstance(clazz: Class<out BaseFragment>, bundle: Bundle?): BaseFragment {
            return clazz.getDeclaredConstructor().newInstance().apply { arguments = bundle }
        }
    }
}
