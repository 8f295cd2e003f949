/*
 * Shows a centered consent dialog whose message embeds two tappable bracketed titles, each opening
 * PremissionAct with USER_TYPE_KEY set to 1 or 2. Callers register confirm and cancel callbacks
 * through the two setters. onStart wires those callbacks to the sureTv and cancelTv views and
 * passes them the live dialog. onCreateView inflates the layout first, so onStart can look views
 * up through requireView().
 */
package com.cydevio.offlineotp.view

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.PremissionAct
import com.cydevio.offlineotp.ext.click
import org.jetbrains.anko.startActivity

class PremissionDialog : DialogFragment() {
    private lateinit var dialogView:View
    /**
     * Defaults are no-ops, and nothing here dismisses the dialog, so closing it is left to the
     * listener.
     */
    private var sureListener:(dialog: Dialog)->Unit={

    }
    private var cancelListener:(dialog: Dialog)->Unit={

    }
    /**
     * The click handlers read this field when tapped, not when wired, so a listener set after
     * onStart still takes effect.
     */
    fun setSureListener(listener: (Dialog) -> Unit) {
        sureListener = listener
    }
    fun setCancelListener(listener: (Dialog) -> Unit) {
        cancelListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Skipped when dialog is null, which happens when the fragment is not shown as a dialog.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogView= inflater.inflate(R.layout.dialog_premission, container, false)
        return dialogView
    }

    /**
     * Runs on every start, such as after returning from PremissionAct, so the text and handlers
     * are rebuilt each time.
     */
    override fun onStart() {
        super.onStart()
        val sb=SpannableStringBuilder()
        sb.append("请你务必审慎阅读、充分理解\"服务协议\"和\"隐私政策\"各条款，" +
                "包括但不限于：为你提供安全服务，我们需要收集你的设备信息、操作日志等个人信息。" +
                "你可以在\"设置\"中查看、变更、删除个人信息并管理你的授权。\n" +
                "你可阅读")
        // The span range 0 to 6 covers all six characters of the bracketed title.
        val clickSpan=SpannableString("《用户协议》")
        clickSpan.setSpan(object : ClickableSpan(){
            override fun onClick(widget: View) {
                // context!! throws if the fragment is detached when the link is tapped.
                context!!.startActivity<PremissionAct>(PremissionAct.USER_TYPE_KEY to 1)
            }

            override fun updateDrawState(ds: TextPaint) {
                //去掉下划线
                ds.isUnderlineText = false
            }
        },0,6,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Color is set with a separate span because updateDrawState here only removes the
        // underline.
        clickSpan.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),R.color.colorPrimary)),0,6,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(clickSpan)
        sb.append("和")
        val clickSpan1=SpannableString("《隐私政策》")
        clickSpan1.setSpan(object :ClickableSpan(){
            override fun onClick(widget: View) {
                context!!.startActivity<PremissionAct>(PremissionAct.USER_TYPE_KEY to 2)
            }

            override fun updateDrawState(ds: TextPaint) {
                //去掉下划线
                ds.isUnderlineText = false
            }
        },0,6,Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        clickSpan1.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(),R.color.colorPrimary)),0,6,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.append(clickSpan1)
        sb.append("了解详情信息。如你\"同意\"，请点击同意开始接受我们的服务")
        requireView().findViewById<TextView>(R.id.msgTv).text=sb
        //防止点击空白区域高亮
        requireView().findViewById<TextView>(R.id.msgTv).highlightColor=ContextCompat.getColor(requireContext(), android.R.color.transparent)
        //必须添加否则点击无效
        requireView().findViewById<TextView>(R.id.msgTv).movementMethod= LinkMovementMethod.getInstance();
        requireView().findViewById<TextView>(R.id.sureTv).click {
            sureListener(dialog!!)
        }
        requireView().findViewById<TextView>(R.id.cancelTv).click {
            cancelListener(dialog!!)
        }
        dialog?.window?.let {
            val params =it.attributes
            params.gravity = Gravity.CENTER
            // Dialog width is 75% of the screen, so a 1080 px wide screen gives 810 px.
            params.width=(0.75 * resources.displayMetrics.widthPixels).toInt()
            it.attributes=params
            // Replaces the default window background with the app's dialog_bg drawable.
            it.setBackgroundDrawable(
                ContextCompat.getDrawable(
                requireContext(),
                R.drawable.dialog_bg))
        }


    }
}
