/*
 * Taps rows of the Info list and checks where each one leads. Some rows open bundled HTML pages in
 * a WebFragment, and one opens the help topics list. Others start outside activities with mail,
 * support, debug and store intents, and row 9 is the geofence reset with its confirmation dialog.
 * openInfo reaches the list through menu item 5. openRow and rowIntent tap a row, let the main
 * looper run, and return the loaded address or the next started intent.
 */
package com.galsaro.blueiris.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoTest extends AppHarness {

    @Test
    public void rowsOpenBundledPagesAndHelpTopics() throws Exception {
        login();
        ListView rows = openInfo();
        // Row 0 shows the version text and also opens the change log page.
        assertEquals("Version 1.0", rows.getAdapter().getItem(0));
        assertEquals("file:///android_asset/change.html", openRow(rows, 0));
        // After going back, the list is taken again from the current InfoFragment.
        activity.onBackPressed();
        idle();
        assertEquals("file:///android_asset/licenses.html", openRow(((InfoFragment) content()).getListView(), 2));
        activity.onBackPressed();
        idle();

        // Row 3 opens the help topics, whose row 2 is the alerts page.
        shadowOf(((InfoFragment) content()).getListView()).performItemClick(3);
        idle();
        assertTrue(content() instanceof HelpFragment);
        assertEquals("file:///android_asset/alerts.html", openRow(((HelpFragment) content()).getListView(), 2));
    }

    @Test
    public void rowsSendTheirIntents() throws Exception {
        login();
        ListView rows = openInfo();
        // Row 4 is a mailto SENDTO with some text, and row 5 is the support mail, whose subject
        // ends with the version and whose text holds the device environment. Row 6's text starts
        // with the activity stack trace header.
        Intent tell = rowIntent(rows, 4);
        assertEquals(Intent.ACTION_SENDTO, tell.getAction());
        assertEquals("mailto:", tell.getDataString());
        assertTrue(tell.getCharSequenceExtra(Intent.EXTRA_TEXT).length() > 0);

        Intent support = rowIntent(rows, 5);
        assertTrue(support.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Version 1.0"));
        assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains(PostMortemReportExceptionHandler.getDeviceEnvironment()));

        Intent debug = rowIntent(rows, 6);
        assertTrue(debug.getStringExtra(Intent.EXTRA_TEXT).startsWith("--------- Activity Stack Trace ---------\n"));

        // Row 7 views a page, and row 8 opens the app's Play Store page.
        assertEquals(Intent.ACTION_VIEW, rowIntent(rows, 7).getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galsaro.blueiris", rowIntent(rows, 8).getDataString());
    }

    @Test
    public void resetGeofencesZeroesSavedRadiusForBackupAndRestoreRuns() throws Exception {
        login();
        // A saved radius of 3 gives the reset something to clear, and the backup change count is
        // read before the reset.
        app.replaceSavedServer(app.getSavedServers().getJSONObject(0).put("geo_radius", 3), 0);
        BackupManager backup = new BackupManager(app);
        int changes = shadowOf(backup).getDataChangedCount();
        ListView rows = openInfo();
        shadowOf(rows).performItemClick(9);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.reset_geofence_body), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, app.getSavedServers().getJSONObject(0).getInt("geo_radius"));
        // The zeroed radius is written to the "servers" preferences and BackupManager is told of
        // the change; the app's backup agent is its Backup class.
        assertTrue(app.getSharedPreferences("servers", 0).getString("servers", "").contains("\"geo_radius\":0"));
        assertTrue(shadowOf(backup).getDataChangedCount() > changes);
        assertEquals(Backup.class.getName(), app.getApplicationInfo().backupAgentName);

        // Row 10 leaves the Info list in place.
        shadowOf(rows).performItemClick(10);
        idle();
        assertTrue(content() instanceof InfoFragment);
    }

    ListView openInfo() {
        menu(5);
        return ((InfoFragment) content()).getListView();
    }

    /** Taps a row that opens a bundled page: the page's address. */
    String openRow(ListView rows, int row) {
        shadowOf(rows).performItemClick(row);
        idle();
        assertTrue(content() instanceof WebFragment);
        // The WebFragment's root view is its WebView.
        return shadowOf((WebView) content().getView()).getLastLoadedUrl();
    }

    Intent rowIntent(ListView rows, int row) {
        shadowOf(rows).performItemClick(row);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
