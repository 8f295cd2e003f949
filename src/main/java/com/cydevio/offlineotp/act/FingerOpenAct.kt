/*
 * Final step of turning on fingerprint lock, built on BaseFingerAct, which uses the tipTv and
 * fingerBg views supplied here. Once a fingerprint is authenticated, it stores the authenticator
 * id under FINGER_ID and raises the protect type to include fingerprint. It then tells AppSafeAct
 * through the Bus to close, and finishes itself.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.eightbitlab.rxbus.Bus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.AppSafeAct.Companion.FINISH_APP_SAFE_ACT
import com.cydevio.offlineotp.act.base.BaseFingerAct
import com.cydevio.offlineotp.ext.FINGER_ID
import com.cydevio.offlineotp.ext.getFingerprintAuthenticatorId
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.putProtectType
import com.cydevio.offlineotp.ext.saveValue
import kotlinx.android.synthetic.main.act_finger.*

class FingerOpenAct : BaseFingerAct() {

    override fun getTipTv(): TextView = tipTv

    override fun getFingerBg(): ImageView = fingerBg

    override fun onFingerAuthenticated() {
        tipTv.isSelected = false
        tipTv.text = getString(R.string.finger_verify_success)
        fingerBg.isSelected = false
        saveValue(FINGER_ID, getFingerprintAuthenticatorId(this))
        val protectType = getProtectType()
        // gesture already on (1 or 3) -> both (3), otherwise fingerprint only (2)
        putProtectType(if (1 == protectType || 3 == protectType) 3 else 2)
        // Sent before finishing so that AppSafeAct, which started this screen, closes too instead
        // of being shown again.
        Bus.send(FINISH_APP_SAFE_ACT)
        finish()

    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        initTitleView(title = R.string.finger_str)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_finger
    }
}
