/*
 * Hosts the two main tabs, an OTPFragment and a MineFragment, in a ViewPager kept in step with a
 * bottom navigation bar in both directions. The fragments are created once and held in
 * fragmentList, which the adapter reads by position, so the list must be filled before the adapter
 * is attached. Each onStart opens ProtectTypeAct while getProtectType returns 0, and each onResume
 * recomputes isUpdate from Bugly's upgrade info. Pressing back triggers the double-press exit.
 */
package com.cydevio.offlineotp.act

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.tencent.bugly.beta.Beta
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.ext.exitAppForDoubleClick
import com.cydevio.offlineotp.ext.getProtectType
import com.cydevio.offlineotp.fragment.MineFragment
import com.cydevio.offlineotp.fragment.OTPFragment
import com.cydevio.offlineotp.fragment.base.BaseFragment
import kotlinx.android.synthetic.main.act_main.*
import org.jetbrains.anko.startActivity

class MainAct : BaseAct() {
    companion object {
        const val ETOKEN_REFRESH_TIME = 30
    }

    /**
     * Index is the page number: 0 is OTPFragment and 1 is MineFragment, and both navigation
     * listeners rely on this order matching the menu.
     */
    private val fragmentList = ArrayList<BaseFragment>()

    private lateinit var otpFragment: OTPFragment
    private lateinit var mineFragment: MineFragment

    /**
     * Recomputed on every resume: false when Beta has no upgrade info, otherwise true only for a
     * versionCode above 3 (4 gives true, 3 gives false).
     */
    var isUpdate = false

    override fun getLayoutId(): Int {
        return R.layout.act_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        bottomNaView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Any item other than R.id.otp maps to page 1.
                viewpager.currentItem = if (item.itemId == R.id.otp) 0 else 1
                return true
            }
        })
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The page index is used directly as the menu index, so a swipe checks the
                // matching bottom bar item.
                bottomNaView.menu.getItem(position).isChecked = true
            }
        })
        // Must run before the adapter is set, since getCount and getItem read fragmentList.
        setUpViewPager()
        viewpager.adapter = ViewPagerAdapter()
    }

    private fun setUpViewPager() {
        otpFragment = BaseFragment.newInstance(OTPFragment::class.java, null) as OTPFragment
        mineFragment = BaseFragment.newInstance(MineFragment::class.java, null) as MineFragment
        fragmentList.add(otpFragment)
        fragmentList.add(mineFragment)
    }

    override fun onStart() {
        super.onStart()
        // Checked in onStart rather than once at creation, so returning from ProtectTypeAct while
        // the type is still 0 opens it again.
        checkProtectType()
    }

    override fun onResume() {
        super.onResume()
        val upgradeInfo = Beta.getUpgradeInfo()
        isUpdate = upgradeInfo != null && upgradeInfo.versionCode > 3
    }

    // 尚未设置保护方式时进入设置界面
    private fun checkProtectType() {
        if (getProtectType() == 0) {
            startActivity<ProtectTypeAct>()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            //退出应用逻辑
            exitAppForDoubleClick()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment reaches RESUMED;
     * the other stays at STARTED.
     */
    inner class ViewPagerAdapter : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }
    }
}
