/*
 * Base activity that gives every screen a shared lifecycle. onCreate sets the layout, styles the
 * status bar with ImmersionBar and then calls the subclass's initView. An optional title bar can
 * be wired through initTitleView. Each onStart may send the user to a gesture or fingerprint
 * verification screen when the app returns from the background. onDestroy cancels IO work and
 * leaves the event bus.
 */
package com.cydevio.offlineotp.act.base

import android.annotation.TargetApi
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.eightbitlab.rxbus.Bus
import com.gyf.immersionbar.ImmersionBar
import com.cydevio.offlineotp.App
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.FingerVerifyAct
import com.cydevio.offlineotp.act.GestureVerifyAct
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.isUserInit
import com.cydevio.offlineotp.ext.protectType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import org.jetbrains.anko.intentFor

/**
 * 有主Toolbar的基类
 *
 * Activity基类 基于[AppCompatActivity]， 初始化主题等
 *
 */
abstract class BaseAct : AppCompatActivity() {

    /**
     * A coroutine context made of a Job plus the IO dispatcher. onDestroy cancels only its
     * children, so the parent Job stays active.
     */
    val ioCoroutine = Job() + Dispatchers.IO

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun isBlueSytle(): Boolean = true

    abstract fun initView(savedInstanceState: Bundle?)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A layout id of 0 skips setContentView, so a subclass can set its own content. initView
        // still runs afterwards.
        if (getLayoutId() != 0) setContentView(getLayoutId())
        if (isBlueSytle()) {
            ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.colorPrimary).init()
        } else {
            ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.c_f7f9fa).init()
            // The light background needs dark status bar icons. The layout-fullscreen flag also
            // lets content extend under the status bar.
            setAndroidNativeLightStatusBar()
        }
        initView(savedInstanceState)
    }

    /**
     * 状态栏使用深色图标，布局延伸到状态栏下
     */
    @TargetApi(21)
    private fun setAndroidNativeLightStatusBar() {
        val decorView = window.decorView
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    override fun onDestroy() {
        super.onDestroy()
        ioCoroutine.cancelChildren()
        // Drops any event-bus subscriptions registered for this activity, so they do not outlive
        // it.
        Bus.unregister(this)
    }

    /**
     *  设置标题栏
     */
    fun initTitleView(showIcon: Boolean = true, title: Int, @DrawableRes rightIcon: Int = 0) {
        // A title id of 0 becomes null, which leaves the existing title text unchanged.
        initTitleView(showIcon, if (title == 0) null else getString(title), rightIcon)
    }
    /**
     *  设置标题栏
     */
    fun initTitleView(showIcon: Boolean = true, title: String?, @DrawableRes rightIcon: Int = 0) {
        // Layouts without titleRl skip all title setup. Once titleRl exists, the code expects
        // titleTv, titleLeftImg and titleRightImg to exist too.
        if (findViewById<RelativeLayout>(R.id.titleRl) == null) return
        title?.apply {
            findViewById<TextView>(R.id.titleTv).text = this
        }
        if (!showIcon) {
            findViewById<ImageView>(R.id.titleLeftImg).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.titleLeftImg).click {
                titleLeftClick()
            }
        }
        // A rightIcon of 0 hides the right button, so titleRightClick can never fire.
        if (rightIcon == 0) {
            findViewById<ImageView>(R.id.titleRightImg).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.titleRightImg).setImageResource(rightIcon)
            findViewById<ImageView>(R.id.titleRightImg).click {
                titleRightClick()
            }
        }
    }

    open fun titleRightClick() {

    }

    open fun titleLeftClick() {
        finish()
    }

    /**
     * Subclasses return false to skip the verification check in onStart.
     */
    open fun isNeedProtect() = true

    override fun onStart() {
        // The protection check runs before the framework's own onStart.
        protectApp()
        super.onStart()
    }

    ///应用安全校验，
    private fun protectApp() {
        // Verification starts only if protection is set, the user is initialized and the app was
        // in the background. For example, type 3 on return from the background opens
        // FingerVerifyAct.
        if (!isNeedProtect()) return
        val isInitUser = isUserInit()
        val protectType = protectType
        val isBackground = App.instance.isBackGround()
        // 0: 未设置保护, 1: 手势, 2: 指纹, 3: 手势+指纹
        if (protectType != 0 && isBackground && isInitUser) {
            //初始化过用户
            when (protectType) {
                // REORDER_TO_FRONT brings an existing verify screen forward instead of stacking
                // another instance.
                1 -> startActivity(intentFor<GestureVerifyAct>().setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                2, 3 -> startActivity(intentFor<FingerVerifyAct>().setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


}
