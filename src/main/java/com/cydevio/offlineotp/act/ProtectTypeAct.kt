/*
 * Shows the screen where gesture and fingerprint protection are switched on or off, keeping both
 * checkboxes in step with a stored protect type: 0 none, 1 gesture, 2 fingerprint, 3 both. Each
 * checkbox change reads the current type, and only a change that differs from it opens a
 * non-cancelable confirm dialog. Turning a method on hands off to its setup screen and finishes
 * this one. Turning it off rewrites the type and removes that method's stored value. onResume
 * refreshes the fingerprint row, and Back goes through a double-press exit.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.ext.FINGER_ID
import com.cydevio.offlineotp.ext.GESTURE
import com.cydevio.offlineotp.ext.exitAppForDoubleClick
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.putProtectType
import com.cydevio.offlineotp.ext.removeValue
import com.cydevio.offlineotp.ext.showCustomDialog
import com.cydevio.offlineotp.fingerprint.FingerprintUiHelper

import kotlinx.android.synthetic.main.act_protect_type.*

import org.jetbrains.anko.startActivity

class ProtectTypeAct : BaseAct() {
    override fun getLayoutId() = R.layout.act_protect_type
    private val fingerprintUiHelper by lazy { FingerprintUiHelper.getInstance(this) }
    override fun initView(savedInstanceState: Bundle?) {
        initTitleView(false, R.string.setting_login_type)
        //是否支持指纹功能
        val visibility = if (fingerprintUiHelper.isSupportFingerPrint() == 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
        fingerGp.visibility = visibility
        val protectType = getProtectType()
        // The boxes are set before the listeners are attached, so this initial state opens no
        // dialog; type 3 checks both boxes.
        gestureCb.isChecked = protectType == 1 || protectType == 3
        fingerCb.isChecked = protectType == 2 || protectType == 3
        gestureCb.setOnCheckedChangeListener { _, isChecked -> gestureCbChecked(isChecked) }
        fingerCb.setOnCheckedChangeListener { _, isChecked -> fingerCbChecked(isChecked) }
    }

    /**
     * 手势状态改变
     *
     * @param isChecked 状态
     */
    private fun gestureCbChecked(isChecked: Boolean) {
        // The type is read fresh on each change, so it reflects any close already confirmed on
        // this screen.
        val protectType = getProtectType()
        when {
            // Enabling only acts when gesture is not yet on, that is type 0 or 2.
            isChecked && (protectType == 0 || protectType == 2) -> {
                val sure = getString(R.string.gesture_open)
                val customDialog = showCustomDialog(this, sure)
                customDialog.setCancelable(false)
                customDialog.setCancelListener {
                    it.dismiss()
                    // Reverting calls this method again with the opposite value, but the stored
                    // type still matches the reverted box, so neither branch runs and no second
                    // dialog opens.
                    gestureCb.isChecked = !isChecked
                }
                customDialog.setSureListener {
                    it.dismiss()
                    // 如果没有设置过手势或者Pin码就弹出设置手势界面
                    startActivity<GestureInitAct>()
                    finish()
                }
            }
            !isChecked && (protectType == 1 || protectType == 3) -> {
                val sure = getString(R.string.gesture_close)
                val customDialog = showCustomDialog(this, sure)
                customDialog.setCancelable(false)
                customDialog.setCancelListener {
                    it.dismiss()
                    gestureCb.isChecked = !isChecked
                }
                customDialog.setSureListener {
                    // Clears only the gesture part: 3 becomes 2, keeping fingerprint, and 1
                    // becomes 0.
                    putProtectType(if (3 == protectType) 2 else 0)
                    removeValue(GESTURE)
                    it.dismiss()
                }
            }
        }
    }

    /**
     * 指纹状态改变
     *
     * @param isChecked 状态
     */
    private fun fingerCbChecked(isChecked: Boolean) {
        val protectType = getProtectType()
        when {
            // Enabling only acts when fingerprint is not yet on, that is type 0 or 1.
            isChecked && (protectType == 0 || protectType == 1) -> {
                val sure = getString(R.string.finger_open)
                val customDialog = showCustomDialog(this, sure)
                customDialog.setCancelable(false)
                customDialog.setCancelListener {
                    it.dismiss()
                    fingerCb.isChecked = !isChecked
                }
                customDialog.setSureListener {
                    it.dismiss()
                    startActivity<FingerOpenAct>()
                    finish()
                }
            }
            !isChecked && (protectType == 2 || protectType == 3) -> {
                val sure = getString(R.string.finger_close)
                val customDialog = showCustomDialog(this, sure)
                customDialog.setCancelable(false)
                customDialog.setCancelListener {
                    it.dismiss()
                    fingerCb.isChecked = !isChecked
                }
                customDialog.setSureListener {
                    // Clears only the fingerprint part: 3 becomes 1 and 2 becomes 0. The stored
                    // FINGER_ID is then removed.
                    putProtectType(if (3 == protectType) 1 else 0)
                    removeValue(FINGER_ID)
                    it.dismiss()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume, so the fingerprint row follows the current
        // isSupportFingerPrint result.
        checkFingerStuats()
    }

    /**
     * 指纹状态显示
     */
    private fun checkFingerStuats() {
        if (fingerGp.visibility == View.VISIBLE) {
            // A result of 2 shows the enrolledfingerTv notice in place of the checkbox, and any
            // other result shows the checkbox. Nothing changes while the group is hidden.
            enrolledfingerTv.visibility = if (fingerprintUiHelper.isSupportFingerPrint() == 2) View.VISIBLE else View.GONE
            fingerCb.visibility = if (enrolledfingerTv.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed and sent to the double-press exit instead of the default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            exitAppForDoubleClick()
            true
        } else super.onKeyDown(keyCode, event)
    }

}
