package com.galsaro.blueiris.library;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    private View thisView;
    private PinchImageView imageView;
    private TextView timeCode;
    private TransmitAudio myTalk;
    private TalkThread TalkThread;
    private CameraThread CameraThread;
    private String myCameraName, myCamera, myType, fromClips;
    String myCameraISO;
    String theIP;
    Dialog net_error;
    private CallJSON CallJSON;
    private CallJSONAlerts CallJSONAlerts;
    private JSONObject multiCameraList_Selected;
    private SharedPreferences app_preferences;
    private  Button stripButton, talkButton;
    private Bitmap bitmapImage;
    AudioRecord recorder;

    private ByteBuffer bufferTalk_toFFMPEG, bufferTalk_fromFFMPEG, bufferTalk_Leftovers;

    private volatile FFmpegFrameRecorder2 ffmpegrecorder;
    private opencv_core.IplImage yuvIplimage = null;
    Frame yuvIplimage2 = null;
    int outWidth;
    int outHeight;
    int channelsValue;


    private String ffmpeg_link = "/mnt/sdcard/stream_bi.mp4";
    long startTime = 0;
    boolean recording = false;
    private boolean statusVisible = true;
    private Boolean updateAlertNumber = false;
    private URLConnection ucon = null;

    int defaultHz = 44100;
    private int sampleRate = defaultHz;
    private int samplesValue;
    public int block = 0;

    Boolean controlsVisible = true;
    int audioFlag = DEFAULT_AUDIO_SETTING;
    public Boolean isPlaying = true;
    private int myPosition = 0;
    Boolean isLive = false;
    private Boolean isTalking = false, isPTZ = false, isMulti = false, isAutoStep = false, fromClipList = false;
    private Boolean sliderPause = false;
    Boolean twoFinger = false;
    Boolean myColorDarkFlag = false;
    int currentTouch, downDirection = -1;
    boolean pauser = false;
    boolean killCamera = true;
    int httpLength = 0;
    BackgroundAudio backgroundAudio;

    /**
     * This adds the current session to the request. The result is stored only when it is non-null,
     * but onSwipeTop runs either way and uses whatever alert list is stored.
     */
    private class CallJSONAlerts extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject response = null;
            try {
                params[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
                e.printStackTrace();
            }
            response = application.connectJSON(params[0]);
            return response;
        }
        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                application.setAllAlerts(response);
            }
            onSwipeTop();
        }
    }

    @Override
    public void onPause() {
        Log.d("V1", "camera preview - on pause");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancelling the alert fetch stops its onPostExecute, and so onSwipeTop, from running
        // after the fragment has paused.
        if(CallJSONAlerts!=null){
            CallJSONAlerts.cancel(true);}

        // A PTZ button is still held down. This sends its release (updown 0) before leaving, but
        // not in auto-step mode.
        if (downDirection >= 0 && !isAutoStep) {
            JSONObject object = new JSONObject();
            try {
                object.put("cmd", "ptz");
                object.put("camera", myCameraISO);
                object.put("updown", 0);
                object.put("button", downDirection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CallJSON = new CallJSON();
            try {
                if (Build.VERSION.SDK_INT >= 11) {
                    CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
                } else {
                    CallJSON.execute(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (isTalking) {
            isTalking = !isTalking;
            stopTalk();
            talkButton.setBackgroundResource(R.drawable.talk);
        }
        if (net_error != null && net_error.isShowing()) {
            net_error.dismiss();
        }

        // While pauser is set, the action bar and title are left as they are.
        if (!pauser && ((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
            ((BlueIrisActivity) getActivity()).getSupportActionBar().show();
            if (myType != null) {
                if (myType.equals("clips") || fromClipList) {
                    ((BlueIrisActivity) getActivity()).changeTitle(fromClips + " Clips", myColorDarkFlag);
                } else if (myType.equals("alerts")) {
                    ((BlueIrisActivity) getActivity()).changeTitle("Alert List", false);
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
                    }
                }
            }
        }
        // When background audio is on, the stream keeps running, and the service becomes
        // foreground 500 ms later with a notification. It always uses the same id, so repeated
        // pauses replace one notification instead of adding more.
        if (app_preferences.getBoolean("background_audio", false)
                && audioFlag != 0) {
            /*Prep the notification to be shown shortly!*/
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.ic_notify)
                            .setContentTitle(getText(R.string.app_name))
                            .setContentText(myCameraName);
            Intent notificationIntent = new Intent(getActivity(), BlueIrisActivity.class);
            // These flags bring back the existing activity from the notification instead of
            // stacking a new copy.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            Handler fiveSecondHandler = new Handler();
            fiveSecondHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backgroundAudio.startForeground(714, mBuilder.build());
                }
            }, 500);
        } else if (killCamera) {
            stopCamera(false);
        } else {
            killCamera = true;
        }
        //Attempt to gather back the original brightness setting
        try {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            // A negative value drops this window's brightness override, so the system setting
            // applies again.
            lp.screenBrightness = -1f;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
        System.gc();

        super.onPause();
    }

    /**
     * Only one CameraThread runs at a time; a second call while one exists does nothing. The talk
     * button is disabled and dimmed until the stream allows talking. setAlpha needs API 11.
     */
    public synchronized void startPreview(String iPCamera, String quickRefresh) {
        theIP = application.getCurrentIP();
        if (BlueIris.DEBUG) {
            Log.d("V1", "startPreview theIP = " + theIP);
            Log.d("V1", "startPreview url = " + iPCamera);
        }
        if (talkButton != null) {
            talkButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= 11) {
                talkButton.setAlpha(.5f);
            }
        }
        if (CameraThread == null) {
            try {
                CameraThread = new CameraThread();
                if (Build.VERSION.SDK_INT >= 11) {
                    CameraThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iPCamera, quickRefresh);
                } else {
                    CameraThread.execute(iPCamera, quickRefresh);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * This cancels the task and also calls killBIS on it.
     */
    public synchronized void stopPreview() {
        if (CameraThread != null) {
            CameraThread.cancel(true);
            CameraThread.killBIS();
        }
    }

    /**
     * Only one TransmitAudio exists at a time.
     */
    public synchronized void startRecord(String url) {
        if (myTalk == null) {
            myTalk = new TransmitAudio(url);
            myTalk.start();
        }
    }

    public synchronized void stopRecord() {
        if (myTalk != null) {
            // This asks the transmitter to stop, then interrupts it if it is still alive.
            myTalk.requestStop2();
            if (myTalk != null && myTalk.isAlive()){
                myTalk.interrupt();}
        }
    }

    public synchronized void startAudio() {
        if (backgroundAudio != null) {
            backgroundAudio.startAudio(samplesValue);
        }
    }

    public synchronized void stopAudio() {
        if (backgroundAudio != null) {
            backgroundAudio.stopAudio();
        }
    }

    /**
     * The transmitter starts before TalkThread. A call while a TalkThread exists starts neither of
     * them.
     */
    public synchronized void startTalk(String iPCamera) {
        if (TalkThread == null) {
            try {
                    startRecord(iPCamera);
                TalkThread = new TalkThread();
                if (Build.VERSION.SDK_INT >= 11) {
                    TalkThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iPCamera);
                } else {
                    TalkThread.execute(iPCamera); 
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This drops the talk buffers so the next talk session allocates fresh ones. Any failure
     * during shutdown is ignored.
     */
    public synchronized void stopTalk() {
        try {
            stopRecord();
            if (TalkThread != null) {
                    TalkThread.cancel(true);
                TalkThread = null;
            }
            if (bufferTalk_toFFMPEG != null) {
                bufferTalk_toFFMPEG = null;
            }
            if (bufferTalk_fromFFMPEG != null) {
                bufferTalk_fromFFMPEG = null;
            }
            if (bufferTalk_Leftovers != null) {
                bufferTalk_Leftovers = null;
            }
        } catch (Exception e) {
        }
    }


    public void onProgressChanged(SeekBar seekBar, int paramInt, boolean paramBoolean) {
        myPosition = paramInt;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // If the stream was playing when the drag began, this is remembered so that release can
        // restart it accordingly.
        if (isPlaying) {
            sliderPause = true;
        }
        stopCamera(false);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, startCamera gets "false" if the stream was playing before the drag and
        // "true" if it was not. sliderPause is then reset for the next drag.
        updateAlertNumber = true;
        if (sliderPause) {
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
        sliderPause = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("V1", "camera preview - on destroy");
        httpLength = 0;
        stopCamera(false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (ucon != null) {
            ucon = null;
        }
        // endTalk runs only when the sample rate was changed from the default.
        if (sampleRate != defaultHz) {
            endTalk(block);
        }
        if (recorder != null) {
            recorder = null;
        }
        if (audioFlag == 1) {
            stopBGAudio();
        }
        if (TalkThread != null) {
            stopTalk();
        }

        thisView = null;
    }


    public void showImage() {
        try {
            application.setCastingFlag(false);
            imageView.setImageBitmap(bitmapImage);
            // The switch from the loading view to the image happens only on the first frame, while
            // the image view is still GONE.
            if (imageView.getVisibility() == View.GONE) {
                if (thisView != null) {
                    LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
                    TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
                    if (mText != null) {
                        mText.setVisibility(View.GONE);
                        if (timeCode != null) {
                            timeCode.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);
                    if (imageView != null)
                        imageView.setVisibility(View.VISIBLE);
                }
            } else if (BlueIris.DEBUG_NOCAM) {
                Log.d("V1", "imageView.getVisiblity is not equal to gone");
            }
        } catch (Exception e) {
        }
    }

    public void myDown(float xx, float yy, Boolean twoFinger, MotionEvent event) {
        // The 3x3 grid only matches the screen when the image is not zoomed (saveScale 1), so PTZ
        // touches are handled only then.
        if (isPTZ && imageView.saveScale == 1) {
            double dw = (float) (imageView.getWidth() - imageView.origWidth) / 2;
            double dh = (float) (imageView.getHeight() - imageView.origHeight) / 2;

            float size0 = 0;
            if (controlsVisible) {
                size0 = 0;
            }
            float size = 0;
            if (statusVisible) {
                size = getStatusBarHeight();
            }

            float size2 = 0;
            if (((BlueIrisActivity) getActivity()).isTwoPane()) {
                size2 = 0;
            }

            // cell of a 3x3 grid over the image that was touched
            double h = Math.floor((xx - dw - size2) / (imageView.origWidth / 3));
            double v = Math.floor((yy - dh - (size0 + size)) / (imageView.origHeight / 3));

            // Cells are numbered row by row, 0 to 8. A touch in the middle row, right column gives
            // v=1 and h=2, so buttonNum = 1*3 + 2 = 5.
            int buttonNum = (int) (v * 3 + h);

            //only touches inside the image area
            if ((xx - size2 > dw && xx - size2 < imageView.origWidth + dw && yy - (size0 + size) > dh && yy - (size0 + size) < imageView.origHeight + dh)) {
                // Each cell sends its own button code with the press flag set. A two-finger touch
                // does something only on the centre cell; on any other cell it does nothing.
                if (buttonNum == 0 && !twoFinger) {
                    currentTouch = 59;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 1 && !twoFinger) {
                    currentTouch = 2;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 2 && !twoFinger) {
                    currentTouch = 60; 
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 3 && !twoFinger) {
                    currentTouch = 0;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 4 && !twoFinger) {
                    currentTouch = 64;
                    PTZonTouch(event, currentTouch, true, false);
                    //two finger touch on the center cell
                } else if (buttonNum == 4 && twoFinger) {
                    currentTouch = 6;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 5 && !twoFinger) {
                    currentTouch = 1;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 6 && !twoFinger) {
                    currentTouch = 61;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 7 && !twoFinger) {
                    currentTouch = 3;
                    PTZonTouch(event, currentTouch, true, false);
                } else if (buttonNum == 8 && !twoFinger) {
                    currentTouch = 62;
                    PTZonTouch(event, currentTouch, true, false);
                }
            }
            // The parameter shadows the field, so this clears the field. The next touch then
            // starts as single-finger.
            this.twoFinger = false;
        }
    }

    private void loadData() {
        Date startDate = null;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -30);
            String startS = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + "/" + calendar.get(Calendar.YEAR);

            try {
                SimpleDateFormat formatter = null;
                formatter = new SimpleDateFormat("MM/dd/yyyy");
                startDate = formatter.parse(startS);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }

        long startSeconds = (startDate.getTime() / 1000);

        JSONObject object = new JSONObject();
        try {
            object.put("cmd", "alertlist");
            object.put("session", application.getCurrentSession());
            object.put("camera", "index");
            object.put("view", "all");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This asks for the alert list of every camera. When it finishes, CallJSONAlerts stores
        // the list and calls onSwipeTop.
        CallJSONAlerts = new CallJSONAlerts();
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                CallJSONAlerts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
            } else {
                CallJSONAlerts.execute(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This needs bitmapImage to be non-null. The image buffers are allocated only once, so they
     * keep the size of the first bitmap recorded (4 channels, 8 bits each).
     */
    private void initRecorder() {
        outWidth = bitmapImage.getWidth();
        outHeight = bitmapImage.getHeight();
        
        if (yuvIplimage == null) {
            yuvIplimage = opencv_core.IplImage.create(outWidth, outHeight, opencv_core.IPL_DEPTH_8U, 4);
        }
        if (yuvIplimage2 == null) {
            yuvIplimage2 = new Frame(outWidth, outHeight, opencv_core.IPL_DEPTH_8U, 4);
        }
        // mkdir's result is ignored. The file name uses the current milliseconds, so each
        // recording gets its own file under Movies/BlueIris.
        File bisFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/BlueIris");
        bisFolder.mkdir();
        ffmpeg_link = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/BlueIris/" + (System.currentTimeMillis()) + ".mp4";
        ffmpegrecorder = new FFmpegFrameRecorder2(ffmpeg_link, outWidth, outHeight, channelsValue);
        ffmpegrecorder.setFormat("mp4");
        ffmpegrecorder.setSampleRate(samplesValue);
        ffmpegrecorder.setAudioBitrate(defaultHz);
        // 5 * 1024 * 1024 = 5,242,880 bits per second. The audio bitrate is given the value of
        // defaultHz (44100).
        ffmpegrecorder.setVideoBitrate(5 * 1024 * 1024);
        ffmpegrecorder.setFrameRate(30);
    }

    public void startRecording() {
        stripButton.setBackgroundResource(R.drawable.strip1);
        initRecorder();
        try {
            // recording is set only if the recorder starts. On failure, the strip button still
            // shows the recording image.
            ffmpegrecorder.start();
            startTime = System.currentTimeMillis();
            recording = true;
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (ffmpegrecorder != null && recording) {
            stripButton.setBackgroundResource(R.drawable.strip);
            // The flag drops at once, but stop and release run 1000 ms later. Handler() posts to
            // the looper of the thread that called this.
            recording = false;
            Log.v("V1", "Finishing recording, calling stop and release on recorder");
            Handler fiveSecondHandler = new Handler();
            fiveSecondHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ffmpegrecorder.stop();
                        ffmpegrecorder.release();
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                    }
                    ffmpegrecorder = null;
                    // Once the file is finished, it is handed to the media scanner so it appears
                    // in the gallery.
                    galleryAddPic(new File(ffmpeg_link));
                }
            }, 1000);
        }
    }


    public void galleryAddPic(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    public void onSwipeTop() {
        // This applies only to a single live camera. It opens that camera's first entry in the
        // stored alert list, and shows a toast when there is none.
        if (isLive && !isMulti) {
            //findMyPositionInAlertList
            JSONObject allAlertList = application.getAllAlerts();
            try {

                JSONArray array1 = allAlertList.getJSONArray("data");
                Boolean changePreview = false;
                for (int i = 0; i < array1.length(); i++) {
                    JSONObject cam = array1.getJSONObject(i);
                    if (myCamera.equals(cam.getString("camera"))) {
                        changePreview = true;
                        Fragment content = new CameraPreviewFragment();
                        Bundle arguments = new Bundle();
                        try {
                            arguments.putString("camera", myCamera);
                            if (multiCameraList_Selected != null) {
                                arguments.putString("multiGroup", multiCameraList_Selected.getString("optionValue"));
                            }

                            int colors = 0;
                            int red = Color.red(cam.getInt("color"));
                            int green = Color.green(cam.getInt("color"));
                            int blue = Color.blue(cam.getInt("color"));
                            // The server colour is read with red and blue swapped. For example,
                            // 0x0000FF has red 0 and blue 255, so it becomes Color.rgb(255, 0, 0),
                            // which is pure red.
                            colors = Color.rgb(blue, green, red);

                            arguments.putInt("cameraColor", colors);
                            // The two-pane layout gets the raw server value, without the red/blue
                            // swap.
                            arguments.putInt("cameracolor_TwoPane", cam.getInt("color"));
                            arguments.putString("cameraPath", cam.getString("path"));
                            arguments.putString("type", "alerts");
                            arguments.putInt("offset", cam.getInt("offset"));
                            arguments.putBoolean("enabled", true);
                            // The alert's index in the list is used both as the alert number and
                            // as the filter value.
                            arguments.putInt("alertNumber", i);
                            arguments.putInt("filterAlerts", i);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        content.setArguments(arguments);
                        switchAlert(arguments);
                        break;
                    }
                }
                if (!changePreview) {
                    Toast.makeText(getActivity(), getString(R.string.no_alerts), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
