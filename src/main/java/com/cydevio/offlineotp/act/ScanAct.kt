/*
 * Scans a QR code with the camera, decrypts its text and, depending on the launch extra, either
 * activates the app or only syncs the OTP time offset. initView reads the mode and the random
 * value and checks them. onResume opens the camera at once if a preview surface already exists;
 * otherwise it waits for surfaceChanged. Once the camera driver opens, a CaptureActivityHandler is
 * created, and decoded text comes back through handleDecode into processQrCode. onPause drops the
 * handler and closes the driver, so each resume builds both anew.
 */
package com.cydevio.offlineotp.act

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import com.eightbitlab.rxbus.Bus
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.base.BaseAct
import com.cydevio.offlineotp.bean.Active
import com.cydevio.offlineotp.ext.AppLog
import com.cydevio.offlineotp.ext.DELTA_TIME
import com.cydevio.offlineotp.ext.RANDOMA_KEY
import com.cydevio.offlineotp.ext.USERID_KEY
import com.cydevio.offlineotp.ext.USERNAME_KEY
import com.cydevio.offlineotp.ext.decryptReponse
import com.cydevio.offlineotp.ext.json2Object
import com.cydevio.offlineotp.ext.md5Randoma
import com.cydevio.offlineotp.ext.saveValue
import com.cydevio.offlineotp.qrcode.CaptureActivityHandler
import com.cydevio.offlineotp.qrcode.HandlerContract
import com.cydevio.offlineotp.qrcode.camera.CameraManager
import com.cydevio.offlineotp.qrcode.extra.BeepManager
import com.cydevio.offlineotp.qrcode.extra.InactivityTimer

import kotlinx.android.synthetic.main.act_scan.*

class ScanAct : BaseAct(), HandlerContract, SurfaceHolder.Callback {

    // Created only after openDriver succeeds and reset to null in onPause; getCaptureHandler casts
    // it without a null check.
    private var mHandler: CaptureActivityHandler? = null
    private lateinit var cameraManager: CameraManager
    private lateinit var surfaceHolder: SurfaceHolder
    // Decides in onResume whether the camera can open now or must wait for the surface callback.
    private var hasSurface = false
    // True means activation, false means time sync only; a missing extra counts as activation.
    private var isActive = true

    // Required in activation mode, where processQrCode hashes it with md5Randoma.
    private var randomaValue: String? = null

    private val beepManager: BeepManager by lazy {
        BeepManager(this)
    }

    private val inactivityTimer: InactivityTimer by lazy {
        InactivityTimer(this)
    }

    private val scanAnimtion: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.scan_push_out_top)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_scan
    }

    override fun isNeedProtect(): Boolean {
        return false
    }

    override fun initView(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        hasSurface = false

        cameraManager = CameraManager(application)

        isActive = intent.getBooleanExtra(IS_ACTIVE_KEY, true)

        randomaValue = intent.getStringExtra(RANDOMA_KEY)

        // In activation mode a null or empty random value ends the screen. finish does not return,
        // so the scan line is still set up below.
        if (isActive) {
            if (randomaValue == null || randomaValue!!.isEmpty()) {
                Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        scanLine.animation = scanAnimtion
    }

    override fun onResume() {
        super.onResume()
        beepManager.updatePrefs()
        inactivityTimer.onResume()

        // The holder is read on each resume, because the surface may have been destroyed while
        // paused.
        surfaceHolder = scanPreView.holder
        if (hasSurface) {
            initCamera(surfaceHolder)
        } else {
            surfaceHolder.addCallback(this)
        }

    }

    override fun onPause() {
        // The handler is quit and cleared before closeDriver, so the next initCamera creates a
        // fresh one for the reopened camera.
        if (mHandler != null) {
            mHandler!!.quitSynchronously()
            mHandler = null
        }
        cameraManager.closeDriver()
        inactivityTimer.onPause()
        beepManager.close()
        // The callback is removed only while still waiting for a surface; once hasSurface is true,
        // surfaceDestroyed must keep reaching this activity.
        if (!hasSurface) {
            scanPreView.holder.removeCallback(this)
        }
        overridePendingTransition(0, 0)
        super.onPause()
    }

    private fun initCamera(surfaceHolder: SurfaceHolder) {
        // Prevents a second open, for example when surfaceChanged fires after onResume has already
        // opened the camera.
        if (cameraManager.isOpen) {
            return
        }
        try {
            cameraManager.openDriver(surfaceHolder)
            if (mHandler == null) {
                mHandler = CaptureActivityHandler(this, cameraManager)
            }
        } catch (e: Exception) {
            // On failure only a toast is shown; mHandler stays null and the screen stays open.
            displayFrameworkBugMessageAndExit()
        }
    }

    private fun displayFrameworkBugMessageAndExit() {
        Toast.makeText(this, getString(R.string.camera_error), Toast.LENGTH_SHORT).show()
    }

    // The scan line is hidden before processing, so it stays hidden if processQrCode neither
    // finishes nor restarts it.
    override fun handleDecode(result: String) {
        beepManager.playBeepSoundAndVibrate()
        stopScanAnim()
        processQrCode(result)
    }

    override fun getCaptureHandler(): Handler {
        return mHandler as Handler
    }

    override fun getCameraManager(): CameraManager {
        return cameraManager
    }

    // The first surfaceChanged, not surfaceCreated, opens the camera, using the holder stored in
    // onResume.
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (!hasSurface) {
            hasSurface = true
            initCamera(surfaceHolder)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    // Clearing the flag makes the next onResume register the callback again.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    private fun stopScanAnim() {
        scanLine.visibility = View.GONE
    }

    private fun restartAnim() {
        scanLine.visibility = View.VISIBLE
    }

    private fun processQrCode(result: String) {
        if (isActive) {
            // The hashed random value is saved under RANDOMA_KEY before decryptReponse is called.
            val decryptKey = md5Randoma(randomaValue!!)
            AppLog.e("md5 is $decryptKey")
            saveValue(RANDOMA_KEY, decryptKey)
        }
        val scanResultBean = decryptReponse(this, result)
        AppLog.e("scan result decrypt is $scanResultBean")
        // An empty decryption result shows the failure message for the current mode and closes the
        // screen. A null json2Object result does nothing at all.
        if (scanResultBean.isEmpty()) {
            Toast.makeText(this, getString(if (isActive) R.string.active_failed else R.string.sync_time_failed), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val activeBean = scanResultBean.json2Object(Active::class.java)
        activeBean?.let {
            syncOtpTime(it.timespan)
            if (isActive) {
                // ActiveAct is told to finish, then MainAct starts with CLEAR_TOP.
                Bus.send(ActiveAct.FINISH_ACT)
                saveValue(USERID_KEY, it.userid)//用户Id
                saveValue(USERNAME_KEY, it.username)//用户名
                startActivity(Intent(this, MainAct::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                Toast.makeText(this, getString(R.string.sync_time_success), Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    // Stores server time minus local time in milliseconds. For example, timespan "1700000005000"
    // with a local time of 1700000000000 saves 5000. A non-numeric timespan makes toLong throw.
    private fun syncOtpTime(timespan: String) {
        saveValue(DELTA_TIME, timespan.toLong() - System.currentTimeMillis())
    }

    private fun restartPreviewAfterDelay() {
        // The preview restart is queued with zero delay, and the scan line is shown again.
        mHandler?.sendEmptyMessageDelayed(R.id.restart_preview, 0L)
        restartAnim()
    }

    companion object {
        /**
         * Intent extra name that selects activation or time sync.
         */
        const val IS_ACTIVE_KEY = "is_active"//确定是激活还是扫描校时
    }

}
