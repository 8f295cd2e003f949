/*
 * Changes an existing unlock pattern through the same BaseGestureAct flow in GESTURE_MODIFY mode,
 * starting with a prompt for the old pattern. When the base class calls onClear, the screen sends
 * FINISH_APP_SAFE_ACT, shows a success toast and closes. Unlike GestureInitAct, it leaves the
 * protect type and the error count untouched.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.eightbitlab.rxbus.Bus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.AppSafeAct.Companion.FINISH_APP_SAFE_ACT
import com.cydevio.offlineotp.act.base.BaseGestureAct
import com.cydevio.offlineotp.ext.showCustomToast
import kotlinx.android.synthetic.main.act_gesture.*

class GestureModifyAct : BaseGestureAct() {
    override fun updateMsg() {
        tipTv.text = patternHelper.msg
        tipTv.setTextColor(if (patternHelper.isOk) {
            ContextCompat.getColor(this, R.color.c_666666)
        } else {
            ContextCompat.getColor(this, R.color.c_f76260)
        })
    }
    override fun initView(savedInstanceState: Bundle?) {
        initTitleView(true, R.string.modify_gesture)
        checkPatterView(patternLockerView)
        tipTv.text = getString(R.string.gesture_input_old)
    }
    override fun onClear() {
        Bus.send(FINISH_APP_SAFE_ACT)
        showCustomToast(getString(R.string.gesture_modify_success))
        finish()
    }
    override fun getGestureType(): Int = GESTURE_MODIFY
    override fun getLayoutId(): Int = R.layout.act_gesture
    // The protection flag is true here, whereas GestureInitAct keeps the base class's value.
    override fun isNeedProtect(): Boolean = true
}
