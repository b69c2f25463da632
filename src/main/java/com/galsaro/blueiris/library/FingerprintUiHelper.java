/*
 * Wraps one FingerprintManager.authenticate session. startListening opens it with a new
 * CancellationSignal, the system then calls the AuthenticationCallback methods, and stopListening
 * ends it. A finger that is not recognised only changes the icon and text, while success and
 * errors end the session and are forwarded to Callback. mSelfCancelled separates a cancel the
 * helper asked for from a real error, since both arrive through onAuthenticationError.
 */
package com.galsaro.blueiris.library;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Asks FingerprintManager for a fingerprint and shows the progress on an icon and a status text.
 * Icon, text and callback may be null (ServerLoginEditFragment only asks whether fingerprints can
 * be used).
 */
@TargetApi(23)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Receives the end of a session: a recognised finger, or an error that was not a self-made
     * cancel.
     */
    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    private final FingerprintManager mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mStatus;
    private final Callback mCallback;
    /**
     * Non-null only between startListening and stopListening.
     */
    private CancellationSignal mCancellationSignal;
    private boolean mSelfCancelled;

    public FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView status, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mStatus = status;
        mCallback = callback;
    }

    /**
     * True when the device has a fingerprint sensor and at least one finger is enrolled.
     */
    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        // Without a sensor or an enrolled finger nothing starts, the display is left as it is and
        // no callback ever fires.
        if (!isFingerprintAuthAvailable()) return;
        // A fresh signal each time, since a cancelled CancellationSignal stays cancelled.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        // Flags 0 and a null Handler, so the callbacks arrive on the main looper.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        show(R.drawable.ic_fingerprint, R.string.fingerprint_hint);
    }

    public void stopListening() {
        // A second call does nothing, as the signal is already null.
        if (mCancellationSignal != null) {
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        show(R.drawable.ic_fingerprint_success, R.string.fingerprint_success);
        if (mCallback != null) mCallback.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        // Not this finger; the sensor keeps listening for another try.
        show(R.drawable.ic_fingerprint_error, R.string.fingerprint_not_recognized);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Passes the system's hint text through, for example when the finger moved too fast.
        if (mStatus != null) mStatus.setText(helpString);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // A cancel made by stopListening is not an error to report.
        if (mSelfCancelled) return;
        if (mIcon != null) mIcon.setImageResource(R.drawable.ic_fingerprint_error);
        if (mStatus != null) mStatus.setText(errString);
        // An error ends the session; the sensor stops listening without stopListening being
        // called.
        if (mCallback != null) mCallback.onError();
    }

    private void show(int icon, int text) {
        if (mIcon != null) mIcon.setImageResource(icon);
        if (mStatus != null) mStatus.setText(text);
    }
}
