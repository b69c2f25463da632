package com.galsaro.blueiris.library;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import java.net.URLEncoder;
import org.json.JSONObject;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private String myCamera;
    private CallJSON CallJSON = null;
    private Vibrator myVib = null;
    Boolean longPress = false;
    private Boolean isTalking = false;
    private Boolean isAutoStep = false;
    private Button talkButton;
    long talkStart = 0;
    int downDirection = -1;
    String myCameraISO;

    /**
     * Handles press and release for the PTZ and talk buttons; direction 999 selects the talk
     * toggle instead of a move.
     */
    private void PTZonTouch(MotionEvent event, int direction, Boolean touchControls, Boolean forceStop)
    {
        // A press always starts an action, while a move event restarts it only with touchControls,
        // so dragging resends the PTZ command and vibrates again.
        if(((event != null) && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)) ||
                ((event != null && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) && touchControls))
        {
            longPress = true;
            if(myVib != null)
                myVib.vibrate(25);
            if(direction == 999)
            {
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
                        // The camera name goes into a query string, so it is URL-encoded.
                        startTalk(application.getHTTPProtocol() + application.getCurrentIP() + "/talk" + "?camera=" + URLEncoder.encode(myCamera, "UTF-8") + "&session=" + application.getCurrentSession());
                        talkButton.setBackgroundResource(R.drawable.talkon);
                    } catch (Exception ex) { ex.printStackTrace(); }
                }
            }
            else
            {
                downDirection = direction;
                JSONObject obj = null;
                // Auto-step sends a single updown 0 command on press and nothing on release; the
                // other mode sends updown 1 and later a matching isUp stop.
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
                        // On API 11 and later this runs on the thread pool, so PTZ requests do not
                        // queue behind other tasks on the default serial executor.
                        if (Build.VERSION.SDK_INT >= 11)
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
                        if (Build.VERSION.SDK_INT >= 11)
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
                    // A press held over 500 ms works as push-to-talk and ends on release; a
                    // shorter tap leaves talk on until the next press.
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
                        obj.put("updown", 1);
                        obj.put("isUp", true);
                        obj.put("button", direction);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    CallJSON = new CallJSON();
                    try {
                        if (Build.VERSION.SDK_INT >= 11)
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

}
