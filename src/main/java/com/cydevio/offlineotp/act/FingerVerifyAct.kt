/*
 * Runs a fingerprint check screen built on BaseFingerAct, which supplies the image and tip views
 * and calls onFingerAuthenticated on success. On success the screen closes and brings the task
 * forward. The visible "more" label offers other routes, chosen by the stored protect type: for
 * type 2 a confirmation dialog that leads to clearAndtoActivaAct, and for any other type a bottom
 * dialog that offers the same or a switch to GestureVerifyAct. A Bus subscription closes the
 * screen when FINISH_FINGER_VERIFY arrives, and the back key goes to exitAppForDoubleClick instead
 * of simply closing.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseFingerAct
import com.cydevio.offlineotp.ext.clearAndtoActivaAct
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.exitAppForDoubleClick
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.ext.moveTaskToFront
import com.cydevio.offlineotp.ext.showBottomDialog
import com.cydevio.offlineotp.ext.showCustomDialog
import org.jetbrains.anko.startActivity

class FingerVerifyAct : BaseFingerAct() {
    override fun getFingerBg(): ImageView = findViewById(R.id.fingerBg)

    override fun getTipTv(): TextView = findViewById(R.id.tipTv)

    override fun onFingerAuthenticated() {
        // The screen finishes first, then its own launching intent is handed to moveTaskToFront.
        finish()
        moveTaskToFront(this ,intent)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The title is set up, with false as its first argument, before the base class runs its
        // own setup.
        initTitleView(false, R.string.finger_str)
        super.initView(savedInstanceState)
        findViewById<TextView>(R.id.fingerMoreTv).visibility = View.VISIBLE
        // The click lambda captures this value, so a later change to the stored type is not seen
        // until initView runs again.
        val protectType = getProtectType()
        if (protectType == 2) {
            findViewById<TextView>(R.id.fingerMoreTv).text = getString(R.string.finger_not_verify)
        }
        findViewById<TextView>(R.id.fingerMoreTv).click {
            if (protectType == 2) {
                showDialog()
            } else {
                showActivaDialog()
            }
        }
        initObserver()
    }

    private fun showDialog() {
        val msg = getString(R.string.finger_by_reactiva)
        showCustomDialog(msg).apply {
            setSureListener {
                it.dismiss()
                this@FingerVerifyAct.clearAndtoActivaAct()
            }
            setCancelListener {
                it.dismiss()
            }
        }
    }

    private fun showActivaDialog() {
        val cancel = getString(R.string.finger_not_verify)
        val sure = getString(R.string.gesture_login)
        showBottomDialog(null, cancel, sure).apply {
            setBottom1Listener {
                it.dismiss()
                this@FingerVerifyAct.clearAndtoActivaAct()
            }
            setBottom2Listener {
                it.dismiss()
                this@FingerVerifyAct.startActivity<GestureVerifyAct>()
                this@FingerVerifyAct.finish()
            }
        }
    }

    private fun initObserver() {
        // Only the FINISH_FINGER_VERIFY string has an effect and other strings are ignored;
        // registerInBus ties the subscription to this activity.
        Bus.observe<String>()
            .subscribe {
                if (it == FINISH_FINGER_VERIFY) {
                    finish()
                }
            }.registerInBus(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // This handles back only on ACTION_DOWN and returns true, so the default back handling,
        // which would finish the screen, is skipped.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            exitAppForDoubleClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getLayoutId(): Int = R.layout.act_finger

    companion object {
        /**
         * initObserver compares incoming Bus strings against this value.
         */
        const val FINISH_FINGER_VERIFY = "finish_fingerverify_act"
    }
}
