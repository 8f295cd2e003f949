/*
 * Runs the screen that checks the user's gesture pattern, built on BaseGestureAct, which supplies
 * patternHelper and calls back into updateMsg, onClear and verifyTimesOver. The tip text and its
 * colour follow patternHelper's message. onClear closes this screen and brings the task back to
 * front. When attempts run out, or onResume finds isShowActivaDialog true, a dialog that cannot be
 * cancelled sends the user to clearAndtoActivaAct. A link offers forgetting the gesture or
 * switching to FingerVerifyAct, and a bus message lets other screens close this one.
 */
package com.cydevio.offlineotp.act

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseGestureAct
import com.cydevio.offlineotp.ext.clearAndtoActivaAct
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.exitAppForDoubleClick
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.moveTaskToFront
import com.cydevio.offlineotp.ext.showBottomDialog
import com.cydevio.offlineotp.ext.showCustomDialog
import kotlinx.android.synthetic.main.act_gesture.*
import org.jetbrains.anko.startActivity

/**
 * 手势校验界面
 */
class GestureVerifyAct : BaseGestureAct() {

    companion object {
        /**
         * Bus message that initObserver reacts to by finishing this activity.
         */
        const val FINISH_GESTURE_ACT = "finish_gesture_act"
    }

    override fun updateMsg() {
        // The same message text is shown grey when patternHelper.isOk and red otherwise, so the
        // colour alone marks it as an error.
        tipTv.text = patternHelper.msg
        tipTv.setTextColor(
            ContextCompat.getColor(
                this,
                if (patternHelper.isOk) R.color.c_666666 else R.color.c_f76260
            )
        )
    }

    override fun getGestureType(): Int {
        return GESTURE_VERIFY
    }

    override fun initView(savedInstanceState: Bundle?) {
        initTitleView(false, R.string.gesture_verify_title)
        tipTv.text = getString(R.string.gesture_verify)
        checkPatterView(patternLockerView)
        initObserver()
        gestureMoreTv.visibility = View.VISIBLE
        // Read once and captured by the click lambda, so a change made while this screen is open
        // has no effect until initView runs again.
        val protectType = getProtectType()
        // 保护方式为 1 时直接走忘记手势流程
        if (protectType == 1) {
            gestureMoreTv.text = getString(R.string.gesture_forget)
        }
        gestureMoreTv.click {
            if (protectType == 1) {
                forgetGesture()
            } else {
                showActivaDialog()
            }
        }
    }

    /**
     * 展示忘记手势或指纹登录的选择弹窗
     */
    private fun showActivaDialog() {
        val tv1 = getString(R.string.gesture_forget)
        val tv2 = getString(R.string.finger_login)
        val dialog = showBottomDialog(tv1 = tv1, tv2 = tv2)
        dialog.apply {
            setBottom1Listener { it.dismiss()
                forgetGesture()
            }
            setBottom2Listener { it.dismiss()
                startActivity<FingerVerifyAct>()
                // Finishing here means pressing back in FingerVerifyAct does not return to the
                // gesture screen.
                finish()
            }
        }
    }

    /**
     *忘记手势
     */
    private fun forgetGesture() {
        val content = getString(R.string.re_active_gesture)
        val dialog = showCustomDialog(content)
        dialog.apply {
            setSureListener { dialog -> dialog.dismiss()
                // Only the confirm button leads on; cancel just dismisses and leaves the user on
                // the pattern screen.
                clearAndtoActivaAct(this@GestureVerifyAct)
            }
            setCancelListener { dialog -> dialog.dismiss()
            }
        }
    }

    private fun initObserver() {
        // Every String sent on the bus reaches this subscriber, and any value other than
        // FINISH_GESTURE_ACT is ignored.
        Bus.observe<String>().subscribe {
            if (FINISH_GESTURE_ACT == it) {
                finish()
            }
        }.registerInBus(this)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, not only the first, so coming back after hitting the limit
        // shows the red tip and the dialog again.
        if (isShowActivaDialog()) {
            tipTv.text = getString(R.string.gesture_error_upper_limit)
            tipTv.setTextColor(ContextCompat.getColor(this, R.color.c_f76260))
            showErrorGestureDialog()
        }
    }

    private fun showErrorGestureDialog() {
        val content = getString(R.string.gesture_error_times_by_activa)
        val dialog = showCustomDialog(content, "")
        dialog.apply {
            setSureListener { it.dismiss()
                clearAndtoActivaAct(this@GestureVerifyAct)
            }
            // Back and outside taps cannot close it, so the confirm button and clearAndtoActivaAct
            // are the only way out.
            setCancelable(false)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_gesture
    }

    override fun onClear() {
        tipTv.text = patternHelper.msg
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Sent only on API 23 and above; below that no message goes to FingerVerifyAct.
            Bus.send(FingerVerifyAct.FINISH_FINGER_VERIFY)
        }
        finish()
        moveTaskToFront(this, intent)
    }

    override fun verifyTimesOver() {
        showErrorGestureDialog()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming back here keeps the default finish from running, so this screen cannot be
        // backed out of to whatever lies behind it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            //退出应用逻辑
            exitAppForDoubleClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
