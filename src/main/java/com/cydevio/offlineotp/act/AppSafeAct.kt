/*
 * Shows the app-lock settings screen, where gesture and fingerprint protection are switched on and
 * off based on a stored protect type (1 gesture, 2 fingerprint, 3 both). Each checkbox click opens
 * a dialog that can't be cancelled. Cancelling flips the box back, confirming a switch-off writes
 * the reduced type at once, and confirming a switch-on only starts GestureInitAct or
 * FingerOpenAct. onResume rereads the stored type to set both boxes, so the screen shows what
 * those activities saved. The String event FINISH_APP_SAFE_ACT on the Bus closes this screen.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.View
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.ext.GESTURE
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.putProtectType
import com.cydevio.offlineotp.ext.removeValue
import com.cydevio.offlineotp.ext.showCustomDialog
import com.cydevio.offlineotp.fingerprint.FingerprintUiHelper
import kotlinx.android.synthetic.main.act_app_safe.*
import org.jetbrains.anko.startActivity

class AppSafeAct : BaseAct() {

    /**
     * Created on first use; its isSupportFingerPrint result decides which fingerprint views
     * appear.
     */
    private val fingerprintUiHelper by lazy { FingerprintUiHelper.getInstance(this) }

    override fun initView(savedInstanceState: Bundle?) {
        initTitleView(title = R.string.app_safe_str)
        gestureCb.setOnClickListener { gestureCbChecked(gestureCb.isChecked) }
        modifyGestureLl.click {
            startActivity<GestureModifyAct>()
        }
        // A result of 1 hides the whole fingerprint group, so checkFingerStuats then skips every
        // fingerprint update.
        fingerGp.visibility = if (fingerprintUiHelper.isSupportFingerPrint() == 1) View.GONE else View.VISIBLE
        fingerCb.setOnClickListener { fingerCbChecked(fingerCb.isChecked) }
        initObserver()
    }


    private fun initObserver(){
        Bus
                .observe<String>()
                .subscribe{
                    // Other strings on the bus are ignored; FingerOpenAct sends this one after
                    // fingerprint is enabled.
                    when(it){
                        FINISH_APP_SAFE_ACT -> finish()
                    }
                }
                .registerInBus(this)
    }

    private fun fingerCbChecked(isChecked: Boolean) {
        val protectType = getProtectType()
        if (isChecked) {
            val dialog = showCustomDialog(getString(R.string.finger_open))
            dialog.setCancelable(false)
            dialog.setCancelListener {
                it.dismiss()
                // The click has already toggled the box, so cancelling restores the state it had
                // before the click.
                fingerCb.isChecked = !isChecked
            }
            dialog.setSureListener {
                it.dismiss()
                // The protect type is not written here; onResume picks up whatever FingerOpenAct
                // stored.
                startActivity<FingerOpenAct>()
            }
        } else if (!isChecked) {
            val dialog = showCustomDialog(getString(R.string.finger_close))
            dialog.setCancelable(false)
            dialog.setCancelListener {
                it.dismiss()
                fingerCb.isChecked = !isChecked
            }
            dialog.setSureListener {
                // Keeps gesture if both were on: 3 becomes 1, and any other value becomes 0.
                putProtectType(if (3 == protectType) 1 else 0)
                it.dismiss()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // protect type: 1 = gesture, 2 = fingerprint, 3 = both
        val protectType = getProtectType()
        gestureCb.isChecked = protectType == 1 || protectType == 3
        // Example: type 2 leaves the gesture box unchecked and hides the modify-gesture row.
        modifyGestureRp.visibility = if (!gestureCb.isChecked) View.GONE else View.VISIBLE
        checkFingerStuats()
    }

    private fun checkFingerStuats() {
        if (fingerGp.visibility == View.VISIBLE) {
            // A helper result of 2 shows this text view in place of the checkbox, so the checked
            // state is set only when the box is visible.
            enrolledfingerTv.visibility = if (fingerprintUiHelper.isSupportFingerPrint() == 2) View.VISIBLE else View.GONE
            fingerCb.visibility = if (enrolledfingerTv.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            if (fingerCb.visibility == View.VISIBLE) {
                val protectType = getProtectType()
                fingerCb.isChecked = 2 == protectType || 3 == protectType
            }

        }
    }

    private fun gestureCbChecked(isChecked: Boolean) {
        val protectType = getProtectType()
        if (isChecked) {
            val dialog = showCustomDialog(getString(R.string.gesture_open))
            dialog.setCancelable(false)
            dialog.setCancelListener {
                it.dismiss()
                gestureCb.isChecked = !isChecked
                // Keeps the modify-gesture row in step with the restored box.
                setModifyGestureStatus()
            }
            dialog.setSureListener {
                it.dismiss()
                startActivity<GestureInitAct>()
            }
        } else if (!isChecked) {
            val dialog = showCustomDialog(getString(R.string.gesture_close))
            dialog.setCancelable(false)
            dialog.setCancelListener {
                it.dismiss()
                gestureCb.isChecked = !isChecked
                setModifyGestureStatus()
            }
            dialog.setSureListener {
                // Keeps fingerprint if both were on (3 becomes 2, otherwise 0) and deletes the
                // gesture stored under GESTURE.
                putProtectType(if (3 == protectType) 2 else 0)
                removeValue(GESTURE)
                it.dismiss()
                setModifyGestureStatus()
            }
        }
    }

    private fun setModifyGestureStatus() {
        modifyGestureRp.visibility = if (gestureCb.isChecked) View.VISIBLE else View.GONE
    }


    override fun getLayoutId(): Int {
        return R.layout.act_app_safe
    }

    companion object {
        const val FINISH_APP_SAFE_ACT = "finish_app_safe"
    }

}
