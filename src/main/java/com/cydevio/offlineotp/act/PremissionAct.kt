/*
 * Shows one of two fixed texts based on the USER_TYPE_KEY int extra: 1, which is also the default
 * when the extra is missing, gives the user agreement, and any other value gives the privacy
 * policy.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import kotlinx.android.synthetic.main.act_user_presmission.*

class PremissionAct : BaseAct() {
    companion object {
        const val USER_TYPE_KEY = "user_type"
    }

    override fun initView(savedInstanceState: Bundle?) {
        val userType = intent.getIntExtra(USER_TYPE_KEY, 1)
        initTitleView(true, if (userType == 1) "用户协议" else "隐私政策")
        contentTv.text = getString(if (userType == 1) R.string.user_agreement_str else R.string.premission_str)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_user_presmission
    }
}
