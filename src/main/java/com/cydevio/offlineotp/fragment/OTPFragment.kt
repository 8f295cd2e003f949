/*
 * Shows a one-time token with a circular countdown. On first visibility it registers progress
 * callbacks and requests a token. Each result restarts the animation with the returned delta time,
 * and each countdown end requests a fresh token, so the cycle repeats until the view is destroyed.
 */
package com.cydevio.offlineotp.fragment

import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.ext.genEtoken
import com.cydevio.offlineotp.fragment.base.BaseFragment
import kotlinx.android.synthetic.main.frg_otp.*

class OTPFragment : BaseFragment() {
    companion object {
        const val COUNT_TIME = 30
    }


    override fun getLayoutId(): Int = R.layout.frg_otp

    override fun onFragmentFirstVisible() {
        circleProgress?.setOnUpdateListener {
            etokenTimeTv?.run {
                text = String.format(getString(R.string.etoken_count), it)
            }
        }

        circleProgress?.setOnEndListener {
            setOtpText()
        }

        setOtpText()


    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {

    }

    private fun setOtpText() {
        genEtoken { etoken, deltatime ->
            if (!etoken.isNullOrEmpty() && isAdded) {
                otpTv?.setText(etoken, true)
                circleProgress?.startAnimator(deltatime)
            }
        }
    }

    override fun onDestroyView() {
        // Stopping first keeps the end listener from requesting tokens once the view is gone.
        circleProgress?.stopAnimator()
        super.onDestroyView()
    }


}
