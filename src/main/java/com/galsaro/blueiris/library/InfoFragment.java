/*
 * Shows an information list whose first row is the app version and whose remaining rows come from
 * a string array chosen by whether this is the Google Play build, then acts on each tap according
 * to the row's position. onCreateView styles the action bar, sets the title and shows or hides the
 * menu depending on whether a session exists. onActivityCreated builds the list. onListItemClick
 * either opens help or web pages through the activity's switchContent, or sends email, browser or
 * store intents, resets geofences, or asks the backup service for a restore. The shared
 * `application` object supplies the store flag, session, colours and saved servers.
 */
package com.galsaro.blueiris.library;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row meaning is fixed by position, so the string arrays must keep the order the click switch
 * expects, offset by the version row added at index 0.
 */
public class InfoFragment extends BaseListFragment {
    // Set by the Info tab (false) and by TabbedHelpRootFragment (true when shown in a dialog).
    private boolean isDialog = false;

    public void setIsDialog(boolean flag) {
        isDialog = flag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so layout parameters from the container are not applied;
        // the unattached view is returned for the fragment to attach.
        View thaView = inflater.inflate(R.layout.help_list, null);

        // When an action bar exists it takes the application's background colour, so this screen
        // matches the rest of the app.
        if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
            ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
        }
        ((BlueIrisActivity) getActivity()).changeTitle("Information", false);

        // The menu is shown only while there is a current session; with no session the info list
        // appears without it.
        if (getActivity() instanceof BlueIrisActivity) {
            BlueIrisActivity bia = (BlueIrisActivity) getActivity();
            if (application.getCurrentSession()!=null) {
                bia.showMenu();
            } else {
                bia.hideMenu();
            }
        }

        return thaView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In a two-pane layout the activity's hide button is turned off and both panes are shown
        // again each time this fragment resumes.
        if(((BlueIrisActivity) getActivity()).isTwoPane()) {
            ((BlueIrisActivity)getActivity()).toggleHideButton(false);
            ((BlueIrisActivity) getActivity()).showTwoPane();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PackageInfo pi;
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Flags of 0 request only the basic package info, which is enough for versionName.
            pi = pm.getPackageInfo(
                    getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a blank PackageInfo is used so the version row still
            // renders, reading "unknown".
            pi = new PackageInfo();
            pi.versionName = "unknown";
            pi.versionCode = 699999;
        }

        String[] names;
        // Builds that are not for Google Play use a separate names array, so the two arrays can
        // list different rows.
        if(!application.getIsGooglePlay())
            names = getResources().getStringArray(R.array.info_names_amazon);
        else
            names = getResources().getStringArray(R.array.info_names);

        ArrayList<String> info_names = new ArrayList<>(Arrays.asList(names));
        // Inserting the version at index 0 shifts every array entry down by one, so array item k
        // appears at list position k+1. For example, array item 2 becomes row 3, which
        // onListItemClick opens as help.
        info_names.add(0,getString(R.string.version) + " " + pi.versionName);

        setListAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.simple_list_item_1, info_names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Row 3 opens HelpFragment through the activity, tagged "help".
        if(position == 3) {
            if (getActivity() instanceof BlueIrisActivity) {
                Fragment newContent = new HelpFragment();
                ((BlueIrisActivity) getActivity()).switchContent(newContent,true,1,"help");
            }
        }
        else if(position ==0 || position == 1 || position == 2) {

            // Rows 0 to 2 open WebFragment with pageId equal to the row position, so tapping the
            // version row (0) also opens a web page, pageId 0. fromHelp=false marks that the page
            // was opened from this list rather than from help.
            if (getActivity() instanceof BlueIrisActivity) {
                Fragment newContent = new WebFragment();
                Bundle args = new Bundle();
                args.putInt("pageId", position);
                args.putBoolean("fromHelp",false);
                newContent.setArguments(args);
                ((BlueIrisActivity) getActivity()).switchContent(newContent,true,1,"web");
            }
        }
        else {
            switch (position) {
                case 4:
                    ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
                    // Rows 4 to 8 clear the activity's pause-logout flag before handing off to
                    // another app; rows 9 and 10 stay inside the app and leave it unchanged.
                    try {
                        InputStream is;
                        // The body template is an HTML asset, and the Play and non-Play builds
                        // each have their own.
                        if(application.getIsGooglePlay())
                            is = getActivity().getAssets().open("tella.html");
                        else
                            is = getActivity().getAssets().open("tella_amazon.html");

                        // The whole asset is read into one buffer sized by available() and decoded
                        // with the platform default charset.
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        String html = new String(buffer);
                        Intent emailIntent = new Intent();
                        // ACTION_SENDTO with a bare "mailto:" lets the user pick a mail app and
                        // type the recipient themselves.
                        emailIntent.setAction(Intent.ACTION_SENDTO);
                        emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        emailIntent.setType("text/html");
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Android App");
                        // Html.fromHtml turns the template into styled text, so mail apps receive
                        // formatting rather than raw tags.
                        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
                        startActivity(emailIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
                    // The support mail puts the app version in the subject and the device
                    // environment below several blank lines, leaving room for the user to write
                    // above it.
                    Intent supportIntent = new Intent();
                    supportIntent.setAction(Intent.ACTION_SENDTO);
                    supportIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    supportIntent.setData(Uri.parse("mailto:support@company.example"));
                    supportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Android App Version " + PostMortemReportExceptionHandler.getVersion());
                    String supportInfo = "\n\n\n\n-------- The following information is used to aid our support technicians in helping you --------\n\n";
                    supportInfo += PostMortemReportExceptionHandler.getDeviceEnvironment();
                    supportIntent.putExtra(Intent.EXTRA_TEXT, supportInfo);
                    startActivity(supportIntent);
                    break;

                case 6:
                    supportInfo = "\n\n\n\n-------- The following information is used to aid our support technicians in helping you --------\n\n";
                    supportInfo += PostMortemReportExceptionHandler.getDeviceEnvironment();

                    // The debug mail body is built as: a header, this process's log lines, a
                    // divider, then the same device environment used for the support mail.
                    String log = "--------- Activity Stack Trace ---------\n";
                    java.lang.Process logcat;
                    final StringBuilder logcatLines = new StringBuilder();
                    BufferedReader reader = null;
                    try {
                        // "logcat -d" dumps the current log buffer and exits, so the read loop
                        // below ends instead of following the log forever.
                        logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E *:V"});
                        reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));

                        String line;
                        StringBuilder processLines = new StringBuilder();
                        String separator = System.getProperty("line.separator");

                        // keep only the lines belonging to this process
                        final int pid = android.os.Process.myPid();
                        // Lines are kept by a plain substring match on the process id, so any line
                        // containing those digits anywhere is included.
                        while ((line = reader.readLine()) != null) {
                            if (line.contains(pid + ""))
                                processLines.append(line).append(separator);
                        }
                        logcatLines.append(processLines);
                    } catch (IOException ignore) {
                    } finally {
                        try {
                            if (reader != null)
                                reader.close();
                        } catch (IOException ignore) {
                        }
                    }
                    log += logcatLines.toString();
                    log += "----------------------------------------\n\n";
                    log += supportInfo;

                    ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
                    Intent debugIntent = new Intent();
                    debugIntent.setAction(Intent.ACTION_SENDTO);
                    debugIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    debugIntent.setData(Uri.parse("mailto:support@company.example"));
                    debugIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Android App Version " + PostMortemReportExceptionHandler.getVersion() + " - Debug");
                    debugIntent.putExtra(Intent.EXTRA_TEXT, log);
                    startActivity(debugIntent);
                    break;

                case 7:
                    ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
                    Intent viewIntent = new Intent();
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // The website opened depends on the installed package name, and any package
                    // not listed falls through to the last address.
                    if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2"))
                        viewIntent.setData(Uri.parse("http://www.partner.example"));
                    else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.mxseries"))
                        viewIntent.setData(Uri.parse("http://www.company.example"));
                    else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.pbnj"))
                        viewIntent.setData(Uri.parse("http://www.company.example"));
                    else
                        viewIntent.setData(Uri.parse("http://www.company.example"));
                    startActivity(viewIntent);
                    break;

                case 8:
                    ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
                    Intent storeIntent = new Intent();
                    storeIntent.setAction(Intent.ACTION_VIEW);
                    storeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    // The store link is picked first by package name, then by store flag, choosing
                    // a Google Play details page or the other store's page. Any package not listed
                    // gets the base app's links.
                    if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.safecam")) {
                        if(application.getIsGooglePlay())
                            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galsaro.safecam"));
                        else
                            storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.galsaro.safecam"));
                    }
                    else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2")) {
                        if(application.getIsGooglePlay())
                            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galsaro.voipnet2"));
                        else
                            storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.galsaro.voipnet2"));
                    }
                    else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.mxseries")) {
                        if(application.getIsGooglePlay())
                            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galsaro.mxseries"));
                        else
                            storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.galsaro.mxseries"));
                    }
                    else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.pbnj")) {
                        if(application.getIsGooglePlay())
                            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galsaro.pbnj"));
                        else
                            storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.galsaro.pbnj"));
                    }
                    else {
                        if(application.getIsGooglePlay())
                            storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galsaro.blueiris"));
                        else
                            storeIntent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.galsaro.blueiris"));
                    }
                    startActivity(storeIntent);
                    break;

                case 9:
                    // The dialog cannot be cancelled by back or by tapping outside, so the user
                    // must answer yes or no.
                    AlertDialog.Builder connect_error_builder = new AlertDialog.Builder(
                            getActivity())
                            .setTitle(getString(R.string.reset_geofence_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            try {
                                                SimpleGeofenceStore mPrefs = new SimpleGeofenceStore((BlueIrisActivity) getActivity());
                                                GeofenceRemover mGeofenceRemover = new GeofenceRemover((BlueIrisActivity) getActivity());

                                                String SHARED_PREFERENCE_NAME =
                                                        BlueIrisActivity.class.getSimpleName();

                                                // Geofence entries are found by scanning every key
                                                // in the preferences file named after
                                                // BlueIrisActivity's simple class name.
                                                SharedPreferences serversPrefs = getActivity().getSharedPreferences(SHARED_PREFERENCE_NAME,
                                                        Context.MODE_PRIVATE);

                                                Map<String,?> allPrefs = serversPrefs.getAll();
                                                for( Map.Entry<String,?> entry : allPrefs.entrySet()){
                                                    // Each key containing KEY_EXPIRATION_DURATION is
                                                    // treated as marking one stored geofence, so each
                                                    // geofence is handled once.
                                                    if(entry.getKey().contains("KEY_EXPIRATION_DURATION")) {
                                                        // split takes a regular expression, so the dots in
                                                        // the prefix match any character. Element 1 is the
                                                        // text after the first match, and dropping its last
                                                        // character gives the id that is removed from both
                                                        // the remover and the store.
                                                        String [] myArray = entry.getKey().split("com.example.android.geofence.KEY");

                                                        // A key without the prefix leaves no element 1; the
                                                        // exception lands in the empty catch below, which
                                                        // silently ends the rest of the reset, including the
                                                        // server update.
                                                        String geofenceID = myArray[1].substring(0,myArray[1].length()-1);
                                                        Log.d("V1",geofenceID);
                                                        mGeofenceRemover.removeGeofencesById(Collections.singletonList(geofenceID));
                                                        mPrefs.clearGeofence(geofenceID);
                                                    }
                                                }
                                                // After the geofences are cleared, every saved
                                                // server gets geo_radius 0 and is written back at
                                                // the same index, so the list order is kept.
                                                JSONArray serverArray = application.getSavedServers();
                                                if (serverArray.length() > 0) {
                                                    for (int i = 0; i < serverArray.length(); i++) {
                                                        JSONObject serverObject = serverArray
                                                                .getJSONObject(i);
                                                        serverObject.put("geo_radius",0);
                                                        application
                                                                .replaceSavedServer(
                                                                        serverObject,
                                                                        i);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                    connect_error_builder.setMessage(getString(R.string.reset_geofence_body));
                    AlertDialog connect_error = connect_error_builder.create();
                    if (!connect_error.isShowing())
                        connect_error.show();
                    break;

                case 10:
                    // requestRestore reports through the observer: restoreStarting first, then
                    // onUpdate for each package, then restoreFinished.
                    BackupManager bm = new BackupManager(getActivity());
                    bm.requestRestore(
                        new RestoreObserver() {
                            // The stored server list as it was before the restore started
                            String keptServers;

                            public void onUpdate(int nowBeingRestored, String currentPackage) {
                                Log.d("V1", "restore - onUpdate");
                                // Only logs the progress and defers to the base observer; the
                                // server list is handled in restoreStarting and restoreFinished.
                                super.onUpdate(nowBeingRestored, currentPackage);
                            }

                            // Puts the kept list back when the restore wrote none (it failed,
                            // or the backup held no servers), then logs the outcome and the list;
                            // nothing here reloads application state.
                            public void restoreFinished(int error) {
                                Log.d("V1", "restore - restoreFinished - error = " + error);
                                super.restoreFinished(error);
                                SharedPreferences prefs = application.getSharedPreferences("servers", Context.MODE_PRIVATE);
                                if (prefs.getString("servers", "").equals("") && keptServers != null)
                                    prefs.edit().putString("servers", keptServers).commit();
                                Log.d("V1","prefs = "+ prefs.getString("servers", "").toString());
                            }

                            public void restoreStarting(int numPackages) {
                                Log.d("V1","restore - restoreStarting");
                                // Keeps, then blanks the stored server list before restored data
                                // arrives. Afterwards it holds what the restore wrote, or the kept
                                // list again.
                                keptServers = application.getSharedPreferences("servers", Context.MODE_PRIVATE).getString("servers", "");
                                application.getSharedPreferences("servers", Context.MODE_PRIVATE).edit()
                                        .putString("servers", "").commit();
                                super.restoreStarting(numPackages);
                            }
                        }
                    );

            }
        }
    }

    /**
     * Adds the current session to the request, posts it through connectJSON and returns only the
     * response's "data" object, or null if there is none.
     */
    private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            JSONObject theResult = null;
            try {
                // A failure to add the session is only printed, and the request is still sent.
                args[0].put("session", application.getCurrentSession());
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            if(BlueIris.DEBUG_JSON)
                Log.d("V1","app settings call="+args[0].toString());
            JSONObject jsonSettings = application.connectJSON(args[0]);
            try{
                if(BlueIris.DEBUG_JSON)
                    Log.d("V1","app settings response="+jsonSettings.toString());
                // A null response, or one without "data", leaves theResult null, which is then
                // returned.
                if(jsonSettings!=null && jsonSettings.has("data"))
                    theResult = jsonSettings.getJSONObject("data");
                jsonSettings = theResult;
            }
            catch(Exception e)
            {e.printStackTrace();}
            return jsonSettings;
        }

    }
}
