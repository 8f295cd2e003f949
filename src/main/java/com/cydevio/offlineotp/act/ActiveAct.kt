/*
 * Activation screen that shows a random 8-character code and, after camera permission is granted,
 * opens ScanAct with that code. It finishes itself when the string FINISH_ACT is posted on the
 * bus.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.widget.TextView
import com.allen.library.SuperTextView
import com.eightbitlab.rxbus.Bus
import com.eightbitlab.rxbus.registerInBus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.ext.RANDOMA_KEY
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.randomGenerate
import com.cydevio.offlineotp.ext.requestPermission
import org.jetbrains.anko.startActivity

class ActiveAct : BaseAct() {
    companion object {
        const val FINISH_ACT = "finish_act"
    }

    override fun getLayoutId(): Int {
        return R.layout.act_active
    }

    override fun initView(savedInstanceState: Bundle?) {
        val activeTv = findViewById<TextView>(R.id.activeTv)
        activeTv.text = randomGenerate(8)
        findViewById<SuperTextView>(R.id.scanTv).click {
            requestPermission(arrayOf(android.Manifest.permission.CAMERA), "您需要打开相机权限") {
                // A denied permission does nothing, leaving the user on this screen.
                if (it) {
                    startActivity<ScanAct>(
                            RANDOMA_KEY to activeTv.text.toString().replace(" ", "")
                    )
                }
            }
        }
        // Receives every String posted on the bus; any value other than FINISH_ACT is ignored.
        Bus.observe<String>()
                .subscribe {
                    if (FINISH_ACT == it)
                        finish()
                }
                .registerInBus(this)
    }

    override fun isBlueSytle(): Boolean {
        return false
    }

    override fun isNeedProtect(): Boolean {
        return false
    }
}
