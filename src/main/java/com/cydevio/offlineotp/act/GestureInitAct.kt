/*
 * Sets a new unlock pattern on BaseGestureAct in GESTURE_INIT mode. The base class drives pattern
 * entry, calls updateMsg to show feedback and calls onClear when it finishes. On completion the
 * stored protect type is updated, the gesture error count is removed, FINISH_APP_SAFE_ACT is sent
 * on the Bus and the screen closes. The IS_RELOGIN_KEY extra changes both the title setup and
 * back-key handling.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import com.eightbitlab.rxbus.Bus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.AppSafeAct.Companion.FINISH_APP_SAFE_ACT
import com.cydevio.offlineotp.act.base.BaseGestureAct
import com.cydevio.offlineotp.ext.GESTURE_ERROR_COUNT
import com.cydevio.offlineotp.ext.exitAppForDoubleClick
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.putProtectType
import com.cydevio.offlineotp.ext.removeValue
import kotlinx.android.synthetic.main.act_gesture.*

class GestureInitAct : BaseGestureAct() {
    // The extra is read on first use and defaults to false when it is absent.
    private val isReLogin by lazy { intent.getBooleanExtra(IS_RELOGIN_KEY, false) }

    override fun updateMsg() {
        tipTv.text = patternHelper.msg
        // The tip uses c_666666 while patternHelper.isOk is true and c_f76260 otherwise.
        tipTv.setTextColor(
            if (patternHelper.isOk) {
                ContextCompat.getColor(this, R.color.c_666666)
            } else {
                ContextCompat.getColor(this, R.color.c_f76260)
            }
        )
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The first title argument is the inverse of isReLogin.
        initTitleView(!isReLogin, R.string.gesture_setting)
        checkPatterView(patternLockerView)
        tipTv.text = getString(R.string.gesture_pattern_init)
    }

    override fun onClear() {
        val protectType = getProtectType()
        // A stored 2 or 3 becomes 3, and any other value, such as 0 or 1, becomes 1.
        val type = if (protectType == 2 || protectType == 3) {
            3
        } else {
            1
        }
        putProtectType(type)
        // The stored error count is dropped, so counting starts again after a new pattern.
        removeValue(GESTURE_ERROR_COUNT)
        Bus.send(FINISH_APP_SAFE_ACT)
        finish()
    }

    override fun getGestureType(): Int = GESTURE_INIT

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only in re-login mode is back routed to exitAppForDoubleClick; otherwise the default
        // handling runs.
        if (isReLogin && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            exitAppForDoubleClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getLayoutId(): Int = R.layout.act_gesture

    companion object {
        @JvmStatic
        val IS_RELOGIN_KEY = "is_reLogin"
    }
}
