/*
 * Startup screen that shows the permission dialog until the user accepts it once, then routes
 * onward. Accepting saves SHOW_PREMISSION so later launches skip the dialog, and cancelling closes
 * the app screen. toAct waits 500 ms, then opens MainAct if isUserInit is true or ActiveAct if
 * not. In both cases it finishes the splash.
 */
package com.cydevio.offlineotp.act

import android.content.Intent
import android.os.Bundle

import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.ext.SHOW_PREMISSION
import com.cydevio.offlineotp.ext.delayTime
import com.cydevio.offlineotp.ext.getValue
import com.cydevio.offlineotp.ext.isUserInit
import com.cydevio.offlineotp.ext.saveValue
import com.cydevio.offlineotp.ext.showPremissionDialog

import org.jetbrains.anko.startActivity

class SplashAct: BaseAct() {

    override fun getLayoutId(): Int {
        return R.layout.act_splash
    }

    override fun isNeedProtect(): Boolean {
        return false
    }

    override fun initView(savedInstanceState: Bundle?) {

        if(getValue(SHOW_PREMISSION, false)){
            toAct()
        }else{
            val sureDialog =  showPremissionDialog(this)
            // Only confirmation saves the flag, so a cancelled dialog appears again on the next
            // launch.
            sureDialog.setSureListener {
                saveValue(SHOW_PREMISSION,true)
                it.dismiss()
                toAct()
            }
            sureDialog.setCancelListener {
                it.dismiss()
                finish()
            }
        }
    }

    private fun  toAct(){
        delayTime(500) {
            if(isUserInit()) {
                val intent = Intent(this@SplashAct, MainAct::class.java)
                startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else{
                startActivity<ActiveAct>()
            }
            // The splash finishes inside the delayed block, after the next screen has been
            // started.
            finish()
        }
    }
}
