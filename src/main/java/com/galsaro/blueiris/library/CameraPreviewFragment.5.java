package com.galsaro.blueiris.library;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import org.json.JSONObject;

/**
 * Shows either a live camera stream or a clip or alert preview, and stops and restarts it as the
 * user pauses, seeks or deletes.
 */
public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener{
    public int block = 0;
    int audioFlag = DEFAULT_AUDIO_SETTING;
    public Boolean isPlaying = true;
    LinearLayout seekbarLayout = null;
    LinearLayout controlLayout;
    private int myPosition = 0;
    Boolean isLive = false;
    private Boolean isEnabled = true;
    private Boolean isOnline = true;
    private Boolean isMulti = false;
    Boolean isTwoPane_Alert = false;
    private int speedValue = 3;
    Menu myMenu;
    int marker = 0;
    Boolean myColorDarkFlag = false;
    boolean killCamera = true;
    boolean isBound = false;
    Dialog net_error;
    private static int[] speeds;
    private AudioTrack audioTrack;
    private ByteBuffer bitmapBuffer;
    private ByteBuffer bitmapBufferAudio;
    private String myCamera;
    private String myCameraName;
    private int myCameraColor;
    private String myType;
    private String myCameraPath;
    private String myCameraJpeg;
    private int myOffset;
    private SharedPreferences app_preferences;
    private JSONObject cameraList_Selected;
    private Button playButton;

    BackgroundAudio backgroundAudio;


    @Override
    public void onResume() {
        super.onResume();
        if (isEnabled) {
            try {
                // A path containing ".jpg" starts with quickStop "true", which sends speed 0 and
                // leaves the play button alone. The seek bar and controls are then hidden.
                if ((myCameraPath != null) && (myCameraPath.contains(".jpg"))) {
                    startCamera("true");
                    seekbarLayout.setVisibility(View.GONE);
                    controlLayout.setVisibility(View.GONE);
                } else if ((myCameraPath != null) || (myCamera != null )) {
                    startCamera("false");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        //logic to stop Audio Service
        if (backgroundAudio != null){
            // Playback is back in the foreground, so the background audio service leaves
            // foreground mode.
            backgroundAudio.stopForeground(true);
        }


        //show menu options
        setHasOptionsMenu(true);
    }


    private void startBGAudio(){
        Intent intent = new Intent(getActivity(), BackgroundAudio.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The streaming flag is set
        // right after the bind request, without waiting for the connection.
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        application.setAudioStreaming(true);
    }

    private void stopBGAudio(){
        // Android throws IllegalArgumentException when unbinding a connection that is not bound,
        // so unbinding is guarded by isBound.
        if (isBound){
            getActivity().unbindService(serviceConnection);
        }

        application.setAudioStreaming(false);
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        myMenu = menu;
        if (((BlueIrisActivity) getActivity()) != null) {
            if (! ((BlueIrisActivity) getActivity()).isTwoPane()) {
                // In single-pane mode the menu is cleared, so only this fragment's items and the
                // cast item remain.
                menu.clear();
            }

            if (!BlueIris.isKindleFire()) {
                if (((BlueIrisActivity) getActivity()).servicesConnected(false, false)) {
                    menu = ((BlueIrisActivity) getActivity()).inflateCastMenu(menu, myColorDarkFlag);
                }
            }
        }

        // Item 5 (clips) appears only for live cameras outside the two-pane alert view. Otherwise
        // only admins get item 4 (delete). These ids must match onOptionsItemSelected.
        if ((!isTwoPane_Alert) &&
                ((myType == null) ||
                    ((!myType.equals("clips")) &&
                     (!myType.equals("alerts"))
                    )
                )
           ) {


            MenuItem myItem = menu.add(1, 5, 5, getString(R.string.clips)).setIcon(R.drawable.icon_calendar_blue);
            MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            if (application.getAdminFlag()) {
                MenuItem myItem = menu.add(1, 4, 4, getString(R.string.delete)).setIcon(R.drawable.trash);
                MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

    }

    /**
     * type 0 deletes an alert and any other value deletes a clip. The stream is stopped without
     * restart before the dialog opens.
     */
    private void areYouSureDialog(int type, final String path) {

        Log.d("V1", "preview are you sure");

        stopCamera(false);
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.are_you_sure_title))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject json = new JSONObject();

                            try {
                                if (type == 0) {
                                    json.put("cmd", "delalert");
                                } else {
                                    json.put("cmd", "delclip");
                                }
                                json.put("session", application.getCurrentSession());
                                json.put("path", path);
                                // Sends "wait" so the delete command carries the server's wait
                                // option.
                                json.put("wait", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // An AsyncTask runs only once, so each confirmation creates a new
                            // task.
                            CallJSON = new CallJSON();

                            try {
                                // From Honeycomb on, execute() runs tasks one at a time. The
                                // thread pool lets this request run alongside other tasks.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, json);

                                } else {
                                    CallJSON.execute(json);
                                }
                            } catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            if (type == 0) {
                builder.setMessage(getString(R.string.are_you_sure_body_delete_alert));
            } else {
                builder.setMessage(getString(R.string.are_you_sure_body_delete_clip));
            }

            net_error = builder.create();
            net_error.show();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                if (((BlueIrisActivity) getActivity()).getSlidingMenu().isSlidingEnabled()) {
                    ((BlueIrisActivity) getActivity()).toggle();
                }
                handled = true;
                break;

            case 4:
                if (myType != null) {
                    if (myType.equals("alerts")) {
                        // Alerts are deleted by their jpeg path, clips by their clip path.
                        areYouSureDialog(0, myCameraJpeg);
                    } else {
                        areYouSureDialog(1, myCameraPath);
                    }
                }

                handled = true;
                break;

            case 5:
                if (getActivity() instanceof BlueIrisActivity) {

                    killCamera = true;

                    Fragment newContent = new CameraClipsCalendarFragment();
                    Bundle newArgs = new Bundle();
                    newArgs.putString("camera", myCamera);
                    newArgs.putString("cameraName", myCameraName);
                    newArgs.putInt("cameraColor", myCameraColor);

                    if (!isMulti) {
                        Bundle args = getArguments();
                        // This fragment's own arguments are cleared and rebuilt from
                        // cameraList_Selected. Any key that fails to parse stops the rebuild, and
                        // keys already put stay.
                        args.clear();
                        try {
                            args.putString("camera", cameraList_Selected.getString("optionValue"));
                            //fix for color
                            int redPart = Color.red(cameraList_Selected.getInt("color"));
                            int greenPart = Color.green(cameraList_Selected.getInt("color"));
                            int bluePart = Color.blue(cameraList_Selected.getInt("color"));
                            // Red and blue are swapped. For 0x00112233, red 0x11, green 0x22 and
                            // blue 0x33 give Color.rgb(0x33, 0x22, 0x11) = 0xFF332211, with alpha
                            // forced to 0xFF.
                            int cameraColor = Color.rgb(bluePart, greenPart, redPart);
                            args.putInt("cameraColor", cameraColor);
                            args.putString("cameraName", cameraList_Selected.getString("optionDisplay"));

                            if (cameraList_Selected.has("audio")) {
                                args.putBoolean("audio", cameraList_Selected.getBoolean("audio"));
                            }

                            if (cameraList_Selected.has("ptz")) {
                                args.putBoolean("ptz", cameraList_Selected.getBoolean("ptz"));
                            }

                            if (cameraList_Selected.has("isEnabled")) {
                                args.putBoolean("enabled", cameraList_Selected.getBoolean("isEnabled"));
                            }

                            if (cameraList_Selected.has("isOnline")) {
                                args.putBoolean("online", cameraList_Selected.getBoolean("isOnline"));
                            }

                            if (cameraList_Selected.has("group")) {
                                // Group entries are marked multi, and their fixed color replaces
                                // the swapped one.
                                args.putBoolean("multi", true);

                                //if is Multi, it needs nice color
                                args.putInt("cameraColor", -6052957);
                            } else {
                                args.putBoolean("multi", false);
                            }

                            if (cameraList_Selected.has("error")) {
                                args.putString("error", cameraList_Selected.getString("error"));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The calendar gets this fragment's current camera fields, not the rebuilt
                    // arguments above.
                    newContent.setArguments(newArgs);

                    ((BlueIrisActivity) getActivity()).switchContent(newContent, true, 1, "camera_clips");

                    // In two-pane mode the right pane is also replaced by a preview loaded with
                    // loadTwoPaneAlert.
                    if (((BlueIrisActivity) getActivity()).isTwoPane()) {
                        Bundle args = new Bundle();
                        CameraPreviewFragment mFrag_Right = new CameraPreviewFragment();
                        args.putBoolean("loadTwoPaneAlert", true);
                        mFrag_Right.setArguments(args);

                        String myTag_Right = "camera_preview_right";
                        ((BlueIrisActivity) getActivity()).switchContent_Right(mFrag_Right, true, 1, myTag_Right);
                    }
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private CallJSON CallJSON;

    /**
     * quickStop is the string "true" or "false". With "true" the stream is requested at speed 0
     * and the play button keeps its icon.
     */
    void startCamera(String quickStop) throws UnsupportedEncodingException {
        isPlaying = true;

        if ((playButton != null) && (quickStop.equals("false"))) {
            playButton.setBackgroundResource(R.drawable.pause2);
        }

        // speedValue indexes the static speeds array, so speeds must already hold more than
        // speedValue entries. The default index is 3.
        int speedValueRunner = speeds[speedValue];
        if (quickStop.equals("true")) {
            speedValueRunner = 0;
        }

        int profileNumber;
        if (((BlueIrisActivity) getActivity()) != null) {
            WifiManager wifi = (WifiManager) ((BlueIrisActivity) getActivity()).getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager) ((BlueIrisActivity) getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // The LAN profile is used only when Wi-Fi is both enabled and connected, otherwise the
            // WAN profile. Both default to 0, as does the case with no activity.
            if (wifi.isWifiEnabled() && mWifi.isConnected()) {
                profileNumber = app_preferences.getInt("lan_profile", 0);
            } else {
                profileNumber = app_preferences.getInt("wan_profile", 0);
            }
        } else {
            profileNumber = 0;
        }


        if ((myType != null) &&
            ((myType.equals("clips")) ||
             (myType.equals("alerts"))
            )
           ) {
            if (myType.equals("alerts")) {
                try {
                    // A path containing "@" with a known camera titles the view by camera,
                    // otherwise by path. Any exception while setting the title is ignored so
                    // playback still starts.
                    if ((myCamera != null) && myCameraPath.contains("@") && (myColorDarkFlag != null) && ((BlueIrisActivity) getActivity()) != null) {
                        ((BlueIrisActivity) getActivity()).changeTitle(myCamera, myColorDarkFlag);
                    } else {
                        if ((((BlueIrisActivity) getActivity()) != null) && (myCameraPath != null) && (myColorDarkFlag != null)) {
                            ((BlueIrisActivity) getActivity()).changeTitle(myCameraPath, myColorDarkFlag);
                        }
                    }
                } catch (Exception ignore) {

                }

                // A positive myOffset adds kbseek and is cleared after one use. pos is myPosition
                // + marker * 100, for example 250 + 2 * 100 = 450.
                if (myOffset > 0) {
                    startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&kbseek=" + myOffset + "&speed=" + speedValueRunner + "&aduio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
                    myOffset = 0;
                    // marker survives a quickStop start and is cleared only after a full start.
                    if (quickStop.equals("false")) {
                        marker = 0;
                    }
                } else {
                    startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&speed=" + speedValueRunner + "&aduio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
                    if (quickStop.equals("false")) {
                        marker = 0;
                    }
                }
            } else {
                try {
                    if ((((BlueIrisActivity) getActivity()) != null) && (myCameraPath != null) && (myColorDarkFlag != null)) {
                        ((BlueIrisActivity) getActivity()).changeTitle("Clip - " + myCameraPath, myColorDarkFlag);
                    }
                } catch (Exception ignore) {

                }

                startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&speed=" + speedValueRunner + "&aduio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
                if (quickStop.equals("false")) {
                    marker = 0;
                }
            }
        } else {
            //Show Full Live View if clips are not present but camera is----------
            isLive = true;
            if (!isLive) {
                seekbarLayout.setVisibility(View.GONE);
            }

            try {
                if (((BlueIrisActivity) getActivity()) != null && (myCameraName != null) && (myColorDarkFlag != null)) {
                    ((BlueIrisActivity) getActivity()).changeTitle(myCameraName + " Live View", myColorDarkFlag);
                }
            } catch (Exception ignore) {

            }

            // The live stream is requested only for an online camera with a known id, using
            // extend=1 instead of the clip requests' extend=2.
            if ((isOnline) && myCamera != null) {
                startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/video/" + URLEncoder.encode(myCamera, "UTF-8") + "/2.0?session=" + application.getCurrentSession() + "&audio=" + audioFlag + "&stream=" + profileNumber + "&extend=1", quickStop);
            }
        }
    }

    private CameraThread CameraThread;

    /**
     * Releases buffers, the native block and the audio track, then either restarts or shows the
     * play icon.
     */
    void stopCamera2(Boolean restartFlag, Boolean wasPlaying) {
        Log.d("V1", "stopCamera2 start");
        if (bitmapBuffer != null) {
            bitmapBuffer = null;
        }

        if (bitmapBufferAudio != null) {
            bitmapBufferAudio = null;
        }

        // A nonzero block means a native session is open. It is reset to 0 even if endJNI throws,
        // so it is never ended twice.
        if (block != 0) {
            try {
                Log.d("V1", "trying to end jni");
                endJNI(block);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("V1", "trying to set block to 0");
            block = 0;
            Log.d("V1", "block is 0");

        }

        if (audioTrack != null) {
            try {
                audioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (restartFlag) {
            // A stream that was playing restarts fully. A paused one restarts with quickStop
            // "true".
            if (wasPlaying) {
                try {
                    startCamera("false");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    startCamera("true");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (!isLive && !wasPlaying) {
                // The icon change is posted to the UI thread because this method may run on
                // another thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (playButton != null) {
                            playButton.setBackgroundResource(R.drawable.play2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns true when teardown ran without an exception. Unlike stopCamera, on Honeycomb and
     * later it calls stopCamera2 directly even while CameraThread exists.
     */
    public Boolean stopCamera_wait(Boolean restartFlag) {
        Boolean stopCamera = false;
        Boolean wasPlaying;

        try {
            // isPlaying is cleared first, so a second call skips the talk, preview and audio
            // stops.
            if (isPlaying) {
                wasPlaying = true;
                isPlaying = false;

                stopTalk();
                stopPreview();
                stopAudio();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (CameraThread != null) {
                        CameraThread.setRestartMe(restartFlag);
                    }

                    stopCamera2(restartFlag, wasPlaying);
                } else {
                    int counter = 0;
                    // Before Honeycomb the caller blocks, polling every 100 ms up to 1000 times
                    // (about 100 s) for CameraThread to become null. Teardown then runs either
                    // way.
                    while (CameraThread != null && counter < 1000) {
                        Log.d("V1", "sleeping");
                        counter += 1;
                        try {
                            Thread.sleep(100);
                        }catch (Exception ignored){

                        }
                    }

                    stopCamera2(restartFlag, wasPlaying);
                }
            } else {
                wasPlaying = false;

                stopCamera2(restartFlag, wasPlaying);
            }

            stopCamera = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stopCamera;
    }

    void stopCamera(Boolean restartFlag) {
        Boolean wasPlaying;

        try {
            Log.d("V1", "stopCamera start");
            if (isPlaying) {
                wasPlaying = true;
                isPlaying = false;

                stopTalk();
                stopPreview();
                stopAudio();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // With a running CameraThread, only the restart flag is passed to it.
                    // stopCamera2 is not called in this branch.
                    if (CameraThread != null) {
                        CameraThread.setRestartMe(restartFlag);
                    } else {
                        stopCamera2(restartFlag, wasPlaying);
                    }
                } else {
                    int counter = 0;
                    while (CameraThread != null && counter < 1000) {
                        Log.d("V1", "sleeping");
                        counter += 1;
                        try {
                            Thread.sleep(100);
                        }catch (Exception ignore){

                        }
                    }

                    stopCamera2(restartFlag, wasPlaying);
                }
            } else {
                wasPlaying = false;

                stopCamera2(restartFlag, wasPlaying);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
