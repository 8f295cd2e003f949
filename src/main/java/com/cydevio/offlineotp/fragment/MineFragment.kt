/*
 * Builds the account screen the first time it becomes visible. It shows the stored username, a
 * fixed version label and, when the host activity reports an update, a red dot beside the version.
 * It also wires four click actions: open the protection screen, confirm and then clear the
 * binding, open the scanner for time sync, and check for updates. It needs a MainAct host, since
 * both update checks cast act to it.
 */
package com.cydevio.offlineotp.fragment

import android.widget.Toast
import androidx.core.content.ContextCompat
import com.tencent.bugly.beta.Beta
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.AppSafeAct
import com.cydevio.offlineotp.act.MainAct
import com.cydevio.offlineotp.act.ScanAct
import com.cydevio.offlineotp.ext.USERNAME_KEY
import com.cydevio.offlineotp.ext.clearAndtoActivaAct
import com.cydevio.offlineotp.ext.click
import com.cydevio.offlineotp.ext.getValue
import com.cydevio.offlineotp.ext.showCustomDialog
import com.cydevio.offlineotp.fragment.base.BaseFragment
import kotlinx.android.synthetic.main.frg_mine.*
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.frg_mine

    override fun onFragmentFirstVisible() {
        // Falls back to an empty string when no username is stored.
        usernameTv.text = getValue(USERNAME_KEY, "")
        // Hard-coded label, not read from the package info.
        versionTv.text = "V1.0"

        // Cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainAct.
        setUpdateTip((act as MainAct).isUpdate)

        protectTv.click {
            act.startActivity<AppSafeAct>()
        }

        deleteTv.click {
            act.showCustomDialog(getString(R.string.sure_delete_bind)).apply {
                setSureListener {
                    it.dismiss()
                    // The dialog is dismissed before clearing data and switching activity, so it
                    // does not outlive the screen.
                    act.clearAndtoActivaAct()
                }
                setCancelListener {
                    it.dismiss()
                }
            }
        }

        timeSyncTv.click {
            // Passes false under IS_ACTIVE_KEY, so ScanAct can tell this launch apart from
            // launches that send true.
            act.startActivity(act.intentFor<ScanAct>(Pair(ScanAct.IS_ACTIVE_KEY, false)))
        }

        checkUpdateLl.click {
            // isUpdate is read again at click time, so a change after the screen was built is
            // honoured.
            if ((act as MainAct).isUpdate){
                Beta.checkUpgrade(false, true)
            }else{
                // Otherwise a short toast says the app is already up to date.
                Toast.makeText(act, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {

    }

    private fun setUpdateTip(isShowTip: Boolean){
        if (isShowTip){
            val drawable = ContextCompat.getDrawable(act, R.drawable.red_radius_bg)
            // setCompoundDrawables draws nothing without explicit bounds, so the dot is sized to a
            // 10dp square.
            drawable?.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.dp_10), resources.getDimensionPixelSize(R.dimen.dp_10))
            versionTv.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.dp_5)
            versionTv.setCompoundDrawables(drawable, null, null, null)
        }else{
            versionTv.setCompoundDrawables(null, null, null, null)
        }
    }



}
