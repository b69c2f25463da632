/*
 * Builds one page of the setup wizard from its 1-based page number and turns its two buttons into
 * navigation requests on the SetupWizardPage listener. onCreateView fills the shared layout with
 * each page's title, text, buttons and scanner visibility. onClick either advances, skips, asks
 * for a runtime permission or finishes the wizard. On permission pages, onClick does not advance;
 * onRequestPermissionsResult does that once the request returns. Page 9 runs a camera QR scanner
 * between onResume and onPause, and a scanned code is split into fields and passed to lastPage on
 * the UI thread.
 */
package com.galsaro.blueiris.library;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galsaro.blueiris.library.model.QRCode;

import eu.livotov.labs.android.camview.ScannerLiveView;
import eu.livotov.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

public class SetupWizardPageFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SetupWizardPageFragment";
    /**
     * 1-based page number read from the arguments; the default 0 matches no case, so such a page
     * keeps the layout as inflated and its buttons do nothing.
     */
    private int mPageNumber;

    /**
     * Request codes handed to requestPermissions so that onRequestPermissionsResult can tell which
     * page asked.
     */
    public static final int PAGE4_PERMISSIONS = 204;
    public static final int PAGE5_PERMISSIONS = 205;
    public static final int PAGE6_PERMISSIONS = 206;
    public static final int PAGE7_PERMISSIONS = 207;
    public static final int PAGE4_PERMISSIONS_BG = 208;
    public static final int PAGE3_PERMISSIONS = 209;

    private SetupWizardPage mSetupWizardPageListener;

    private ScannerLiveView qrScanner;

    /**
     * Left null when the vibrate preference is off or the lookup throws; onClick checks for null
     * before buzzing.
     */
    private Vibrator myVib = null;
    private SharedPreferences app_preferences;

    /**
     * Stores page + 1, so pager position 0 becomes page 1 and position 9 becomes page 10. qrSet
     * changes only the text of page 10.
     */
    public static SetupWizardPageFragment newInstance(int page, boolean qrSet) {
        SetupWizardPageFragment pageFragment = new SetupWizardPageFragment();
        Bundle args = new Bundle();
        args.putInt("pageNumber", page + 1);
        args.putBoolean("qrSet", qrSet);
        pageFragment.setArguments(args);
        return pageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setupwizard_page, null);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_suw_title);
        TextView tv_desc = (TextView) view.findViewById(R.id.tv_suw_desc);
        Button btn_one = (Button) view.findViewById(R.id.btn_one);
        Button btn_two = (Button) view.findViewById(R.id.btn_two);
        qrScanner = (ScannerLiveView) view.findViewById(R.id.camview);

        btn_one.setOnClickListener(this);
        btn_two.setOnClickListener(this);

        try {
            app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The vibrate preference defaults to true, so a missing setting still turns on the
            // click buzz.
            if (app_preferences.getBoolean("vibrate", true))
                myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {e.printStackTrace();}
        mPageNumber = getArguments().getInt("pageNumber", 0);
        Boolean qrSet = getArguments().getBoolean("qrSet", false);


        // The same layout serves every page, so each case sets both buttons' visibility
        // explicitly. Page 9 hides the description and leaves the scanner's visibility as
        // inflated.
        switch (mPageNumber) {
            case 1:
                tv_title.setText(getString(R.string.suw_page1_welcome_title));
                tv_desc.setText(getString(R.string.suw_page1_welcome));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.get_started));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                try {
                    // The skip button on page 1 appears only after the wizard has been finished
                    // once, which page 10 records under finishedSUW.
                    if (prefs.getBoolean("finishedSUW", false)) {
                        btn_two.setVisibility(View.VISIBLE);
                        btn_two.setText(getString(R.string.skip_end));
                    } else btn_two.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                qrScanner.setVisibility(View.GONE);

                break;
            case 2:
                tv_title.setText(getString(R.string.suw_page2_note_title));
                tv_desc.setText(getString(R.string.suw_page2_note));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));
                btn_two.setVisibility(View.GONE);
                qrScanner.setVisibility(View.GONE);

                break;
            case 3:
                tv_title.setText(getString(R.string.suw_page3_push_title));
                tv_desc.setText(getString(R.string.suw_page3_push));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));

                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.skip));
                qrScanner.setVisibility(View.GONE);

                break;
            case 4:
                tv_title.setText(getString(R.string.suw_page4_geofence_title));
                tv_desc.setText(getString(R.string.suw_page4_geofence));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));

                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.skip));
                qrScanner.setVisibility(View.GONE);
                break;
            case 5:
                tv_title.setText(getString(R.string.suw_page5_storage_title));
                tv_desc.setText(getString(R.string.suw_page5_storage));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));

                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.skip));
                qrScanner.setVisibility(View.GONE);
                break;
            case 6:
                tv_title.setText(getString(R.string.suw_page6_mic_title));
                tv_desc.setText(getString(R.string.suw_page6_mic));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));

                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.skip));
                qrScanner.setVisibility(View.GONE);
                break;
            case 7:
                tv_title.setText(getString(R.string.suw_page7_camera_title));
                tv_desc.setText(getString(R.string.suw_page7_camera));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.cont));

                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.skip));
                qrScanner.setVisibility(View.GONE);
                break;
            case 8:
                tv_title.setText(getString(R.string.suw_page8_setup_title));
                tv_desc.setText(getString(R.string.suw_page8_setup));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                // Page 8 is the fork: button one goes to the scanner on page 9, and button two
                // goes to manual setup and skips page 9.
                btn_one.setText(getString(R.string.scan_qr));
                btn_two.setVisibility(View.VISIBLE);
                btn_two.setText(getString(R.string.manual_setup));
                qrScanner.setVisibility(View.GONE);
                break;
            case 9:
                tv_title.setText(getString(R.string.suw_page9_scanqr_title));
                tv_desc.setVisibility(View.GONE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.manual_setup));
                btn_two.setVisibility(View.GONE);
                // The scan listener is attached only when camera permission is already granted,
                // for example from page 7; otherwise no scanned code can reach lastPage and only
                // manual setup is left.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    setupQREader();
                break;
            case 10:
                tv_title.setText(getString(R.string.suw_page10_nonqr_title));
                // qrSet is true only when SetupWizardFragment stored a scanned code before this
                // page was built, so scanned and manual setups end with different text.
                if (qrSet) tv_desc.setText(getString(R.string.suw_page10_qr));
                else tv_desc.setText(getString(R.string.suw_page10_nonqr));
                tv_desc.setVisibility(View.VISIBLE);
                btn_one.setVisibility(View.VISIBLE);
                btn_one.setText(getString(R.string.done));
                btn_two.setVisibility(View.GONE);
                qrScanner.setVisibility(View.GONE);
                break;
        }

        return view;
    }

    public void setSetupWizardPageListener(SetupWizardPage setupWizardPage) {
        this.mSetupWizardPageListener = setupWizardPage;
    }


    @Override
    public void onClick(View view) {
        // When vibration is enabled, every click on either button buzzes for 10 ms.
        if (myVib != null) myVib.vibrate(10);
        int id = view.getId();
        if (id == R.id.btn_one) {
                switch (mPageNumber) {
                    case 1:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 2:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 3:
                        // Permission pages stop here; nextPage is called from
                        // onRequestPermissionsResult instead.
                        checkPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PAGE3_PERMISSIONS);

                        break;
                    case 4:
                        checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PAGE4_PERMISSIONS);
                        break;
                    case 5:
                        mSetupWizardPageListener.nextPage();

                        break;
                    case 6:
                        checkPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PAGE6_PERMISSIONS);
                        break;
                    case 7:
                        checkPermissions(new String[]{Manifest.permission.CAMERA}, PAGE7_PERMISSIONS);
                        break;
                    case 8:
                        mSetupWizardPageListener.nextPage();

                        break;
                    case 9:
                        // On page 9, button one reads as manual setup and moves to page 10 with no
                        // code, so the final page shows the non-QR text.
                        mSetupWizardPageListener.nextPage();

                        break;
                    case 10:
                        try {
                            // Completion is recorded before control returns to the host, so the
                            // next run of the wizard offers the skip button on page 1.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("finishedSUW", true);
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mSetupWizardPageListener.done();
                        break;
                }

        } else if (id == R.id.btn_two) {

                switch (mPageNumber) {
                    case 1:
                        // Null means no code, so SetupWizardFragment jumps to position 7, page 8,
                        // past the intro and permission pages.
                        mSetupWizardPageListener.lastPage(null);
                        break;
                    case 3:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 6:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 4:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 5:
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 8:
                        // Two steps take page 8 past the scanner on page 9 straight to page 10 for
                        // manual setup.
                        mSetupWizardPageListener.nextPage();
                        mSetupWizardPageListener.nextPage();
                        break;
                    case 7:
                        mSetupWizardPageListener.nextPage();
                        break;
                }
        }


    }

    private void checkPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: ");

        // Advances for every request code and whatever grantResults hold, so a denied permission
        // still moves on; the switch below only logs.
        mSetupWizardPageListener.nextPage();
        switch (requestCode) {

            case PAGE3_PERMISSIONS:
                Log.d(TAG, "onRequestPermissionsResult: page 3");

                break;
            case PAGE4_PERMISSIONS:
                Log.d(TAG, "onRequestPermissionsResult: page 4");
                break;
            case PAGE5_PERMISSIONS:
                Log.d(TAG, "onRequestPermissionsResult: page 5");
                break;
            case PAGE6_PERMISSIONS:
                Log.d(TAG, "onRequestPermissionsResult: page 6");
                break;
            case PAGE7_PERMISSIONS:
                Log.d(TAG, "onRequestPermissionsResult: page 7");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only page 9 starts scanning. A new decoder is built on each resume with its scan area
        // set to 0.8, and the camera check matches the one that attached the scan listener in
        // onCreateView.
        if (mPageNumber == 9 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && qrScanner != null) {
            ZXDecoder decoder = new ZXDecoder();
            decoder.setScanAreaPercent(0.8);
            qrScanner.setDecoder(decoder);
            qrScanner.startScanner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // qrScanner is found in every page's layout, so this stop runs on any page once camera
        // permission is granted, pairing with the start in onResume on page 9.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && qrScanner != null) {
            qrScanner.stopScanner();
        }
    }

    public interface SetupWizardPage {
        void nextPage();
        void lastPage(QRCode readQRCode);
        void done();
    }

    private void setupQREader() {
        // Only onCodeScanned acts; the start, stop and error callbacks are left empty.
        qrScanner.setScannerViewEventListener(new ScannerLiveView.ScannerViewEventListener() {
            @Override
            public void onScannerStarted(ScannerLiveView scanner) {

            }

            @Override
            public void onScannerStopped(ScannerLiveView scanner) {

            }

            @Override
            public void onScannerError(Throwable err) {

            }

            @Override
            public void onCodeScanned(String data) {
                final QRCode readQRCode = new QRCode();
                Log.d("QREader", "Value scanned");
                // Scanned fields are separated by '\r'; indices 3 and 5 are not used
                int x = 0;
                // Example: "A\rB\rC\rD\rE\rF\rG\rH\rI" yields type A, name B, key C, LAN IP E, WAN
                // IP G, user H and password I. Fewer parts leave the later fields unset, and parts
                // after index 8 are ignored.
                for (String s : data.split("\r")) {
                    switch (x) {
                        case 0:
                            readQRCode.setServerType(s);
                            break;
                        case 1:
                            readQRCode.setServerName(s);
                            break;
                        case 2:
                            readQRCode.setServerKey(s);
                            break;
                        case 4:
                            readQRCode.setServerLANIP(s);
                            break;
                        case 6:
                            readQRCode.setServerWANIP(s);
                            break;
                        case 7:
                            readQRCode.setServerUser(s);
                            break;
                        case 8:
                            readQRCode.setServerPW(s);
                            break;
                    }
                    x++;
                }

                // lastPage changes the pager and its adapter, which has to happen on the UI
                // thread, so the result is posted there instead of being handled inside the
                // scanner callback.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSetupWizardPageListener.lastPage(readQRCode);
                    }
                });
            }
        });
    }
}
