/*
 * Shows a server camera, a camera group, a recorded clip or an alert inside one fragment. It opens
 * an HTTP stream, parses its tagged packets and paints the result into a zoomable image view. The
 * selection lives in fields filled from the argument bundle and from the application's cached
 * camera, group, alert and clip lists; each swipe, long press or button that changes it rewrites
 * those fields, calls setUpControls and then stopCamera(true), which cancels the running
 * CameraThread so that its teardown restarts the stream through startCamera and startPreview.
 * CameraThread hands video packets to native decoding, audio packets to the bound BackgroundAudio
 * service and status bytes to MainHandler on the UI thread, and can feed frames to an FFmpeg
 * recorder. Talking runs beside it: TalkThread encodes microphone audio into talk_output and
 * TransmitAudio posts each buffer, with the writeFlag field handing buffers from one to the other.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import javax.net.ssl.HttpsURLConnection;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows one camera, or a grid of a group's cameras, as a live stream or in playback.
 * It implements SeekBar.OnSeekBarChangeListener for the playback seek bar. Touches on the image
 * are mapped back to a camera in the group.
 * <p>
 * Full-screen view of one camera, either a live stream with PTZ, talk, trigger and settings
 * controls, or recorded playback with seek, speed and marker controls. Button state here follows
 * the camera flags: isLive, isPTZ, isAudio, isMulti and the admin flag.
 * <p>
 * Shows either a live camera stream or a clip or alert preview, and stops and restarts it as the
 * user pauses, seeks or deletes.
 * <p>
 * Preview fragment that steps by swipe through live cameras, camera groups, clips or alerts. Which
 * mode applies is chosen by isLive, isMulti, filterAlerts, the changeClips argument and myType, in
 * that order.
 */
public class CameraPreviewFragment extends BaseFragment implements
        SeekBar.OnSeekBarChangeListener {

    // Fetches the alert list for the current session, then moves on to the alerts view
    private class CallJSONAlerts extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            try {
                // The session token is added to the caller's request object before sending; if the
                // put fails the error is only printed and the request still goes out without it.
                args[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // connectJSON's reply is returned as is, so a failed request reaches onPostExecute as
            // null rather than as an exception.
            return application.connectJSON(args[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null)
                application.setAllAlerts(result);
            // onSwipeTop runs whether or not the fetch succeeded, so a null reply leaves the
            // application's previous alert list in place and onSwipeTop searches that list,
            // showing its no-alerts toast when nothing matches.
            onSwipeTop();
        }
    }

    /**
     * Byte count of each microphone read in TalkThread and the size of myBuffer; the resampling
     * path also sizes its input buffer as leftover bytes plus this value.
     */
    private static final int oneMeg = 1024;
    /**
     * audioFlag value used when a camera entry has no "audioFlag" key; setUpControls treats only 1
     * as sound on, so this default shows the muted icon and does not bind the audio service.
     */
    private static int DEFAULT_AUDIO_SETTING = 0;

	// Speeds
	private static int[] speeds;
	/**
	 * Parallel to speeds: index speedValue picks both the number sent as "&speed=" in a clip URL
	 * and the label shown beside the speed buttons, so the two arrays must keep the same length
	 * and order.
	 */
	private static String[] speedv;

	/**
	 * Holds only the most recently started command task; each new command overwrites the field
	 * while earlier tasks keep running on the executor, so nothing here tracks or cancels them.
	 */
	private CallJSON CallJSON;
	private CallJSONAlerts CallJSONAlerts;
    /**
     * The single stream task. startPreview creates one only while this is null; the task clears it
     * at the end of doInBackground, and onCancelled clears it for a task cancelled before it ran.
     */
    private CameraThread CameraThread;
    /**
     * Microphone task for talking; startTalk creates it only while null, and stopTalk or the task
     * itself sets it back to null.
     */
    private TalkThread TalkThread;
    /**
     * Index into the "data" array of application.getAllAlerts(); alert-mode swipes move it by one
     * and undo the move when it runs past either end.
     */
    private int alertNumber;
    private SharedPreferences app_preferences;
    int audioBufferSize;
    private Button audioButton;
    private AudioTrack audioTrack;
    /**
     * Set by serviceConnection once binding completes and cleared on disconnect, so startAudio,
     * stopAudio and onResume do nothing while the service is not bound.
     */
    BackgroundAudio backgroundAudio;
    /**
     * Kept as a field so stopPreview can close it through killBIS from the UI thread; closing it
     * makes a blocked read in CameraThread fail and leave the loop.
     */
    private BufferedInputStream bis;
    /**
     * Direct buffer of width times height times 4 bytes that processFrame writes through an
     * IntBuffer view and copyPixelsFromBuffer reads into bitmapImage; stopCamera2 sets it to null,
     * and the stream loop checks for null before each use.
     */
    private ByteBuffer bitmapBuffer;
    /**
     * Output buffer for decoded audio, reallocated at twice the packet size whenever an audio
     * packet's size differs from the previous one.
     */
    private ByteBuffer bitmapBufferAudio;
    /**
     * ARGB_8888 frame created from the width and height in the stream header; the shutter button,
     * the FFmpeg recorder and showImage all read this same object, and single-JPEG loads do not
     * touch it.
     */
    private Bitmap bitmapImage;
    /**
     * Last brightness index, 0 to 15, as reported by the server's "brightness" field or chosen in
     * the brightness dialog; the dialog opens with this row selected.
     */
    private int brightness;
    private Button brightnessButton;
    public byte[] buffer;
    /**
     * Resampler input left unconsumed by the previous processFrameTalk call; TalkThread prepends
     * it to the next microphone read.
     */
    private ByteBuffer bufferTalk_Leftovers;
    private ByteBuffer bufferTalk_fromFFMPEG;
    private ByteBuffer bufferTalk_toFFMPEG;
    /**
     * cameraList is not assigned in the code shown; cameraList_Selected below holds the
     * application's entry for the camera currently shown and is replaced on every camera change.
     */
    private JSONArray cameraList;
    private JSONObject cameraList_Selected;
    int channelsValue;
    /**
     * Index into the "data" array of application.getDaysClips(), moved by one per clip-mode swipe
     * and undone when it leaves the array.
     */
    private int clipNumber;
    /**
     * Last contrast index, 0 to 6, from the server's "contrast" field or the contrast dialog.
     */
    private int contrast;
    private Button contrastButton;
    LinearLayout controlLayout;
    /**
     * Button number of the last PTZ touch, written before each PTZonTouch call;
     * onConfigurationChanged uses it to send a release for a press interrupted by rotation.
     */
    int currentTouch;
    private Display display;
    private SharedPreferences.Editor editor;
    private Button farButton;
    /**
     * Volatile because CameraThread reads it for every recorded frame while startRecording and the
     * delayed stop runnable replace it on the UI thread.
     */
    private volatile FFmpegFrameRecorder2 ffmpegrecorder;
	/**
	 * Camera id whose clip list opened this preview; it builds the title "<id> Clips" in onPause
	 * and decides whether swiped clips keep their camera colour or take the fixed colour.
	 */
	private String fromClips;
    GestureDetector gestureDetector;
    /**
     * Camera ids of the current group in server order; live swipes step through this order with
     * wrap-around, and rectsCameras entries share its indexes.
     */
    private JSONArray groupCameras;
    private PinchImageView imageView;
    private Button irButton;
	/**
	 * 0, 1 or 2, cycled by the IR button and set from the server's "irmode"; the command button
	 * number is this value plus 34.
	 */
	private int irMode;
    View liveLayout;
    private Button markerDownButton;
    private Button markerUpButton;
	/**
	 * Groups from application.getGroups(); the loops that search it assign each element in turn to
	 * multiCameraList_Selected, so after a search with no match that field holds the last group in
	 * the list.
	 */
	private JSONArray multiCameraList;
	private JSONObject multiCameraList_Selected;
    /**
     * Group to return to when swiping down from a group other than this one; taken from the
     * arguments, or from the application's current group when the arguments have none.
     */
    private String multiGroup;
    byte[] music;
    int music_in_length;
    byte[] myBuffer;
	/**
	 * Id ("optionValue") of the camera or group being shown; every URL and command is built from
	 * it.
	 */
	private String myCamera;
	private String myCameraClip;
	private int myCameraColor;
	private String myCameraDate;
    private String myCameraError;
	/**
	 * The bytes of myCamera in the platform default charset reinterpreted as ISO-8859-1; this
	 * form, not myCamera, is what every JSON command sends as "camera".
	 */
	String myCameraISO;
	/**
	 * Path of the current alert, sent as "path" when the alert is deleted.
	 */
	private String myCameraJpeg;
	private String myCameraName;
	private String myCameraPath;
    private Canvas myCanvas;
    Menu myMenu;
	/**
	 * When above zero, startCamera adds it once as "&kbseek=" to the alert URL and then sets it
	 * back to 0, so later restarts of the same alert seek by slider position only.
	 */
	private int myOffset;
    private TransmitAudio myTalk;
	/**
	 * "clips" or "alerts" selects playback; null, "camera" or any other value leads to the live
	 * branch of setUpLayout and startCamera.
	 */
	private String myType;
    private Button nearButton;
    Dialog net_error;
    private int oldOffset;
	int outHeight;
	int outWidth;
    /**
     * Size in bytes of the current audio packet, read from the four bytes that follow an audio
     * status byte.
     */
    private int packetSize;
    private Button playButton;
    View playLayout;
    private Button powerButton;
	private int powerMode;
    private Button presetButton;
    /**
     * Index of the active preset from the server's "presetnum"; the preset dialog opens on it and
     * the command button is this index plus 101.
     */
    private int presetNum;
    /**
     * Microphone recorder built by CameraThread from defaultHz mono 16-bit settings when a stream
     * header arrives; TalkThread starts and stops it, so talking needs a stream to have started
     * first.
     */
    AudioRecord recorder;
    /**
     * Audio sample rate from the stream header, 0 until an audio stream is seen; passed to
     * startAudio and to the FFmpeg recorder.
     */
    private int samplesValue;
    /**
     * Coordinates of the last ACTION_DOWN, kept because the long-press callback has no event of
     * its own and needs the press position.
     */
    float senderX;
    float senderY;
    private Button stripButton;
    private Button talkButton;
	/**
	 * Time of the last talk press; a release more than 500 ms later ends talking, a quicker
	 * release leaves it on.
	 */
	long talkStart;
    /**
     * Latest mu-law buffer from TalkThread; TransmitAudio takes it when writeFlag is set and nulls
     * it, and a buffer not yet taken is overwritten by the next one.
     */
    byte[] talk_output;
	/**
	 * Dialog selections held until the dialog's Select button copies them into brightness,
	 * contrast or presetNum.
	 */
	int tempBright;
	int tempContrast;
	int tempPreset;
    private Thread th;
	/**
	 * Server address when the stream started; the read loop ends and asks for a restart once
	 * application.getCurrentIP() no longer equals it.
	 */
	String theIP;
    private View thisView;
    private TextView timeCode;
    /**
     * Recording time of the current frame in milliseconds, from the X-UTC header or the 8 bytes in
     * each playback video packet; 0 hides the time label.
     */
    long utctime;
    /**
     * OpenCV image created once by initRecorder; frame recording runs only while it is non-null.
     */
    private IplImage yuvIplimage = null;
    /**
     * Frame whose first image buffer receives the pixels of bitmapImage before each
     * ffmpegrecorder.record call.
     */
    Frame yuvIplimage2 = null;
    /**
     * Output path of the current recording; initRecorder replaces it with a timestamped file under
     * the Movies folder.
     */
    private String ffmpeg_link = "/mnt/sdcard/stream_bi.mp4";
    /**
     * Set at stream start and at recording start; recorded frames are stamped with microseconds
     * since this value.
     */
    long startTime = 0L;
    boolean recording = false;
    private boolean statusVisible = true;
    /**
     * Null unless the "vibrate" preference is on, which is why every vibration call checks it
     * first.
     */
    private Vibrator myVib = null;
    /**
     * True when the short screen side is under 450 dp; recomputed in onCreateView and
     * onConfigurationChanged.
     */
    Boolean isSmartphone = false;
    private Boolean isLandscape = false;
    /**
     * Ensures the menu's alert data is reloaded once per run of triggered status packets;
     * MainHandler clears it when a packet arrives without the trigger flag.
     */
    private Boolean alertTrigger = false;
    private Boolean memoryLeakDebug = false;
    /**
     * Set when a stream restart will interrupt talking; CameraThread restarts talk after the next
     * stream header and then clears it.
     */
    private Boolean restartTalk = false;
    /**
     * Set on releasing the seek bar so the next playback video packet calls findAlertNumber with
     * its time; findAlertNumber clears it.
     */
    private Boolean updateAlertNumber = false;
    private URLConnection ucon = null;
	/**
	 * Microphone sample rate; a server talk rate different from this switches TalkThread to
	 * resampling through processFrameTalk.
	 */
	int defaultHz = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Talk sample rate, replaced by the server's "talksamplerate"; a reported rate below 8000 is
     * replaced with 22050.
     */
    private int sampleRate = defaultHz;
	/**
	 * Native session handle from initJNI, 0 when none; stopCamera2 ends a nonzero handle and
	 * resets it, and TalkThread resamples only while it is nonzero.
	 */
	public int block = 0;
    Boolean controlsVisible = true;
    Boolean seekbarVisible = false;
    Boolean hidTwoPane = false;
    /**
     * 1 means sound on for this camera; it goes into every stream URL as "&audio=" and is saved
     * back into the camera entry when toggled.
     */
    int audioFlag = CameraPreviewFragment.DEFAULT_AUDIO_SETTING;
    /**
     * True from startCamera until stopCamera; stopCamera tears down only when this is true, and
     * handlePause resumes only when it is false.
     */
    public Boolean isPlaying = true;
    LinearLayout seekbarLayout = null;
    /**
     * Slider position in the 0 to 10000 range of the seek bar, sent as "pos" when a clip or alert
     * stream starts.
     */
    private int myPosition = 0;
    private int changedClip = -1;
    private SeekBar mySeekbar = null;
    /**
     * Decided by setUpLayout: false for the alert pane or clips and alerts types, true otherwise;
     * startCamera forces it true for any live start.
     */
    Boolean isLive = false;
    private Boolean isTalking = false;
    /**
     * Bundle.getBoolean gives false for a missing key, so isEnabled and isOnline below are false
     * unless the arguments set them; group views and swipes force both true.
     */
    private Boolean isEnabled = true;
    private Boolean isOnline = true;
    private Boolean isPTZ = false;
    private Boolean isAudio = false;
    private Boolean forceMovie = false;
    private Boolean isMulti = false;
    /**
     * From the "ptz_autostep" preference; PTZonTouch then sends a single command on press and none
     * on release.
     */
    private Boolean isAutoStep = false;
    /**
     * True when the preview was opened from an alert list or clip list; marker buttons then step
     * alerts and swipe-down goes back instead of switching to live view.
     */
    private Boolean fromAlertList = false;
    private Boolean fromClipList = false;
    /**
     * Set for placeholder fragments opened in the right pane; onCreateView then skips every other
     * argument and setUpLayout skips touch handling and stream start.
     */
    Boolean isTwoPane_Camera = false;
    Boolean isTwoPane_Alert = false;
    /**
     * -1 means no filter; from 0 up it is the index of the shown alert, and swipes move to the
     * next or previous alert of the same camera only.
     */
    private int filterAlerts = -1;
    Boolean keepGoing = true;
    /**
     * Index into speeds and speedv, kept between 0 and 6 by the speed buttons; 3 selects 100 and
     * "1x".
     */
    private int speedValue = 3;
    private int presetValue = 1;
    /**
     * Remembers that playback was running when the seek bar drag began, so releasing the bar
     * resumes playing instead of fetching one frame.
     */
    private Boolean sliderPause = false;
    /**
     * Per-camera rectangles of the group layout as JSON arrays of left, top, right and bottom
     * strings, in the same order as groupCameras; null when the group has no "rects".
     */
    private JSONArray rectsCameras = null;
    /**
     * -1, 0 or 1 set by the marker buttons; startCamera sends it as "&marker=" and adds marker
     * times 100 to pos, so 4000 with marker 1 requests position 4100.
     */
    int marker = 0;
    /**
     * Preset names from the server's "presets" array; list index plus 101 is the button number
     * sent to the server.
     */
    ArrayList<String> presets = new ArrayList<>();
	/**
	 * Passed as the last argument of processFrameAudio; stored as 10 minus the dialog row, so row
	 * 3 gives 7, and the row shown is 10 minus the stored value.
	 */
	int squelch = 0;
	int squelchSelected = 10;
    int theWidth = 0;
    int theHeight = 0;
    //double tap
    Boolean twoFinger = false;
    /**
     * sentFlag is reset on each finger-up but is not read in the code shown.
     */
    Boolean sentFlag = false;
    /**
     * The ACTION_DOWN event of the current touch; long-press handlers read its coordinates and
     * myDown passes it to PTZonTouch as the press event.
     */
    MotionEvent sender = null;
    /**
     * True while a long press on the image or a PTZ button is active; the next finger-up sends the
     * matching release.
     */
    Boolean longPress = false;
    //for multi-camera...need to get colors of the camera that was double potted
    Boolean myColorDarkFlag = false;
    /**
     * Largest right and bottom edges among rectsCameras, giving the size of the group layout in
     * its own coordinates; recomputed on each group long press.
     */
    int maxWidth = 0;
    int maxHeight = 0;
    /**
     * Button number of a PTZ press still waiting for its release command, -1 when none; onPause
     * sends a stop for it and CallJSON resets it when a release reply arrives.
     */
    int downDirection = -1;
    /**
     * Set by the shutter and settings buttons; onPause then leaves the action bar and title alone,
     * since another screen is only covering this one.
     */
    boolean pauser = false;
    /**
     * When false, the next onPause skips stopping the stream and sets it back to true; the shutter
     * button clears it so opening the saved picture leaves the stream running.
     */
    boolean killCamera = true;
    /**
     * Tracks the binding so stopBGAudio calls unbindService only when a binding is live.
     */
    boolean isBound = false;
    /**
     * Receives the BackgroundAudio service binder after startBGAudio binds; until then
     * backgroundAudio stays null and audio packets have no player.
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
    /**
     * MainHandler holds the fragment only through a weak reference, so a message handled after the
     * fragment is gone does nothing.
     */
    private final Handler mHandler = new MainHandler(this);
    private boolean status = true;
    /**
     * Set by TalkThread after it stores a new talk_output and cleared by TransmitAudio after
     * writing it, handing buffers between the two threads.
     */
    private boolean writeFlag = false;
    /**
     * Length of the HTTP header block found inside the first stream body that began with "HTTP",
     * plus its four delimiter bytes; later streams skip that many bytes without scanning, and
     * onDestroy resets it.
     */
    int httpLength = 0;

	static {
        // Link errors are swallowed so the class still loads without the native library; the
        // native methods then throw UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("BIAnalysis");
        } catch (UnsatisfiedLinkError e) {}
        catch (ExceptionInInitializerError e) {}
        // speedValue 0 sends -400 and shows "-4x"; speedValue 6 sends 6400 and shows "64x".
        speeds = new int[] {-400, -100, 25, 100, 400, 1600, 6400};
        speedv = new String[] {"-4x", "-1x", "1/4x", "1x", "4x", "16x", "64x"};
	}

    protected boolean isSmartphone(Activity act) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	int dpi = 0;

    	// For example, a 1080 by 1920 screen at density 3.0 has a short side of 360 dp, which is
    	// under 450, so it returns true.
    	if (metrics.widthPixels < metrics.heightPixels)
    		dpi = (int)(metrics.widthPixels / metrics.density);
    	else
    		dpi = (int)(metrics.heightPixels / metrics.density);
    	// Use the shorter side in dp to determine device type, less than 450 is considered smartphone

    	if (dpi < 450)
    		return true;
    	return false;
    }

    /**
     * Reads the platform's status_bar_height dimension; returns 0 when the resource is missing, so
     * touch offsets then ignore the status bar.
     */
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
        // Everything below runs only with an attached activity; any exception is swallowed so a
        // rotation never crashes the view.
        final FragmentActivity activity = getActivity();
        try {
            if (activity != null) {
                // Stop any PTZ movement held by a long press
                if (longPress) {
                    // With a null event and forceStop true, PTZonTouch takes its release branch,
                    // so a held PTZ button sends its stop command before the layout changes; for
                    // the talk button (999) the release still keeps talk on when pressed under 500
                    // ms ago.
                    PTZonTouch(null, currentTouch, false, true);
                    longPress = false;
                }
                // Reset image transformation from previous view

                imageView.saveScale = 1;
                imageView.matrix.postScale(imageView.saveScale, imageView.saveScale,
                        imageView.viewWidth / 2,
                        imageView.viewHeight / 2);

                imageView.requestLayout();
                // Rotation always hides the tap-toggled seek bar; the landscape branch below also
                // decides whether the control and seek layouts show.
                seekbarVisible = false;

                isSmartphone = isSmartphone(getActivity());

                // Landscape hides the action bar and controls only outside two-pane mode; a
                // two-pane tablet keeps them in either orientation.
                if(display!=null && display.getWidth() > display.getHeight() && !((BlueIrisActivity) getActivity()).isTwoPane()) {
                    isLandscape = true;
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar()!=null)
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().hide();
                    controlLayout.setVisibility(View.GONE);
                    // seekbarLayout exists only for playback, since setUpLayout looks it up only
                    // when not live, so every access is guarded by !isLive.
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
        // The preference editor is kept for saving the squelch choice from the audio button's
        // dialog.
        app_preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        // The detector sees every touch passed on by the image view's listener and drives taps,
        // double taps and flings.
        gestureDetector = new GestureDetector(getActivity(), new GestureListener());

        // Keeps the screen awake while the preview shows; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
        	if (app_preferences.getBoolean("vibrate", true)) {
        		myVib = (Vibrator)getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
        	}
        	if (app_preferences.getBoolean("full_brightness", false)) {
        		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        		// Full brightness applies to this window only.
        		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        		getActivity().getWindow().setAttributes(lp);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
		// A missing bundle leaves all selection fields at their defaults, so setUpLayout then
		// finds no camera entry.
		Bundle extras = getArguments();

		if (extras != null) {
			try {
                isTwoPane_Camera = extras.getBoolean("loadTwoPaneCamera");
                isTwoPane_Alert = extras.getBoolean("loadTwoPaneAlert");

                // Right-pane placeholder fragments skip everything below, leaving myCamera and the
                // other selection fields unset.
                if(!isTwoPane_Camera && !isTwoPane_Alert) {

                    isAutoStep = app_preferences.getBoolean("ptz_autostep", false);
                    squelch = app_preferences.getInt("squelch3", 0);
                    // The stored value is 10 minus the chosen row, so a stored 3 reopens the
                    // dialog on row 7.
                    squelchSelected = 10 - squelch;

                    myCamera = extras.getString("camera");
                    myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");

                    // Entry from the application's camera list; setUpLayout reads "audio",
                    // "width", "height" and "audioFlag" from it.
                    cameraList_Selected = application.getCamera(myCamera);

                    // Asks the server for this camera's PTZ state; CallJSON.onPostExecute reads
                    // talk rate, IR mode, brightness, contrast and presets from the reply when the
                    // view turns out live.
                    JSONObject jObject3 = new JSONObject();
                    try {

                        jObject3.put("cmd", "ptz");
                        jObject3.put("camera", myCameraISO);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        // The thread pool lets the command run beside the long-lived stream task
                        // instead of waiting behind it on AsyncTask's default serial executor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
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
                    // fromClips is read only for clip and alert previews, and cameraJpeg only for
                    // alerts.
                    if (myType != null)
                        fromClips = extras.getString("fromClips");
                    if (myType != null && myType.equals("alerts"))
                        myCameraJpeg = extras.getString("cameraJpeg");
                    // Bundle.getInt and getBoolean return 0 and false for missing keys. A missing
                    // "enabled" or "online" therefore overwrites the true field defaults; a
                    // missing "filterAlerts" keeps -1, no filter.
                    myOffset = extras.getInt("offset");
                    // Each getBoolean below yields false when the key is absent, so a bundle
                    // without "ptz" disables every PTZ control.
                    isPTZ = extras.getBoolean("ptz");
                    isEnabled = extras.getBoolean("enabled");
                    isOnline = extras.getBoolean("online");
                    isMulti = extras.getBoolean("multi");
                    multiGroup = extras.getString("multiGroup");
                    // A missing "multiGroup" falls back to the group the application last
                    // recorded, which setUpLayout sets when it finds the camera's group.
                    if (multiGroup == null)
                        multiGroup = application.getCurrentMultiGroup();
                    alertNumber = extras.getInt("alertNumber");
                    clipNumber = extras.getInt("clipNumber");
                    filterAlerts = extras.getInt("filterAlerts", -1);
                    fromAlertList = extras.getBoolean("fromAlertList");
                    fromClipList = extras.getBoolean("fromClipList");
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        // Recomputed here because a restored fragment may run under a different screen
        // configuration.
        isSmartphone = isSmartphone(getActivity());

        // Create view
        myView = inflater.inflate(R.layout.activity_camerapreview_combined, container, false);
        liveLayout = myView.findViewById(R.id.liveLayout);
        playLayout = myView.findViewById(R.id.playLayout);

        // Set up the layout
        setUpLayout();

        // Makes the fragment contribute the Clips or Delete item built in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        return myView;
    }

    void setUpLayout() {
        try {
            //set up layout based on orientation
            Log.d("V1", "isTwoPane_Alert = " + isTwoPane_Alert);
            Log.d("V1", "isTwoPane_Camera = " + isTwoPane_Camera);
            Log.d("V1", "myType = " + myType);

            // The alert pane and any clips or alerts type use the playback tree with its seek bar;
            // everything else is live.
            if (isTwoPane_Alert || (myType != null && (myType.equals("clips") || myType.equals("alerts")))) {
                isLive = false;
                thisView = playLayout;
                playLayout.setVisibility(View.VISIBLE);
                liveLayout.setVisibility(View.GONE);
            } else {
                isLive = true;
                thisView = liveLayout;
                liveLayout.setVisibility(View.VISIBLE);
                playLayout.setVisibility(View.GONE);
            }

            // Both trees use the same image id, so the lookup is made inside the visible tree to
            // get its image view.
            imageView = (PinchImageView) thisView.findViewById(R.id.imageview_compontent);

            // In a group view the camera fields are not per-camera, so status flags are forced to
            // true and the group's layout data is loaded instead of a camera entry.
            if (isMulti) {
                //double potted back to multi-cameraview, use grey
                    myCameraColor = -6052957;
                //adjust color of main top bar
                if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                }

                isEnabled = true;
                isOnline = true;

                multiCameraList = application.getGroups();
                // Finds the group whose id is the current selection and loads its camera list and
                // optional rectangles; without a match groupCameras keeps its previous value.
                for (int i = 0; i < multiCameraList.length(); i++) {
                    multiCameraList_Selected = multiCameraList.getJSONObject(i);
                    if (multiCameraList_Selected.get("optionValue").equals(myCamera)) {
                        groupCameras = new JSONArray(multiCameraList_Selected.getString("group"));
                        if (multiCameraList_Selected.has("rects")) {
                            String rectsJson = multiCameraList_Selected.getString("rects");
                            if (BlueIris.DEBUG_TOUCH)
                                Log.d("V1", "rects = " + rectsJson);
                            rectsCameras = new JSONArray(rectsJson);
                        }
                        break;
                    }
                }
            } else {
                    //normal view, double tap not used
                //update global audioflag
                isAudio = cameraList_Selected.getBoolean("audio");

                //get this cameras group!!!
                multiCameraList = application.getGroups();
                for (int i = 0; i < multiCameraList.length(); i++) {
                    multiCameraList_Selected = multiCameraList.getJSONObject(i);
                    // The group's JSON text is searched for the id in quotes, so only a whole
                    // entry matches, and the first group containing it wins.
                    if (multiCameraList_Selected.getString("group").contains(JSONObject.quote(myCamera))) {
                        // Recording the group lets a later preview without "multiGroup" in its
                        // arguments know where swipe-down returns.
                        application.setCurrentMultiGroup(multiCameraList_Selected.getString("optionValue"));
                        groupCameras = new JSONArray(multiCameraList_Selected.getString("group"));
                        if (multiCameraList_Selected.has("rects")) {
                            String rectsJson = multiCameraList_Selected.getString("rects");
                            if (BlueIris.DEBUG_TOUCH)
                                Log.d("V1", "rects = " + rectsJson);
                            rectsCameras = new JSONArray(rectsJson);
                        }
                        break;
                    }
                }
            }

            //adjust color of main top bar
            if (myCameraColor != 0 && ((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                //0.299 * R + 0.587 * G + 0.114 * B)
                int red = Color.red(myCameraColor);
                int green = Color.green(myCameraColor);
                int blue = Color.blue(myCameraColor);
                Double thisColorNumber = 0.299 * red + 0.587 * green + 0.114 * blue;
                if (thisColorNumber < 128) {
                    myColorDarkFlag = false; //not bright color
                } else {
                    myColorDarkFlag = true;
                }
            }

            //get the width and height for the image
            if (cameraList_Selected != null) {
                if (cameraList_Selected.has("width"))
                    theWidth = cameraList_Selected.getInt("width");
                if (cameraList_Selected.has("height"))
                    theHeight = cameraList_Selected.getInt("height");

                    // A camera without a saved "audioFlag" gets the default written into its entry
                    // and saved, so the key exists for every later read.
                    if (cameraList_Selected.has("audioFlag")) {
                        audioFlag = cameraList_Selected.getInt("audioFlag");
                    } else {
                        audioFlag = DEFAULT_AUDIO_SETTING;
                        cameraList_Selected.put("audioFlag", DEFAULT_AUDIO_SETTING);
                        application.replaceSavedCamera(cameraList_Selected, application.getCameraNumber(cameraList_Selected.getString("optionValue")));
                    }
                }


            //hide nav bar if in landscape mode
            if (!isTwoPane_Camera && !isTwoPane_Alert) {

                // A long press on a single camera starts a PTZ press in the touched grid cell; on
                // a group it works out which camera was pressed and switches the view to it.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (!isMulti) {
                            // Only at the unzoomed scale, because the touch math below assumes the
                            // image is shown at its fitted size.
                            if (imageView.saveScale == 1) {
                                // Mode 0 stops the drag handling in onTouch from moving the image
                                // while the finger is held for PTZ.
                                imageView.mode = 0;
                                // The saved ACTION_DOWN event makes PTZonTouch send the press; the
                                // finger-up later calls myDown again with the UP event to send the
                                // release.
                                myDown(senderX, senderY, twoFinger, sender);
                                longPress = true;
                            }
                        } else {
                            if (imageView.saveScale == 1) {

                                if (myVib != null)
                                    myVib.vibrate(25); //short vibration when clicked for effect

                                try {
                                    if (isMulti) {
                                        if (rectsCameras != null) {
                                            JSONArray rectsCameras_Each = null;
                                            maxWidth = 0;
                                            maxHeight = 0;
                                            //get max width/height of all the rectangles
                                            float extrasY = 0;
                                            float extrasX = 0;
                                            if (controlsVisible)
                                                extrasY += getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
                                            if (statusVisible)
                                                extrasY += getStatusBarHeight();
                                            if (((BlueIrisActivity) getActivity()).isTwoPane()) {
                                                //anything against divider?
                                                if (((BlueIrisActivity) getActivity()).areTwoPanesVisible()) {
                                                    //the image pane starts at half the display width
                                                    Display display = ((BlueIrisActivity) getActivity()).getWindowManager().getDefaultDisplay();
                                                    extrasX = display.getWidth() / 2;
                                                }
                                            }

                                            // maxWidth and maxHeight end as the largest right
                                            // (index 2) and bottom (index 3) values, the extent of
                                            // the group layout in its own coordinates.
                                            for (int i = 0; i < rectsCameras.length(); i++) {
                                                rectsCameras_Each = new JSONArray(rectsCameras.getString(i));

                                                for (int j = 0; j < rectsCameras_Each.length(); j++) {
                                                    if (maxWidth < Integer.parseInt(rectsCameras_Each.getString(2))) {
                                                        maxWidth = Integer.parseInt(rectsCameras_Each.getString(2));
                                                    }
                                                    if (maxHeight < Integer.parseInt(rectsCameras_Each.getString(3))) {
                                                        maxHeight = Integer.parseInt(rectsCameras_Each.getString(3));
                                                    }
                                                }
                                            }

                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "maximum width = " + maxWidth);
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "maximum height = " + maxHeight);
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "actual clicked X = " + (sender.getX() - extrasX));
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "actual clicked Y = " + (sender.getY() - extrasY));

                                            //need to adjust!!!! using pinch image views = height and width so that those black bars are adjusted on width and height deadspace
                                            //get the actual width of the image and height by comparing pinchimageView_origWidth to getWidth divided by 2 = one side
                                            double widthDeadSpace = (imageView.getWidth() - imageView.origWidth) / 2.0F;
                                            double heightDeadSpace = (imageView.getHeight() - imageView.origHeight) / 2.0F;
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "width dead space = " + widthDeadSpace);
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "height dead space = " + heightDeadSpace);

                                            //now that we have the width and height dead space, lets adjust the clicked X and Y
                                            //now get the extra point on both the possible width and height to factor in the clicked spot
                                            //just get the % to adjust
                                            double extraOffsetXPercentage = (double) maxWidth / imageView.origWidth;
                                            double extraOffsetYPercentage = (double) maxHeight / imageView.origHeight;
                                            double clickedX = (sender.getX() - widthDeadSpace - extrasX) * extraOffsetXPercentage;
                                            double clickedY = (sender.getY() - heightDeadSpace - extrasY) * extraOffsetYPercentage;

                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "adjusted clicked X = " + clickedX);
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "adjusted clicked Y = " + clickedY);

                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "clicked X = " + clickedX);
                                            if (BlueIris.DEBUG_TOUCH)
                                                Log.d("V1", "clicked Y = " + clickedY);

                                            // The first rectangle containing the point wins;
                                            // Rect.contains includes the left and top edges and
                                            // excludes the right and bottom ones.
                                            for (int i = 0; i < rectsCameras.length(); i++) {
                                                rectsCameras_Each = new JSONArray(rectsCameras.getString(i));

                                                Rect rectChecker = new Rect(Integer.parseInt(rectsCameras_Each.getString(0)),
                                                        Integer.parseInt(rectsCameras_Each.getString(1)),
                                                        Integer.parseInt(rectsCameras_Each.getString(2)),
                                                        Integer.parseInt(rectsCameras_Each.getString(3)));

                                                if (rectChecker.contains((int) clickedX, (int) clickedY)) {
                                                    if (BlueIris.DEBUG_TOUCH)
                                                        Log.d("V1", "clicking " + groupCameras.getString(i));

                                                    try {
                                                        //set all the global variables to the double button on group
                                                        myCamera = groupCameras.getString(i);
                                                        myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
                                                        cameraList_Selected = application.getCamera(myCamera);

                                                        //grab all types of things for selected PTZ
                                                        myCameraName = cameraList_Selected.getString("optionDisplay");
                                                        isAudio = cameraList_Selected.getBoolean("audio");
                                                        isPTZ = cameraList_Selected.getBoolean("ptz");
                                                        isEnabled = cameraList_Selected.getBoolean("isEnabled");
                                                        isOnline = cameraList_Selected.getBoolean("isOnline");
                                                        myCameraError = cameraList_Selected.getString("error");

                                                        int red = Color.red(cameraList_Selected.getInt("color"));
                                                        int green = Color.green(cameraList_Selected.getInt("color"));
                                                        int blue = Color.blue(cameraList_Selected.getInt("color"));
                                                        // The bar colour is built with the stored colour's
                                                        // red and blue components swapped, while the
                                                        // luminance below uses the unswapped components.
                                                        myCameraColor = Color.rgb(blue, green, red);

                                                        //0.299 * R + 0.587 * G + 0.114 * B
                                                        Double thisColorNumber = 0.299 * red + 0.587 * green + 0.114 * blue;
                                                        if (thisColorNumber < 128) {
                                                            myColorDarkFlag = false; //not bright color
                                                        } else {
                                                            myColorDarkFlag = true;
                                                        }

                                                        if (cameraList_Selected.has("audioFlag")) {
                                                            audioFlag = cameraList_Selected.getInt("audioFlag");
                                                        } else {
                                                            audioFlag = DEFAULT_AUDIO_SETTING;
                                                        }

                                                        //adjust color of main top bar
                                                        if (myCameraColor != 0 && ((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).getSupportActionBar() != null)
                                                            ((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // The view was a group here, so flipping leaves
                                                    // group mode and setUpControls then enables the
                                                    // single-camera audio and admin buttons.
                                                    isMulti = !isMulti;

                                                    JSONObject inputs = new JSONObject();
                                                    try {
                                                        inputs.put("cmd", "ptz");
                                                        inputs.put("camera", myCameraISO);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // Requests PTZ state for the newly chosen camera so
                                                    // the presets and IR icon match it.
                                                    CallJSON = new CallJSON();

                                                    try {
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputs);
                                                        } else {
                                                            CallJSON.execute(inputs);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    //reset the controls and restart the stream on the selected camera
                                                    setUpControls();
                                                    stopCamera(true);
                                                }
                                            }
                                        } else {
                                            //get the x and y coordinates on the image and switch to the image that is clicked
                                            double widthDeadSpace = (imageView.getWidth() - imageView.origWidth) / 2.0F;
                                            double heightDeadSpace = (imageView.getHeight() - imageView.origHeight) / 2.0F;
                                            float extrasY = 0;
                                            if (controlsVisible)
                                                extrasY += getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
                                            double widthIncrement = imageView.origWidth / (multiCameraList_Selected.getInt("xsize"));
                                            double heightIncrement = imageView.origHeight / (multiCameraList_Selected.getInt("ysize"));
                                            double X_Pos = Math.floor((sender.getX() - widthDeadSpace) / widthIncrement);
                                            double Y_Pos = Math.floor((sender.getY() - extrasY - heightDeadSpace) / heightIncrement);
                                            int multiCameraListPosition = (int) (X_Pos + Y_Pos * multiCameraList_Selected.getInt("xsize"));

                                            //now that we have all the coordinates, lets grab the camera
                                            if (sender.getX() > widthDeadSpace && sender.getX() < widthDeadSpace + imageView.origWidth && sender.getY() - extrasY > heightDeadSpace && sender.getY() - extrasY < heightDeadSpace + imageView.origHeight && multiCameraListPosition <= groupCameras.length() - 1) {
                                                try {
                                                    //set all the global variables to the double button on group
                                                    myCamera = groupCameras.getString(multiCameraListPosition);
                                                    myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
                                                    cameraList_Selected = application.getCamera(myCamera);

                                                    //grab all types of things for selected PTZ
                                                    myCameraName = cameraList_Selected.getString("optionDisplay");
                                                    isAudio = cameraList_Selected.getBoolean("audio");
                                                    isPTZ = cameraList_Selected.getBoolean("ptz");
                                                    isEnabled = cameraList_Selected.getBoolean("isEnabled");
                                                    isOnline = cameraList_Selected.getBoolean("isOnline");
                                                    myCameraError = cameraList_Selected.getString("error");

                                                    int red = Color.red(cameraList_Selected.getInt("color"));
                                                    int green = Color.green(cameraList_Selected.getInt("color"));
                                                    int blue = Color.blue(cameraList_Selected.getInt("color"));
                                                    myCameraColor = Color.rgb(blue, green, red);

                                                    //0.299 * R + 0.587 * G + 0.114 * B
                                                    Double thisColorNumber = 0.299 * red + 0.587 * green + 0.114 * blue;
                                                    if (thisColorNumber < 128) {
                                                        myColorDarkFlag = false; //not bright color
                                                    } else {
                                                        myColorDarkFlag = true;
                                                    }

                                                    if (cameraList_Selected.has("audioFlag")) {
                                                        audioFlag = cameraList_Selected.getInt("audioFlag");
                                                    } else {
                                                        audioFlag = DEFAULT_AUDIO_SETTING;
                                                    }

                                                    //adjust color of main top bar
                                                    if (myCameraColor != 0 && ((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).getSupportActionBar() != null)
                                                        ((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                isMulti = !isMulti;

                                                JSONObject inputs = new JSONObject();
                                                try {
                                                    inputs.put("cmd", "ptz");
                                                    inputs.put("camera", myCameraISO);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                CallJSON = new CallJSON();

                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputs);
                                                    } else {
                                                        CallJSON.execute(inputs);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                //reset the controls and restart the stream on the selected camera
                                                setUpControls();
                                                stopCamera(true);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });



                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            // By operator precedence the touch is handled locally when a cast
                            // manager exists and is disconnected, or when the casting flag is off;
                            // while casting only the gesture detector sees it.
                            if (((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).mCastManager != null && !((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).mCastManager.isConnected() || !application.getCastingFlag()) { //handle the touch locally when not casting
                                // Handling locally means the session is not casting, so the flag
                                // is cleared for the stream code, which checks it per frame.
                                application.setCastingFlag(false);

                                if (event != null) {
                                    // Pinch scaling and gestures run first on every event, before
                                    // the switch below drags the image.
                                    if (imageView.mScaleDetector != null) {
                                        imageView.mScaleDetector.onTouchEvent(event); //scale
                                    }
                                    if (gestureDetector != null) { //double tab
                                        gestureDetector.onTouchEvent(event);
                                    }

                                    PointF curr = new PointF(event.getX(), event.getY()); //dragging

                                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_DOWN: //first finger down only
                                            // Kept for the long-press callback, which receives no
                                            // event of its own.
                                            sender = event;
                                            senderX = event.getX();
                                            senderY = event.getY();
                                            imageView.last.set(curr);
                                            imageView.start.set(imageView.last);
                                            imageView.mode = 1;
                                            break;

                                        case MotionEvent.ACTION_MOVE: //first finger moving only
                                            if (imageView.mode == 1) { //dragging only
                                                float deltaX = curr.x - imageView.last.x;
                                                float deltaY = curr.y - imageView.last.y;
                                                // Each drag delta is adjusted by getFixDragTrans
                                                // against the view size and the scaled content size
                                                // before the matrix moves, and fixTrans runs
                                                // afterwards.
                                                float fixTransX = imageView.getFixDragTrans(deltaX, imageView.viewWidth, imageView.origWidth * imageView.saveScale);
                                                float fixTransY = imageView.getFixDragTrans(deltaY, imageView.viewHeight, imageView.origHeight * imageView.saveScale);
                                                imageView.matrix.postTranslate(fixTransX, fixTransY);
                                                imageView.fixTrans();
                                                imageView.last.set(curr.x, curr.y);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            // A finger-up ending a long press sends the PTZ
                                            // release through myDown and skips the tap handling
                                            // below.
                                            if (longPress) {
                                                sender = event;
                                                myDown(senderX, senderY, twoFinger, event);
                                                longPress = false;
                                            } else {
                                                if (imageView.mode == 1) {
                                                    imageView.mode = 0;
                                                    // A finger-up that moved under 3 px on both axes
                                                    // since the press counts as a click.
                                                    int xDiff = (int) Math.abs(curr.x - imageView.start.x);
                                                    int yDiff = (int) Math.abs(curr.y - imageView.start.y);
                                                    if (xDiff < 3 && yDiff < 3)
                                                        imageView.performClick();
                                                }
                                                // Clearing the touch state here keeps a later long
                                                // press from reusing an old position.
                                                twoFinger = false;
                                                sentFlag = false;
                                                sender = null;
                                                senderX = 0;
                                                senderY = 0;
                                            }
                                            break;

                                        case MotionEvent.ACTION_POINTER_UP:
                                            imageView.mode = 0;
                                            break;

                                        // A second finger marks the gesture two-fingered, so
                                        // myDown picks the centre-cell two-finger command and a
                                        // downward fling does not trigger onSwipeBottom.
                                        case MotionEvent.ACTION_POINTER_DOWN:
                                            twoFinger = true;
                                            imageView.last.set(curr);
                                            imageView.start.set(imageView.last);
                                            imageView.mode = 1;
                                            break;
                                    }
                                    // The matrix is applied after every event, including those the
                                    // drag code did not change.
                                    imageView.setImageMatrix(imageView.matrix);
                                    imageView.invalidate();
                                }
                            }else{ //casting, only pass the event to the gesture detector
                                Log.d("V1", "in there");
                                sender = event;
                                if (gestureDetector != null) { //double tab
                                    gestureDetector.onTouchEvent(event);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returning false leaves the event unconsumed by this listener.
                        return false;
                    }
                });

                //bring on the control and seekbar layout!
                controlLayout = (LinearLayout) thisView.findViewById(R.id.control_layout);
                // The seek bar and time label exist only in the playback tree.
                if (!isLive) {
                    seekbarLayout = (LinearLayout) thisView.findViewById(R.id.seekbar_layout);
                    timeCode = (TextView) thisView.findViewById(R.id.timeCode);
                }

                display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // The same landscape test as in onConfigurationChanged decides whether the action
                // bar and controls start hidden.
                if (display.getWidth() > display.getHeight() && !((BlueIrisActivity) getActivity()).isTwoPane()) {
                    isLandscape = true;
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().hide();
                    }

                    controlLayout.setVisibility(View.GONE);
                    if (!isLive) {
                        seekbarLayout.setVisibility(View.GONE);
                    }
                    controlsVisible = false;
                } else {
                    isLandscape = false;
                    if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        ((BlueIrisActivity) getActivity()).getSupportActionBar().show();
                    }

                    controlLayout.setVisibility(View.VISIBLE);
                    if (!isLive) {
                        seekbarLayout.setVisibility(View.VISIBLE);
                    }
                    controlsVisible = true;
                }

                //pull status bar information
                int status_bar_visibility = app_preferences.getInt("status_bar_visibility", 0); //0, default = system's default, 1 = default off, 2 = only off in landscape, 3 = only off in portrait
                if (status_bar_visibility == 1) {
                    //status bar off
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else if (status_bar_visibility == 3 && !isLandscape) {
                    //status bar off in portrait
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else if (status_bar_visibility == 2 && isLandscape) {
                    //status bar off in landscape
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = false;
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    statusVisible = true;
                }

                //set up buttons after controlslayout
                setUpControls();

                //check for enabled/not-enabled
                if (isEnabled && isOnline) {
                    try {
                        // A live camera from the arguments usually has no path, so its first
                        // stream start comes from onResume instead.
                        if (myCameraPath != null) {
                            if (myCameraPath.contains(".jpg")) {
                                Log.d("V1", "is jpg");
                                startCamera("true");
                            } else {
                                startCamera("false");
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else { //its disabled or offline, update messages if there is no active alert/clip
                    // For a disabled or offline camera, a view still showing the spinner is
                    // switched to the image view so the loading text does not stay up.
                    if (imageView.getVisibility() == View.GONE) {
                        LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
                        TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
                        if (mText != null) {
                            mText.setVisibility(View.GONE);
                            if (timeCode != null)
                                timeCode.setVisibility(View.VISIBLE);
                        }

                        if (mProgress != null)
                            mProgress.setVisibility(View.GONE);
                        if (imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("V1", "imageView.getVisiblity is not equal to gone");
                    }
                }
            } else { //two pane mode, show the image if it is hidden
                // Right-pane placeholders never start a stream, so the spinner is replaced at once
                // by the empty image view.
                if (imageView.getVisibility() == View.GONE) {
                    LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
                    TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
                    if (mText != null)
                        mText.setVisibility(View.GONE);
                    if (mProgress != null)
                        mProgress.setVisibility(View.GONE);
                    if (imageView != null)
                        imageView.setVisibility(View.VISIBLE);
                } else {
                    Log.d("V1", "imageView.getVisiblity is not equal to gone");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends PTZ press and release commands, or toggles talking when direction is 999. A press is
     * ACTION_DOWN, or ACTION_MOVE when touchControls is true; a release is ACTION_UP or any call
     * with forceStop.
     */
    private void PTZonTouch(MotionEvent event, int direction, Boolean touchControls, Boolean forceStop)
    {
        if(((event != null) && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) ||
                ((event != null && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) && touchControls))
        {
            longPress = true;
            if(myVib != null)
                myVib.vibrate(25);
            // 999 is the talk button's number; its press toggles talking on or off.
            if(direction == 999)
            {
                // The press time lets the release below tell a short tap from a hold.
                talkStart = System.currentTimeMillis();
                if(isTalking)
                {
                    isTalking = !isTalking;
                    stopTalk();
                    talkButton.setBackgroundResource(R.drawable.talk);
                }
                else
                {
                    isTalking = !isTalking;
                    try {
                        // The talk URL carries the UTF-8-encoded camera id and the session, and
                        // TransmitAudio posts audio to it.
                        startTalk(application.getHTTPProtocol() + application.getCurrentIP() + "/talk" + "?camera=" + URLEncoder.encode(myCamera, "UTF-8") + "&session=" + application.getCurrentSession());
                        talkButton.setBackgroundResource(R.drawable.talkon);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
            else
            {
                // Remembered so onPause can send a stop if the fragment pauses with the button
                // still held.
                downDirection = direction;
                JSONObject obj = null;
                // Auto-step sends a single updown 0 command on press and nothing on release; the
                // other mode sends updown 1 and later a matching updown 0 stop.
                if(isAutoStep)
                {
                    obj = new JSONObject();
                    try {
                        obj.put("cmd", "ptz");
                        obj.put("camera", myCameraISO);
                        obj.put("updown", 0);
                        obj.put("button", direction);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
                        else
                            CallJSON.execute(obj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    obj = new JSONObject();
                    try {
                        obj.put("cmd", "ptz");
                        obj.put("camera", myCameraISO);
                        obj.put("updown", 1);
                        obj.put("button", direction);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
                        else
                            CallJSON.execute(obj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        else if((event != null) && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) || forceStop)
        {
            longPress = false;
            if(direction == 999)
            {
                if(isTalking)
                {
                    // A release more than 500 ms after the press ends talking (push-to-talk); a
                    // quicker tap leaves talk on until the next press turns it off.
                    if((System.currentTimeMillis() - talkStart) > 500)
                    {
                        isTalking = !isTalking;
                        stopTalk();
                        talkButton.setBackgroundResource(R.drawable.talk);
                    }
                }
            }
            else
            {
                JSONObject obj = null;
                if(!isAutoStep)
                {
                    obj = new JSONObject();
                    try {
                        obj.put("cmd", "ptz");
                        obj.put("camera", myCameraISO);
                        obj.put("updown", 0);
                        // isUp is a local marker: CallJSON strips it before sending and resets
                        // downDirection when the reply arrives.
                        obj.put("isUp", true);
                        obj.put("button", direction);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
                        else
                            CallJSON.execute(obj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every control for the current selection fields, installs their listeners, and
     * enables or dims each one from isLive, isPTZ, isAudio, isMulti and the admin flag. Callers
     * run it before stopCamera(true) so the controls match the camera being started.
     */
    private void setUpControls() {

        // The options menu depends on myType, so it is rebuilt for the new selection.
        getActivity().supportInvalidateOptionsMenu();

        // if offline, blank out the image
        if (!isOnline) {
            // Offline cameras get a blank image and no spinner, since no frame will arrive.
            imageView.setImageBitmap(null);
            imageView.invalidate();
        } else if (imageView.getVisibility() == View.VISIBLE) {
            try {
                LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
                TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
                if (mText != null) {
                    mText.setVisibility(View.VISIBLE);
                    if (timeCode != null)
                        timeCode.setVisibility(View.GONE);
                }
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                }
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }

            } catch (Exception ignored) {
            }
        }

        TextView eeyore = (TextView) thisView.findViewById(R.id.error_text);

        // The camera entry's "error" text shows in the error label, which is hidden when the text
        // is null or empty.
        if (myCameraError != null && !myCameraError.equals("")) {
            eeyore.setText(myCameraError);
            eeyore.setVisibility(View.VISIBLE);
        } else {
            eeyore.setVisibility(View.GONE);
        }

        // reset all the status flags
        Bundle data = new Bundle();
        data.putInt("bRec", 0);
        data.putInt("bMotion", 0);
        data.putInt("bCheckFPS", 0);
        data.putInt("bTriggered", 0);
        data.putInt("bSignalLost", 0);
        data.putInt("bPushError", 0);
        data.putInt("bFlashError", 0);
        data.putInt("bPause", 0);
        Message m = new Message();
        if (m != null) {
            m.what = 1;
            m.setData(data);
            mHandler.sendMessage(m);
        }

        if (!isLive) {
            // add seek bar listener and set its range
            mySeekbar = (SeekBar) thisView.findViewById(R.id.seeker);
            mySeekbar.setOnSeekBarChangeListener(this);
            // 10000 is the range the server uses for "pos" and the slider status, so progress
            // values pass through without scaling.
            mySeekbar.setMax(10000);
            playButton = (Button) thisView.findViewById(R.id.play_button);
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (myVib != null)
                        myVib.vibrate(25);

                    // Pressing while playing stops the stream without restart; pressing while
                    // stopped restarts from the slider position.
                    if (isPlaying) {
                        playButton.setBackgroundResource(R.drawable.play2);
                        stopCamera(false);
                    } else {
                        playButton.setBackgroundResource(R.drawable.pause2);
                        // A slider at or beyond 9950 of 10000 is treated as finished, so play
                        // restarts the clip from 0.
                        if (mySeekbar.getProgress() >= 9950)
                            myPosition = 0;
                        try {
                            startCamera("false");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        if (isLive) {
            talkButton = (Button) thisView.findViewById(R.id.talk_button);
            // The talk button goes through PTZonTouch with 999 so a tap toggles talk and a hold
            // works as push-to-talk; returning true keeps ACTION_UP coming to this button.
            talkButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    currentTouch = 999;
                    PTZonTouch(event, currentTouch, false, false);
                    return true;
                }
            });
        }

        audioButton = (Button) thisView.findViewById(R.id.audio_button);
        // A long press opens the squelch dialog on the current row; the choice is saved under
        // "squelch3" and applies to audio packets from the next one on.
        audioButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (myVib != null)
                    myVib.vibrate(25);

                if (getActivity() != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.select_squelch));
                    alert.setSingleChoiceItems(R.array.squelch_dialog, squelchSelected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Row 3 stores squelch 7.
                            squelch = 10 - which;
                            squelchSelected = which;
                            editor.putInt("squelch3", squelch);
                            editor.commit();
                            dialog.dismiss();
                        }
                    });

                    alert.show();
                }

                return true;
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (myVib != null)
                    myVib.vibrate(25);

                try {
                    // The stream is restarted below, which drops talking, so the flag asks
                    // CameraThread to resume talk after the new header.
                    if (isTalking) {
                        restartTalk = true;
                    }
                    // Sound off resets the native mute state and unbinds the audio service; sound
                    // on binds it again.
                    if (audioFlag == 1) {
                        audioFlag = 0;
                        audioButton.setBackgroundResource(R.drawable.nosound);
                        resetMuting();
                        stopBGAudio();
                    } else {
                        audioFlag = 1;
                        audioButton.setBackgroundResource(R.drawable.sound);
                        startBGAudio();
                    }

                    // The choice is saved into the camera's stored entry so the next visit to this
                    // camera starts with it.
                    cameraList_Selected.put("audioFlag", audioFlag);
                    application.replaceSavedCamera(cameraList_Selected, application.getCameraNumber(cameraList_Selected.getString("optionValue")));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Restarting is needed because the audio setting is part of the stream URL.
                stopCamera(true);
            }
        });

        // Sound can be switched only for a single camera that has audio; a saved setting of 1
        // binds the audio service right away.
        if (isAudio && !isMulti) {
            audioButton.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioButton.setAlpha(1.0f);
            }
            if (audioFlag == 1) {
                startBGAudio();
                audioButton.setBackgroundResource(R.drawable.sound);
            } else {
                audioButton.setBackgroundResource(R.drawable.nosound);
            }
        } else {
            audioButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioButton.setAlpha(0.5f);
            }
            audioButton.setBackgroundResource(R.drawable.nosound);
        }

        Button shutterButton = (Button) thisView.findViewById(R.id.shutter_button);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // pauser keeps onPause from resetting the title, and killCamera false keeps the
                // stream running while the picture viewer covers this screen.
                pauser = true;
                killCamera = false;

                if (myVib != null)
                    myVib.vibrate(25);

                ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);

                try {
                    File f;
                    // Pictures go to a folder under the public Pictures directory, named by the
                    // current time in milliseconds.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/BlueIris");
                    dir.mkdir();
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/BlueIris", System.currentTimeMillis() + ".jpg");

                    // bitmapImage exists only after a framed stream has started, so a single-JPEG
                    // preview writes no file here.
                    if (bitmapImage != null) {
                        FileOutputStream out = new FileOutputStream(f);
                        try {
                            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                    }

                    // A media scan broadcast makes the new picture appear in gallery apps before
                    // the viewer opens it.
                    galleryAddPic(f);

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(f), "image/*");
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        stripButton = (Button) thisView.findViewById(R.id.strip_button);
        stripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (myVib != null)
                    myVib.vibrate(25);

                // Live view toggles server-side manual recording, sending "manrec" opposite to
                // forceMovie; playback toggles a local MP4 recording of the decoded frames.
                if (isLive) {
                    // The icon flips at once, but forceMovie itself only changes when a status
                    // packet reports the new recording state.
                    if (!forceMovie)
                        stripButton.setBackgroundResource(R.drawable.strip1);
                    else
                        stripButton.setBackgroundResource(R.drawable.strip);
                    JSONObject command = new JSONObject();
                    try {
                        command.put("cmd", "camconfig");
                        command.put("camera", myCameraISO);
                        if (forceMovie)
                            command.put("manrec", false);
                        else
                            command.put("manrec", true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                        } else {
                            CallJSON.execute(command);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (bitmapImage != null) {
                        if (!recording) {
                            startRecording();
                        } else {
                            stopRecording();
                        }
                    }
                }
            }
        });
        // Recording control requires admin rights and a single camera; older platforms without
        // setAlpha hide the button instead of dimming it.
        if (!isMulti && application.getAdminFlag()) {
            stripButton.setEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                stripButton.setAlpha(1.0f);
            else
                stripButton.setVisibility(View.VISIBLE);
        } else {
            stripButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                stripButton.setAlpha(0.5f);
            else
                stripButton.setVisibility(View.GONE);
        }

        if (!isLive) {
            final TextView textSpeedValue = (TextView) thisView.findViewById(R.id.speed_value);
            final Button speedUpButton = (Button) thisView.findViewById(R.id.speed_up_button);
            final Button speedDownButton = (Button) thisView.findViewById(R.id.speed_down_button);

            speedUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    speedValue++;
                    // Speed stays within the 0 to 6 range of speeds and speedv.
                    if (speedValue > 6) speedValue = 6;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // At the top speed the up button is disabled, and any other value
                            // enables both buttons.
                            if (speedValue == 6)
                                speedUpButton.setEnabled(false);
                            else {
                                speedUpButton.setEnabled(true);
                                speedDownButton.setEnabled(true);
                            }

                            textSpeedValue.setText(speedv[speedValue]);
                        }
                    });
                    // The stream is restarted with the new speed. isPlaying is the restart flag,
                    // so playback resumes only if it was running.
                    stopCamera(isPlaying);
                }
            });

            speedDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    speedValue--;
                    if (speedValue < 0) speedValue = 0;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (speedValue == 0)
                                speedDownButton.setEnabled(false);
                            else {
                                speedDownButton.setEnabled(true);
                                speedUpButton.setEnabled(true);
                            }
                            textSpeedValue.setText(speedv[speedValue]);
                        }
                    });
                    stopCamera(isPlaying);
                }
            });

            markerUpButton = (Button) thisView.findViewById(R.id.marker_up_button);
            markerUpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    // From an alert or clip list the marker buttons step to the adjacent alert;
                    // otherwise they ask the server to jump by one marker in the current clip.
                    if (fromAlertList) {
                        onSwipeLeft(false);
                    } else if (!myType.equals("clips") && fromClipList) {
                        onSwipeLeft(false);
                    } else {
                        marker = 1;
                        // marker 1 adds 100 to pos and sends marker=1 in the restarted stream's
                        // URL.
                        stopCamera(true);
                    }
                }
            });

            markerDownButton = (Button) thisView.findViewById(R.id.marker_down_button);
            markerDownButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    if (fromAlertList) {
                        onSwipeRight(false);
                    } else if (!myType.equals("clips") && fromClipList) {
                        onSwipeRight(false);
                    } else {
                        // marker -1 subtracts 100 from pos in the restarted URL.
                        marker = -1;
                        stopCamera(true);
                    }
                }
            });

        } else {
            // Settings requires admin rights and a single camera; with them it opens the camera
            // settings screen over this preview.
            Button settingsButton = (Button) thisView.findViewById(R.id.tools_button);
            if (!isMulti && application.getAdminFlag()) {
                settingsButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    settingsButton.setAlpha(1.0f);
                else
                    settingsButton.setVisibility(View.VISIBLE);

                settingsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (myVib != null)
                            myVib.vibrate(25);

                        // Talking is stopped before leaving, since the settings screen replaces
                        // this view.
                        if (isTalking) {
                            isTalking = !isTalking;
                            stopTalk();
                            talkButton.setBackgroundResource(R.drawable.talk);
                        }

                        pauser = true;

                        if (getActivity() instanceof BlueIrisActivity) {
                            Fragment newContent = new CameraSettingsFragment();
                            Bundle args = new Bundle();
                            args.putString("camera", myCamera);
                            args.putString("cameraName", myCameraName);
                            args.putBoolean("enabled", isEnabled);

                            try {
                                int red = Color.red(cameraList_Selected.getInt("color"));
                                int green = Color.green(cameraList_Selected.getInt("color"));
                                int blue = Color.blue(cameraList_Selected.getInt("color"));
                                // Same luminance rule as elsewhere: the flag is true for colours
                                // at 128 or above and goes to the settings screen as "fontFlag".
                                double brightness = (0.299 * red + 0.587 * green + 0.114 * blue);
                                if (brightness < 128) {
                                    myColorDarkFlag = false;
                                } else {
                                    myColorDarkFlag = true;
                                }
                                args.putBoolean("fontFlag", myColorDarkFlag);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            newContent.setArguments(args);

                            // This preview is looked up by its "camera_preview" tag so the host
                            // can hide it while the settings screen shows.
                            CameraPreviewFragment camera_preview = (CameraPreviewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview");

                            if (((BlueIrisActivity) getActivity()).isTwoPane())
                                ((BlueIrisActivity) getActivity()).switchContent_Hide_Right(camera_preview, newContent, true, 3, "camera_settings");
                            else
                                ((BlueIrisActivity) getActivity()).switchContent_Hide(camera_preview, newContent, true, 3, "camera_settings");
                        }
                    }
                });
            } else {
                settingsButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    settingsButton.setAlpha(0.5f);
                else
                    settingsButton.setVisibility(View.GONE);
            }

            // Trigger sends a "trigger" command for this camera; like recording and settings it
            // needs admin rights and a single camera.
            Button triggerButton = (Button) thisView.findViewById(R.id.trigger_button);
            if (!isMulti && application.getAdminFlag()) {
                triggerButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    triggerButton.setAlpha(1.0f);
                else
                    triggerButton.setVisibility(View.VISIBLE);

                triggerButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (myVib != null)
                            myVib.vibrate(25);

                        JSONObject command = new JSONObject();
                        try {
                            command.put("cmd", "trigger");
                            command.put("camera", myCameraISO);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        CallJSON = new CallJSON();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                            } else {
                                CallJSON.execute(command);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                triggerButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    triggerButton.setAlpha(0.5f);
                else
                    triggerButton.setVisibility(View.GONE);
            }

            // Each PTZ button sends its fixed number through PTZonTouch; returning true consumes
            // ACTION_DOWN so the button also receives the ACTION_UP that sends the release.
            Button upleftButton = (Button) thisView.findViewById(R.id.upleft_button);
            if (isPTZ) {
                upleftButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    upleftButton.setAlpha(1.0f);
                else
                    upleftButton.setVisibility(View.VISIBLE);

                upleftButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 59;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                upleftButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    upleftButton.setAlpha(0.5f);
                else
                    upleftButton.setVisibility(View.GONE);
            }

            Button uprightButton = (Button) thisView.findViewById(R.id.upright_button);
            if (isPTZ) {
                uprightButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    uprightButton.setAlpha(1.0f);
                else
                    uprightButton.setVisibility(View.VISIBLE);

                uprightButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 60;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                uprightButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    uprightButton.setAlpha(0.5f);
                else
                    uprightButton.setVisibility(View.GONE);
            }

            Button downleftButton = (Button) thisView.findViewById(R.id.downleft_button);
            if (isPTZ) {
                downleftButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downleftButton.setAlpha(1.0f);
                else
                    downleftButton.setVisibility(View.VISIBLE);

                downleftButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 61;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                downleftButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downleftButton.setAlpha(0.5f);
                else
                    downleftButton.setVisibility(View.GONE);
            }

            Button downrightButton = (Button) thisView.findViewById(R.id.downright_button);
            if (isPTZ) {
                downrightButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downrightButton.setAlpha(1.0f);
                else
                    downrightButton.setVisibility(View.VISIBLE);

                downrightButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 62;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                downrightButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downrightButton.setAlpha(0.5f);
                else
                    downrightButton.setVisibility(View.GONE);
            }

            Button upButton = (Button) thisView.findViewById(R.id.up_button);
            if (isPTZ) {
                upButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    upButton.setAlpha(1.0f);
                else
                    upButton.setVisibility(View.VISIBLE);

                upButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 2;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                upButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    upButton.setAlpha(0.5f);
                else
                    upButton.setVisibility(View.GONE);
            }

            Button downButton = (Button) thisView.findViewById(R.id.down_button);
            if (isPTZ) {
                downButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downButton.setAlpha(1.0f);
                else
                    downButton.setVisibility(View.VISIBLE);

                downButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 3;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                downButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    downButton.setAlpha(0.5f);
                else
                    downButton.setVisibility(View.GONE);
            }

            Button leftButton = (Button) thisView.findViewById(R.id.left_button);
            if (isPTZ) {
                leftButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    leftButton.setAlpha(1.0f);
                else
                    leftButton.setVisibility(View.VISIBLE);

                leftButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 0;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                leftButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    leftButton.setAlpha(0.5f);
                else
                    leftButton.setVisibility(View.GONE);
            }

            Button rightButton = (Button) thisView.findViewById(R.id.right_button);
            if (isPTZ) {
                rightButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    rightButton.setAlpha(1.0f);
                else
                    rightButton.setVisibility(View.VISIBLE);
                rightButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 1;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                rightButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    rightButton.setAlpha(0.5f);
                else
                    rightButton.setVisibility(View.GONE);
            }

            // The stop button's number, 64, is the same one myDown sends for a single-finger press
            // in the centre cell of the image.
            Button stopButton = (Button) thisView.findViewById(R.id.stop_button);
            if (isPTZ) {
                stopButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    stopButton.setAlpha(1.0f);
                else
                    stopButton.setVisibility(View.VISIBLE);
                stopButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 64;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                stopButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    stopButton.setAlpha(0.5f);
                else
                    stopButton.setVisibility(View.GONE);
            }

            // The preset dialog lists the names from the server reply; Select sends the chosen
            // preset and Rename opens an edit dialog for it.
            presetButton = (Button) thisView.findViewById(R.id.preset_button);
            presetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_preset));
                        // The dialog opens on the last chosen preset, and Select without a tap
                        // sends that preset.
                        tempPreset = presetNum;
                        // The list opens on presetNum, and tempPreset follows the tapped row until
                        // a button uses it.
                        alert.setSingleChoiceItems(presets.toArray(new String[presets.size()]), presetNum, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tempPreset = which;
                            }
                        });
                        alert.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject command = new JSONObject();
                                try {
                                    command.put("cmd", "ptz");
                                    command.put("camera", myCameraISO);
                                    // Preset row 2 sends button 103.
                                    command.put("button", tempPreset + 101);
                                    presetNum = tempPreset;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                CallJSON = new CallJSON();
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                                    } else {
                                        CallJSON.execute(command);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alert.setNeutralButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Renaming needs a preset list, so it does nothing before the
                                // server has reported presets.
                                if (getActivity() != null && presets != null && !presets.isEmpty()) {
                                    try {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle(getString(R.string.update_preset));
                                        final EditText input = new EditText(getActivity());
                                        alert.setView(input);
                                        input.setText(presets.get(tempPreset));
                                        alert.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The local name updates at once; the command sends
                                                // the new "description" with the same preset button.
                                                presets.set(tempPreset, input.getText().toString());
                                                JSONObject command = new JSONObject();
                                                try {
                                                    command.put("cmd", "ptz");
                                                    command.put("camera", myCameraISO);
                                                    command.put("description", input.getText().toString());
                                                    command.put("button", tempPreset + 101);
                                                    presetNum = tempPreset;
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }

                                                CallJSON = new CallJSON();
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                                                    } else {
                                                        CallJSON.execute(command);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // Cancel in the rename dialog still moves the camera to
                                        // the selected preset, only without a new name.
                                        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                JSONObject command = new JSONObject();
                                                try {
                                                    command.put("cmd", "ptz");
                                                    command.put("camera", myCameraISO);
                                                    command.put("button", tempPreset + 101);
                                                    presetNum = tempPreset;
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }

                                                CallJSON = new CallJSON();
                                                try {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                                                    } else {
                                                        CallJSON.execute(command);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        alert.show();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancelling resets the scratch selection to row 0.
                                tempPreset = 0;
                            }
                        });

                        alert.show();
                    }
                }
            });

            if (isPTZ) {
                presetButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    presetButton.setAlpha(1.0f);
                else
                    presetButton.setVisibility(View.VISIBLE);
            } else {
                presetButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    presetButton.setAlpha(0.5f);
                else
                    presetButton.setVisibility(View.GONE);
            }

            brightnessButton = (Button) thisView.findViewById(R.id.bright_button);
            brightnessButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    ArrayList<String> brightnesses = new ArrayList<String>();
                    // Sixteen rows, 0 to 15; row i sends button i plus 11, so 15 sends 26.
                    for (int i = 0; i <= 15; i++) {
                        brightnesses.add(getString(R.string.bright) + " " + i);
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_bright));
                        tempBright = brightness;
                        alert.setSingleChoiceItems(brightnesses.toArray(new String[brightnesses.size()]), brightness, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tempBright = which;
                            }
                        });
                        alert.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject command = new JSONObject();
                                try {
                                    command.put("cmd", "ptz");
                                    command.put("camera", myCameraISO);
                                    command.put("button", tempBright + 11);
                                    brightness = tempBright;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                CallJSON = new CallJSON();
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                                    } else {
                                        CallJSON.execute(command);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Cancel sets the scratch value to -1, and the next opening copies
                                // brightness back into it.
                                tempBright = -1;
                            }
                        });

                        alert.show();
                    }
                }
            });

            if (isPTZ) {
                brightnessButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    brightnessButton.setAlpha(1.0f);
                else
                    brightnessButton.setVisibility(View.VISIBLE);
            } else {
                brightnessButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    brightnessButton.setAlpha(0.5f);
                else
                    brightnessButton.setVisibility(View.GONE);
            }

            contrastButton = (Button) thisView.findViewById(R.id.contrast_button);
            contrastButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    ArrayList<String> contrasts = new ArrayList<String>();
                    // Seven rows, 0 to 6; row i sends button i plus 27, so 0 to 6 map to 27 to 33.
                    for (int i = 0; i <= 6; i++) {
                        contrasts.add(getString(R.string.contrast) + " " + i);
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_contrast));
                        tempContrast = contrast;
                        alert.setSingleChoiceItems(contrasts.toArray(new String[contrasts.size()]), contrast, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                tempContrast = which;
                            }
                        });
                        alert.setPositiveButton(getString(R.string.select), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                JSONObject command = new JSONObject();
                                try {
                                    command.put("cmd", "ptz");
                                    command.put("camera", myCameraISO);
                                    command.put("button", tempContrast + 27);
                                    contrast = tempContrast;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                CallJSON = new CallJSON();
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                                    } else {
                                        CallJSON.execute(command);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                tempContrast = -1;
                            }
                        });

                        alert.show();
                    }
                }
            });

            if (isPTZ) {
                contrastButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    contrastButton.setAlpha(1.0f);
                else
                    contrastButton.setVisibility(View.VISIBLE);
            } else {
                contrastButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    contrastButton.setAlpha(0.5f);
                else
                    contrastButton.setVisibility(View.GONE);
            }

            irButton = (Button) thisView.findViewById(R.id.ir_button);
            // A long press toggles between automatic IR (2, sending 36) and off (0, sending 34),
            // regardless of the previous state.
            irButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    Log.d("V1", "irMode=" + irMode);
                    if (irMode != 2) {
                        irMode = 2;
                        irButton.setBackgroundResource(R.drawable.irauto);
                    } else {
                        irMode = 0;
                        irButton.setBackgroundResource(R.drawable.iroff);
                    }

                    if (irMode >= 0) {
                        JSONObject command = new JSONObject();
                        try {
                            command.put("cmd", "ptz");
                            command.put("camera", myCameraISO);
                            command.put("button", irMode + 34);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        CallJSON = new CallJSON();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                            } else {
                                CallJSON.execute(command);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }
            });

            irButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    // A tap toggles between off (0, sending 34) and on (1, sending 35); from
                    // automatic it goes to off.
                    if (irMode != 0) {
                        irMode = 0;
                    } else {
                        irMode = 1;
                    }

                    if (irMode == 1) {
                        irButton.setBackgroundResource(R.drawable.iron);
                    } else {
                        irButton.setBackgroundResource(R.drawable.iroff);
                    }

                    if (irMode >= 0) {
                        JSONObject command = new JSONObject();
                        try {
                            command.put("cmd", "ptz");
                            command.put("camera", myCameraISO);
                            command.put("button", irMode + 34);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        CallJSON = new CallJSON();
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                            } else {
                                CallJSON.execute(command);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            if (isPTZ) {
                irButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    irButton.setAlpha(1.0f);
                else
                    irButton.setVisibility(View.VISIBLE);
            } else {
                irButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    irButton.setAlpha(0.5f);
                else
                    irButton.setVisibility(View.GONE);
            }

            nearButton = (Button) thisView.findViewById(R.id.near_button);
            nearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    JSONObject command = new JSONObject();
                    try {
                        command.put("cmd", "ptz");
                        command.put("camera", myCameraISO);
                        // Near and far focus send the fixed numbers -1 and -2 as a single command
                        // with no press or release.
                        command.put("button", -1);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                        } else {
                            CallJSON.execute(command);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (isPTZ) {
                nearButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    nearButton.setAlpha(1.0f);
                else
                    nearButton.setVisibility(View.VISIBLE);
            } else {
                nearButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    nearButton.setAlpha(0.5f);
                else
                    nearButton.setVisibility(View.GONE);
            }

            farButton = (Button) thisView.findViewById(R.id.far_button);
            farButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    JSONObject command = new JSONObject();
                    try {
                        command.put("cmd", "ptz");
                        command.put("camera", myCameraISO);
                        command.put("button", -2);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
                        } else {
                            CallJSON.execute(command);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (isPTZ) {
                farButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    farButton.setAlpha(1.0f);
                else
                    farButton.setVisibility(View.VISIBLE);
            } else {
                farButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    farButton.setAlpha(0.5f);
                else
                    farButton.setVisibility(View.GONE);
            }

            Button zoomInButton = (Button) thisView.findViewById(R.id.zoom_in_button);
            if (isPTZ) {
                zoomInButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    zoomInButton.setAlpha(1.0f);
                else
                    zoomInButton.setVisibility(View.VISIBLE);
                zoomInButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Zoom in and zoom out go through PTZonTouch like the direction buttons,
                        // so they send press and release commands; 6 is also the two-finger
                        // centre-cell number in myDown.
                        currentTouch = 5;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                zoomInButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    zoomInButton.setAlpha(0.5f);
                else
                    zoomInButton.setVisibility(View.GONE);
            }

            Button zoomOutButton = (Button) thisView.findViewById(R.id.zoom_out_button);
            if (isPTZ) {
                zoomOutButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    zoomOutButton.setAlpha(1.0f);
                else
                    zoomOutButton.setVisibility(View.VISIBLE);
                zoomOutButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        currentTouch = 6;
                        PTZonTouch(event, currentTouch, false, false);
                        return true;
                    }
                });
            } else {
                zoomOutButton.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    zoomOutButton.setAlpha(0.5f);
                else
                    zoomOutButton.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resuming restarts the stream: a ".jpg" path loads one still image and hides the controls
        // and seek bar, any other path or a camera id starts normally.
        if (isEnabled) {
            try {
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
            backgroundAudio.stopForeground(true);
        }


        //show menu options
        setHasOptionsMenu(true);
    }


    /**
     * Called by TabbedFragment when this preview's tab is left (false) or shown again (true). The
     * fragment stays resumed, so the stream is stopped and started as onPause and onResume do.
     */
    public void handlePause(boolean resume) {
        if (!resume) {
            stopCamera(false);
        } else if (isEnabled && !isPlaying) {
            try {
                if ((myCameraPath != null) && (myCameraPath.contains(".jpg"))) {
                    startCamera("true");
                } else if ((myCameraPath != null) || (myCamera != null )) {
                    startCamera("false");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void startBGAudio(){
        // BIND_AUTO_CREATE starts the service if needed; backgroundAudio is set later, when
        // serviceConnection receives the binder.
        Intent intent = new Intent(getActivity(), BackgroundAudio.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        application.setAudioStreaming(true);
    }

    private void stopBGAudio(){
        // unbindService is called only while bound; the streaming flag is cleared either way.
        if (isBound){
            getActivity().unbindService(serviceConnection);
        }

        application.setAudioStreaming(false);
    }


    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        myMenu = menu;
        if (((BlueIrisActivity) getActivity()) != null) {
            // In single pane the menu is cleared first, so only this fragment's items and the cast
            // items show.
            if (! ((BlueIrisActivity) getActivity()).isTwoPane()) {
                menu.clear();
            }

            if (!BlueIris.isKindleFire()) {
                if (((BlueIrisActivity) getActivity()).servicesConnected(false, false)) {
                    menu = ((BlueIrisActivity) getActivity()).inflateCastMenu(menu, myColorDarkFlag);
                }
            }
        }

        // Live views get item 5 (clip calendar); playback gets item 4 (delete) for admins only;
        // onOptionsItemSelected handles both ids.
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
     * Stops the stream first so the file is not being read while the user decides. Type 0 deletes
     * an alert, any other value a clip; "wait" makes CallJSON refresh the lists and leave this
     * preview after the reply.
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
                                // "wait" is stripped before sending and put back on the reply,
                                // where onPostExecute reads it.
                                json.put("wait", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            CallJSON = new CallJSON();

                            try {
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

            // Kept in net_error so onPause can dismiss the dialog if the fragment pauses while it
            // shows.
            net_error = builder.create();
            net_error.show();
        }
    }

    /**
     * The Delete menu item, also offered by DialogRootFragment's menu: asks, then deletes the
     * shown alert or clip.
     */
    public void deleteMe() {
        if (myType != null) {
            // Alerts are deleted by their jpeg path and clips by their clip path; with no type set
            // nothing happens.
            if (myType.equals("alerts")) {
                areYouSureDialog(0, myCameraJpeg);
            } else {
                areYouSureDialog(1, myCameraPath);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button toggles the sliding menu only when sliding is enabled, but is
                // reported handled either way.
                if (((BlueIrisActivity) getActivity()).getSlidingMenu().isSlidingEnabled()) {
                    ((BlueIrisActivity) getActivity()).toggle();
                }
                handled = true;
                break;

            case 4:
                deleteMe();

                handled = true;
                break;

            case 5:
                if (getActivity() instanceof BlueIrisActivity) {

                    // Leaving for the calendar stops the stream on the coming onPause.
                    killCamera = true;

                    Fragment newContent = new CameraClipsCalendarFragment();
                    Bundle newArgs = new Bundle();
                    newArgs.putString("camera", myCamera);
                    newArgs.putString("cameraName", myCameraName);
                    newArgs.putInt("cameraColor", myCameraColor);

                    if (!isMulti) {
                        // For a single camera this fragment's own arguments are rewritten from the
                        // current camera entry, so a recreated preview opens that camera rather
                        // than the one it first showed.
                        Bundle args = getArguments();
                        args.clear();
                        try {
                            args.putString("camera", cameraList_Selected.getString("optionValue"));
                            //fix for color
                            int redPart = Color.red(cameraList_Selected.getInt("color"));
                            int greenPart = Color.green(cameraList_Selected.getInt("color"));
                            int bluePart = Color.blue(cameraList_Selected.getInt("color"));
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

                            // An entry with a "group" key is stored as a group view with the fixed
                            // group colour.
                            if (cameraList_Selected.has("group")) {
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

                    newContent.setArguments(newArgs);

                    ((BlueIrisActivity) getActivity()).switchContent(newContent, true, 1, "camera_clips");

                    // In two-pane mode the right pane gets an empty alert-pane preview alongside
                    // the calendar.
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

    /**
     * Builds the stream URL from the selection fields and hands it to startPreview. quickStop
     * "true" asks for a single frame at speed 0 without changing the play button; "false" plays
     * normally.
     */
    void startCamera(String quickStop) throws UnsupportedEncodingException {
        isPlaying = true;

        if ((playButton != null) && (quickStop.equals("false"))) {
            playButton.setBackgroundResource(R.drawable.pause2);
        }

        // Example: speedValue 3 sends speed 100, but a quick start always sends 0.
        int speedValueRunner = speeds[speedValue];
        if (quickStop.equals("true")) {
            speedValueRunner = 0;
        }

        // The stream profile comes from "lan_profile" when Wi-Fi is enabled and connected,
        // otherwise from "wan_profile"; without an activity it is 0.
        int profileNumber;
        if (((BlueIrisActivity) getActivity()) != null) {
            WifiManager wifi = (WifiManager) ((BlueIrisActivity) getActivity()).getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager) ((BlueIrisActivity) getActivity()).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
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
                    // An alert whose path contains "@" is titled with the camera id; other alerts
                    // are titled with the path itself.
                    if ((myCamera != null) && myCameraPath.contains("@") && (myColorDarkFlag != null) && ((BlueIrisActivity) getActivity()) != null) {
                        ((BlueIrisActivity) getActivity()).changeTitle(myCamera, myColorDarkFlag);
                    } else {
                        if ((((BlueIrisActivity) getActivity()) != null) && (myCameraPath != null) && (myColorDarkFlag != null)) {
                            ((BlueIrisActivity) getActivity()).changeTitle(myCameraPath, myColorDarkFlag);
                        }
                    }
                } catch (Exception ignore) {

                }

                // A positive offset is sent once as kbseek and then cleared.
                if (myOffset > 0) {
                    startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&kbseek=" + myOffset + "&speed=" + speedValueRunner + "&audio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
                    myOffset = 0;
                    // A quick single-frame start keeps marker set, so the next normal start still
                    // includes the marker jump.
                    if (quickStop.equals("false")) {
                        marker = 0;
                    }
                } else {
                    startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&speed=" + speedValueRunner + "&audio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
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

                startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/file/clips/" + URLEncoder.encode(myCameraPath, "UTF-8") + "?session=" + application.getCurrentSession() + "&pos=" + (myPosition + (marker * 100)) + "&speed=" + speedValueRunner + "&audio=" + audioFlag + "&stream=" + profileNumber + "&extend=2&marker=" + marker, quickStop);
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

            // Live streams use "/video/<id>/2.0" with extend=1; an offline camera or a missing id
            // starts nothing.
            if ((isOnline) && myCamera != null) {
                startPreview(application.getHTTPProtocol() + application.getCurrentIP() + "/video/" + URLEncoder.encode(myCamera, "UTF-8") + "/2.0?session=" + application.getCurrentSession() + "&audio=" + audioFlag + "&stream=" + profileNumber + "&extend=1", quickStop);
            }
        }
    }

    /**
     * Final teardown of a stream: drops the frame and audio buffers, ends the native session,
     * releases the audio track, then restarts or shows the play icon. restartFlag chooses restart;
     * wasPlaying chooses normal play or a single frame.
     */
    void stopCamera2(Boolean restartFlag, Boolean wasPlaying) {
        Log.d("V1", "stopCamera2 start");
        if (bitmapBuffer != null) {
            bitmapBuffer = null;
        }

        if (bitmapBufferAudio != null) {
            bitmapBufferAudio = null;
        }

        // The native handle is ended only when nonzero and is always set back to 0, so a later
        // teardown does not end it twice.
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
            // A stream that was playing resumes normally; a paused one gets a single frame, so
            // seeking or changing speed while paused still updates the picture.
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
            // With no restart and a paused playback view, the play icon is shown.
            if (!isLive && !wasPlaying) {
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
     * Like stopCamera, but on API 11 and above it runs stopCamera2 right after flagging the
     * thread, and it reports whether the steps ran without an exception.
     */
    public Boolean stopCamera_wait(Boolean restartFlag) {
        Boolean stopped = false;
        Boolean wasPlaying;

        try {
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
                    // Before API 11 it polls up to 1000 times at 100 ms, at most 100 seconds, for
                    // the stream task to clear its field.
                    int counter = 0;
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

            stopped = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stopped;
    }

    /**
     * Stops the current stream and optionally restarts it. While playing it stops talk, cancels
     * the task, closes its input and stops audio; if a task exists, its onCancelled does the rest
     * using restartMe, otherwise stopCamera2 runs at once.
     */
    void stopCamera(Boolean restartFlag) {
        Boolean wasPlaying;

        try {
            Log.d("V1", "stopCamera start");
            if (isPlaying) {
                wasPlaying = true;
                // Clearing isPlaying first makes a second call during the same teardown take the
                // not-playing branch.
                isPlaying = false;

                stopTalk();
                stopPreview();
                stopAudio();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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
                // When not playing, teardown runs at once with wasPlaying false, so a restart here
                // fetches a single frame.
                wasPlaying = false;

                stopCamera2(restartFlag, wasPlaying);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Log.d("V1", "camera preview - on pause");
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(CallJSONAlerts!=null){
            // A pending alert fetch is cancelled so its onPostExecute does not call onSwipeTop on
            // a paused fragment.
            CallJSONAlerts.cancel(true);}

        // A held PTZ movement gets its stop command here, since the release event will not arrive
        // after pausing; auto-step sends no stop.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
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

        // Unless another screen was opened from here, the action bar comes back and the title
        // returns to the list this preview came from.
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
        // With background audio on and sound enabled, the stream keeps running and the service is
        // put in the foreground with a notification 500 ms later; otherwise the stream stops
        // unless killCamera was cleared.
        if (app_preferences.getBoolean("background_audio", false)
                && audioFlag != 0) {
            /*Prep the notification to be shown shortly!*/
            final NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.ic_notify)
                            .setContentTitle(getText(R.string.app_name))
                            .setContentText(myCameraName);
            Intent notificationIntent = new Intent(getActivity(), BlueIrisActivity.class);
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
            // -1 lets the window follow the system brightness again, undoing the full-brightness
            // option.
            lp.screenBrightness = -1f;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
        System.gc();

        super.onPause();
    }

    /**
     * Only one CameraThread runs at a time; a second call while one exists does nothing, except
     * that a cancelled one still running is told to restart the stream when it ends. The talk
     * button is disabled and dimmed until the stream allows talking. setAlpha needs API 11.
     */
    public synchronized void startPreview(String iPCamera, String quickRefresh) {
        // The address is recorded when the stream starts; the read loop restarts the stream once
        // the application's address changes.
        theIP = application.getCurrentIP();
        if (BlueIris.DEBUG) {
            Log.d("V1", "startPreview theIP = " + theIP);
            Log.d("V1", "startPreview url = " + iPCamera);
        }
        if (talkButton != null) {
            talkButton.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                talkButton.setAlpha(.5f);
            }
        }
        // The field is copied once because the stream task can set it to null from its own thread.
        CameraThread running = CameraThread;
        if (running == null) {
            try {
                CameraThread = new CameraThread();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    CameraThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iPCamera, quickRefresh);
                } else {
                    CameraThread.execute(iPCamera, quickRefresh);
                }
            } catch (Exception e) {
            }
        } else if (running.isCancelled()) {
            running.setRestartMe(true);
        }
    }

    public synchronized void stopPreview() {
        CameraThread thread = CameraThread;
        if (thread != null) {
            // cancel(true) interrupts the task, and closing its input ends a read that is blocked
            // on the network.
            thread.cancel(true);
            thread.killBIS();
        }
    }

    public synchronized void startRecord(String url) {
        // Only one transmitter runs; a talk start while one exists reuses it.
        if (myTalk == null) {
            myTalk = new TransmitAudio(url);
            myTalk.start();
        }
    }

    public synchronized void stopRecord() {
        if (myTalk != null) {
            // This asks the transmitter to stop, then interrupts it if it is still alive. The
            // field is cleared at once, so the next talk starts a new transmitter.
            myTalk.requestStop();
            if (myTalk != null && myTalk.isAlive()){
                myTalk.interrupt();}
            myTalk = null;
        }
    }

    public synchronized void startAudio() {
        // Audio starts only when the service is bound, using the sample rate from the stream
        // header.
        if (backgroundAudio != null) {
            backgroundAudio.startAudio(samplesValue);
        }
    }

    public synchronized void stopAudio() {
        if (backgroundAudio != null) {
            backgroundAudio.stopAudio();
        }
    }

    public synchronized void startTalk(String iPCamera) {
        // Talking starts only when no talk task exists; the transmitter starts first so it is
        // ready for the first encoded buffer.
        if (TalkThread == null) {
            try {
                    startRecord(iPCamera);
                TalkThread = new TalkThread();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    TalkThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iPCamera);
                } else {
                    TalkThread.execute(iPCamera); 
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stopTalk() {
        try {
            // The transmitter stops first, then the microphone task, then the resampler buffers
            // are dropped; failures are ignored so talk can always be turned off.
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


    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by the stream's status packets also lands here, so myPosition follows
        // playback and a restart resumes near the current spot.
        myPosition = progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging pauses playback, and sliderPause records that it was playing.
        if (isPlaying) {
            sliderPause = true;
        }
        stopCamera(false);
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // After a seek the next playback time recomputes alertNumber through findAlertNumber.
        updateAlertNumber = true;
        if (sliderPause) {
            // A bar dragged during playback resumes playing; otherwise a single frame at the new
            // position is fetched.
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
        // A talk rate other than defaultHz means the native talk resampler was set up, so it is
        // ended here.
        if (sampleRate != defaultHz) {
            endTalk(block);
        }
        if (recorder != null) {
            recorder = null;
        }
        // The audio service is unbound only when sound was on, which is when setUpControls bound
        // it.
        if (audioFlag == 1) {
            stopBGAudio();
        }
        if (TalkThread != null) {
            stopTalk();
        }

        // Clearing the view reference stops late stream callbacks from updating the detached
        // layout, since they check it for null.
        thisView = null;
    }


    /**
     * Puts bitmapImage into the image view and, on the first frame, swaps the spinner and loading
     * text for the image and the time label.
     */
    public void showImage() {
        try {
            application.setCastingFlag(false);
            imageView.setImageBitmap(bitmapImage);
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

    /**
     * Maps a touch on an unzoomed PTZ image to a 3 by 3 grid and sends the number of the matching
     * on-screen button: top row 59, 2, 60; middle row 0, 64, 1; bottom row 61, 3, 62; with two
     * fingers only the centre cell works, sending 6.
     */
    public void myDown(float xx, float yy, Boolean twoFinger, MotionEvent event) {
        if (isPTZ && imageView.saveScale == 1) {
            // Dead space on each side of the fitted image; size0 and size2 stay 0, so only the
            // status bar height shifts the vertical position.
            double dw = (imageView.getWidth() - imageView.origWidth) / 2;
            double dh = (imageView.getHeight() - imageView.origHeight) / 2;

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

            int buttonNum = (int) (v * 3 + h);

            //only touches inside the image area
            if ((xx - size2 > dw && xx - size2 < imageView.origWidth + dw && yy - (size0 + size) > dh && yy - (size0 + size) < imageView.origHeight + dh)) {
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
            // Every call clears the two-finger mark, so the next press starts as single-finger
            // unless a second finger lands again.
            this.twoFinger = false;
        }
    }

    /**
     * Fetches the full alert list when an upward fling finds none cached; CallJSONAlerts stores
     * the reply and then calls onSwipeTop.
     */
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
            // The request asks for "index" with view "all", and only the session is added by the
            // task.
            object.put("camera", "index");
            object.put("view", "all");
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallJSONAlerts = new CallJSONAlerts();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                CallJSONAlerts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
            } else {
                CallJSONAlerts.execute(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares a new FFmpeg recorder at the size of the current frame, writing an MP4 in a folder
     * under the public Movies directory named by the current time.
     */
    private void initRecorder() {
        outWidth = bitmapImage.getWidth();
        outHeight = bitmapImage.getHeight();
        
        // The OpenCV image and Frame are created only once, at the size of the first recorded
        // frame.
        if (yuvIplimage == null) {
            yuvIplimage = IplImage.create(outWidth, outHeight, opencv_core.IPL_DEPTH_8U, 4);
        }
        if (yuvIplimage2 == null) {
            yuvIplimage2 = new Frame(outWidth, outHeight, opencv_core.IPL_DEPTH_8U, 4);
        }
        File bisFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/BlueIris");
        bisFolder.mkdir();
        ffmpeg_link = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + "/BlueIris/" + (System.currentTimeMillis()) + ".mp4";
        ffmpegrecorder = new FFmpegFrameRecorder2(ffmpeg_link, outWidth, outHeight, channelsValue);
        ffmpegrecorder.setFormat("mp4");
        ffmpegrecorder.setSampleRate(samplesValue);
        ffmpegrecorder.setAudioBitrate(defaultHz);
        // Video bitrate 5 times 1024 times 1024, or 5,242,880 bits per second, at 30 frames per
        // second.
        ffmpegrecorder.setVideoBitrate(5 * 1024 * 1024);
        ffmpegrecorder.setFrameRate(30);
    }

    public void startRecording() {
        stripButton.setBackgroundResource(R.drawable.strip1);
        initRecorder();
        try {
            // recording turns true only after the recorder starts, so a failed start leaves
            // CameraThread's frame recording off.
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
            recording = false;
            Log.v("V1", "Finishing recording, calling stop and release on recorder");
            // The recorder and file of this recording are kept, so a new recording started
            // within the second is left alone.
            final FFmpegFrameRecorder2 stopped = ffmpegrecorder;
            final String stoppedLink = ffmpeg_link;
            Handler fiveSecondHandler = new Handler();
            fiveSecondHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopped.stop();
                        stopped.release();
                    } catch (FrameRecorder.Exception e) {
                        e.printStackTrace();
                    }
                    if (ffmpegrecorder == stopped)
                        ffmpegrecorder = null;
                    // After the recorder is stopped and released, a media scan makes the finished
                    // MP4 visible to gallery apps.
                    galleryAddPic(new File(stoppedLink));
                }
            }, 1000);
        }
    }


    /**
     * Broadcasts a media scan request for the file so gallery apps list it.
     */
    public void galleryAddPic(File file) {
        Uri contentUri = Uri.fromFile(file);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * On a single live camera, opens that camera's first alert in the application's alert list as
     * a playback view; groups and playback views ignore the gesture.
     */
    public void onSwipeTop() {
        if (isLive && !isMulti) {
            //findMyPositionInAlertList
            JSONObject allAlertList = application.getAllAlerts();
            try {

                JSONArray alertsArray = allAlertList.getJSONArray("data");
                Boolean changePreview = false;
                for (int i = 0; i < alertsArray.length(); i++) {
                    JSONObject cam = alertsArray.getJSONObject(i);
                    // The first alert whose camera matches wins, and its index becomes both
                    // alertNumber and filterAlerts, so later swipes step through that camera's
                    // alerts only.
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
                            colors = Color.rgb(blue, green, red);

                            arguments.putInt("cameraColor", colors);
                            // The raw colour goes in "cameracolor_TwoPane", and switchAlert swaps
                            // its red and blue components to build the bar colour.
                            arguments.putInt("cameracolor_TwoPane", cam.getInt("color"));
                            arguments.putString("cameraPath", cam.getString("path"));
                            arguments.putString("type", "alerts");
                            arguments.putInt("offset", cam.getInt("offset"));
                            arguments.putBoolean("enabled", true);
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

	 /**
	  * Swipe right: a live camera moves to the previous camera of its group, a group to the
	  * previous group, both wrapping; playback moves forward to a later alert or clip. The mode is
	  * chosen in the order the class comment gives.
	  */
	 public void onSwipeRight(boolean changeClips) {
		String goHere = null;

         if(isLive) {
        	 try {
        		 if(!isMulti) {
         			// Talking belongs to the old camera, so it is stopped before switching.
         			if(isTalking) { isTalking = !isTalking; stopTalk(); talkButton.setBackgroundResource(R.drawable.talk); }
        			 Log.d("V1", ""+groupCameras.length());
        		      for(int i = 0; i < groupCameras.length(); i++) {
        		    	  if(groupCameras.getString(i).equals(myCamera)) {
        		    		  // At the first camera it wraps to the last: for [A, B, C] with A
        		    		  // shown, C is next.
        		    		  if(i == 0) {
        		    			  goHere = groupCameras.getString(groupCameras.length() - 1); 
        		    		  } else {
        		    			  goHere = groupCameras.getString(i - 1);
        		    		  }
        		    		  break;
        		    	  }
        		      }
        		      // If the current camera is not in the group, goHere stays null and the
        		      // lookup fails into the catch below, leaving the view unchanged.
        		      cameraList_Selected = application.getCamera(goHere);
        		      myCamera = goHere;
        		      myCameraISO = new String (myCamera.getBytes(),"ISO-8859-1");
        		      myCameraName = cameraList_Selected.getString("optionDisplay");
        		      isAudio = cameraList_Selected.getBoolean("audio");
        		      isPTZ = cameraList_Selected.getBoolean("ptz");
        		      isEnabled = cameraList_Selected.getBoolean("isEnabled");
        		      isOnline = cameraList_Selected.getBoolean("isOnline");	
        		      myCameraError = cameraList_Selected.getString("error");
                      if(cameraList_Selected.has("audioFlag") ) {
                          audioFlag = cameraList_Selected.getInt("audioFlag");
                      } else {
                          audioFlag = DEFAULT_AUDIO_SETTING;
                      }
                       int red = Color.red(cameraList_Selected.getInt("color"));
            		   int green = Color.green(cameraList_Selected.getInt("color"));
                	    int blue = Color.blue(cameraList_Selected.getInt("color"));
                	 	myCameraColor = Color.rgb(blue, green, red);
        		      double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
                      if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
                    	  
                      if(myCameraColor != 0) {
                    	  if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        		 ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                    	  }
                      }
                      JSONObject myRequest = new JSONObject();
                      try {
                    	  myRequest.put("cmd", "ptz");
                    	  myRequest.put("camera", myCameraISO);
                      } catch (Exception e) {
                      			e.printStackTrace();
                      }
                      CallJSON = new CallJSON();
                      try {
                      			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
                      				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myRequest);
                      			} else {
                      				CallJSON.execute(myRequest);
                      			}
                      		} catch (Exception e) {
                      			e.printStackTrace();
                      		}
        		      setUpControls();
        		      stopCamera(true);
        		      return;	
        		 }
        			
       		      // Group mode steps through the group list the same way, wrapping from the first
       		      // group to the last.
       		      for(int i = 0; i < multiCameraList.length(); i++) {
          		     multiCameraList_Selected = multiCameraList.getJSONObject(i);
          		     if(multiCameraList_Selected.get("optionValue").equals(myCamera)) {
          		    	 if(i == 0) {
          		    		 multiCameraList_Selected = multiCameraList.getJSONObject(multiCameraList.length() - 1);
          		    		 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 } else {
	          		    	 multiCameraList_Selected = multiCameraList.getJSONObject(i - 1);
	          		    	 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 }
	          		    	 break;
          		     }
       		      }
       		      	myCamera = goHere;
       		     	myCameraName = multiCameraList_Selected.getString("optionDisplay");
       		     	String myGroup = multiCameraList_Selected.getString("group");
       		     	groupCameras = new JSONArray(myGroup);  
       		     	//if the group rects are set then set them up here:
       		    	if (multiCameraList_Selected.has("rects")) {
       		    	String myRects = multiCameraList_Selected.getString("rects");
       		    	rectsCameras =  new JSONArray(myRects); 
       		    	}
       		     	// A group view has no per-camera status, so it is marked enabled and online
       		     	// and kept in group mode.
       		     	isEnabled = true;
       		     	isOnline = true;
           		    isMulti = true; 
           		   
          		      setUpControls();
          		      stopCamera(true);
          		      return;			       		      
       		        		
        	 } catch (Exception e) {
        		 e.printStackTrace();
        	 }
         } else if(filterAlerts >= 0)  {
             JSONObject jsonAllAlerts = application.getAllAlerts();
             try {
                 JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
                 // With a filter, the search starts just after the current alert and takes the
                 // first later alert of the same camera; when none is found nothing changes.
                 for(int item = filterAlerts + 1; item < alertsArray.length(); item++) {
                     JSONObject jObjectX = alertsArray.getJSONObject(item);
                     if(myCamera.equals(jObjectX.getString("camera")) ) {
                         filterAlerts = item;
                         myCameraPath = jObjectX.getString("path");
                         myCameraClip =jObjectX.getString("clip");
                         myType = "alerts";
                         myOffset = jObjectX.getInt("offset");
                         isAudio = cameraList_Selected.getBoolean("audio");
                         myCameraJpeg = jObjectX.getString("path");
                         isEnabled = true;
                         isOnline = true;
                         setUpControls();
                         stopCamera(true);
                         return;
                     }

                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         } else if (changeClips) { //If user swiped right to fast forward through alerts and find the next clip
             try {
                 int offsetNumber = 0;
                 JSONObject jsonAllAlerts = application.getAllAlerts();
                 JSONArray AlertArray = jsonAllAlerts.getJSONArray("data");
                 // Finds the next alert of the same camera with a different clip. offsetNumber
                 // equals item minus alertNumber at a match, so alertNumber becomes item minus 1
                 // and the call below steps onto it: 5 with a match at 8 gives 7, and the call
                 // moves it to 8.
                 for (int item=alertNumber+1; item<AlertArray.length();item++) {
                     offsetNumber++;
                     JSONObject jObjectX = AlertArray.getJSONObject(item);
                     if(jObjectX.getString("camera").equals(myCamera) && !jObjectX.getString("clip").equals(myCameraClip)) {
                         alertNumber = (alertNumber + offsetNumber) -1;
                         onSwipeRight(false);
                         return;
                     }
                 }
             } catch (Exception e) {
             }

         } else {
        	if(myType.equals("clips")) {
        		++clipNumber;
        		JSONObject jsonDaysClips = application.getDaysClips();
        		try {
	        		JSONArray clipsArray = jsonDaysClips.getJSONArray("data");
	        		// Past the last clip the increment is undone and the view stays.
	        		if(clipNumber < clipsArray.length()) {
		        		JSONObject jObjectX = clipsArray.getJSONObject(clipNumber);
		        		myCamera = jObjectX.getString("camera");
		        		cameraList_Selected = application.getCamera(myCamera);
		        		isAudio = cameraList_Selected.getBoolean("audio");
		        		myCameraPath = jObjectX.getString("path");
		        		myType = "clips";
		           		 // Clips of the camera whose list opened this preview keep its colour;
		           		 // clips of other cameras use the fixed colour.
		           		 if(fromClips.equals(myCamera) ) {
		           			int red = Color.red(cameraList_Selected.getInt("color"));
		           			int green = Color.green(cameraList_Selected.getInt("color"));
		           			int blue = Color.blue(cameraList_Selected.getInt("color"));
		           			myCameraColor = Color.rgb(blue, green, red);
		           		 } else {
		           			myCameraColor = -6052957; //grey used when the clip belongs to another camera
		           		 }
		          		int red = Color.red(myCameraColor);
		          		int green = Color.green(myCameraColor);
		          		int blue = Color.blue(myCameraColor);
		          		double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
	                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }        			 
	                    if(myCameraColor != 0) {
	                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
	                    }
		        		isEnabled = true;
		        		isOnline = true;
		        		myPosition = 0;
		        		setUpControls();
		        		stopCamera(true);
	        		} else {
	        			--clipNumber;
	        		}
        		} catch (Exception e) {
        			e.printStackTrace();
        		} 
        	} else {   		
	       		// Plain alert mode steps one alert forward in the full list.
	       		++alertNumber;
	        	JSONObject jsonAllAlerts = application.getAllAlerts();
	    		try {
	                JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
		        	
	                if(alertNumber < alertsArray.length()) {
	                	JSONObject jObjectX = alertsArray.getJSONObject(alertNumber);
	    				// Without a clip list the alert must belong to the current camera; from a
	    				// clip list it must belong to the fromClips camera.
	    				if((fromClipList == false && jObjectX.getString("camera").equals(myCamera) ) 
	    						|| (fromClipList == true && jObjectX.getString("camera").equals(fromClips) )) {
		                	myCamera = jObjectX.getString("camera");
		                	cameraList_Selected = application.getCamera(myCamera);
		                	isAudio = cameraList_Selected.getBoolean("audio");
		                	myCameraPath = jObjectX.getString("path");
		                	myCameraJpeg = jObjectX.getString("path");
		                	myCameraDate = jObjectX.getString("date");   
		                	myCameraClip = jObjectX.getString("clip");
	
				       		int red = Color.red(cameraList_Selected.getInt("color"));
				    		int green = Color.green(cameraList_Selected.getInt("color"));
				    		int blue = Color.blue(cameraList_Selected.getInt("color"));
				    		myCameraColor = Color.rgb(blue, green, red);
		        			double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
		                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
		                    if(myCameraColor != 0) {
		                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
		                    }
		                	myType = "alerts";
		           		    myOffset = jObjectX.getInt("offset"); 
		           		    isEnabled = true;
		                	isOnline = true;
		                	setUpControls();
	    					stopCamera(true);
	    				} else {
	    					// A non-matching alert is skipped by recursing, so the index keeps
	    					// advancing until a match or the end of the list, with one call level
	    					// per skipped alert.
	    					onSwipeRight(false);
	    				}
	                } else {
	                	// Past the end the index is moved back and the view stays.
	                	--alertNumber;
	                }
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	
	    	}
        }
	 }
	 /**
	  * Replaces the right pane with the given fragment under the given tag; does nothing without
	  * an attached activity.
	  */
	 private void switchFragment_Right(Fragment fragment, String clipsFragment) {
         if (getActivity() == null)
             return;
         
         BlueIrisActivity ra = (BlueIrisActivity) getActivity();
         if (ra != null) {
             ra.switchContent_Right(fragment, false, 1, clipsFragment);
         }
     }	 
	 /**
	  * Swipe left mirrors onSwipeRight: the next camera or group, wrapping from last to first, or
	  * an earlier alert or clip in playback.
	  */
	 public void onSwipeLeft(boolean changeClips) {
		String goHere = null;

         if(isLive) {

        	 try {
        		 if(!isMulti) {
          			if(isTalking) { isTalking = !isTalking; stopTalk(); talkButton.setBackgroundResource(R.drawable.talk); }

       		      for(int i = 0; i < groupCameras.length(); i++) {
       		    	  if(groupCameras.getString(i).equals(myCamera)) {
       		    		  // At the last camera it wraps to the first: for [A, B, C] with C shown,
       		    		  // A is next.
       		    		  if(i == (groupCameras.length() - 1)) {
       		    			  goHere = groupCameras.getString(0); 
       		    		  } else {
       		    			  goHere = groupCameras.getString(i + 1);
       		    		  }
       		    		  break;
       		    	  }
       		    	 
       		      }
       		      cameraList_Selected = application.getCamera(goHere);
       		      myCamera = goHere;
       		      myCameraISO = new String (myCamera.getBytes(),"ISO-8859-1");
       		      myCameraName = cameraList_Selected.getString("optionDisplay");
       		      isAudio = cameraList_Selected.getBoolean("audio");
       		      isPTZ = cameraList_Selected.getBoolean("ptz");
       		      isEnabled = cameraList_Selected.getBoolean("isEnabled");
       		      isOnline = cameraList_Selected.getBoolean("isOnline");
                  myCameraError = cameraList_Selected.getString("error");
                  if(cameraList_Selected.has("audioFlag") ) {
                      audioFlag = cameraList_Selected.getInt("audioFlag");
                  } else {
                      // A camera entry without "audioFlag" starts muted, the same value
                      // DEFAULT_AUDIO_SETTING holds.
                      audioFlag = 0;
                  }
        		  int red = Color.red(cameraList_Selected.getInt("color"));
        		  int green = Color.green(cameraList_Selected.getInt("color"));
        		  int blue = Color.blue(cameraList_Selected.getInt("color"));
        		  myCameraColor = Color.rgb(blue, green, red);
        		  double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
                  if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
                  if(myCameraColor != 0) {
                	  if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                  		 ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                	  }
                  }
                  JSONObject myRequest = new JSONObject();
                  try {
                	  myRequest.put("cmd", "ptz");
                	  myRequest.put("camera", myCameraISO);
                  } catch (Exception e) {
                  			e.printStackTrace();
                  }
                  CallJSON = new CallJSON();
                  try {
                  			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
                  				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myRequest);
                  			} else {
                  				CallJSON.execute(myRequest);
                  			}
                  		} catch (Exception e) {
                  			e.printStackTrace();
                  		}
		      setUpControls();
		      stopCamera(true);
		      return;
        		 }
       		      for(int i = 0; i < multiCameraList.length(); i++) {
          		     multiCameraList_Selected = multiCameraList.getJSONObject(i);
          		     if(multiCameraList_Selected.get("optionValue").equals(myCamera)) {
          		    	 // The last group wraps to the first.
          		    	 if(i == multiCameraList.length() - 1) {
          		    		 multiCameraList_Selected = multiCameraList.getJSONObject(0);
          		    		 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 } else {
	          		    	 multiCameraList_Selected = multiCameraList.getJSONObject(i + 1);
	          		    	 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 }
	          		    	 break;
          		     }
       		      }
       		      	myCamera = goHere;
       		     	myCameraName = multiCameraList_Selected.getString("optionDisplay");
       		     	String myGroup = multiCameraList_Selected.getString("group");
       		     	groupCameras = new JSONArray(myGroup);
       		    	if (multiCameraList_Selected.has("rects")) {
       		    	String myRects = multiCameraList_Selected.getString("rects");
       		    	rectsCameras =  new JSONArray(myRects); 
       		    	}
       		     	isEnabled = true;
       		     	isOnline = true;
           		    isMulti = true; 
          		      setUpControls();
          		      stopCamera(true);
		        		return;	
        	 } catch (Exception e) {
        		 e.printStackTrace();
        	 }
         } else if(filterAlerts >= 0)  {
             JSONObject jsonAllAlerts = application.getAllAlerts();
             try {
                 JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
                 // With a filter, the search goes backwards from just before the current alert to
                 // index 0 for the same camera.
                 for(int item = filterAlerts -1; item >= 0; item--) {
                     JSONObject jObjectX = alertsArray.getJSONObject(item);
                     if(myCamera.equals(jObjectX.getString("camera")) ) {
                         filterAlerts = item;
                         myCameraPath = jObjectX.getString("path");
                         myCameraClip =jObjectX.getString("clip");
                         myType = "alerts";
                         myOffset = jObjectX.getInt("offset");
                         isAudio = cameraList_Selected.getBoolean("audio");
                         myCameraJpeg = jObjectX.getString("path");
                         isEnabled = true;
                         isOnline = true;
                         setUpControls();
                         stopCamera(true);
                         return;
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         } else if (changeClips) { //If user swiped left to rewind through alerts and find the next clip
             try {
                 int offsetNumber = 0;
                 JSONObject jsonAllAlerts = application.getAllAlerts();
                 JSONArray AlertArray = jsonAllAlerts.getJSONArray("data");
                 // At a match, offsetNumber equals
                 // alertNumber - item, so alertNumber becomes item + 1 and the call below
                 // decrements it onto the match. For example, 8 with a match at 5 gives 6, and the
                 // call moves it to 5.
                 for (int item=alertNumber-1; item>=0;item--) {
                     offsetNumber++;
                     JSONObject jObjectX = AlertArray.getJSONObject(item);
                     if(jObjectX.getString("camera").equals(myCamera) && !jObjectX.getString("clip").equals(myCameraClip)) {
                         alertNumber = (alertNumber - offsetNumber)+1;
                         onSwipeLeft(false);
                         return;
                     }
                 }
             } catch (Exception e) {
             }

         } else {
        	if(myType.equals("clips")) {
        		--clipNumber;
        		JSONObject jsonDaysClips = application.getDaysClips();
        		
        		try {
	        		JSONArray clipsArray = jsonDaysClips.getJSONArray("data");
	        		// Before the first clip the decrement is undone and the view stays.
	        		if(clipNumber >= 0) {
		        		JSONObject jObjectX = clipsArray.getJSONObject(clipNumber);
		        		myCamera = jObjectX.getString("camera");
		        		cameraList_Selected = application.getCamera(myCamera);
		        		isAudio = cameraList_Selected.getBoolean("audio");
		        		myCameraPath = jObjectX.getString("path");
		        		 if(fromClips.equals(myCamera) ) {
		           			int red = Color.red(cameraList_Selected.getInt("color"));
		           			int green = Color.green(cameraList_Selected.getInt("color"));
		           			int blue = Color.blue(cameraList_Selected.getInt("color"));
		           			myCameraColor = Color.rgb(blue, green, red);
		           		 } else {
		           			myCameraColor = -6052957; //grey used when the clip belongs to another camera
		           		 }
		          		int red = Color.red(myCameraColor);
		          		int green = Color.green(myCameraColor);
		          		int blue = Color.blue(myCameraColor);
		          		double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
	                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }        			 
	                    if(myCameraColor != 0) {
	                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
	                    }
		        		myType = "clips";
		        		isEnabled = true;
		        		isOnline = true;
		        		myPosition = 0;
		        		setUpControls();
		        		stopCamera(true);
	        		} else {
	        			++clipNumber;
	        		}
	        		} catch (Exception e) {}
        	} else {
                --alertNumber;
	        	JSONObject jsonAllAlerts = application.getAllAlerts();
	    		try {
	                JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
	        
	                // Plain alert mode steps one alert back; a non-matching alert is skipped by
	                // recursion, and below index 0 the decrement is undone.
	                if(alertNumber >= 0) {
	
	                	JSONObject jObjectX = alertsArray.getJSONObject(alertNumber);
	    				if((fromClipList == false && jObjectX.getString("camera").equals(myCamera) ) 
	    						|| (fromClipList == true && jObjectX.getString("camera").equals(fromClips) )) {
		                	myCamera = jObjectX.getString("camera");
		                	cameraList_Selected = application.getCamera(myCamera);
		                	isAudio = cameraList_Selected.getBoolean("audio");
		                	myCameraPath = jObjectX.getString("path");
		                	myCameraJpeg = jObjectX.getString("path");
		                	myCameraDate = jObjectX.getString("date"); 
		                	myCameraClip = jObjectX.getString("clip");
		                	
				        	int red = Color.red(cameraList_Selected.getInt("color"));
				        	int green = Color.green(cameraList_Selected.getInt("color"));
				        	int blue = Color.blue(cameraList_Selected.getInt("color"));
				        	myCameraColor = Color.rgb(blue, green, red);
		        			double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
		                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
		                    if(myCameraColor != 0) {
		                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));	
		                    }
		                	
		                	myType = "alerts";
		           		 	myOffset = jObjectX.getInt("offset"); 
		           		 	isEnabled = true;
		                	isOnline = true;
		                	setUpControls();
		                	stopCamera(true);
	
	    				} else {
	    					onSwipeLeft(false);
	    				}
	                } else {
	                	++alertNumber;
	                }
	    		} catch (Exception e) {}
	    	}
        }
	 }

	/**
	 * Swipe down: a single live camera goes up to its group, a group other than multiGroup goes to
	 * multiGroup, and playback goes back to its list or to the live view of the same camera.
	 */
	public void onSwipeBottom() {

		try{
			if(isLive) {
				// multiCameraList_Selected comes from setUpLayout's search; when no group held the
				// camera, that loop left it at the last group in the list.
				if (isMulti == false && multiCameraList_Selected !=null) {
					
					if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-6052957));
					}
					myColorDarkFlag = false;	

					myCamera = multiCameraList_Selected.getString("optionValue");
					myCameraName = multiCameraList_Selected.getString("optionDisplay");


					// The fragment's own arguments are rewritten so a recreated fragment opens the
					// group rather than the single camera.
					Bundle args = this.getArguments();

					args.clear();
					args.putString("camera", myCamera);
					args.putString("cameraName", myCameraName);
					args.putBoolean("multi", true);
					args.putInt("cameraColor", -6052957);

					myCameraError="";
					isEnabled = true;
					isMulti = true;
					isOnline = true;
					setUpControls();

					stopCamera(true);

				} else if (myCamera.equals(multiGroup) == false) {
					if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-6052957));
					}
					int x = 0;
					// Without a match the loop leaves multiCameraList_Selected at the last group,
					// and that group is shown.
					for (; x < multiCameraList.length(); x++) {
						multiCameraList_Selected = multiCameraList.getJSONObject(x);
						if (multiCameraList_Selected.get("optionValue").equals(this.multiGroup)) {
							String mygroup = multiCameraList_Selected.getString("group");
							groupCameras = new JSONArray(mygroup);
							if (multiCameraList_Selected.has("rects")) {
								String myRects = multiCameraList_Selected.getString("rects");
								rectsCameras = new JSONArray(myRects);
							}
							break;
						}
					}

					myCamera = multiCameraList_Selected.getString("optionValue");
					myCameraName = multiCameraList_Selected.getString("optionDisplay");
					myColorDarkFlag = false;	

					Bundle args = this.getArguments();
					args.clear();
					args.putString("camera", myCamera);
					args.putString("cameraName", myCameraName);
					args.putBoolean("multi", true);
					args.putInt("cameraColor", -6052957);

					myCameraError="";
					isEnabled = true;
					isMulti = true;
					isOnline = true;
					setUpControls();
					stopCamera(true);
				} else {
					return;
				}

			} else {
				Bundle args = new Bundle();
				// Previews opened from an alert or clip list go back to the list instead of
				// switching to live view.
				if(fromAlertList == true) {
					((BlueIrisActivity) getActivity()).onBackPressed();
				} else if (fromClipList == true) {
					((BlueIrisActivity) getActivity()).onBackPressed();					
				} else {

					//go from an alert to a live cam - behave as if a different camera was selected
					CameraPreviewFragment mf = new CameraPreviewFragment();

					cameraList_Selected = application.getCamera(myCamera);

					args.putString("camera", myCamera);
					args.putString("cameraName", cameraList_Selected.getString("optionDisplay"));
					args.putBoolean("audio", cameraList_Selected.getBoolean("audio"));
					args.putBoolean("ptz", cameraList_Selected.getBoolean("ptz"));
					args.putBoolean("enabled",cameraList_Selected.getBoolean("isEnabled"));
					args.putBoolean("online",cameraList_Selected.getBoolean("isOnline"));
					args.putString("error", cameraList_Selected.getString("error"));

					//required for the calculation below
					int originalCameraColor_red = Color.red(cameraList_Selected.getInt("color"));
					int originalCameraColor_green = Color.green(cameraList_Selected.getInt("color"));
					int originalCameraColor_blue = Color.blue(cameraList_Selected.getInt("color"));

					// Red and blue are swapped to get the bar colour, while the raw colour goes in
					// "cameracolor_TwoPane", from which switchCamera builds the same swapped
					// colour.
					int originalCameraColor_red_new = originalCameraColor_blue;
					int originalCameraColor_green_new = originalCameraColor_green;
					int originalCameraColor_blue_new = originalCameraColor_red;

					int convertedColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

					args.putInt("cameraColor", convertedColor);
					args.putInt("cameracolor_TwoPane", cameraList_Selected.getInt("color"));
					args.putBoolean("multi", false);
					args.putString("multiGroup", multiGroup);
					args.putBoolean("fromAlertList", false);

					switchCamera(args);

					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Turns this fragment into the live view of the camera in the bundle: reloads the selection
	 * fields, recolours the bar, asks for PTZ state, rebuilds the layout and controls, then
	 * restarts the stream.
	 */
	protected void switchCamera(Bundle bundle) {

		try {
			isLive=true;
			// "camera" is neither clips nor alerts, so setUpLayout picks the live layout.
			myType="camera";

			for (String key : bundle.keySet())
			{
				Log.d ("V1", key + " = " + bundle.get(key));
			}

			cameraList_Selected = application.getCamera(bundle.getString("camera"));
			myCamera = bundle.getString("camera");
			myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			myCameraName = bundle.getString("cameraName");
			isAudio = bundle.getBoolean("audio");
			isPTZ = bundle.getBoolean("ptz");
			isEnabled = bundle.getBoolean("enabled");
			isOnline = bundle.getBoolean("online");
			myCameraError = bundle.getString("error");
			if (bundle.containsKey("multi")) isMulti = bundle.getBoolean("multi");
			if (bundle.containsKey("loadTwoPaneCamera")) isTwoPane_Camera=bundle.getBoolean("loadTwoPaneCamera");
			// A bundle without "audioFlag", like the one onSwipeBottom builds, starts the live
			// view muted.
			if (bundle.containsKey("audioFlag")) {
				this.audioFlag=bundle.getInt("audioFlag");
			} else {
				this.audioFlag=0;
			}
			
			int originalCameraColor_red = Color.red(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_green = Color.green(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_blue = Color.blue(bundle.getInt("cameracolor_TwoPane"));

			int originalCameraColor_red_new = originalCameraColor_blue;
			int originalCameraColor_green_new = originalCameraColor_green;
			int originalCameraColor_blue_new = originalCameraColor_red;
			
			myCameraColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			double avgColor = 0.299*originalCameraColor_red_new+0.587*originalCameraColor_green_new+0.114*originalCameraColor_blue_new;
			if (avgColor < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}	


			if (myCameraColor != 0 && ((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			JSONObject cmd_Params = new JSONObject();

			try {
				cmd_Params.put("cmd", "ptz");
				cmd_Params.put("camera", myCameraISO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			CallJSON = new CallJSON();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd_Params);
				} else {
					CallJSON.execute(cmd_Params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//we need to set this view
			setUpLayout();

			setUpControls();
			stopCamera(true);

		} catch (Exception e) {
		}

	}

	/**
	 * Turns this fragment into a playback view of the alert in the bundle. Only keys present in
	 * the bundle overwrite fields, so a partial bundle keeps the rest of the current selection;
	 * the layout and stream are then rebuilt like in switchCamera.
	 */
	protected void switchAlert(Bundle bundle) {

		try {
			isLive=false;

			for ( String key : bundle.keySet() )
			{
				Log.d ("V1", key + " = " + bundle.get(key).toString());
			}
			cameraList_Selected = application.getCamera(bundle.getString("camera"));
			myCamera = bundle.getString("camera");
			myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			if (bundle.containsKey("cameraPath")) myCameraPath = bundle.getString("cameraPath");
			if (bundle.containsKey("cameraJpeg")) myCameraJpeg = bundle.getString("cameraJpeg");
			if (bundle.containsKey("cameraDate")) myCameraDate = bundle.getString("cameraDate");
			if (bundle.containsKey("enabled")) isEnabled = bundle.getBoolean("enabled");
			if (bundle.containsKey("fromAlertList")) fromAlertList = bundle.getBoolean("fromAlertList");
			if (bundle.containsKey("fromClips")) fromClips = bundle.getString("fromClips");
			if (bundle.containsKey("fromClipList")) fromClipList = bundle.getBoolean("fromClipList");
			if (bundle.containsKey("type")) myType = bundle.getString("type");
			if (bundle.containsKey("loadTwoPaneAlert")) isTwoPane_Alert=bundle.getBoolean("loadTwoPaneAlert");		
			if (bundle.containsKey("cameraClip")) myCameraClip=bundle.getString("cameraClip");
			if (bundle.containsKey("offset")) myOffset=bundle.getInt("offset");
			if (bundle.containsKey("alertNumber")) alertNumber = bundle.getInt("alertNumber");

			if (bundle.containsKey("filterAlerts")) {
				filterAlerts = bundle.getInt("filterAlerts");
			} 
			if (bundle.containsKey("clipNumber")) clipNumber = bundle.getInt("clipNumber");
			if (bundle.containsKey("multiGroup")) multiGroup=bundle.getString("multiGroup");		

			int originalCameraColor_red = Color.red(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_green = Color.green(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_blue = Color.blue(bundle.getInt("cameracolor_TwoPane"));

			int originalCameraColor_red_new = originalCameraColor_blue;
			int originalCameraColor_green_new = originalCameraColor_green;
			int originalCameraColor_blue_new = originalCameraColor_red;

			myCameraColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			double avgColor = 0.299*originalCameraColor_red_new+0.587*originalCameraColor_green_new+0.114*originalCameraColor_blue_new;
			if (avgColor < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}	


			if (myCameraColor != 0 && ((BlueIrisActivity)this.getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)this.getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			JSONObject cmd_Params = new JSONObject();

			try {
				cmd_Params.put("cmd", "ptz");
				cmd_Params.put("camera", myCameraISO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			CallJSON = new CallJSON();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd_Params);
				} else {
					CallJSON.execute(cmd_Params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//we need to set this view
			setUpLayout();

			setUpControls();
			stopCamera(true);

		} catch (Exception e) {
		}

	}	

	/**
	 * Sets alertNumber from the clip's alert list using a playback time in seconds: it stops at
	 * the first entry older than selectedDate and takes the entry just before it, or that entry
	 * itself at index 0; with dates 300, 200, 100 and time 250 it takes the entry dated 300.
	 */
	private void findAlertNumber(long selectedDate) {

		try {
			JSONArray myCameraAlerts = application.getCameraAlerts(myCameraClip);
			JSONObject myCameraAlertItem = null;
			if (myCameraAlerts != null) {
				for (int i = 0; i < myCameraAlerts.length(); i++) {
					myCameraAlertItem = myCameraAlerts.getJSONObject(i);				
					if (myCameraAlertItem.getInt("date") < selectedDate) {
						if (i==0) {
							alertNumber = myCameraAlertItem.getInt("real_alert_number");
						} else {
							myCameraAlertItem = myCameraAlerts.getJSONObject(i-1);
							alertNumber = myCameraAlertItem.getInt("real_alert_number");
						}
						break;
					}
				}	
			}
		} catch (JSONException e) {	
			e.printStackTrace();
		} catch (Exception e) {
		}


		// The flag is cleared even when nothing matched, so each seek triggers at most one search.
		updateAlertNumber = false;
	}

	/**
	 * Shows clip clipPosition of the list for the current camera, resetting the slider to the
	 * start; the view is marked as an alert preview, so later swipes use alert mode.
	 */
	private void changeClip(JSONArray myClipList, int clipPosition) {
		int originalCameraColor_red, originalCameraColor_green, originalCameraColor_blue, originalCameraColor_red_new, originalCameraColor_green_new, originalCameraColor_blue_new;

		try {

			JSONObject myClip = myClipList.getJSONObject(clipPosition);	

			cameraList_Selected = application.getCamera(myCamera);
			isAudio = cameraList_Selected.getBoolean("audio");
			myCameraPath = myClip.getString("path");
			myCameraDate = myClip.getString("date");

			originalCameraColor_red = Color.red(cameraList_Selected.getInt("color"));
			originalCameraColor_green = Color.green(cameraList_Selected.getInt("color"));
			originalCameraColor_blue = Color.blue(cameraList_Selected.getInt("color"));

			originalCameraColor_red_new = originalCameraColor_blue;
			originalCameraColor_green_new = originalCameraColor_green;
			originalCameraColor_blue_new = originalCameraColor_red;		

			myCameraColor = Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			originalCameraColor_red_new = Color.red(myCameraColor);
			originalCameraColor_green_new = Color.green(myCameraColor);
			originalCameraColor_blue_new = Color.blue(myCameraColor);

			double avgColor_new = 0.299*originalCameraColor_red_new+0.587*originalCameraColor_green_new+0.114*originalCameraColor_blue_new;
			if (avgColor_new < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}		
			if (myCameraColor != 0 && ((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			myType = "alerts";
			isEnabled=true;

			isOnline=true;
			myPosition = 0;	
			setUpControls();
			stopCamera(true);

		} catch (Exception e) {

		}


	}

	public static long getLong(byte [] buffer) {
		return getLong(buffer, 0);
		
	}
	
	/**
	 * Reads 8 bytes as a little-endian long: the starting value is shifted out by the eight 8-bit
	 * shifts, leaving byte offset+7 as the high byte, so bytes 0x10, 0x27 followed by six zeros
	 * give 10000.
	 */
	public static long getLong(byte [] buffer, int offset) {
	    long result = buffer[offset + 7] & 0xff;
	    for (int i = offset + 8 - 1; i >= offset; --i) {
	        result <<= 8;
	        result |= buffer[i] & 0xff;
	    }
	    return result;
	}	
	
	// Native methods
	public static native int initJNI(int idx, int w, int h, int outfmt);
	
	/**
	 * CameraThread calls this for each video packet with an IntBuffer view of bitmapBuffer, then
	 * copies that buffer into bitmapImage.
	 */
	public static native int processFrame(int idx, byte[] jpegbuf, int len, IntBuffer jOutTextureBuffer, byte flip_vert);

	public static native ByteBuffer allocNativeBuffer(int max_length);

	public static native void freeNativeBuffer(ByteBuffer in);

	public static native void endJNI(int idx);	

	public static native void resetMuting();
	
	public static native void initJNIAudio(int idx, int out_sample_rate, int required_channels);
		
	/**
	 * CameraThread calls this for each audio packet with bitmapBufferAudio, sized at twice the
	 * packet, and passes squelch as the volume level.
	 */
	public static native int processFrameAudio(int idx, byte[] aBuffer, int inputHeaderLength, ByteBuffer BufferPOINT, byte preBuffer, int volumeLevel);

	public static native void endJNIAudio(int idx);	

	public static native void initJNITalk(int in, int out);	

	/**
	 * TalkThread reads two counts from the returned array: samples consumed from the input and
	 * samples written to the output buffer.
	 */
	public static native int[] processFrameTalk(int idx, byte[] aBuffer, int thisAudioLength, ByteBuffer outputAudioBuffer, int samplesPerSecond);

	public static native void endTalk(int idx);	

	/**
	 * Sends one JSON command with the session added. Its reply either refreshes the lists after a
	 * delete or, in live view, loads the camera's PTZ state into the fields and controls.
	 */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
		private boolean isUp = false;

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			Boolean waitFlag = false;
			try {
				// The session is added to the caller's object, so the same object cannot be reused
				// across sessions without it being overwritten.
				params[0].put("session",
						application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// "wait" and "isUp" are local markers, removed before sending and remembered in this
			// task.
			if (params[0].has("wait")) {
				waitFlag = true;
				params[0].remove("wait");
			}
			if (params[0].has("isUp")) {
				isUp = true;
				params[0].remove("isUp");
			}
			JSONObject jObject3 = application
					.connectJSON(params[0]);
			try {
				if (waitFlag) {
					// The wait marker is copied onto the reply so onPostExecute can tell a delete
					// from other commands; a null reply makes the put fail silently and stays
					// null.
					jObject3.put("wait", true);
				}
			} catch (Exception e) {
			}
			return jObject3;
		}

		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					if (isUp) {
						// Only a release command clears the held direction, so onPause sends no
						// extra stop after a normal release.
						downDirection = -1;
					}
					// After a delete, the alert list and clip calendar are refreshed if present,
					// then single pane goes back and two pane shows an empty alert pane on the
					// right.
					if (result.has("wait")) {
						try {
							AlertListFragment alert_list = (AlertListFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag("alert_list");
							if (alert_list != null) {
								alert_list.setUpData(false);
							}
							CameraClipsCalendarFragment camera_clips = (CameraClipsCalendarFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag("camera_clips");
							if (camera_clips != null && camera_clips.isAdded()) {
								camera_clips.doYoThang();
							}
						} catch (Exception e) {
							// just in case those are removed
						}
						if (!((BlueIrisActivity) getActivity()).isTwoPane())
							((BlueIrisActivity) getActivity()).onBackPressed();
						else {
							Bundle args = new Bundle();

							final CameraPreviewFragment newContent_Right = new CameraPreviewFragment();

							args.putBoolean("loadTwoPaneAlert", true);
							newContent_Right.setArguments(args);
							final String tag_Right = "camera_preview_right";
							switchFragment_Right(newContent_Right, tag_Right);
						}
					} else if (isLive) {
						// PTZ state is read only in live view; each field changes only when its
						// key is in the reply.
						if (result.has("data")) {
							try {
								JSONObject jObjectX = result
										.getJSONObject("data");

								if (jObjectX.has("talksamplerate")) {
									sampleRate = jObjectX
											.getInt("talksamplerate");
									if (BlueIris.DEBUG_TALK)Log.d("V1", "talksamplerate = "
											+ sampleRate);
									// A talk rate under 8000 is replaced by 22050.
									if (sampleRate < 8000)
										sampleRate = 22050;
								}
								if (jObjectX.has("irmode")) {
									irMode = jObjectX.getInt("irmode");
									if (irMode == 1)
										irButton.setBackgroundResource(R.drawable.iron);
									else if (irMode == 2)
										irButton.setBackgroundResource(R.drawable.irauto);
									else
										irButton.setBackgroundResource(R.drawable.iroff);
								}
								if (jObjectX.has("contrast")) {
									contrast = jObjectX.getInt("contrast");
								}
								if (jObjectX.has("presetnum")) {
									presetNum = jObjectX.getInt("presetnum");
								}
								if (jObjectX.has("powermode")) {
									powerMode = jObjectX.getInt("powermode");
								}
								if (jObjectX.has("brightness")) {
									brightness = jObjectX.getInt("brightness");
								}
								// The preset list is cleared and refilled from the reply, so names
								// from another camera do not remain.
								if (jObjectX.has("presets")) {
									presets.clear();

									
									try {
										JSONArray presetList =  new JSONArray(
												jObjectX.getString("presets"));
										for (int i = 0; i < presetList.length(); i++) {
											presets.add(presetList.getString(i));
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception ex) {// fragment is not present
				}
			}
		}
	}

	// Streams camera frames and audio from the server, decodes them natively and
	// returns whether the stream should be restarted.
	private class CameraThread extends AsyncTask<String, Void, Boolean> {

		int frametime;
		private Boolean restartMe = false;

		/**
		 * Tells the task whether its teardown should restart the stream; stopCamera and
		 * startPreview set it while the task is cancelled.
		 */
		public void setRestartMe(Boolean value) {
			this.restartMe = value;
		}

		protected void onCancelled() {
			super.onCancelled();
			// A task cancelled before it ran never reaches the end of doInBackground, which
			// clears the field; without this, startPreview would start no new task.
			if (CameraThread == this) {
				CameraThread = null;
			}
			// Teardown and restart happen here only when a restart was requested.
			if (restartMe) {
				stopCamera2(restartMe, true);
			}
		}

		/**
		 * Closing the shared stream from another thread makes a blocked read in doInBackground
		 * throw, so the loop ends promptly.
		 */
		public void killBIS() {
			try {
				if (bis != null)
					bis.close();
			} catch (Exception d) {
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Opens the stream and runs until cancelled, stopped or failed; returns true when the
			// caller should restart it. Its two parameters are the URL and the quick-stop flag.
			Boolean stop = false;
			ByteArrayOutputStream oStream;
			Scanner s = null;
			Boolean restartFlag = false;
			// startTime is the same field the recorder timestamps use, so starting a stream resets
			// the recording clock.
			startTime = System.currentTimeMillis();
			int maxFrameSize = 0, timeBase = 0, lastPacketSize = 0;
			long dateStart = startTime, dateNow = startTime;
			// Both are reset so a stream without an audio header leaves them 0.
			samplesValue = channelsValue = 0;
			try {
				URL url = new URL(params[0]);
				Log.d("V1", "camera playback url=" + url.toString());
				// HTTPS connections use the platform trust managers and hostname verifier set up
				// in BlueIris.
				if (url.getProtocol().toLowerCase().equals("https")) {
					BlueIris.usePlatformTrustManagers();
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					https.setHostnameVerifier(BlueIris.PLATFORM_HOSTNAME_VERIFIER);
					ucon = https;
				} else {
					ucon = (HttpURLConnection) url.openConnection();
				}
				Boolean isJPEG = false;
				// Reading a header sends the request; a reply typed image/jpeg, or any quick-stop
				// request, is read as one still image.
				String headerGet = ucon.getHeaderField("Content-Type");
				if (headerGet != null && headerGet.toLowerCase().contains("image/jpeg")) {
					isJPEG = true;
				}
				if (isJPEG || params[1].equals("true")) {
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "in isJPEG block");
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 1;
						options.inPurgeable = true;
						// The X-SliderPos and X-UTC headers give the frame's position and time; an
						// empty UTC header hides the time label.
						String pos = ucon.getHeaderField("X-SliderPos");
						String UTC = ucon.getHeaderField("X-UTC");
						if (pos != null)
							myPosition = Integer.parseInt(pos);
						if (UTC != null){
							if (UTC.length() > 0)
								utctime = Long.parseLong(UTC);
							else
								utctime = 0;
							getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											try {
												if (utctime == 0) {
													if (timeCode != null)
														timeCode.setVisibility(View.GONE);
												} else {
													timeCode.setVisibility(View.VISIBLE);
													if (!DateFormat.is24HourFormat(getActivity())) {
														timeCode.setText(application.getDate(utctime,"MM/dd/yyyy hh:mm:ss.SSS aaa z"));
													} else {
														timeCode.setText(application.getDate(utctime,"MM/dd/yyyy HH:mm:ss.SSS z"));
													}
												}
											} catch (Exception e) {
											}
										}
									}
							);
						}
						// decodeStream returns null for undecodable data, and that null is placed
						// in the image view.
						final Bitmap bitmap = BitmapFactory.decodeStream(ucon.getInputStream(), null, options);
						getActivity().runOnUiThread(
								new Runnable() {
									public void run() {
										imageView.setImageBitmap(bitmap);
										if (imageView.getVisibility() == View.GONE) {
											if (thisView != null) {
												LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
												TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
												if (mText != null) {
													mText.setVisibility(View.GONE);
													if (timeCode!=null)
														timeCode.setVisibility(View.VISIBLE);
												}
												if (mProgress != null)
													mProgress.setVisibility(View.GONE);
												if (imageView != null)
													imageView.setVisibility(View.VISIBLE);
											}
										} else {
											if (BlueIris.DEBUG_NOCAM)
												Log.d("V1", "imageView.getVisiblity is not equal to gone");
										}
									}
								}
						);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// In playback the slider shows the position plus the marker jump, and the
					// marker is then cleared.
					if (!isLive) {
						getActivity()
								.runOnUiThread(
										new Runnable() {
											public void run() {
												mySeekbar
														.setProgress(myPosition + (marker * 100));
											}
										}
								);
						marker = 0;
					}
				} else {
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "not JPEG");
					// Ten-second timeouts make a stalled read throw and restart the stream.
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(10000);
					InputStream is = ucon.getInputStream();
					// A field can arrive split across packets, so a read waits for all the bytes
					// asked for; it gives fewer only at the end of the stream.
					bis = new BufferedInputStream(is, 8192) {
						@Override
						public synchronized int read(byte[] b, int off, int len) throws IOException {
							int n = 0, r = 0;
							while (n < len && (r = super.read(b, off + n, len - n)) > 0)
								n += r;
							// -1 is returned only when nothing was read and the stream has ended.
							return n == 0 && r < 0 ? -1 : n;
						}
					};
					// The body starts either with "HTTP", meaning another header block comes
					// first, or with the four-byte block tag.
					byte[] headerNew = new byte[4];
					bis.read(headerNew, 0, 4);
					String header = new String( headerNew, "UTF8" );
					if (header != null && header.toLowerCase().contains("http")) {
						if (httpLength == 0) {
							// The scanner reads ahead, so the stream goes back to the mark and
							// skips just the headers.
							bis.mark(8192);
							s = new Scanner(bis);
							String theHeaders = s.useDelimiter("\\r\\n\\r\\n").next();
							bis.reset();
							// Skips the header text plus its four delimiter bytes, then reads the
							// tag that follows; text of 120 characters after "HTTP" means 124
							// skipped bytes.
							bis.read(new byte[theHeaders.length() + 4], 0, theHeaders.length() + 4);
							bis.read(headerNew, 0, 4);
							header = new String( headerNew, "UTF8" );
							httpLength = theHeaders.length() + 4;
						} else {
							// Later streams skip the length found the first time without scanning,
							// which assumes every stream's header block has the same length.
							bis.read(new byte[httpLength], 0, httpLength);
							bis.read(headerNew, 0, 4);
							header = new String( headerNew, "UTF8" );
						}
					}
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "header = " + header);
					// The tag check opens the stream header: a stream count byte, a size byte,
					// then that many bytes of stream information.
					if (header != null && header.toLowerCase().contains("blue")) {
						byte[] streams = new byte[1];
						byte[] bytes = new byte[58];
						bis.read(streams, 0, 1);
						int streamsCount = streams[0] & 0xFF;
						if (BlueIris.DEBUG)
							Log.d("V1", "streams=" + streamsCount);
						bis.read(streams, 0, 1);
						int sizeBytes = streams[0] & 0xFF;
						if (BlueIris.DEBUG)
							Log.d("V1", "size=" + sizeBytes);
						bis.read(bytes, 0, sizeBytes);
						// Width and height are little-endian 16-bit values at bytes 4-5 and 8-9;
						// bytes 0x80 and 0x07 at 4 and 5 give 1920.
						int width = ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF);
						if (BlueIris.DEBUG)
							Log.d("V1", "width=" + width);
						int height = ((bytes[9] & 0xFF) << 8)| (bytes[8] & 0xFF);
						if (BlueIris.DEBUG)
							Log.d("V1", "height=" + height);
						Boolean initFail = false;
						try{
							// The microphone recorder is built here, at defaultHz in mono 16-bit,
							// so TalkThread has one whenever a stream has started.
							int bufferSize = AudioRecord.getMinBufferSize(defaultHz,
									channelConfig, audioFormat);
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, defaultHz,
									channelConfig, audioFormat, bufferSize);
							bitmapImage = Bitmap.createBitmap(width, height,
									Bitmap.Config.ARGB_8888);
							// Four bytes per pixel: 1920 by 1080 needs 8,294,400 bytes.
							bitmapBuffer = ByteBuffer
									.allocateDirect(width * height * 4);
							// Only on the three Honeycomb releases is the frame also drawn through
							// a Canvas after each update.
							if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
									|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
									|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
								myCanvas = new Canvas(bitmapImage);
								myCanvas.drawBitmap(bitmapImage, 0f, 0f, null);
							}
							getActivity().runOnUiThread(
									new Runnable() {
										public void run() {
											// While casting, the stream URL is sent to the cast
											// session if it is not already streaming it, and a
											// placeholder image replaces the spinner.
											if (application.getCastingFlag()) {
												if (!isLive
														|| !application
														.getStreamingFlag()
														|| !application
														.getStreamingURL()
														.equals(ucon
																.getURL()
																.toExternalForm())) {
													application.castImage(ucon
															.getURL()
															.toExternalForm(),
																frametime, myPosition
															+ (marker * 100));
												}
												if (imageView != null) {
													LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
													TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
													if (mText != null) {
														mText.setVisibility(View.GONE);
														if (timeCode!=null)
															timeCode.setVisibility(View.VISIBLE);
													}
													if (mProgress != null)
														mProgress.setVisibility(View.GONE);
													imageView.setImageResource(R.drawable.chromecast_background);
													if (imageView.getVisibility() == View.GONE)
														imageView.setVisibility(View.VISIBLE);
												}
											} else {
												if (BlueIris.DEBUG)
													Log.d("V1","in not casting block");
												showImage();
											}
										}
									}
							);
						} catch (UnsatisfiedLinkError e) {
							e.printStackTrace();
							Toast.makeText((BlueIrisActivity) getActivity(),getString(R.string.intjni), Toast.LENGTH_LONG).show();
							((BlueIrisActivity) getActivity()).onBackPressed();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							initFail = true;
						} catch (Exception e) {
							e.printStackTrace();
							initFail = true;
						}
						if (BlueIris.DEBUG_NOCAM)
							Log.d("V1", "initFail = " + initFail);
						// A second stream means audio: channel count at byte 42 and a
						// little-endian sample rate at 44-45, so 0x44, 0xAC gives 44100.
						if (!initFail && streamsCount > 1) {
							channelsValue = bytes[42] & 0xFF;
							samplesValue = ((bytes[45] & 0xFF) << 8)| (bytes[44] & 0xFF);
							try{
								startAudio();
								if (getActivity() != null){
									getActivity().runOnUiThread(
											new Runnable() {
												public void run() {
													audioButton.setEnabled(true);
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														audioButton.setAlpha((float)1);
													if (audioFlag == 1)
														audioButton.setBackgroundResource(R.drawable.sound);
													else
														audioButton.setBackgroundResource(R.drawable.nosound);
												}
											});
								}
							} catch (Exception exc){
								exc.printStackTrace();
							}
						}
						// The native session handle is created once per stream, after the audio
						// parameters are known.
						block = initJNI(width, height, channelsValue,
								samplesValue);
						// Talking is offered only for a single live camera; the talk button,
						// disabled by startPreview, is enabled again once the talk resampler is
						// set up.
						if (isLive && !isMulti){
							initJNITalk(block, sampleRate);
							if (getActivity() != null){
								getActivity().runOnUiThread(
										new Runnable() {
											public void run() {
												if (talkButton != null) {
													talkButton.setEnabled(true);
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
														talkButton.setAlpha((float)1);
												}
											}
										});
							}
						}
						// Talk that was interrupted by a restart resumes on the new stream.
						if (restartTalk){
							try{
								startTalk(application.getHTTPProtocol() + application.getCurrentIP() + "/talk?camera=" + URLEncoder.encode(myCamera,"UTF-8") + "&session=" + application.getCurrentSession());
								restartTalk = false;
							} catch (Exception e){
							
							}
						}

					}
					if (BlueIris.DEBUG_NOCAM)
						Log.d("V1", "finished with first time");
					while (!this.isCancelled() && stop == false) {
						// The loop runs while the application still uses the address the stream
						// started with.
						if (application.getCurrentIP().equals(theIP)) {
							// Each packet starts with a four-byte tag; fewer bytes mean the stream
							// ended, which asks for a restart.
							int thereBytes = bis.read(headerNew, 0, 4);
							if (thereBytes >= 4) {
								String headBytes = new String( headerNew, "UTF8" );
								if (BlueIris.DEBUG_NOCAM)
									Log.d("V1", headBytes);
								if (headBytes != null
										&& headBytes.toLowerCase().contains("blue")) {
									byte[] statusBytes = new byte[1];
									byte[] statusSliderBytes = new byte[2];
									byte[] timeBytes = new byte[4];
									bis.read(statusBytes, 0, 1);
									int statusCount = statusBytes[0] & 0xFF;
									if (BlueIris.DEBUG)
										Log.d("V1", "status=" + statusCount);

									// Status 0 is a video packet: 2-byte big-endian slider
									// position, 4-byte big-endian frame time, in playback an
									// 8-byte little-endian UTC time, 4-byte big-endian length,
									// then the frame data.
									if (statusCount == 0) {
										bis.read(statusSliderBytes, 0, 2);
										final int myStatusPosition = ((statusSliderBytes[0] & 0xFF) << 8)
												| (statusSliderBytes[1] & 0xFF);
										if (!isLive) {
											getActivity().runOnUiThread(
													new Runnable() {
														public void run() {
															mySeekbar
																	.setProgress(myStatusPosition);
														}
													}
											);
										}
										bis.read(timeBytes, 0, 4);
										if (!isLive){
											byte[] utcBytes = new byte[8];
											bis.read(utcBytes, 0, 8);
											utctime = getLong(utcBytes);
											if (BlueIris.DEBUG)
												Log.d("V1", "utctime=" + utctime);
											if (getActivity() != null) {
												getActivity().runOnUiThread(
														new Runnable() {
															public void run() {
																try {
																	if (utctime == 0) {
																		if (timeCode != null)
																			timeCode.setVisibility(View.GONE);
																	} else {
																		timeCode.setVisibility(View.VISIBLE);
																		if (!DateFormat
																				.is24HourFormat(getActivity())) {
																			timeCode.setText(application.getDate(utctime,
																					"MM/dd/yyyy hh:mm:ss.SSS aaa z"));
																		} else {
																			timeCode.setText(application.getDate(utctime,
																					"MM/dd/yyyy HH:mm:ss.SSS z"));
																		}
																	}
																} catch (Exception e) {
																}
															}
														}
												);
											}
										}
										if (updateAlertNumber)
											findAlertNumber(Math.round(utctime/1000));
										byte[] sizeBytes = new byte[4];
										bis.read(sizeBytes, 0, 4);
										int length = ((sizeBytes[0] & 0xFF) << 24)
												| ((sizeBytes[1] & 0xFF) << 16)
												| ((sizeBytes[2] & 0xFF) << 8)
												| (sizeBytes[3] & 0xFF);
										frametime = ((timeBytes[0] & 0xFF) << 24)
												| ((timeBytes[1] & 0xFF) << 16)
												| ((timeBytes[2] & 0xFF) << 8)
												| (timeBytes[3] & 0xFF);
										// Pacing: the first frame sets the base, and a frame whose
										// time is ahead of the wall clock waits; with frame times
										// 500 apart and 300 ms elapsed it sleeps 200 ms, then
										// moves the base to this frame and dateStart forward by
										// 500.
										dateNow = System.currentTimeMillis();
										if (timeBase == 0) {
											timeBase = frametime;
											dateStart = dateNow;
										} else {
											int timeInterval = frametime - timeBase;
											int timeRequest = (int) (dateNow - dateStart);
											if (timeRequest < timeInterval) {
												Thread.sleep((int) Math
														.floor(timeInterval
																- timeRequest));
												timeBase = frametime;
												dateStart += timeInterval;
											}
										}
										if (BlueIris.DEBUG)
											Log.d("V1", "length of video frame="
													+ length);
										oStream = new ByteArrayOutputStream();
										int offsetMe_Last = 0, offsetMe_Next = 0, offsetMe = 0;
										Boolean skip = false;
										if (maxFrameSize < length) {
											maxFrameSize = length;
										}
										byte[] frameByte = new byte[length];
										offsetMe_Last = 0;
										offsetMe_Next = length;
										// Reads until the whole frame is in or the stream ends; a
										// short frame is still decoded.
										while (oStream.size() < length) {
											offsetMe = bis.read(frameByte, offsetMe_Last, offsetMe_Next - offsetMe_Last);
											if (offsetMe < 0)
												break;
											oStream.write(frameByte, offsetMe_Last, offsetMe);
											offsetMe_Last += offsetMe;
										}
										if (!skip && !this.isCancelled()) {
											if (BlueIris.DEBUG)
												Log.d("V1", "before process");
											if (bitmapBuffer != null) {
												try {
													// Decoding is skipped once the task is cancelled,
													// since teardown may be dropping the buffers.
													if (!skip && !this.isCancelled()) {
														processFrame(block,oStream.toByteArray(),oStream.size(),bitmapBuffer.asIntBuffer(),(byte) 0);
													}
												} catch (Error e) {
													e.printStackTrace();
												}
											}
											if (BlueIris.DEBUG)
												Log.d("V1", "after process");
											if (bitmapBuffer != null && bitmapImage != null && !bitmapImage.isRecycled()) {
												if (BlueIris.DEBUG)
													Log.d("V1", "start copy buffer");
												bitmapImage.copyPixelsFromBuffer(bitmapBuffer);
												// While casting, frames are not shown locally; the
												// placeholder image stays and the cast session gets
												// the stream URL if it changed.
												if (ucon != null && application.getCastingFlag()
														&& ((BlueIrisActivity) getActivity()).mCastManager != null
														&& ((BlueIrisActivity) getActivity()).mCastManager.isConnected()) {
													getActivity().runOnUiThread(
															new Runnable() {
																public void run() {
																	if (!isLive
																			|| !application
																			.getStreamingFlag()
																			|| (ucon != null && !application
																			.getStreamingURL()
																			.equals(ucon
																					.getURL()
																					.toExternalForm()))) {
																		application.castImage(
																				ucon.getURL().toExternalForm(),
																					frametime, myPosition
																				+ (marker * 100));
																	}

																	try {
																		if (imageView != null) {
																			LinearLayout mProgress = (LinearLayout) thisView.findViewById(R.id.progressContainer);
																			TextView mText = (TextView) thisView.findViewById(R.id.LoadingText);
																			if (mText != null) {
																				mText.setVisibility(View.GONE);
																				if (timeCode!=null)
																					timeCode.setVisibility(View.VISIBLE);
																			}
																			if (mProgress != null)
																				mProgress.setVisibility(View.GONE);
																			imageView.setImageResource(R.drawable.chromecast_background);
																			if (imageView.getVisibility() == View.GONE)
																				imageView.setVisibility(View.VISIBLE);
																		}
																	} catch (Exception e) {

																	}
																}
															}
													);
												} else {
													// Not casting any more, so the flag is cleared and
													// the frame shown.
													application.setCastingFlag(false);
													if (bitmapImage == null){
														if (BlueIris.DEBUG)
															Log.d("V1","bitmapImage is null");
													}
													getActivity().runOnUiThread(
															new Runnable() {
																public void run() {
																	if (BlueIris.DEBUG)
																		Log.d("V1", "trying to set bitmap");
																	imageView.setImageBitmap(bitmapImage);
																	imageView.mode = 1;
																}
															}
													);
													if (recording
															&& yuvIplimage != null) {
														try {
															// Recorder timestamps are microseconds since
															// startTime and only move forward: 2.5 s after the
															// start gives 2,500,000.
															long t = 1000 * (System.currentTimeMillis() - startTime);
															if (t > ffmpegrecorder
																	.getTimestamp()) {
																ffmpegrecorder.setTimestamp(t);
															}
															if (recording == true) {
																// The frame's pixels are copied into the Frame's
																// first image buffer and recorded, using the same
																// four-byte layout as bitmapImage.
																ByteBuffer buffer = ByteBuffer.allocate(bitmapImage.getByteCount());
																bitmapImage.copyPixelsToBuffer(buffer);
																byte[] array = buffer
																		.array();
																((ByteBuffer) yuvIplimage2.image[0]
																		.position(0))
																		.put(array);
																ffmpegrecorder
																		.record(yuvIplimage2);
															}
														} catch (Exception e) {
															Log.v("V1", String.valueOf(e.getMessage()));
															e.printStackTrace();
														}
													}

													if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB
															|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1
															|| Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
														myCanvas.drawBitmap(bitmapImage, 0f, 0f, null);
													}
													// Message 0 makes MainHandler invalidate the image
													// view on the UI thread.
													Message m = new Message();
													m.what = 0;
													mHandler.sendMessage(m);
												}
												// The buffer is cleared so the next frame is written
												// from position 0.
												bitmapBuffer.clear();
											}
											if (marker != 0) {
												restartFlag = false;
											}

										} else {
											Log.d("V1", "not making a frame");
										}
										// A quick-stop request ends after one frame with no
										// restart.
										if (params[1].equals("true")) {
											stop = true;
											restartFlag = false;
										}
										oStream.close();
										// The application's last-response time is updated after
										// each packet, video, audio or status.
										application.dateServerResponse = System.currentTimeMillis();
									} else if (statusCount == 1) {
										bis.read(timeBytes, 0, 4);
										packetSize = ((timeBytes[0] & 0xFF) << 24)
												| ((timeBytes[1] & 0xFF) << 16)
												| ((timeBytes[2] & 0xFF) << 8)
												| (timeBytes[3] & 0xFF);
										oStream = new ByteArrayOutputStream();
										int offsetMeLast = 0, offsetMeNext = 0, offsetMe = 0;
										offsetMeNext = packetSize;
										byte[] frameByteAudio = new byte[packetSize];
										offsetMeLast = 0;
										while (oStream.size() < packetSize) {
											offsetMe = bis.read(frameByteAudio,
													offsetMeLast, offsetMeNext
															- offsetMeLast);
											if (offsetMe < 0)
												break;
											oStream.write(frameByteAudio,
													offsetMeLast, offsetMe);
											offsetMeLast += offsetMe;
										}
										// The output buffer is reallocated only when the packet
										// size changes.
										if (packetSize != lastPacketSize) {
											bitmapBufferAudio = ByteBuffer
													.allocateDirect(packetSize * 2);
										}
										lastPacketSize = packetSize;
										if (!this.isCancelled()) {
											try {
												processFrameAudio(
														block,
														oStream.toByteArray(),
														oStream.size(),
														bitmapBufferAudio,
														(byte) 0,
														squelch
														);
											} catch (Error e) {
												e.printStackTrace();
											}
											if (bitmapBufferAudio != null) {
												// Each decoded audio packet goes to the bound
												// service as a new array twice the packet size.
												music = new byte[packetSize * 2];
												bitmapBufferAudio.get(music, 0,music.length);
												backgroundAudio.sendAudio(music);
												bitmapBufferAudio.clear();
											}
										}
										oStream.close();
										application.dateServerResponse = System.currentTimeMillis();
									} else if (statusCount == 2) {
										byte[] statii = new byte[23];
										bis.read(statii, 0, 23);
										Bundle b = new Bundle();
										b.putInt("bRec", statii[1]);
										b.putInt("bMotion", statii[2]);
										b.putInt("bCheckFPS", statii[3]);
										b.putInt("bTriggered", statii[4]);
										b.putInt("bSignalLost", statii[5]);
										b.putInt("bPushError", statii[6]);
										b.putInt("bFlashError", statii[7]);
										Boolean vOut = (statii[8] != 0);
										// The recording icon changes only when the reported
										// manual-recording state differs from forceMovie.
										if (vOut != forceMovie.booleanValue()) {
											forceMovie = vOut;
											if (getActivity() != null) {
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														if (forceMovie)
															stripButton.setBackgroundResource(R.drawable.strip1);
														else
															stripButton.setBackgroundResource(R.drawable.strip);
													}
												});
											}
										}
										b.putInt("bPause", statii[20]);

										Message m = new Message();
										m.what = 1;
										m.setData(b);
										mHandler.sendMessage(m);
										application.dateServerResponse = System.currentTimeMillis();
									} else {
										stop = true;
										restartFlag = false;
										myPosition = 0;
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												playButton.setBackgroundResource(R.drawable.play2);
											}
										});
									}
								} else {
									// A packet with an unknown tag is not resynchronised; the loop
									// reads the next four bytes as a tag, and ongoing talk is
									// marked for restart.
									if (isTalking == true) {
										restartTalk = true;
									}
								}
							} else {
								if (BlueIris.DEBUG_NOCAM)
									Log.d("V1", "not enough header");
								if (isTalking == true) {
									restartTalk = true;
								}
								restartFlag = true;
								break;
							}
						} else {
							if (BlueIris.DEBUG_NOCAM) {
								Log.d("V1", "theIP = " + theIP);
								Log.d("V1", "application.getCurrentIP() = "	+ application.getCurrentIP());
							}
							if (isTalking == true) {
								restartTalk = true;
							}
							// An address change restarts the stream from position 0.
							restartFlag = true;
							myPosition = 0;
							break;
						}
					}
					// A short pause before closing the stream at the end of the loop.
					Thread.sleep((int) Math.floor(1000.0 / 60));
					bis.close();
				}
			} catch (SocketException e) {
				killBIS();
				restartFlag = true;
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (IOException e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (Exception e) {
				e.printStackTrace();
				killBIS();
				restartFlag = true;
			} catch (OutOfMemoryError o) {
				o.printStackTrace();
				killBIS();
				restartFlag = true;
			}
			if (s != null){
				s.close();
			}
			// The field is cleared before returning so startPreview can start the next stream,
			// even before the result is delivered.
			CameraThread = null;
			return restartFlag;
		}

		@Override
		protected void onPostExecute(final Boolean restartFlag)
		{
			if (restartFlag != null) {
				// stopCamera finds the field already null and runs stopCamera2 at once, restarting
				// or stopping as the result says.
				stopCamera(restartFlag);
			}
		}
	}

	/**
	 * Records microphone audio while talking and turns each read into a mu-law buffer in
	 * talk_output for TransmitAudio. A server talk rate other than defaultHz goes through the
	 * native resampler first.
	 */
	private class TalkThread extends AsyncTask<String, Void, Boolean> {

		private BufferedOutputStream bos;

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean stop = false;
			Boolean restartFlag = true;
			try {
				// The recorder was built by CameraThread, so talking needs a stream to have
				// started.
				recorder.startRecording();
				if (sampleRate != defaultHz) {
					if (BlueIris.DEBUG_TALK)Log.d("V1", "init ffmpeg talk");
					if (BlueIris.DEBUG_TALK)Log.d("V1", "sampleRate=" + sampleRate);
				} else {
					if (BlueIris.DEBUG_TALK)Log.d("V1", "not using ffmpeg");
				}
				myBuffer = new byte[oneMeg];
				int bytesRead = 0;
				int leftoverBytes = 0;
				// The resampler's output buffer holds sampleRate bytes.
				bufferTalk_fromFFMPEG = ByteBuffer.allocateDirect(sampleRate);
				while (!isCancelled() && !stop) {
					bytesRead = recorder.read(myBuffer, 0, oneMeg);
					if (bytesRead > 0) {
						if (sampleRate != defaultHz) {
							if (BlueIris.DEBUG_TALK)Log.d("V1", "start of loop - using ffmpeg");
							String verToCheck = System
									.getProperty("java.vm.version");
							verToCheck.compareTo("2.0.0");

							// room for the bytes left over from the previous frame plus the new read
							bufferTalk_toFFMPEG = ByteBuffer
									.allocate(leftoverBytes + oneMeg);
							if (BlueIris.DEBUG_TALK)Log.d("V1",
									"(oneMeg + leftoverBytes) - "
											+ (leftoverBytes + oneMeg));

							if (leftoverBytes == 0) {
								if (BlueIris.DEBUG_TALK)Log.d("V1",
										"bufferTalk_toFFMPEG.length = "
												+ bufferTalk_toFFMPEG.array().length);
								if (BlueIris.DEBUG_TALK)Log.d("V1", "myBuffer.length = "
										+ myBuffer.length);
								if (bufferTalk_toFFMPEG != null && myBuffer != null)
									bufferTalk_toFFMPEG.put(myBuffer);
							} else {
								if (BlueIris.DEBUG_TALK)Log.d("V1",
										"bufferTalk_toFFMPEG.length = "
												+ bufferTalk_toFFMPEG.array().length);
								if (BlueIris.DEBUG_TALK)Log.d("V1", "myBuffer.length = "
										+ myBuffer.length);
								if (bufferTalk_toFFMPEG != null
										&& bufferTalk_Leftovers != null
										&& myBuffer != null) {
									bufferTalk_toFFMPEG
											.put(bufferTalk_Leftovers.array());
									bufferTalk_toFFMPEG.put(myBuffer);
								}
								bufferTalk_Leftovers = null;
							}
							if (!isCancelled()) {
								try {
									if (block != 0) {

										// resample the input; returns samples consumed and samples output
										int[] vals = processFrameTalk(
												block,
												bufferTalk_toFFMPEG.array(),
												sampleRate,
												bufferTalk_fromFFMPEG,
												bufferTalk_toFFMPEG.array().length);

										int processedSamples = vals[0];
										int sizeInSamples = vals[1];

										// Samples are 16-bit, so counts double into bytes; 500
										// samples consumed from 1024 input bytes leaves 24 bytes
										// for the next round.
										int bytesConsumed = 2 * processedSamples;
										int bytesOutputed = (2 * sizeInSamples);

										if (BlueIris.DEBUG_TALK)Log.d("V1", processedSamples
												+ " --> " + sizeInSamples);
										if (BlueIris.DEBUG_TALK)Log.d("V1", "bytesConsumed="
												+ bytesConsumed);
										leftoverBytes = (leftoverBytes + oneMeg)
												- bytesConsumed;
										if (BlueIris.DEBUG_TALK)Log.d("V1", "leftoverBytes="
												+ leftoverBytes);
										bufferTalk_Leftovers = ByteBuffer
												.allocate(leftoverBytes);
										bufferTalk_Leftovers
												.put(bufferTalk_toFFMPEG
														.array(), bytesConsumed,
														leftoverBytes);
										byte[] buffer_sampled = new byte[(bytesOutputed)];
										// Mu-law uses one byte per 16-bit sample, so 800 output
										// bytes encode to 400.
										byte[] encoded = new byte[buffer_sampled.length / 2];

										bufferTalk_fromFFMPEG.get(buffer_sampled);
										if (BlueIris.DEBUG_TALK)Log.d("V1", "buffer_sampled  - "
												+ buffer_sampled.length);
										bufferTalk_fromFFMPEG.clear();
										bufferTalk_toFFMPEG.clear();
										bufferTalk_toFFMPEG = null;

										InputStream is = new ByteArrayInputStream(
												buffer_sampled); // the
																	// encoder
																	// makes it
																	// 8-bit
																	// mulaw

										UlawEncoderInputStream ulawIS = new UlawEncoderInputStream(
												is, defaultHz);

										ulawIS.read(encoded);
										ulawIS.close();
										// talk_output is replaced even if TransmitAudio has not
										// taken the previous buffer, so a slow sender drops older
										// audio.
										talk_output = encoded;
										writeFlag = true;
										if (BlueIris.DEBUG_TALK)Log.d("V1", "end of loop - using ffmpeg");
									} // if block!=0
								} catch (Exception e) {
									e.printStackTrace();
								} catch (Error er) {
									er.printStackTrace();
								}
							}
						} else {
							if (BlueIris.DEBUG_TALK)Log.d("V1","start of loop - not using ffmpeg");
							if (!isCancelled()) {
								// Without resampling, the encoded buffer is half the bytes
								// actually read.
								byte[] encoded = new byte[bytesRead / 2];
								try {

									InputStream is = new ByteArrayInputStream(
											myBuffer); // the encoder makes it
														// 8-bit mulaw

									UlawEncoderInputStream ulawIS = new UlawEncoderInputStream(
											is, defaultHz);

									ulawIS.read(encoded);
									ulawIS.close();
									talk_output = encoded;
									writeFlag = true;
									if (BlueIris.DEBUG_TALK)Log.d("V1", "end of loop - not using ffmpeg");
								} catch (Exception e) {
								}
								writeFlag = true;
							}
						}
					}

				}
				myBuffer = null;
			} catch (Exception io) {
				io.printStackTrace();
			} catch (OutOfMemoryError out) {
				out.printStackTrace();
			} finally {
				// The microphone is stopped however the loop ends.
				if (recorder != null) {
					try {
						recorder.stop();
					} catch (Exception e) {
					}
				}
			}
			// The field is cleared only if it still refers to this task, so a newer talk task is
			// kept.
			if (TalkThread == this) {
				TalkThread = null;
			}
			return restartFlag;
		}

		protected void onPostExecute(Boolean restartFlag) {
			// When the loop ends while still marked talking, talk is switched off and the button
			// reset.
			if (isTalking) {
				isTalking = !isTalking;
				stopTalk();
				talkButton.setBackgroundResource(R.drawable.talk);
			}
		}
	}
	
	final private class GestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/**
		 * A fling counts as a swipe only after more than 100 px of travel along its main axis at
		 * more than 1000 px per second.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 1000;
		

		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap on unzoomed playback with controls hidden shows or hides just the seek
			// bar.
			if (imageView.saveScale == 1f && !isLive) {
				if (!controlsVisible) {
					if (seekbarVisible) {
						seekbarVisible = false;
						seekbarLayout.setVisibility(View.GONE);
					} else {
						seekbarVisible = true;
						seekbarLayout.setVisibility(View.VISIBLE);
					}
				}
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap on a zoomed image returns to scale 1; otherwise it toggles the other
			// pane and the controls.
			if (imageView.saveScale != 1f) {
				imageView.saveScale = 1f;

				imageView.matrix.postScale(imageView.saveScale,
						imageView.saveScale, imageView.viewWidth / 2,
						imageView.viewHeight / 2);
				imageView.requestLayout();
			} else {
				// In two-pane mode a visible content pane is hidden, and one hidden by this
				// gesture is shown again.
				if (((BlueIrisActivity) getActivity())
						.isTwoPane()) {
					if (((BlueIrisActivity) getActivity())
							.isTwoPaneContentVisible()) {
						((BlueIrisActivity) getActivity())
								.toggleTwoPane();
						hidTwoPane = true;
					} else if (hidTwoPane) {
						((BlueIrisActivity) getActivity())
								.toggleTwoPane();
						hidTwoPane = false;
					}
				}
				if (controlsVisible) {
					if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity) getActivity())
								.getSupportActionBar().hide();
					}
					controlsVisible = false;
					seekbarVisible = false;
					controlLayout.setVisibility(View.GONE);
					if (!isLive)
						seekbarLayout.setVisibility(View.GONE);
				} else {
					if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity) getActivity())
								.getSupportActionBar().show();
					}

					controlsVisible = true;
					seekbarVisible = false;
					controlLayout.setVisibility(View.VISIBLE);
					if (!isLive)
						seekbarLayout.setVisibility(View.VISIBLE);
				}
			}
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;

			try {

				if (imageView.saveScale == 1f) {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// The larger of the horizontal and vertical movement decides the swipe
					// direction: dx -300, dy 50 at -1500 px/s is a left swipe.
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD
								&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								// From an alert list horizontal swipes skip to the next or
								// previous alert with a different clip; otherwise they step
								// normally.
								if (fromAlertList) {
									onSwipeRight(true);
								} else {
									onSwipeRight(false);
								}
							} else {
								if (fromAlertList) {
									onSwipeLeft(true);
								} else {
									onSwipeLeft(false);
								}
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD
								&& Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								// A two-finger downward fling is ignored, so PTZ zoom gestures do
								// not leave the camera.
								if (!twoFinger) {
									onSwipeBottom();
								}
							} else {
								// length() counts keys, so any cached alert object goes straight
								// to onSwipeTop; an empty one triggers a fetch that calls
								// onSwipeTop when done.
								if(application.getAllAlerts().length() > 0 ){
									onSwipeTop();
								}else{
									loadData();
								}
							}
						}
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

			return result;
		}
	}

	/**
	 * Posts talk audio to the server over one long-lived HTTP request, writing each talk_output
	 * buffer once as TalkThread produces it, until requestStop.
	 */
	class TransmitAudio extends Thread
	{
		private volatile boolean stopRequested = false;
		private volatile String myURL;

		public TransmitAudio(String url)
		{
			myURL = url;
		}

		@Override
		public void run()
		{
			// Maximum priority keeps audio writing ahead of other work.
			setPriority(Thread.MAX_PRIORITY);
			HttpURLConnection connection = null;

			try {

				URL url = new URL(myURL);

				if (url.getProtocol().toLowerCase().equals("https")) {
					BlueIris.usePlatformTrustManagers();
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					https.setHostnameVerifier(BlueIris.PLATFORM_HOSTNAME_VERIFIER);
					connection = https;
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("User-Agent", "Blue Iris");

				// to make the connection as big as possible
				connection.setRequestProperty("Content-Length", String.valueOf(Integer.MAX_VALUE));
				connection.setDoOutput(true);
				// Fixed-length streaming sends the body as it is written instead of buffering it
				// all first.
				connection.setFixedLengthStreamingMode(Integer.MAX_VALUE);

				BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());

				// The checksum is computed only for debug logging of each buffer.
				Checksum checksum = new Adler32();

				// send each pending audio buffer until a stop is requested
				while (!stopRequested) {

					if (talk_output != null && writeFlag) {

						if (BlueIris.DEBUG_TALK) {
							Log.d("V1", "talk_output  - " + talk_output.length);
						}

						// The buffer is copied and the field nulled, so each buffer is written
						// once and TalkThread can store the next one.
						byte[] output = talk_output.clone();
						talk_output = null;

						if (BlueIris.DEBUG_TALK) {
							checksum.reset();
							checksum.update(output, 0, output.length);
							Log.d("V1", "checksum = " + checksum.getValue());
						}

						bos.write(output, 0, output.length);

						if (BlueIris.DEBUG_TALK) {
							Log.d("V1", "sent talk_output to " + url.toString());
						}
						writeFlag = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (isTalking) {
					isTalking = !isTalking;
					stopTalk();
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								talkButton.setBackgroundResource(R.drawable.talk);
							}
						});
					}
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// The field is cleared only if it still refers to this transmitter, so a newer one is
			// kept.
			if (myTalk == this) {
				myTalk = null;
			}
		}

		public synchronized void requestStop()
		{
			// The flag is volatile, so the loop in run sees it on its next pass.
			stopRequested = true;
		}
	}

	/**
	 * Runs UI updates from the stream thread. Message 0 redraws the image; message 1 carries
	 * status flags in a Bundle and updates the record, motion, alert and caution icons.
	 */
	private static class MainHandler extends Handler
	{

		private final WeakReference<CameraPreviewFragment> mTarget;

		MainHandler(final CameraPreviewFragment target)
		{
			mTarget = new WeakReference<CameraPreviewFragment>(target);
		}

		@Override
		public void handleMessage(final Message msg)
		{

			CameraPreviewFragment target = mTarget.get();

			if (msg != null && target != null) {

				switch (msg.what) {
					case 0:
						if (target.imageView != null) {
							target.imageView.invalidate();
						}
						break;

					case 1:

						try {

							final Bundle status = msg.getData();
							final int bRec = status.getInt("bRec");
							final int bPause = status.getInt("bPause");
							final int bMotion = status.getInt("bMotion");
							final int bTriggered = status.getInt("bTriggered");
							final int bSignalLost = status.getInt("bSignalLost");
							final int bPushError = status.getInt("bPushError");
							final int bFlashError = status.getInt("bFlashError");
							final int bCheckFPS = status.getInt("bCheckFPS");

							// A recording camera shows the red circle; otherwise a paused one
							// shows the yellow circle, and neither clears it.
							if (bRec == 1) {
								((ImageView) target.thisView.findViewById(R.id.circle)).setImageResource(R.drawable.redcircle);
							} else {
								if (bPause != 0) {
									((ImageView) target.thisView.findViewById(R.id.circle)).setImageResource(R.drawable.yellowcircle);
								} else {
									((ImageView) target.thisView.findViewById(R.id.circle)).setImageBitmap(null);
								}
							}

							if (bMotion == 1) {
								((ImageView) target.thisView.findViewById(R.id.motion)).setImageResource(R.drawable.motion);
							} else {
								((ImageView) target.thisView.findViewById(R.id.motion)).setImageBitmap(null);
							}

							// A triggered status shows the alert icon and reloads the menu's alert
							// data once, until a status without the trigger resets alertTrigger.
							if (bTriggered == 1) {
								((ImageView) target.thisView.findViewById(R.id.alert)).setImageResource(R.drawable.alert);
								final MenuFragment viewer = (MenuFragment) ((BlueIrisActivity) target.getActivity()).getSupportFragmentManager().findFragmentById(R.id.menu_frame);
								if (viewer != null && !target.alertTrigger) {
									target.alertTrigger = true;
									viewer.loadAlertData();
								}
							} else {
								target.alertTrigger = false;
								((ImageView) target.thisView.findViewById(R.id.alert)).setImageBitmap(null);
							}

							// The caution icon shows when any of signal lost, push error, flash
							// error or FPS check is set.
							if (bSignalLost == 1 || bPushError == 1 || bFlashError == 1 || bCheckFPS == 1) {
								((ImageView) target.thisView.findViewById(R.id.caution)).setImageResource(R.drawable.caution);
							} else {
								((ImageView) target.thisView.findViewById(R.id.caution)).setImageBitmap(null);
							}

							if (bPause != 0) {
							}

							break;

						} catch (OutOfMemoryError e) {
							Toast.makeText(target.getActivity(), "Unable to access network.  Please retry.", Toast.LENGTH_LONG).show();
							((BlueIrisActivity) target.getActivity()).onBackPressed();

						} catch (Exception e) {

						}

					default:

						break;
				}
			}
			// Every message is passed to Handler's default handling after the switch.
			super.handleMessage(msg);
		}
	}

}
