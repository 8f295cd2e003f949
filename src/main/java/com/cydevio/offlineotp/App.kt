/*
 * Application singleton that tracks activities, initialises the ApiV1 environment and wires Bugly
 * upgrade prompts. Registering itself for lifecycle callbacks in onCreate feeds both activityList
 * (created until destroyed) and the started-activity counter behind isBackGround. The upgrade
 * listener is assigned before Bugly.init runs.
 */
package com.cydevio.offlineotp

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.beta.UpgradeInfo
import com.tencent.bugly.beta.upgrade.UpgradeListener
import com.cydevio.offlineotp.act.UpgradeActivity
import com.cydevio.offlineotp.ext.AppLog
import com.cydevio.xindun.sdk.ApiV1
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

class App : Application(), Application.ActivityLifecycleCallbacks {
    companion object {

        /**
         * Started minus stopped activities, with splash activities excluded; zero means no tracked
         * activity is visible.
         */
        private var activityCount: Int = 0
        lateinit var instance: App
            private set
    }

    /**
     * Holds each activity from onActivityCreated until onActivityDestroyed.
     */
    val activityList: ArrayList<Activity> by lazy { arrayListOf<Activity>() }
    fun isBackGround(): Boolean {
        return activityCount == 0
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        registerActivityLifecycleCallbacks(this)
        ApiV1.initEnv(this, "com.example.demo")
        initBugly()
    }

    private fun initBugly() {
        Beta.upgradeListener = object : UpgradeListener {
            override fun onUpgrade(ret: Int, upgradeInfo: UpgradeInfo?, isManual: Boolean, isSilence: Boolean) {
                // Only a non-null upgradeInfo opens UpgradeActivity; ret, isManual and isSilence
                // are ignored.
                upgradeInfo?.let {
                    // newTask is required because this starts an activity from the Application
                    // context, which has no task of its own.
                    startActivity(
                        intentFor<UpgradeActivity>()
                            .newTask()
                    )
                }
            }
        }
        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityList.remove(activity)
    }

    // The splash screen is not counted when tracking foreground activities
    override fun onActivityStopped(activity: Activity) {
        // Both start and stop skip the same name match, so the counter stays balanced, e.g. Main
        // started gives 1, Splash started is skipped, Main stopped gives 0 and isBackGround is
        // true.
        if (activity.localClassName.contains("SplashAct")) return
        activityCount--
        AppLog.e("stopactivity " + activity.localClassName)
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity.localClassName.contains("SplashAct")) return
        activityCount++
        AppLog.e("startactivity " + activity.localClassName)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityList.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

}
