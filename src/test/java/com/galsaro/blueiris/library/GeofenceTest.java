/*
 * Tests the app's geofence feature end to end. A @Before step gives the Robolectric phone an id,
 * installed Play services and Play Store packages that pass the client library's signature check,
 * granted location permissions and a last known position. Helpers log in and open Settings, pick a
 * radius and a centre in the geofence row, and read the phone's device entry and the saved radius.
 * Two more helpers do the platform's part: one fires the registered PendingIntent with a
 * transition, and one runs the enqueued job by hand. The tests check the stored fence, the
 * server's "inside" value, the notifications, and the reset from the info screen.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Binder;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Spinner;

import com.galsaro.blueiris.library.geofence.GeofenceBroadcastReceiver;
import com.galsaro.blueiris.library.geofence.GeofenceTransitionsJobIntentService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends AppHarness {

    /**
     * The ANDROID_ID given to the phone; device() matches the server's device entries against it
     * as uuid.
     */
    static final String PHONE = "phone-7";
    /**
     * The server's WAN address, which is also the key fences are stored under in
     * SimpleGeofenceStore.
     */
    String wan;

    /**
     * The phone's own part, which the app does not build: its id, Google Play services and the Play
     * Store as a phone carries them (signed with Google's certificate, the one the client library
     * checks them against), location on and allowed, and a last known position.
     */
    @Before
    public void phone() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
        // By reflection, the static array in zzi.zza is read and its first element is passed to
        // zzd.zza; the returned bytes become the Signature that both packages carry.
        Field certs = Class.forName("com.google.android.gms.common.zzi").getDeclaredField("zza");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzd").getDeclaredMethod("zza");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            // Each package reports GOOGLE_PLAY_SERVICES_VERSION_CODE as its version and is
            // enabled, so the availability check finds it neither too old nor disabled.
            p.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            p.signatures = new Signature[]{google};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(p);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The phone starts at this point, which becomes the fence centre when a fence is centred
        // on the phone.
        moveTo(51.5010, -0.1420);
    }

    /**
     * Sets a GPS fix stamped with the current time as the last known location and enables the
     * provider; a later call replaces it, as moving the phone would.
     */
    void moveTo(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Logs in as admin to a server known by its WAN address (the fence's id) and opens Settings. */
    void openSettings() throws Exception {
        wan = "127.0.0.1:" + server.port();
        // lanip is left empty, so the saved server carries only the WAN address, and the new entry
        // becomes the default server.
        app.setDefaultServerNumber(app.addSavedServer(savedServer("admin", "secret").put("lanip", "").put("wanip", wan)));
        startApp();
        connect();
        // Waits until the app is logged in and has left the login screen before the menu is used.
        waitFor(() -> app.getLoggedInFlag() && !(content() instanceof ServerLoginFragment2));
        menu(6);
        waitFor(() -> content() instanceof SettingsFragment);
    }

    /** Picks a radius in the geofence row and, for one, where to centre the fence. */
    void radius(int position, int centre) {
        ((Spinner) view(R.id.geo_radius_dropdown)).setSelection(position);
        idle();
        // Position 0 turns the fence off and opens no dialog. Any other position asks where to
        // centre the fence, and item centre of that dialog is picked.
        if (position > 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(centre);
            idle();
        }
    }

    /**
     * Returns a copy of the server's device entry whose uuid is PHONE, or null before the phone
     * has registered. Copying through toString lets callers read it outside the lock.
     */
    JSONObject device() throws Exception {
        synchronized (server) {
            for (int i = 0; i < server.state.getJSONArray("devices").length(); i++) {
                JSONObject d = server.state.getJSONArray("devices").getJSONObject(i);
                if (d.getString("uuid").equals(PHONE)) return new JSONObject(d.toString());
            }
        }
        return null;
    }

    int geoRadius() throws Exception {
        // optInt gives 0 when the first saved server has no geo_radius.
        return app.getSavedServers().getJSONObject(0).optInt("geo_radius");
    }

    /**
     * What location services do on a transition: fill in the PendingIntent the app registered with
     * the transition and the triggering fence, as GeofencingEvent reads them, and send it.
     */
    void transition(int type) throws Exception {
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so the assert proves the app
        // registered a broadcast to GeofenceBroadcastReceiver with request code 0. FLAG_MUTABLE
        // lets send fill in the extras.
        PendingIntent registered = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(registered);
        ArrayList<byte[]> fences = new ArrayList<>();
        // The stored fence for wan is turned back into a Geofence and serialized as the single
        // entry of the fence list.
        fences.add(SafeParcelableSerializer.serializeToBytes(
                (SafeParcelable) new SimpleGeofenceStore(app).getGeofence(wan).toGeofence()));
        registered.send(app, 0, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences));
        idle();
        // The last recorded broadcast is the one the send delivered to the receiver, and it
        // becomes the job's work.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        runJob(sent.get(sent.size() - 1));
    }

    /**
     * What the phone's job scheduler does with the job the receiver enqueued: binds the service
     * and starts the job, hands it the enqueued work (the received intent) when asked, and ends the
     * job when no work is left.
     */
    void runJob(Intent enqueued) throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo job = null;
        // Finds the job the receiver enqueued for the transitions service; if several match, the
        // last one is used.
        for (JobInfo j : jobs.getAllPendingJobs()) {
            if (j.getService().getClassName().equals(GeofenceTransitionsJobIntentService.class.getName())) job = j;
        }
        assertNotNull(job);
        Deque<JobWorkItem> work = new ArrayDeque<>();
        work.add(new JobWorkItem(enqueued));
        Binder scheduler = new Binder();
        // The scheduler's side of the binder: each dequeueWork hands out the next queued item.
        // Once none is left, it cancels the job and returns null, which tells the service its work
        // is done.
        scheduler.attachInterface(new IJobCallback.Default() {
            @Override
            public JobWorkItem dequeueWork(int jobId) {
                JobWorkItem next = work.poll();
                if (next == null) jobs.cancel(jobId);
                return next;
            }

            @Override
            public boolean completeWork(int jobId, int workId) {
                return true;
            }
        }, IJobCallback.Stub.DESCRIPTOR);
        // The service is created and bound as the scheduler would do it, and its binder is wrapped
        // as IJobService to start the job.
        IJobService service = IJobService.Stub.asInterface(Robolectric.buildService(GeofenceTransitionsJobIntentService.class)
                .create().get().onBind(new Intent()));
        // The parameters carry the callback binder, the job's id and its extras; everything else
        // is null or false.
        service.startJob(new JobParameters(scheduler, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        idle();
    }

    @Test
    public void radiusSetsFenceAtThePhoneAndOffClearsItAndTellsTheServer() throws Exception {
        openSettings();
        // Radius position 2 with centre item 1 stores a 250 m fence at the phone's position and
        // saves 2 as the server's geo_radius.
        radius(2, 1);
        SimpleGeofence fence = new SimpleGeofenceStore(app).getGeofence(wan);
        assertEquals(51.5010, fence.getLatitude(), 1e-9);
        assertEquals(-0.1420, fence.getLongitude(), 1e-9);
        assertEquals(250f, fence.radius, 0);
        assertEquals(2, geoRadius());
        // Turning the fence off reports inside as -1, removes the stored fence and saves 0 as
        // geo_radius.
        radius(0, 0);
        waitFor(() -> device().optInt("inside", 9) == -1);
        assertNull(new SimpleGeofenceStore(app).getGeofence(wan));
        assertEquals(0, geoRadius());
    }

    @Test
    public void enterAndExitReachTheServerForThisPhoneAndAreNotified() throws Exception {
        openSettings();
        radius(2, 1);
        // each transition is sent to the server and notified; the next one comes once both are
        // done, as a phone's come seconds apart
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        // 9 as the optInt default never equals -1, 0 or 1, so a device entry without an inside
        // value never passes.
        waitFor(() -> device().optInt("inside", 9) == 1 && notified(R.string.geofence_transition_entered));
        // the app's session follows the saved one the transition renewed
        assertEquals(app.getSavedServers().getJSONObject(0).getString("session"), app.getCurrentSession());
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        waitFor(() -> device().optInt("inside", 9) == 0 && notified(R.string.geofence_transition_exited));
        // The notification's text names the server by its WAN address.
        assertEquals(wan, shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private Notification shown() {
        // Reads the notification posted with id 0; this is null until one is posted, which
        // notified checks.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Whether the shown geofence notification tells of the transition. */
    private boolean notified(int transition) {
        // The expected title is the short title format filled in with the transition's own string,
        // for example the entered string for an enter.
        return shown() != null && app.getString(R.string.geofence_transition_notification_title_short, app.getString(transition))
                .equals(shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void loginReportsWhetherThePhoneIsInsideTheFence() throws Exception {
        // a fence of 250 m set in an earlier run: the app starts knowing no position of its own
        wan = "127.0.0.1:" + server.port();
        // The fence and a geo_radius of 2 are saved before the app starts, with no fence set
        // through Settings.
        new SimpleGeofenceStore(app).setGeofence(wan, new SimpleGeofence(wan, 51.5010, -0.1420, 250f, -1, 3));
        app.setDefaultServerNumber(app.addSavedServer(savedServer("admin", "secret").put("lanip", "").put("wanip", wan).put("geo_radius", 2)));
        moveTo(51.5100, -0.1420); // a kilometre north, outside 250 m
        startApp();
        connect();
        // device() is null until the phone registers. At login the app reports the phone as
        // outside, 0, from its last known position.
        waitFor(() -> device() != null && device().optInt("inside", 9) == 0);
        // Menu item 0 logs out, back to the login screen.
        menu(0);
        waitFor(() -> content() instanceof ServerLoginFragment2 && !app.getLoggedInFlag());
        moveTo(51.5015, -0.1420); // 55 m away
        // Logging in again from the nearer position reports inside as 1.
        connect();
        waitFor(() -> device().optInt("inside", 9) == 1);
    }

    @Test
    public void resetRemovesEveryStoredFenceAndTurnsEveryRadiusOff() throws Exception {
        openSettings();
        // Position 3 with centre item 0 stores a fence whose latitude, checked below, is not the
        // phone's.
        radius(3, 0);
        String other = "other.example:81";
        // A second saved server with its own radius and stored fence shows that the reset reaches
        // every server and every fence.
        app.addSavedServer(new JSONObject().put("name", "Other").put("wanip", other).put("geo_radius", 4));
        new SimpleGeofenceStore(app).setGeofence(other, new SimpleGeofence(other, 48.8566, 2.3522, 1000f, -1, 3));
        assertEquals(51.5014, new SimpleGeofenceStore(app).getGeofence(wan).getLatitude(), 1e-9);
        menu(5);
        waitFor(() -> content() instanceof InfoFragment);
        // Info row 9 is the geofence reset, which asks before acting.
        shadowOf(((InfoFragment) content()).getListView()).performItemClick(9);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Both fences are gone and both saved servers' geo_radius is 0.
        assertNull(new SimpleGeofenceStore(app).getGeofence(wan));
        assertNull(new SimpleGeofenceStore(app).getGeofence(other));
        assertEquals(0, app.getSavedServers().getJSONObject(0).getInt("geo_radius"));
        assertEquals(0, app.getSavedServers().getJSONObject(1).getInt("geo_radius"));
    }
}
