package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.Frame;
import org.json.JSONArray;
import org.json.JSONObject;

public class CameraPreviewFragment extends BaseFragment implements
        SeekBar.OnSeekBarChangeListener {

    // Fetches the alert list for the current session, then moves on to the alerts view
    private class CallJSONAlerts extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            try {
                // If adding the session fails, the request is still sent without it.
                args[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject jObject3 = application.connectJSON(args[0]);
            return jObject3;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // connectJSON may return null, in which case the stored alerts are left unchanged.
            if (result != null)
                application.setAllAlerts(result);
            // onPostExecute runs on the UI thread, and the view switches to alerts even when the
            // fetch failed.
            onSwipeTop();
        }
    }

    private static final int oneMeg = 1024;
    private static int DEFAULT_AUDIO_SETTING = 0;

	// Speeds
	private static int[] speeds;
	private static String[] speedv;

	private CallJSON CallJSON;
	private CallJSONAlerts CallJSONAlerts;
    private CameraThread CameraThread;
    private TalkThread TalkThread;
    private int alertNumber;
    private SharedPreferences app_preferences;
    int audioBufferSize;
    private Button audioButton;
    private AudioTrack audioTrack;
    BackgroundAudio backgroundAudio;
    private BufferedInputStream bis;
    private ByteBuffer bitmapBuffer;
    private ByteBuffer bitmapBufferAudio;
    private Bitmap bitmapImage;
    private int brightness;
    private Button brightnessButton;
    public byte[] buffer;
    private ByteBuffer bufferTalk_Leftovers;
    private ByteBuffer bufferTalk_fromFFMPEG;
    private ByteBuffer bufferTalk_toFFMPEG;
    private JSONArray cameraList;
    private JSONObject cameraList_Selected;
    int channelsValue;
    private int clipNumber;
    private int contrast;
    private Button contrastButton;
    LinearLayout controlLayout;
    int currentTouch;
    private Display display;
    private SharedPreferences.Editor editor;
    private Button farButton;
    /**
     * volatile so a recorder assigned on one thread is seen by the others without a lock.
     */
    private volatile FFmpegFrameRecorder2 ffmpegrecorder;
	private String fromClips;
    GestureDetector gestureDetector;
    private JSONArray groupCameras;
    private PinchImageView imageView;
    private Button irButton;
	private int irMode;
    View liveLayout;
    private Button markerDownButton;
    private Button markerUpButton;
	private JSONArray multiCameraList;
	private JSONObject multiCameraList_Selected;
    private String multiGroup;
    byte[] music;
    int music_in_length;
    byte[] myBuffer;
	private String myCamera;
	private String myCameraClip;
	private int myCameraColor;
	private String myCameraDate;
    private String myCameraError;
	String myCameraISO;
	private String myCameraJpeg;
	private String myCameraName;
	private String myCameraPath;
    private Canvas myCanvas;
    Menu myMenu;
	private int myOffset;
    private TransmitAudio myTalk;
	private String myType;
    private Button nearButton;
    Dialog net_error;
    private int oldOffset;
	int outHeight;
	int outWidth;
    private int packetSize;
    private Button playButton;
    View playLayout;
    private Button powerButton;
	private int powerMode;
    private Button presetButton;
    private int presetNum;
    AudioRecord recorder;
    private int samplesValue;
    float senderX;
    float senderY;
    private Button stripButton;
    private Button talkButton;
	long talkStart;
    byte[] talk_output;
	int tempBright;
	int tempContrast;
	int tempPreset;
    private Thread th;
	String theIP;
    private View thisView;
    private TextView timeCode;
    long utctime;
    private opencv_core.IplImage yuvIplimage = null;
    Frame yuvIplimage2 = null;
    private String ffmpeg_link = "/mnt/sdcard/stream_bi.mp4";
    long startTime = 0L;
    boolean recording = false;
    private boolean statusVisible = true;
    private Vibrator myVib = null;
    Boolean isSmartphone = false;
    private Boolean isLandscape = false;
    private Boolean alertTrigger = false;
    private Boolean memoryLeakDebug = false;
    private Boolean restartTalk = false;
    private Boolean updateAlertNumber = false;
    private URLConnection ucon = null;
	int defaultHz = 44100;
    /**
     * 16 is AudioFormat.CHANNEL_IN_MONO and 2 is AudioFormat.ENCODING_PCM_16BIT.
     */
    private int channelConfig = 16;
    private int audioFormat = 2;
    /**
     * Field initializers run in declaration order, so defaultHz must stay declared above this
     * line.
     */
    private int sampleRate = defaultHz;
	public int block = 0;
    Boolean controlsVisible = true;
    Boolean seekbarVisible = false;
    Boolean hidTwoPane = false;
    int audioFlag = CameraPreviewFragment.DEFAULT_AUDIO_SETTING;
    public Boolean isPlaying = true;
    LinearLayout seekbarLayout = null;
    private int myPosition = 0;
    private int changedClip = -1;
    private SeekBar mySeekbar = null;
    Boolean isLive = false;
    private Boolean isTalking = false;
    private Boolean isEnabled = true;
    private Boolean isOnline = true;
    private Boolean isPTZ = false;
    private Boolean isAudio = false;
    private Boolean forceMovie = false;
    private Boolean isMulti = false;
    private Boolean isAutoStep = false;
    private Boolean fromAlertList = false;
    private Boolean fromClipList = false;
    Boolean isTwoPane_Camera = false;
    Boolean isTwoPane_Alert = false;
    private int filterAlerts = -1;
    Boolean keepGoing = true;
    private int speedValue = 3;
    private int presetValue = 1;
    private Boolean sliderPause = false;
    private JSONArray rectsCameras = null;
    int marker = 0;
    ArrayList<String> presets = new ArrayList<>();
	int squelch = 0;
	int squelchSelected = 10;
    int theWidth = 0;
    int theHeight = 0;
    Boolean twoFinger = false;
    Boolean sentFlag = false;
    MotionEvent sender = null;
    Boolean longPress = false;
    Boolean myColorDarkFlag = false;
    int maxWidth = 0;
    int maxHeight = 0;
    int downDirection = -1;
    boolean pauser = false;
    boolean killCamera = true;
    boolean isBound = false;
    /**
     * isBound and backgroundAudio are only valid between connect and disconnect. Both are cleared
     * when the service goes away.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BackgroundAudio.MyBinder binder = (BackgroundAudio.MyBinder) service;
            backgroundAudio = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundAudio = null;
            isBound = false;
        }
    };
    boolean backgroundAudioFlag = false;
    private final Handler mHandler = new MainHandler(this);
    private boolean status = true;
    private boolean writeFlag = false;
    int httpLength = 0;

	static {
        try {
            // Load failures are swallowed so class initialization still completes, and the speed
            // tables below are set either way.
            System.loadLibrary("BIAnalysis");
        } catch (UnsatisfiedLinkError e) {}
        catch (ExceptionInInitializerError e) {}
        // speeds and speedv are parallel arrays and must keep the same length and order. Each
        // speed is the multiplier times 100, so 25 is "1/4x" and -400 is "-4x". The default
        // speedValue 3 selects 100, "1x".
        speeds = new int[] {-400, -100, 25, 100, 400, 1600, 6400};
        speedv = new String[] {"-4x", "-1x", "1/4x", "1x", "4x", "16x", "64x"};
	}

    protected boolean isSmartphone(Activity act) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int dpi = 0;

    	// For example, 1080x1920 px at density 3.0 has a shorter side of 360 dp, which counts as a
    	// smartphone. 1600x2560 px at density 2.0 gives 800 dp, which does not.
    	if (metrics.widthPixels < metrics.heightPixels)
    		dpi = (int)(metrics.widthPixels / metrics.density);
    	else
    		dpi = (int)(metrics.heightPixels / metrics.density);
    	// Use the shorter side in dp to determine device type, less than 450 is considered smartphone

    	if (dpi < 450)
    		return true;
    	return false;
    }

    public int getStatusBarHeight() {
		  int result = 0;
		  int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		  if (resourceId > 0) {
		      result = getResources().getDimensionPixelSize(resourceId);
		  }
		  return result;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        final FragmentActivity activity = getActivity();
        // Any exception, such as views not yet set up, silently abandons the rest of this method,
        // including the status bar handling.
        try {
            if (activity != null) {
                // Stop any PTZ movement held by a long press
                if (longPress) {
                    // The long-press movement is stopped before the layout changes. longPress is
                    // cleared afterwards so the stop is sent only once.
                    PTZonTouch(null, currentTouch, false, true);
                    longPress = false;
                }
                // Reset image transformation from previous view

                imageView.saveScale = 1;
                imageView.matrix.postScale(imageView.saveScale, imageView.saveScale,
                        imageView.viewWidth / 2,
                        imageView.viewHeight / 2);

                imageView.requestLayout();
                seekbarVisible = false;

                isSmartphone = isSmartphone(getActivity());

                // Landscape mode only applies in single-pane layout. When display is null, the
                // portrait branch runs and the controls are shown.
                if(display!=null && display.getWidth() > display.getHeight() && !((BlueIrisActivity) getActivity()).isTwoPane()) {
                    isLandscape = true;
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar()!=null)
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().hide();
                    controlLayout.setVisibility(View.GONE);
                    // The seekbar layout is only toggled for playback. Live view leaves it alone.
                    if (!isLive)
                        seekbarLayout.setVisibility(View.GONE);

                    controlsVisible = false;
                } else {
                    isLandscape = false;
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar()!=null)
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().show();
                    controlLayout.setVisibility(View.VISIBLE);
                    if (!isLive)
                        seekbarLayout.setVisibility(View.VISIBLE);

                    controlsVisible = true;
                }

                int status_bar_visibility = app_preferences.getInt("status_bar_visibility", 0);
                // "Both" = 0
                // "Never" = 1
                // "Portrait" = 2
                // "Landscape" = 3
                if (status_bar_visibility == 1) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else if (status_bar_visibility == 3 && !isLandscape) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else if (status_bar_visibility == 2 && isLandscape) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = true;
                }

            }
        } catch(Exception e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = null;
        app_preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        // The screen stays on while this view is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
        	// Vibration defaults to on. When it is off, myVib stays null, so every use must check
        	// for null.
        	if (app_preferences.getBoolean("vibrate", true)) {
        		myVib = (Vibrator)getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
        	}
        	if (app_preferences.getBoolean("full_brightness", false)) {
        		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        		// 1.0f is full brightness and applies to this window only.
        		lp.screenBrightness = 1.0f;
        		getActivity().getWindow().setAttributes(lp);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
		Bundle extras = getArguments();

		// Without arguments, all camera fields keep their defaults and no ptz request is made.
		if (extras != null) {
			try {
                isTwoPane_Camera = extras.getBoolean("loadTwoPaneCamera");
                isTwoPane_Alert = extras.getBoolean("loadTwoPaneAlert");

                // Two-pane placeholders skip all camera setup, including the ptz request.
                if(!isTwoPane_Camera && !isTwoPane_Alert) {

                    isAutoStep = app_preferences.getBoolean("ptz_autostep", false);
                    squelch = app_preferences.getInt("squelch3", 0);
                    // A higher stored squelch gives a lower selection, for example squelch 3 gives
                    // 7. The default 0 gives 10, the same as the field's initial value.
                    squelchSelected = 10 - squelch;

                    myCamera = extras.getString("camera");
                    // getBytes() encodes with the platform default charset, and decoding as
                    // ISO-8859-1 turns each of those bytes into one char. A plain ASCII name comes
                    // back unchanged, while a non-ASCII name becomes one char per encoded byte.
                    // This form, not myCamera, is what the ptz request sends.
                    myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");

                    cameraList_Selected = application.getCamera(myCamera);

                    JSONObject jObject3 = new JSONObject();
                    try {

                        jObject3.put("cmd", "ptz");
                        jObject3.put("camera", myCameraISO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        // On SDK 11 and later, plain execute() runs tasks one at a time. The
                        // thread pool lets this request run alongside other tasks.
                        if (Build.VERSION.SDK_INT >= 11)
                            CallJSON.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, jObject3);
                        else
                            CallJSON.execute(jObject3);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    myCameraName = extras.getString("cameraName");
                    myCameraPath = extras.getString("cameraPath");
                    myCameraColor = extras.getInt("cameraColor");
                    myCameraDate = extras.getString("cameraDate");
                    myCameraClip = extras.getString("cameraClip");
                    myCameraError = extras.getString("error");
                    myType = extras.getString("type");
                    // fromClips is only read when a type is given, and myCameraJpeg only for
                    // alerts.
                    if (myType != null)
                        fromClips = extras.getString("fromClips");
                    if (myType != null && myType.equals("alerts"))
                        myCameraJpeg = extras.getString("cameraJpeg");
                    // Bundle.getInt and getBoolean return 0 and false for missing keys. A missing
                    // "enabled" or "online" therefore overwrites the true field defaults, and a
                    // missing "filterAlerts" replaces -1 with 0.
                    myOffset = extras.getInt("offset");
                    isPTZ = extras.getBoolean("ptz");
                    isEnabled = extras.getBoolean("enabled");
                    isOnline = extras.getBoolean("online");
                    isMulti = extras.getBoolean("multi");
                    multiGroup = extras.getString("multiGroup");
                    // Falls back to the application's current group when none is passed.
                    if (multiGroup == null)
                        multiGroup = application.getCurrentMultiGroup();
                    alertNumber = extras.getInt("alertNumber");
                    clipNumber = extras.getInt("clipNumber");
                    filterAlerts = extras.getInt("filterAlerts");
                    fromAlertList = extras.getBoolean("fromAlertList");
                    fromClipList = extras.getBoolean("fromClipList");
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // This is recomputed here because onConfigurationChanged may not have run yet for this
        // view.
        isSmartphone = isSmartphone(getActivity());

        // Create view
        myView = inflater.inflate(R.layout.activity_camerapreview_combined, container, false);
        liveLayout = myView.findViewById(R.id.liveLayout);
        playLayout = myView.findViewById(R.id.playLayout);

        // Set up the layout
        setUpLayout();

        setHasOptionsMenu(true);

        return myView;
    }

}
