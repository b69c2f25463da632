/*
 * Exercises the login screen's server wheel and everything that feeds it: the add, edit and forget
 * form, address lookup by key, the first-start wizard with its QR scan, and passwords kept behind
 * a fingerprint. Small helpers type into and read form fields, read the wheel's drawn labels, and
 * find the wizard's current page and the new-server dialog through nested fragment managers by
 * tag. answer() plays the system's part in permission requests. Fingerprint tests first call
 * fingerprintDevice(), which installs PhoneKeyStore, an in-memory provider registered as
 * AndroidKeyStore, so key generation and lookup work on the host JVM; its static map keeps keys
 * across tests.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import antistatic.spinnerwheel.AbstractWheel;
import eu.livotov.labs.android.camview.ScannerLiveView;

@RunWith(RobolectricTestRunner.class)
public class ServersTest extends AppHarness {

    @Test
    public void addThenEditThenForgetAServer() throws Exception {
        // "front" is added while only the first server exists; "garage" is added after the second,
        // and forgetting the second later removes only "garage".
        saveServer("admin", "secret");
        app.addSavedCamera(new JSONObject().put("camera", "front"));
        startApp();
        // the wheel's last entry adds a server; Edit opens an empty form without Forget
        ((AbstractWheel) view(R.id.servers)).setCurrentItem(1);
        click(view(R.id.edit_button));
        assertEquals(View.GONE, view(R.id.forget_button).getVisibility());
        // The address is typed with an upper-case scheme and a trailing slash; the saved lanip is
        // host and port alone, so both are stripped.
        type(R.id.LAN_IP, "HTTP://127.0.0.1:" + server.port() + "/");
        type(R.id.username, "admin");
        type(R.id.password, "secret");
        click(view(R.id.ok_button));
        JSONObject added = app.getSavedServers().getJSONObject(1);
        assertEquals("127.0.0.1:" + server.port(), added.getString("lanip"));
        assertEquals("secret", added.getString("password"));
        // Saving the new server makes it the default, index 1.
        assertEquals(1, app.getDefaultServerNumber());
        app.addSavedCamera(new JSONObject().put("camera", "garage"));
        // No name was typed, so the entry is called "New server"; the add entry stays last on the
        // wheel.
        assertEquals(Arrays.asList("Stand-in", "New server", "Add a new server"), wheel());

        // edit: the form holds the entry; another user whose password is kept for this run only
        click(view(R.id.edit_button));
        assertEquals("127.0.0.1:" + server.port(), field(R.id.LAN_IP));
        type(R.id.username, "viewer");
        type(R.id.password, "look");
        // Position 1 of the remember dropdown keeps the password for this run only: it goes to
        // tempPassword with tempPasswordServer holding the index 1, and the saved entry's password
        // is emptied.
        select(R.id.remember_dropdown, 1);
        click(view(R.id.ok_button));
        JSONObject edited = app.getSavedServers().getJSONObject(1);
        assertEquals("viewer", edited.getString("username"));
        assertEquals("", edited.getString("password"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("look", prefs.getString("tempPassword", null));
        assertEquals(1, prefs.getInt("tempPasswordServer", -1));

        // forget, after the confirmation: the entry and its camera go, the other server's stay
        click(view(R.id.edit_button));
        click(view(R.id.forget_button));
        // Forget asks first; the positive button confirms, and idle() lets the removal and the
        // screen change finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, app.getSavedServers().length());
        assertEquals(1, app.getSavedCameras().length());
        assertEquals("front", app.getSavedCameras().getJSONObject(0).getString("camera"));
        assertTrue(content() instanceof ServerLoginFragment2);
        assertEquals(Arrays.asList("Stand-in", "Add a new server"), wheel());
    }

    @Test
    public void forgettingTheFirstServerKeepsTheNextOnesCameras() throws Exception {
        saveServer("admin", "secret");
        saveServer("viewer", "look");
        // Two servers, indexes 0 and 1, and a camera keyed by optionValue added after both.
        app.addSavedCamera(new JSONObject().put("optionValue", "garage"));
        startApp();
        ((AbstractWheel) view(R.id.servers)).setCurrentItem(0);
        click(view(R.id.edit_button));
        click(view(R.id.forget_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // the second server is now the first and the default one, its camera still with it
        assertEquals("viewer", app.getSavedServers().getJSONObject(0).getString("username"));
        // The remaining server moved from index 1 to 0, and the default number is now 0.
        assertEquals(0, app.getDefaultServerNumber());
        assertNotNull(app.getCamera("garage"));
    }

    @Test
    public void keyLookupFillsTheAddressesFromTheLookupService() throws Exception {
        // The lookup service points at the test server, whose "keys" state answers the lookup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ipFinderURL", "http://127.0.0.1:" + server.port() + "/go/?").commit();
        startApp();
        connect(); // no server yet: Connect opens the form
        // the key is read in capitals without dashes, O and S as 0 and 5: "home-s" is H0ME5
        type(R.id.find_IP, "home-s");
        click(view(R.id.find_IP_button));
        waitFor(() -> !field(R.id.WAN_IP).isEmpty());
        // The first link fills the LAN field and sets protocol position 0 to match its scheme;
        // later links fill the WAN field with position 1.
        assertEquals("192.168.1.20:81", field(R.id.LAN_IP));
        assertEquals(0, ((Spinner) view(R.id.LAN_protocol)).getSelectedItemPosition());
        // the later links are WAN addresses; the last one stays
        assertEquals("203.0.113.7:8443", field(R.id.WAN_IP));
        assertEquals(1, ((Spinner) view(R.id.WAN_protocol)).getSelectedItemPosition());

        // a link without a scheme is the address itself
        synchronized (server) {
            // Changed under the server's lock, since the server thread reads this state; the new
            // key has one link without a scheme.
            server.state.getJSONObject("keys").put("AB12", new JSONArray().put("192.168.1.30:81"));
        }
        type(R.id.find_IP, "ab12");
        click(view(R.id.find_IP_button));
        // The wait is on the LAN field, since the WAN field already holds text from the first
        // lookup.
        waitFor(() -> field(R.id.LAN_IP).equals("192.168.1.30:81"));
        assertEquals(0, ((Spinner) view(R.id.LAN_protocol)).getSelectedItemPosition());
    }

    @Test
    public void firstStartWizardEndsInANewServerFromTheScannedCode() throws Exception {
        // finishedSUW false makes startApp open the setup wizard instead of the login screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("finishedSUW", false).commit();
        startApp();
        tapPage(R.id.btn_one); // welcome
        tapPage(R.id.btn_one); // note
        tapPage(R.id.btn_one); // notifications: asked, refused
        // answer() checks the request code the page used, 209 for notifications and 207 for the
        // camera, then returns the result as the system would.
        answer(209, Manifest.permission.POST_NOTIFICATIONS, false);
        tapPage(R.id.btn_two); // location: skipped
        tapPage(R.id.btn_one); // storage
        tapPage(R.id.btn_two); // microphone: skipped
        tapPage(R.id.btn_one); // camera: asked, granted
        answer(207, Manifest.permission.CAMERA, true);
        // With the camera granted the wizard reaches page 8, the scanner.
        assertEquals(8, page().getArguments().getInt("pageNumber"));
        tapPage(R.id.btn_one); // scan
        // Fields are split by carriage returns; the form checks below show the name, key, LAN and
        // WAN addresses landing in their fields, and the last two fields are user and password.
        String code = "blueiris\rGarage\rH0ME5\r\r127.0.0.1:" + server.port() + "\r\rlocalhost:" + server.port() + "\radmin\rsecret";
        ((ScannerLiveView) page().getView().findViewById(R.id.camview)).onCodeDecoded(code);
        idle();
        // Once a code is accepted the page description switches to the QR text.
        assertEquals(activity.getString(R.string.suw_page10_qr), ((TextView) page().getView().findViewById(R.id.tv_suw_desc)).getText().toString());
        tapPage(R.id.btn_one); // done
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("finishedSUW", false));
        // No log line may contain the password that the code carried.
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) assertFalse(line.msg, line.msg.contains("secret"));

        // the new-server dialog, filled from the code; the form's Save, as the dialog's, closes it
        // and puts the server on the login screen's wheel
        View form = newServerForm();
        assertEquals("127.0.0.1:" + server.port(), ((EditText) form.findViewById(R.id.LAN_IP)).getText().toString());
        assertEquals("localhost:" + server.port(), ((EditText) form.findViewById(R.id.WAN_IP)).getText().toString());
        assertEquals("H0ME5", ((EditText) form.findViewById(R.id.find_IP)).getText().toString());
        // The form's own Save must close the dialog too, as the missing fragment tag shows.
        click(form.findViewById(R.id.ok_button));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_login_dialog"));
        assertEquals(Arrays.asList("Garage", "Add a new server"), wheel());
        // Connecting with the code's credentials reaches the camera list, so the password was
        // kept.
        connect();
        waitFor(() -> app.getLoggedInFlag() && content() instanceof CameraListFragment);
    }

    @Test
    public void formsCancelInTheNewServerDialogClosesTheDialogNotTheApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("finishedSUW", false).commit();
        startApp();
        tapPage(R.id.btn_one); // welcome
        tapPage(R.id.btn_one); // note
        // Six taps, one for each page from 3 to 8, each on the second button.
        for (int page = 3; page <= 8; page++) tapPage(R.id.btn_two); // permissions skipped, then set up by hand
        tapPage(R.id.btn_one); // done
        click(newServerForm().findViewById(R.id.cancel_button));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_login_dialog"));
        // Cancel in the embedded form closes only the dialog: the activity stays up and the wheel
        // holds only the add entry.
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Add a new server"), wheel());
    }

    @Test
    public void fingerprintServerConnectsOnceTheFingerIsAccepted() throws Exception {
        // fingerprintDevice() runs before startApp so the form sees hardware, an enrolled finger
        // and a secure lock screen when it fills its dropdown.
        ShadowFingerprintManager fingerprints = fingerprintDevice();
        saveServer("admin", "secret");
        startApp();
        // the form offers the fingerprint as a third way to keep the password
        click(view(R.id.edit_button));
        // With fingerprint support the dropdown has three choices; position 2 is the fingerprint.
        assertEquals(3, ((Spinner) view(R.id.remember_dropdown)).getCount());
        select(R.id.remember_dropdown, 2);
        click(view(R.id.ok_button));
        assertTrue(app.getSavedServers().getJSONObject(0).getBoolean("fingerprint"));

        connect();
        Fragment ask = activity.getSupportFragmentManager().findFragmentByTag("fingerprintFragment");
        assertTrue(ask instanceof FingerprintAuthenticationDialogFragment);
        // its title shows, and the status text beside the icon gets most of a phone's width
        TextView title = ((FingerprintAuthenticationDialogFragment) ask).getDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        assertEquals(activity.getString(R.string.fingerprint_title), title.getText().toString());
        // Half the decor view's width is the bar for "most of a phone's width".
        assertTrue(ask.getView().findViewById(R.id.fingerprint_status).getWidth() > activity.getWindow().getDecorView().getWidth() / 2);
        fingerprints.authenticationFails(); // a wrong finger: it goes on asking
        idle();
        assertEquals(activity.getString(R.string.fingerprint_not_recognized),
                ((TextView) ask.getView().findViewById(R.id.fingerprint_status)).getText().toString());
        // No session was opened while the finger was refused, so no login was tried.
        assertTrue(server.sessions.isEmpty());
        fingerprints.authenticationSucceeds();
        waitFor(() -> app.getLoggedInFlag() && content() instanceof CameraListFragment);
    }

    @Test
    public void cancelledFingerprintLeavesTheLoginScreenUsable() throws Exception {
        fingerprintDevice();
        // addSavedServer returns the new index, used directly as the default; the fingerprint flag
        // is set without going through the form.
        app.setDefaultServerNumber(app.addSavedServer(savedServer("admin", "secret").put("fingerprint", true)));
        startApp();
        connect();
        Fragment ask = activity.getSupportFragmentManager().findFragmentByTag("fingerprintFragment");
        click(ask.getView().findViewById(R.id.cancel_button));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fingerprintFragment"));
        Button connect = view(R.id.connect_button);
        // After cancelling, the button reads Connect again and the wheel is enabled, with no
        // session and no login flag.
        assertTrue(buttonShows(connect, R.string.connect));
        assertTrue(view(R.id.servers).isEnabled());
        assertTrue(server.sessions.isEmpty());
        assertFalse(app.getLoggedInFlag());
    }

    // ---------------------------------------------------------------- helpers

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String field(int id) {
        return ((EditText) view(id)).getText().toString();
    }

    private void select(int id, int position) {
        ((Spinner) view(id)).setSelection(position);
        // idle() lets the spinner's selection listener run before the test goes on.
        idle();
    }

    private java.util.List<String> wheel() {
        // The wheel's labels as drawn, read through StartTest's helper.
        return StartTest.drawnText(view(R.id.servers));
    }

    /** The wizard page shown now. */
    private SetupWizardPageFragment page() {
        // The wizard sits two fragment managers down: a DialogRootFragment tagged setup_wizard
        // holds a child with the same tag, whose pager shows the pages.
        DialogRootFragment root = (DialogRootFragment) activity.getSupportFragmentManager().findFragmentByTag("setup_wizard");
        Fragment wizard = root.getChildFragmentManager().findFragmentByTag("setup_wizard");
        // getCurrentItem is zero-based while pageNumber starts at 1, hence the +1: page 8 is pager
        // item 7.
        int shown = ((CustomViewPager) wizard.getView().findViewById(R.id.setup_wizard)).getCurrentItem() + 1;
        for (Fragment f : wizard.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("pageNumber") == shown) return (SetupWizardPageFragment) f;
        }
        // Reached when no page fragment holds the shown number.
        throw new AssertionError("no page " + shown);
    }

    /** The form in the new-server dialog that the wizard's last page opens. */
    private View newServerForm() {
        DialogRootFragment dialog = (DialogRootFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_login_dialog");
        return dialog.getChildFragmentManager().findFragmentByTag("edit_login").getView();
    }

    private void tapPage(int button) {
        click(page().getView().findViewById(button));
    }

    /** The system's answer to the permission the page asked for, delivered as the system does. */
    private void answer(int requestCode, String permission, boolean granted) {
        // The request code is checked first, so a page asking under the wrong code fails here.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting in the shadow makes later checkSelfPermission calls agree with the result
        // delivered below.
        if (granted) shadowOf(app).grantPermissions(permission);
        // These are the extras the system's permission activity returns, so the activity parses
        // them as it would on a phone.
        Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // receiveResult hands the result to the activity as if the permission request activity had
        // finished.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        idle();
    }

    /** A phone with a fingerprint enrolled and a secure lock screen. */
    private ShadowFingerprintManager fingerprintDevice() {
        // The provider is added once per JVM; later tests reuse it and its KEYS map.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new PhoneKeyStore());
        // The shadow lets the test choose hardware, enrolled fingers and the outcome of each
        // authentication.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return fingerprints;
    }

    /**
     * The phone's key store ("AndroidKeyStore"), which this host lacks: AES keys made for an alias
     * are kept in memory under it.
     */
    public static class PhoneKeyStore extends Provider {
        /**
         * Shared by Generator and Store and static, so a key made by any generator is found by any
         * key store for the rest of the JVM.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public PhoneKeyStore() {
            super("AndroidKeyStore", 1.0, "keys kept in memory");
            // Registers the classes the JCA creates for KeyStore.getInstance("AndroidKeyStore")
            // and for AES key generators from this provider.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom random) {}
            @Override protected void engineInit(int keysize, SecureRandom random) {}
            @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Only this init form records the alias, taken from the KeyGenParameterSpec; the
                // other two leave it as it was.
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override protected SecretKey engineGenerateKey() {
                // A random 128-bit AES key, stored under the alias before returning, so a later
                // engineGetKey with that alias finds it.
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Holds key entries only: certificate queries give null or false, byte and certificate
         * entries throw, and load and store do nothing as keys live only in KEYS.
         */
        public static class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public void engineStore(OutputStream stream, char[] password) {}
            @Override public void engineLoad(InputStream stream, char[] password) {}
        }
    }
}
