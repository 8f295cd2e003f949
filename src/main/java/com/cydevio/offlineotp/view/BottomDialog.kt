/*
 * Shows a full-width dialog pinned to the bottom of the screen, with a cancel label and up to
 * three optional action labels whose texts come from the fragment arguments. onCreateView inflates
 * the layout. onStart runs each time the fragment starts: it reads the arguments, hides each
 * action whose text is null or empty along with its divider, wires the click handlers and styles
 * the window. Actions pass the Dialog to their stored listener, and only cancel dismisses by
 * itself.
 */
package com.cydevio.offlineotp.view

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.click

/**
 * 底部dialog
 *
 * 底部的任一bottom参数为空则在显示时被隐藏
 */
class BottomDialog : DialogFragment() {
    private lateinit var dialogView: View

    /**
     * Listeners default to no-ops, so an action without one does nothing when tapped. None of them
     * dismiss the dialog, so a listener that should close it must call dismiss on the Dialog it
     * receives.
     */
    private var bottom1Listener: (Dialog) -> Unit = { }
    private var bottom2Listener: (Dialog) -> Unit = { }
    var bottom3Listener: (Dialog) -> Unit = { }

    companion object {
        const val CANCEL_KEY = "cancel_key"
        const val BOTTOM1_KEY = "bottom1_key"
        const val BOTTOM2_KEY = "bottom2_key"
        const val BOTTOM3_KEY = "bottom3_key"
    }

    fun setBottom1Listener(listener: (Dialog) -> Unit) {
        bottom1Listener = listener
    }
    fun setBottom2Listener(listener: (Dialog) -> Unit) {
        bottom2Listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The title feature has to be requested before the dialog's content is set, which
        // DialogFragment does after this view is returned.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialogView = inflater.inflate(R.layout.dialog_bottom, container, false)
        return dialogView
    }

    override fun onStart() {
        super.onStart()
        // The default label applies only when the key is absent or maps to null; an empty string
        // stays empty.
        val cancelStr = arguments?.getString(CANCEL_KEY, getString(R.string.cancel))
        val bottom1 = arguments?.getString(BOTTOM1_KEY)
        val bottom2 = arguments?.getString(BOTTOM2_KEY)
        val bottom3 = arguments?.getString(BOTTOM3_KEY)

        val cancelTv = requireView().findViewById<TextView>(R.id.cancelTv)
        val bottom1Tv = requireView().findViewById<TextView>(R.id.bottom1Tv)
        val bottom2Tv = requireView().findViewById<TextView>(R.id.bottom2Tv)
        val bottom3Tv = requireView().findViewById<TextView>(R.id.bottom3Tv)
        val line1 = requireView().findViewById<View>(R.id.line1)
        val line2 = requireView().findViewById<View>(R.id.line2)

        cancelTv.text = cancelStr
        bottom1Tv.visibility = if (bottom1.isNullOrEmpty()) View.GONE else View.VISIBLE
        bottom2Tv.visibility = if (bottom2.isNullOrEmpty()) View.GONE else View.VISIBLE
        bottom3Tv.visibility = if (bottom3.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Each divider follows the action below it: line1 goes with bottom2 and line2 with
        // bottom3. With only bottom1 set, both dividers are hidden.
        line1.visibility = if (bottom2.isNullOrEmpty()) View.GONE else View.VISIBLE
        line2.visibility = if (bottom3.isNullOrEmpty()) View.GONE else View.VISIBLE
        bottom1Tv.text = bottom1
        bottom2Tv.text = bottom2
        bottom3Tv.text = bottom3

        cancelTv.click { dialog!!.dismiss() }
        bottom1Tv.click { bottom1Listener(dialog!!) }
        bottom2Tv.click { bottom2Listener(dialog!!) }
        bottom3Tv.click { bottom3Listener(dialog!!) }

        // 设置宽度为屏宽、靠近屏幕底部。
        val window = dialog?.window
        window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(R.style.bottomDialog)
            val wlp = attributes
            wlp?.gravity = Gravity.BOTTOM
            wlp?.width = resources.displayMetrics.widthPixels
            attributes = wlp
        }
    }
}
