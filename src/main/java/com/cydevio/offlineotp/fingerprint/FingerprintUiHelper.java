/*
 * Singleton that checks whether fingerprint login is possible and runs one fingerprint scan at a
 * time, forwarding the outcomes to a registered Callback. Call getInstance first, because it fills
 * the static context and the fingerprint and keyguard managers that every check uses.
 * startListening gets a signature-based crypto object from CryptoObjectHelper and starts
 * authentication with this object as the system callback; stopListening cancels the scan through
 * the shared cancellation signal. Errors caused by that own cancellation are filtered out, while
 * successes, failed matches and other errors go to the callback, which must be set before a scan
 * starts.
 */
package com.cydevio.offlineotp.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.cydevio.offlineotp.ext.AppLog;

/**
 * A helper class to manage initialization and authentication of the {@link
 * FingerprintManagerCompat}.
 */
public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private static final String TAG = "xdsd_FingerprintUiHelper";
    public static final int FINGER_SUPPORT = 0;    //指纹检测支持
    public static final int ERROR_DEVICES_FINGER_SUPPORT = 1;//设备不支持指纹
    public static final int ERROR_ENROLL_FINGER = 2;//没有录入指纹
    public static final int ERROR_KEYGUARD_SECURE = 3;//没有设置锁屏

    private static Context mContext;
    private static KeyguardManager mKeyguardManager;
    private static FingerprintManagerCompat mFingerprintManagerCompat;
    /**
     * Replaced on each startListening and nulled on stop, so a stop with no active scan does
     * nothing.
     */
    private CancellationSignal mCancellationSignal;

    // Set when listening was cancelled by stopListening(), so the resulting error is not reported
    private boolean mSelfCancelled;
    // 异常时只重试一次
    private int exceptionCount;

    private Callback callback;


    /**
     * Created eagerly; getInstance always returns this same object.
     */
    private static FingerprintUiHelper instance = new FingerprintUiHelper();

    private FingerprintUiHelper() {
        super();
    }

    /**
     * Keeps the application context, so no activity is held; the managers are built once.
     */
    public static FingerprintUiHelper getInstance(Context context) {
        mContext = context.getApplicationContext();
        // The managers are created on the first call only; later calls only refresh the stored
        // context.
        if (mFingerprintManagerCompat == null) {
            mFingerprintManagerCompat = FingerprintManagerCompat.from(mContext);
        }
        if (mKeyguardManager == null) {
            mKeyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return instance;
    }

    /**
     * Check fingerprint availability
     *
     * @return The availability of fingerprint hardware
     */
    public boolean isFingerprintAuthAvailable() {
        // Needs both detected hardware and API 23 or higher. Enrollment and lock-screen state are
        // checked separately.
        if (mFingerprintManagerCompat.isHardwareDetected() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * Check keyguard status
     *
     * @return keyguard's status
     */
    private boolean isKeyguardSecure() {

        return mKeyguardManager.isKeyguardSecure();
    }

    /**
     * Check if there is at least one Fingerprint registered
     *
     * @return The presence of Fingerprint
     */
    public boolean hasEnrolledFingerprints() {
        return mFingerprintManagerCompat.hasEnrolledFingerprints();
    }

    /**
     * Returns the first failing check, in the order hardware, enrolled fingerprints, secure lock
     * screen. For example, a device with a sensor but no enrolled finger gives ERROR_ENROLL_FINGER
     * even without a lock screen. Any exception counts as no device support.
     */
    public int isSupportFingerPrint() {
        try {
            if (!isFingerprintAuthAvailable()) {
                return ERROR_DEVICES_FINGER_SUPPORT;
            } else if (!hasEnrolledFingerprints()) {
                return ERROR_ENROLL_FINGER;
            } else if (!isKeyguardSecure()) {
                return ERROR_KEYGUARD_SECURE;
            }
        } catch (Exception ex) {
            return ERROR_DEVICES_FINGER_SUPPORT;
        }
        return FINGER_SUPPORT;
    }

    /**
     * Starts listening for fingerprint events.
     */
    public void startListening() {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // Each scan gets a fresh signal, since a cancelled signal stays cancelled.
        mCancellationSignal = new CancellationSignal();
        // Cleared so that errors from this new scan reach the callback.
        mSelfCancelled = false;
        try {
            FingerprintManagerCompat.CryptoObject obj = new CryptoObjectHelper().buildCryptoObjectAsym();
            mFingerprintManagerCompat.authenticate(obj, 0 /* flags */, mCancellationSignal, this, null);
            // Reset only after authenticate is accepted, so the next scan gets its retry allowance
            // back.
            exceptionCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.INSTANCE.e("exceptionCount:" + exceptionCount);

            // The first failure retries once by recursion with the count at 1; a second failure
            // reports hardware unavailable instead of retrying.
            if (exceptionCount < 1) {
                exceptionCount++;
                startListening();
            } else {
                // Both attempts failed: no scan runs, so the screen is told.
                callback.onError(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, e.getMessage());
            }
        }
    }

    /**
     * Stops listening for fingerprint events.
     */
    public void stopListening() {
        if (mCancellationSignal != null) {
            // Set before cancel so that onAuthenticationError ignores the error the cancellation
            // produces.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    public void unRegisteCallback() {
        callback = null;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        super.onAuthenticationError(errMsgId, errString);
        if (!mSelfCancelled) {
            callback.onError(errMsgId, errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        // Only success is passed on, not the result, so the signature in the crypto object is not
        // used here.
        callback.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // Reports a finger that did not match; the scan itself keeps running.
        callback.onAuthenticationFailed();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives scan outcomes on the UI side. onError gets system error codes, or
     * FINGERPRINT_ERROR_HW_UNAVAILABLE when no scan could be started.
     */
    public interface Callback {

        void onAuthenticated();

        void onError(int errMsgId, CharSequence errString);

        void onAuthenticationFailed();

    }
}
