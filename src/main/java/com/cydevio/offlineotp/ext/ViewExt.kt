package com.cydevio.offlineotp.ext

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.cydevio.offlineotp.App
import com.cydevio.offlineotp.R
import com.cydevio.offlineotp.act.ActiveAct
import com.cydevio.offlineotp.view.BottomDialog
import com.cydevio.offlineotp.view.CustomDialog
import com.cydevio.offlineotp.view.PremissionDialog

fun View.click(block: (View) -> Unit) = setOnClickListener(block)

/**
 * Runs [block] on the main thread after [ms] milliseconds.
 */
fun delayTime(ms: Long, block: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed(block, ms)
}

fun Context.showCustomToast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun getMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

/**
 * Answers [block] with whether all [permissions] are granted, asking for them first if needed;
 * [tip] is shown when they are refused.
 */
fun FragmentActivity.requestPermission(permissions: Array<String>, tip: String, block: (Boolean) -> Unit) {
    // An empty array counts as all granted. The block then runs at once, without a fragment.
    if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
        block(true)
        return
    }
    val fragment = PermissionFragment()
    fragment.permissions = permissions
    fragment.tip = tip
    fragment.block = block
    // commitAllowingStateLoss avoids an exception once state is saved. The request then starts in
    // the fragment's onCreate.
    supportFragmentManager.beginTransaction().add(fragment, "PermissionFragment").commitAllowingStateLoss()
}

/**
 * Headless fragment that asks for the permissions and removes itself with the answer.
 */
internal class PermissionFragment : Fragment() {
    var permissions = arrayOf<String>()
    var tip = ""
    var block: (Boolean) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the system has the default empty array and asks for nothing.
        if (permissions.isNotEmpty()) requestPermissions(permissions, 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Empty results, as after an interrupted request, count as refused.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!granted) Toast.makeText(requireContext(), tip, Toast.LENGTH_SHORT).show()
        block(granted)
        // Removes itself, so each call adds a fresh fragment.
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}

/**
 * Shows [CustomDialog]; an empty [cancel] hides the cancel button.
 */
fun FragmentActivity.showCustomDialog(msg: String, cancel: String = getString(R.string.cancel)): CustomDialog {
    val dialog = CustomDialog()
    dialog.arguments = bundleOf(
        CustomDialog.MSG_KEY to msg,
        CustomDialog.SURE_KEY to getString(R.string.sure),
        CustomDialog.CANCEL_KEY to cancel
    )
    // The caller gets the dialog to attach its listeners. The show is committed asynchronously.
    dialog.show(supportFragmentManager, "CustomDialog")
    return dialog
}

fun showCustomDialog(activity: FragmentActivity, msg: String) = activity.showCustomDialog(msg)

/**
 * Shows [BottomDialog]; a null or empty item is hidden, a null [cancel] shows the `cancel` string.
 */
fun FragmentActivity.showBottomDialog(cancel: String? = null, tv1: String? = null, tv2: String? = null): BottomDialog {
    val dialog = BottomDialog()
    dialog.arguments = bundleOf(
        BottomDialog.CANCEL_KEY to cancel,
        BottomDialog.BOTTOM1_KEY to tv1,
        BottomDialog.BOTTOM2_KEY to tv2
    )
    dialog.show(supportFragmentManager, "BottomDialog")
    return dialog
}

fun showPremissionDialog(activity: FragmentActivity): PremissionDialog {
    val dialog = PremissionDialog()
    // Neither back nor a touch outside can dismiss it.
    dialog.isCancelable = false
    dialog.show(activity.supportFragmentManager, "PremissionDialog")
    return dialog
}

/**
 * Shared by every activity, so two presses on different screens still count as a double press.
 */
private var lastBackTime = 0L

/**
 * The first back press shows a tip; a second one within 2 s finishes every activity.
 */
fun Activity.exitAppForDoubleClick() {
    // elapsedRealtime ignores wall-clock changes, so adjusting the clock cannot fake or block the
    // 2 s window.
    val now = SystemClock.elapsedRealtime()
    if (lastBackTime != 0L && now - lastBackTime < 2000) {
        // Reset, so the next press after exiting needs two presses again.
        lastBackTime = 0L
        // Iterates a copy, so the loop is unaffected if finishing changes activityList.
        App.instance.activityList.toList().forEach { it.finish() }
    } else {
        lastBackTime = now
        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Removes the binding and opens [ActiveAct] as a new task, which closes every other screen.
 */
fun Activity.clearAndtoActivaAct() {
    // apply() clears these in memory at once, so ActiveAct already sees an unbound app.
    listOf(USERID_KEY, USERNAME_KEY, RANDOMA_KEY, DELTA_TIME, GESTURE, SHARED_APP_PROTECT_TYPE, GESTURE_ERROR_COUNT, FINGER_ID)
        .forEach { removeValue(it) }
    // CLEAR_TASK together with NEW_TASK finishes the whole old task, back stack included.
    startActivity(Intent(this, ActiveAct::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
}

/** Same as [Activity.clearAndtoActivaAct]; renamed on the JVM, where both take one Activity. */
@JvmName("clearAndtoActivaActOf")
fun clearAndtoActivaAct(activity: Activity) = activity.clearAndtoActivaAct()

/**
 * After an unlock, brings the app's task, with the screen the lock interrupted, to the front.
 */
@Suppress("UNUSED_PARAMETER")
fun moveTaskToFront(activity: Activity, intent: Intent) {
    (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(activity.taskId, 0)
}

/**
 * FingerprintManager's hidden getAuthenticatorId(), which changes when the enrolled fingers change;
 * 0 when it cannot be read.
 */
fun getFingerprintAuthenticatorId(context: Context): Long = try {
    // A missing service throws here and, like any reflection failure, returns 0.
    val manager = context.getSystemService(Context.FINGERPRINT_SERVICE)!!
    manager.javaClass.getMethod("getAuthenticatorId").invoke(manager) as Long
} catch (e: Exception) {
    0L
}
