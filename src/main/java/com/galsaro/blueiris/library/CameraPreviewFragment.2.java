package com.galsaro.blueiris.library;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.UnsupportedEncodingException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that shows one camera, or a grid of a group's cameras, as a live stream or in playback.
 * It implements SeekBar.OnSeekBarChangeListener for the playback seek bar. Touches on the image
 * are mapped back to a camera in the group.
 */
public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private TextView timeCode;
    View liveLayout;
    View playLayout;
    private View thisView;
    private Display display;
    private JSONObject cameraList_Selected;

    private JSONArray multiCameraList;
    private JSONObject multiCameraList_Selected;
    private JSONArray groupCameras;
    /**
     * Stays null when the group has no "rects". The long-press handler then falls back to a
     * uniform xsize by ysize grid.
     */
    private JSONArray rectsCameras = null; //to be used to track clicks for different cameras in multi camera view

    private String myCamera;
    String myCameraISO;
    private String myCameraName;
    private String myCameraPath;
    private String myCameraError;
    private String myType;
    private int myCameraColor;

    private boolean statusVisible = true; // should the status bar be shown
    private Vibrator myVib = null;
    private Boolean isLandscape = false;
    Boolean controlsVisible = true;
    int audioFlag = DEFAULT_AUDIO_SETTING;
    LinearLayout controlLayout, seekbarLayout = null;

    Boolean isLive = false;
    private Boolean isEnabled = true;
    private Boolean isOnline = true;
    private Boolean isPTZ = false;
    private Boolean isAudio = false;
    private Boolean isMulti = false;

    Boolean isTwoPane_Camera = false;
    Boolean isTwoPane_Alert = false;

    private SharedPreferences app_preferences;
    private PinchImageView imageView;
    GestureDetector gestureDetector;

    int theWidth = 0;
    int theHeight = 0;

    //double tap
    float senderX, senderY;
    Boolean twoFinger = false;
    Boolean sentFlag = false;
    MotionEvent sender = null;
    Boolean longPress = false;

    //for multi-camera...need to get colors of the camera that was double potted
    Boolean myColorDarkFlag = false;
    int maxWidth = 0;
    int maxHeight = 0;

    /**
     * Read by the audioFlag initializer above. Static fields are set before any instance is built,
     * so that initializer sees 0.
     */
    private static int DEFAULT_AUDIO_SETTING = 0;

    private CallJSON CallJSON;

    /**
     * Chooses the play or live layout, resolves the group for the current camera, and tints the
     * action bar. It then wires touch handling, applies orientation and status-bar rules and
     * starts the stream. Any exception is printed and the rest of the setup is skipped.
     */
    void setUpLayout() {
        try {
            //set up layout based on orientation
            Log.d("V1", "isTwoPane_Alert = " + isTwoPane_Alert);
            Log.d("V1", "isTwoPane_Camera = " + isTwoPane_Camera);
            Log.d("V1", "myType = " + myType);

            // The play layout is used for a two-pane alert or for a "clips" or "alerts" type.
            // Anything else, including a null type, gets the live layout.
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

            imageView = (PinchImageView) thisView.findViewById(R.id.imageview_compontent);

            // In multi view, myCamera names a group. The group is matched on its "optionValue" and
            // its "group" and "rects" strings are parsed.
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
                for (int i = 0; i < multiCameraList.length(); i++) {
                    multiCameraList_Selected = (JSONObject) multiCameraList.getJSONObject(i);
                    if (multiCameraList_Selected.get("optionValue").equals(myCamera)) {
                        String derk = multiCameraList_Selected.getString("group");
                        groupCameras = new JSONArray(derk);
                        if (multiCameraList_Selected.has("rects")) {
                            String derk2 = multiCameraList_Selected.getString("rects");
                            if (BlueIris.DEBUG_TOUCH)
                                Log.d("V1", "rects = " + derk2);
                            rectsCameras = new JSONArray(derk2);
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
                    multiCameraList_Selected = (JSONObject) multiCameraList.getJSONObject(i);
                    // This is a substring test on the group's JSON text, and the first group
                    // containing the id wins. An id that is part of a longer id can therefore
                    // match the wrong group.
                    if (multiCameraList_Selected.getString("group").contains(myCamera)) {
                        // The group found here becomes the application's current multi group, so
                        // going back to multi view shows this camera's group.
                        application.setCurrentMultiGroup(multiCameraList_Selected.getString("optionValue"));
                        String derk = multiCameraList_Selected.getString("group");
                        groupCameras = new JSONArray(derk);
                        if (multiCameraList_Selected.has("rects")) {
                            String derk2 = multiCameraList_Selected.getString("rects");
                            if (BlueIris.DEBUG_TOUCH)
                                Log.d("V1", "rects = " + derk2);
                            rectsCameras = new JSONArray(derk2);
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
                // Perceived brightness with 0.299/0.587/0.114 weights. White (255,255,255) gives
                // 255, so the flag is true. Pure red (255,0,0) gives 76.2, so the flag is false.
                // The flag is true only for bright colors, and a color of 0 leaves it unchanged.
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

                    // A missing "audioFlag" is filled with the default and written back through
                    // replaceSavedCamera at the camera's index. Later loads then find the key.
                    if (cameraList_Selected.has("audioFlag")) {
                        audioFlag = cameraList_Selected.getInt("audioFlag");
                    } else {
                        audioFlag = DEFAULT_AUDIO_SETTING;
                        cameraList_Selected.put("audioFlag", DEFAULT_AUDIO_SETTING);
                        int checker = application.getCameraNumber(cameraList_Selected.getString("optionValue"));
                        application.replaceSavedCamera(cameraList_Selected, checker);
                    }
                }


            //hide nav bar if in landscape mode
            if (!isTwoPane_Camera && !isTwoPane_Alert) {

                // These handlers are attached only outside two-pane mode. In two-pane mode the
                // image has no long-press or drag handling from this fragment.
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // For a single camera at unzoomed scale, a long press starts myDown from
                        // the position of the last ACTION_DOWN. longPress makes ACTION_UP call
                        // myDown again with the release event.
                        if (!isMulti) {
                            if (imageView.saveScale == 1) {
                                imageView.mode = 0;
                                myDown(senderX, senderY, twoFinger, sender);
                                longPress = true;
                            }
                        } else {
                            // In multi view, a long press at unzoomed scale picks the camera under
                            // the finger and switches to it.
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
                                            // extrasY and extrasX turn the stored touch position
                                            // into image-view coordinates. They take off the
                                            // action bar height when controls show and the status
                                            // bar when it shows. In two-pane mode with both panes
                                            // visible they also take off half the display width.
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

                                            // maxWidth and maxHeight end up as the largest right
                                            // and bottom edges over all rects, which is the full
                                            // extent of the layout in rect units.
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

                                            // Rect i belongs to groupCameras entry i, so both
                                            // arrays must stay in the same order and have the same
                                            // length.
                                            for (int i = 0; i < rectsCameras.length(); i++) {
                                                rectsCameras_Each = new JSONArray(rectsCameras.getString(i));

                                                // Each entry is read as left, top, right, bottom.
                                                // Rect.contains includes the left and top edges but
                                                // not the right and bottom, and is false for an
                                                // empty rect.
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
                                                        // myCameraISO is the id used in the "camera" field
                                                        // of the ptz request below.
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
                                                        // Red and blue change places when building
                                                        // myCameraColor. The stored value's red byte becomes
                                                        // blue in the displayed color and its blue byte
                                                        // becomes red.
                                                        myCameraColor = Color.rgb(blue, green, red);

                                                        //0.299 * R + 0.587 * G + 0.114 * B
                                                        Double thisColorNumber = 0.299 * red + 0.587 * green + 0.114 * blue;
                                                        if (thisColorNumber < 128) {
                                                            myColorDarkFlag = false; //not bright color
                                                        } else {
                                                            myColorDarkFlag = true;
                                                        }

                                                        // Unlike setUpLayout, a missing "audioFlag" here
                                                        // only falls back to the default and is not saved.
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

                                                    // Choosing a camera leaves multi view, so the
                                                    // controls and stream set up below are for a single
                                                    // camera.
                                                    isMulti = !isMulti;

                                                    JSONObject inputs = new JSONObject();
                                                    try {
                                                        inputs.put("cmd", "ptz");
                                                        inputs.put("camera", myCameraISO);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    // A fresh CallJSON is built every time because an
                                                    // AsyncTask instance can only be executed once.
                                                    CallJSON = new CallJSON();

                                                    try {
                                                        // From API 11, plain execute() runs tasks one at a
                                                        // time on a shared serial queue. The thread pool
                                                        // lets this request run alongside other tasks.
                                                        if (Build.VERSION.SDK_INT >= 11) {
                                                            CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputs);
                                                        } else {
                                                            CallJSON.execute(inputs);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    //reset the controls and restart the stream on the selected camera
                                                    setUpControls();
                                                    // Controls are rebuilt for the new camera first, and
                                                    // stopCamera(true) then restarts the stream on the
                                                    // selected camera.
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
                                            // Cells are numbered row by row. With origWidth 960
                                            // and xsize 3 each cell is 320 wide, so a touch at x
                                            // 700 with 60 dead space falls in column floor(640 /
                                            // 320) = 2. In row 1 that is position 2 + 1 * 3 = 5.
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
                                                    if (Build.VERSION.SDK_INT >= 11) {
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
                        // Returning false leaves the long press unhandled, so the view's own click
                        // handling on release is not suppressed.
                        return false;
                    }
                });



                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            // Java reads this as (cast manager present and not connected) or
                            // casting flag off. In that case the touch is handled locally and the
                            // casting flag is cleared.
                            if (((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).mCastManager != null && !((BlueIrisActivity) CameraPreviewFragment.this.getActivity()).mCastManager.isConnected() || !application.getCastingFlag()) { //handle the touch locally when not casting
                                application.setCastingFlag(false);

                                if (event != null) {
                                    // The scale and gesture detectors see every event before the
                                    // drag logic, so pinch and double tap work alongside dragging.
                                    if (imageView.mScaleDetector != null) {
                                        imageView.mScaleDetector.onTouchEvent(event); //scale
                                    }
                                    if (gestureDetector != null) { //double tab
                                        gestureDetector.onTouchEvent(event);
                                    }

                                    // getX and getY give the first pointer only, so dragging
                                    // always follows that pointer.
                                    PointF curr = new PointF(event.getX(), event.getY()); //dragging

                                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                        case MotionEvent.ACTION_DOWN: //first finger down only
                                            // The down event and its position are kept for the
                                            // long-press handler, which runs later without the
                                            // event.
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
                                                // getFixDragTrans clamps the move against the view
                                                // size and the scaled image size, and fixTrans then
                                                // keeps the image within bounds.
                                                float fixTransX = imageView.getFixDragTrans(deltaX, imageView.viewWidth, imageView.origWidth * imageView.saveScale);
                                                float fixTransY = imageView.getFixDragTrans(deltaY, imageView.viewHeight, imageView.origHeight * imageView.saveScale);
                                                imageView.matrix.postTranslate(fixTransX, fixTransY);
                                                imageView.fixTrans();
                                                imageView.last.set(curr.x, curr.y);
                                            }
                                            break;

                                        case MotionEvent.ACTION_UP:
                                            // After a long press, the release ends the gesture
                                            // through myDown with the up event. The reset of
                                            // twoFinger, sentFlag and the sender fields below is
                                            // skipped in that case.
                                            if (longPress) {
                                                sender = event;
                                                myDown(senderX, senderY, twoFinger, event);
                                                longPress = false;
                                            } else {
                                                if (imageView.mode == 1) {
                                                    imageView.mode = 0;
                                                    int xDiff = (int) Math.abs(curr.x - imageView.start.x);
                                                    int yDiff = (int) Math.abs(curr.y - imageView.start.y);
                                                    // A release within 3 pixels of the start on both
                                                    // axes counts as a tap and is passed on as a click.
                                                    if (xDiff < 3 && yDiff < 3)
                                                        imageView.performClick();
                                                }
                                                twoFinger = false;
                                                sentFlag = false;
                                                sender = null;
                                                senderX = 0;
                                                senderY = 0;
                                            }
                                            break;

                                        // Lifting any extra finger stops the drag, so the
                                        // remaining finger does not jump the image.
                                        case MotionEvent.ACTION_POINTER_UP:
                                            imageView.mode = 0;
                                            break;

                                        // A second finger starts a new drag from the current point
                                        // and marks the gesture as two-finger for myDown.
                                        case MotionEvent.ACTION_POINTER_DOWN:
                                            twoFinger = true;
                                            imageView.last.set(curr);
                                            imageView.start.set(imageView.last);
                                            imageView.mode = 1;
                                            break;
                                    }
                                    // The matrix is applied and the view redrawn after every
                                    // event, including ones that did not change it.
                                    imageView.setImageMatrix(imageView.matrix);
                                    imageView.invalidate();
                                }
                            }else{ //casting, only pass the event to the gesture detector
                                // While casting, only the gesture detector gets the event. Local
                                // pan and zoom are off, and sender is still updated for the
                                // long-press path.
                                Log.d("V1", "in there");
                                sender = event;
                                if (gestureDetector != null) { //double tab
                                    gestureDetector.onTouchEvent(event);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returning false lets the view's own touch handling run too, and that is
                        // what fires the long-click listener above.
                        return false;
                    }
                });

                //bring on the control and seekbar layout!
                controlLayout = (LinearLayout) thisView.findViewById(R.id.control_layout);
                // Only the play layout has a seek bar and time code. Both stay unset in live mode,
                // so later use of them is guarded by !isLive.
                if (!isLive) {
                    seekbarLayout = (LinearLayout) thisView.findViewById(R.id.seekbar_layout);
                    timeCode = (TextView) thisView.findViewById(R.id.timeCode);
                }

                display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // Landscape on a single-pane screen hides the action bar and controls for a
                // full-size image. controlsVisible then drops the action bar from the touch
                // offsets.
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
                // statusVisible must match the window flag, because the long-press mapping takes
                // off the status bar height only when it is visible.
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
                    // setUpControls has already run, so controlLayout is set before any button is
                    // wired.
                    try {
                        if (myCameraPath != null) {
                            // A path containing ".jpg" starts the camera in its "true" mode; any
                            // other path uses "false". A null path starts nothing.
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
                    // For a disabled or offline camera, the image is revealed only when it is
                    // still hidden. Nothing changes while an alert or clip is already showing.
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
                // In two-pane mode no stream is started here. A hidden image is shown and the
                // loading views are hidden.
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
}
