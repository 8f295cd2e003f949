/*
 * Base class for fingerprint verification screens. A FingerprintUiHelper instance receives this
 * activity as its callback in initView, which BaseAct.onCreate calls. The helper listens between
 * onResume and onPause and drops the callback in onDestroy. Success is passed to the subclass's
 * onFingerAuthenticated. Failures switch the subclass's image and tip views into a selected error
 * state.
 */
package com.cydevio.offlineotp.act.base

import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.AppLog
import com.cydevio.offlineotp.ext.protectType
import com.cydevio.offlineotp.finger.AonFingerChangeCallback
import com.cydevio.offlineotp.finger.SimpleFingerCheckCallback
import com.cydevio.offlineotp.fingerprint.FingerprintUiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseFingerAct : BaseAct(), FingerprintUiHelper.Callback {

    private val fingerprintUiHelper by lazy {
        FingerprintUiHelper.getInstance(this)
    }

    abstract fun getFingerBg(): ImageView

    abstract fun getTipTv(): TextView

    abstract fun onFingerAuthenticated()


    private val mFingerCallBack = object : SimpleFingerCheckCallback() {
        override fun onSucceed() {
            AppLog.e("指纹认证成功")
            onAuthenticated()
        }

        override fun onCancel() {
            AppLog.e("指纹认证取消")
        }

        override fun onError(error: String) {
            AppLog.e("指纹认证失败")
            onFingerState(true)
        }
    }


    private val mFingerChangeCallBack = object : AonFingerChangeCallback() {
        override fun onFingerDataChange() {
            Toast.makeText(this@BaseFingerAct, "指纹数据发生了变化", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * These screens run BaseAct's verification check only when a gesture is part of the
     * protection.
     */
    override fun isNeedProtect(): Boolean {
        val protectType = protectType
        // 1: 手势, 3: 手势+指纹
        return protectType == 1 || protectType == 3
    }

    /**
     * Overrides BaseAct's abstract hook. A subclass that overrides initView again must call super,
     * or no fingerprint events arrive.
     */
    override fun initView(savedInstanceState: Bundle?) {
        fingerprintUiHelper.setCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // Scanning restarts on every resume and stops in onPause, so the sensor is used only while
        // the screen is in front.
        fingerprintUiHelper.startListening()
    }

    override fun onAuthenticated() {
        onFingerAuthenticated()
    }

    /**
     * A non-matching finger is treated as retryable, so the error look clears by itself.
     */
    override fun onAuthenticationFailed() {
        onFingerState(true)
    }

    override fun onError(errMsgId: Int, errorMsg: CharSequence?) {
        // A cancelled scan is ignored, so no error state is shown for it.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return
        // Codes below it show a retryable error that clears itself; higher codes show the system
        // message and stay.
        onFingerState(errMsgId < FingerprintManager.FINGERPRINT_ERROR_CANCELED, errorMsg.toString())
    }


    /**
     * Marks both views selected to show the error look. With canRetry, finger_error is shown, and
     * after 1000 ms on the main thread the selection clears and finger_checking returns. Without
     * canRetry, errorMsg stays and the views remain selected.
     */
    private fun onFingerState(canRetry: Boolean, errorMsg: String = "") {
        getFingerBg().isSelected = true
        getTipTv().isSelected = true
        if (canRetry) {
            getTipTv().text = getString(R.string.finger_error)
            GlobalScope.launch(Dispatchers.Main) {
                delay(1000)
                getFingerBg().isSelected = false
                getTipTv().isSelected = false
                getTipTv().text = getString(R.string.finger_checking)
            }
        } else {
            getTipTv().text = errorMsg
        }
    }


    override fun onPause() {
        fingerprintUiHelper.stopListening()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the callback after super.onDestroy, so the helper holds no reference to the
        // destroyed activity.
        fingerprintUiHelper.unRegisteCallback()
    }
}
