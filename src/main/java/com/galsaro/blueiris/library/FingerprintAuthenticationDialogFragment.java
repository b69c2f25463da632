/*
 * Shows a dialog that runs one fingerprint check through FingerprintUiHelper and turns the outcome
 * into an onPurchased call on the login screen, dismissing itself first. The caller builds it with
 * the two-argument constructor. It then sets the CryptoObject, and the stage if needed, before the
 * dialog is shown, because onCreateView and onResume read them. Listening starts on every onResume
 * in the FINGERPRINT stage and stops on every onPause, so the sensor is held only while the dialog
 * is in front.
 */
package com.galsaro.blueiris.library;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Asks for a fingerprint before ServerLoginFragment2 connects to a server saved with the
 * fingerprint option. A recognised finger calls onPurchased(true) on the login screen; Cancel or
 * a sensor error calls onPurchased(false).
 */
@TargetApi(23)
public class FingerprintAuthenticationDialogFragment extends DialogFragment implements FingerprintUiHelper.Callback {

    /**
     * FINGERPRINT listens for a finger. The other stages (the key was invalidated by a newly
     * enrolled finger, or a password is wanted) cannot use the CryptoObject, so they only offer
     * Cancel.
     */
    public enum Stage { FINGERPRINT, PASSWORD, NEW_FINGERPRINT_ENROLLED }

    /**
     * Null when built by the no-argument constructor.
     */
    private ServerLoginFragment2 mLoginFragment;
    private FingerprintManager mFingerprintManager;
    private FingerprintManager.CryptoObject mCryptoObject;
    private Stage mStage = Stage.FINGERPRINT;
    private FingerprintUiHelper mFingerprintUiHelper;

    /**
     * Used only when the system re-creates the dialog; with no login screen to answer to it
     * closes at once.
     */
    public FingerprintAuthenticationDialogFragment() {
    }

    public FingerprintAuthenticationDialogFragment(ServerLoginFragment2 loginFragment, FingerprintManager fingerprintManager) {
        mLoginFragment = loginFragment;
        mFingerprintManager = fingerprintManager;
    }

    /**
     * Must be set before onResume, which passes it to authenticate.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        mCryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        mStage = stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style must be in place before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.fingerprint_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLoginFragment == null) dismiss();
        getDialog().setTitle(R.string.fingerprint_title);
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        TextView status = (TextView) v.findViewById(R.id.fingerprint_status);
        // The dialog itself receives the helper's results through Callback.
        mFingerprintUiHelper = new FingerprintUiHelper(mFingerprintManager,
                (ImageView) v.findViewById(R.id.fingerprint_icon), status, this);
        // The other stages never listen (see onResume), so they show only this text and Cancel.
        if (mStage != Stage.FINGERPRINT) status.setText(R.string.new_fingerprint_enrolled_description);
        Button cancel = (Button) v.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first closes the dialog before the login screen acts on the result.
                dismiss();
                mLoginFragment.onPurchased(false);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again after each pause, with a fresh CancellationSignal inside the helper.
        if (mStage == Stage.FINGERPRINT) mFingerprintUiHelper.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels through the helper, which marks the cancel as its own so onError is not called
        // for it.
        mFingerprintUiHelper.stopListening();
    }

    @Override
    public void onAuthenticated() {
        // Runs on the main looper, since the helper passes no Handler to authenticate.
        dismiss();
        mLoginFragment.onPurchased(true);
    }

    @Override
    public void onError() {
        dismiss();
        mLoginFragment.onPurchased(false);
    }
}
