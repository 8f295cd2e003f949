/*
 * Shows a centred message dialog whose message and button labels come from fragment arguments
 * stored under the companion keys. Its two buttons call listeners that callers set beforehand.
 * onCreateView inflates the layout without a title bar. onStart then fills in the texts, wires the
 * clicks and sizes the window, and it repeats this every time the fragment starts.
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
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.click

class CustomDialog : DialogFragment() {

    private lateinit var dialogView: View
    /**
     * Both listeners default to no-ops, so a button with no listener set does nothing; each
     * listener receives the fragment's dialog.
     */
    private var sureListener: (Dialog) -> Unit = {}
    private var cancelListener: (Dialog) -> Unit = {}

    fun setSureListener(listener: (Dialog) -> Unit) {
        sureListener = listener
    }
    fun setCancelListener(listener: (Dialog) -> Unit) {
        cancelListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogView = inflater.inflate(R.layout.dialog_custom, container, false)
        return dialogView
    }

    override fun onStart() {
        super.onStart()
        val msg = arguments?.getString(MSG_KEY)
        val sureText = arguments?.getString(SURE_KEY)
        val cancelText = arguments?.getString(CANCEL_KEY)
        requireView().findViewById<TextView>(R.id.msgTv).text = msg
        // The cancel group is hidden when the cancel label is null or empty, which leaves a
        // single-button dialog.
        requireView().findViewById<Group>(R.id.group).isVisible = cancelText.isNullOrEmpty().not()
        requireView().findViewById<TextView>(R.id.cancelTv).text = cancelText
        requireView().findViewById<TextView>(R.id.sureTv).text = sureText
        requireView().findViewById<TextView>(R.id.sureTv).click {
            sureListener(dialog!!)
        }
        requireView().findViewById<TextView>(R.id.cancelTv).click {
            cancelListener(dialog!!)
        }
        val params = dialog?.window?.attributes
        params?.gravity = Gravity.CENTER
        // The window takes three quarters of the screen width, e.g. 810 px on a 1080 px wide
        // display.
        params?.width = (resources.displayMetrics.widthPixels * 0.75).toInt()
        dialog?.window?.attributes = params
        dialog?.window?.setBackgroundDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.dialog_bg))
    }

    companion object {
        const val MSG_KEY = "msg_key"
        const val SURE_KEY = "sure_key"
        const val CANCEL_KEY = "cancel_key"
    }
}
