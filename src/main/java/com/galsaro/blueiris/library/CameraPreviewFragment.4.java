package com.galsaro.blueiris.library;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen view of one camera, either a live stream with PTZ, talk, trigger and settings
 * controls, or recorded playback with seek, speed and marker controls. Button state here follows
 * the camera flags: isLive, isPTZ, isAudio, isMulti and the admin flag.
 */
public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    boolean recording = false;
    private Vibrator myVib = null;
    private Boolean restartTalk = false;
    private SharedPreferences.Editor editor;
    /**
     * audioFlag 1 means sound on and any other value means off. It is persisted per camera under
     * "audioFlag".
     */
    int audioFlag = DEFAULT_AUDIO_SETTING;
    public Boolean isPlaying = true;
    private int myPosition = 0;
    private SeekBar mySeekbar = null;
    Boolean isLive = false;
    private Boolean isTalking = false;
    private Boolean isEnabled = true;
    private Boolean isOnline = true;
    private Boolean isPTZ = false;
    private Boolean isAudio = false;
    private Boolean forceMovie = false;
    private Boolean isMulti = false;
    private Boolean fromAlertList = false;
    private Boolean fromClipList = false;
    private int speedValue = 3;
    private static String[] speedv;
    int marker = 0;
    ArrayList<String> presets = new ArrayList<String>();
    /**
     * squelch is the stored level, from 0 to 10. squelchSelected is the matching dialog index,
     * equal to 10 minus squelch.
     */
    int squelch = 0, squelchSelected = 10, tempPreset;
    private int presetNum;
    private int brightness, contrast, irMode;
    int tempBright, tempContrast;
    private String myType, myCamera, myCameraName, myCameraError;
    String myCameraISO;
    Boolean myColorDarkFlag = false;
    int currentTouch;
    private Button playButton, audioButton, stripButton, talkButton, markerUpButton, markerDownButton, presetButton, brightnessButton, contrastButton, irButton, nearButton, farButton;
    private View thisView;
    boolean pauser = false;
    boolean killCamera = true;
    private Bitmap bitmapImage;
    private CallJSON CallJSON;
    private TextView timeCode;
    private JSONObject cameraList_Selected;
    private PinchImageView imageView;
    /**
     * Status updates are posted through this handler, for example message 1 carries the indicator
     * flags.
     */
    private final Handler mHandler = new MainHandler(this);

    /**
     * Wires every control for the current mode and sets its enabled and dimmed state from the
     * camera flags. thisView must already be inflated. When isLive is true, some views looked up
     * only in playback, such as the seek bar, are not touched.
     */
    private void setUpControls() {

        // The options menu is rebuilt because its items depend on the flags set for this camera.
        getActivity().supportInvalidateOptionsMenu();

        // if offline, blank out the image
        if (!isOnline) {
            imageView.setImageBitmap(null);
            imageView.invalidate();
        } else if (imageView.getVisibility() == View.VISIBLE) {
            try {
                // While a frame is awaited, the loading text and spinner replace the image, and
                // the time code is hidden. Missing views are skipped, and any failure is ignored
                // so the rest of the setup still runs.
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

        // The error line is shown only for a non-null, non-empty myCameraError. Otherwise it is
        // hidden.
        TextView eeyore = (TextView) thisView.findViewById(R.id.error_text);

        if (myCameraError != null && !myCameraError.equals("")) {
            eeyore.setText(myCameraError);
            eeyore.setVisibility(View.VISIBLE);
        } else {
            eeyore.setVisibility(View.GONE);
        }

        // reset all the status flags
        Bundle data = new Bundle();
        // Every indicator is cleared to 0 so nothing stale from the previous camera stays on
        // screen. The handler applies this as message 1 on the main thread.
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

        // The seek bar, play button, speed and marker controls exist only for recorded playback.
        // The talk, PTZ, trigger and settings controls exist only for live view.
        if (!isLive) {
            // add seek bar listener and set its range
            mySeekbar = (SeekBar) thisView.findViewById(R.id.seeker);
            mySeekbar.setOnSeekBarChangeListener(this);
            // Progress is a fraction of the clip in steps of 1/10000. For example, 5000 is the
            // midpoint. The 9950 end check in the play handler depends on this maximum.
            mySeekbar.setMax(10000);
            playButton = (Button) thisView.findViewById(R.id.play_button);
            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if (myVib != null)
                        myVib.vibrate(25);

                    // Play and pause share one button. Its icon always shows the action the next
                    // press will take.
                    if (isPlaying) {
                        playButton.setBackgroundResource(R.drawable.play2);
                        stopCamera(false);
                    } else {
                        playButton.setBackgroundResource(R.drawable.pause2);
                        // The seek bar runs 0 to 10000, so 9950 or more is the last half percent
                        // of the clip. Pressing play from there restarts at position 0 instead of
                        // resuming at the end.
                        if (mySeekbar.getProgress() >= 9950)
                            myPosition = 0;
                        try {
                            // The string "false" is the argument startCamera takes here. The
                            // encoding exception is only logged, leaving the icon already set to
                            // pause.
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
            talkButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The talk button goes through the same touch path as PTZ, using code 999.
                    // Returning true claims the whole gesture, so the release event reaches the
                    // same listener.
                    currentTouch = 999;
                    PTZonTouch(event, currentTouch, false, false);
                    return true;
                }
            });
        }

        audioButton = (Button) thisView.findViewById(R.id.audio_button);
        audioButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (myVib != null)
                    myVib.vibrate(25);

                if (getActivity() != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.select_squelch));
                    alert.setSingleChoiceItems(R.array.squelch_dialog, squelchSelected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Squelch runs opposite to the list position. Item 0 gives squelch 10
                            // and item 10 gives squelch 0. The index is kept in squelchSelected so
                            // the dialog reopens with it checked, and only the converted value is
                            // saved under "squelch3".
                            squelch = 10 - which;
                            squelchSelected = which;
                            editor.putInt("squelch3", squelch);
                            // commit() writes the preference synchronously before the dialog
                            // closes.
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
                    if (isTalking) {
                        // If talk is active when audio is toggled, restartTalk records that talk
                        // must be resumed.
                        restartTalk = true;
                    }
                    // audioFlag 1 means sound on and any other value means off. A click always
                    // leaves it at exactly 0 or 1.
                    if (audioFlag == 1) {
                        audioFlag = 0;
                        audioButton.setBackgroundResource(R.drawable.nosound);
                        // When muting, the muting state is reset before background audio stops.
                        resetMuting();
                        stopBGAudio();
                    } else {
                        audioFlag = 1;
                        audioButton.setBackgroundResource(R.drawable.sound);
                        startBGAudio();
                    }

                    // The new audio state is written into the saved camera entry. That entry is
                    // located by its "optionValue", so the choice survives reopening this camera.
                    cameraList_Selected.put("audioFlag", audioFlag);
                    application.replaceSavedCamera(cameraList_Selected, application.getCameraNumber(cameraList_Selected.getString("optionValue")));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // This runs even if toggling or saving failed above, so the stream is always
                // stopped after a mute change.
                stopCamera(true);
            }
        });

        // Audio is offered only for a camera with audio outside multi view. If it was left on,
        // background audio starts immediately.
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
                // Flags are set before leaving for the image viewer. pauser marks the pause as
                // deliberate, and killCamera false keeps the camera.
                pauser = true;
                killCamera = false;

                if (myVib != null)
                    myVib.vibrate(25);

                ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);

                try {
                    File f;
                    // Snapshots go to Pictures/BlueIris. mkdir's result is ignored, since it
                    // returns false when the folder already exists.
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/BlueIris");
                    dir.mkdir();
                    // The file name is the current time in milliseconds, for example
                    // 1700000000000.jpg, so repeated snapshots get distinct names.
                    f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/BlueIris", System.currentTimeMillis() + ".jpg");

                    // A file is written only when a frame has been received. The gallery scan and
                    // the viewer intent run with the same path either way.
                    if (bitmapImage != null) {
                        FileOutputStream out = new FileOutputStream(f);
                        try {
                            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        } finally {
                            out.close();
                        }
                    }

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

                // On live view this button toggles manual recording on the server. The icon is
                // chosen from the current forceMovie before the request is sent.
                if (isLive) {
                    if (!forceMovie)
                        stripButton.setBackgroundResource(R.drawable.strip1);
                    else
                        stripButton.setBackgroundResource(R.drawable.strip);
                    JSONObject command = new JSONObject();
                    try {
                        command.put("cmd", "camconfig");
                        command.put("camera", myCameraISO);
                        // manrec is sent as the opposite of forceMovie. True asks to start manual
                        // recording and false asks to stop.
                        if (forceMovie)
                            command.put("manrec", false);
                        else
                            command.put("manrec", true);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Each command uses a new task, because a task instance can execute only once.
                    // From Honeycomb on, the thread pool lets commands run in parallel rather than
                    // queuing behind other tasks.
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
                    // In playback, recording starts or stops only once a frame exists, and it
                    // follows the recording flag.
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
        // Recording control needs an admin login and a single-camera view. Before Honeycomb there
        // is no setAlpha, so disabled controls are hidden instead of dimmed.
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
                    // speedValue is clamped to 0..6 and used as an index into speedv, so speedv
                    // must hold at least 7 labels. The button is disabled at the limit.
                    if (speedValue > 6) speedValue = 6;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (speedValue == 6)
                                speedUpButton.setEnabled(false);
                            else {
                                speedUpButton.setEnabled(true);
                                speedDownButton.setEnabled(true);
                            }

                            textSpeedValue.setText(speedv[speedValue]);
                        }
                    });
                    // The stream is restarted with the new speed. Passing isPlaying presumably
                    // lets playback resume only if it was running.
                    stopCamera(isPlaying);
                }
            });

            speedDownButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    speedValue--;
                    // The lower limit is 0. For example, from 1 two presses leave speedValue at 0
                    // with the down button disabled.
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

                    // When opened from the alert list, or from the clip list for a non-clip item,
                    // the marker buttons move to the neighbouring item. Otherwise they set a
                    // marker step of +1 or -1 and restart the stream.
                    if (fromAlertList) {
                        onSwipeLeft(false);
                    } else if (!myType.equals("clips") && fromClipList) {
                        onSwipeLeft(false);
                    } else {
                        marker = 1;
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
                        marker = -1;
                        stopCamera(true);
                    }
                }
            });

        } else {
            Button settingsButton = (Button) thisView.findViewById(R.id.tools_button);
            // Settings and trigger need an admin login and a single-camera view. Otherwise they
            // are left without click listeners.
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

                        // Talk is ended before leaving for settings so it does not keep running
                        // behind the new screen.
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
                                // If the saved camera has no "color" entry, the JSONException is
                                // caught and "fontFlag" is left out of the arguments.
                                int red = Color.red(cameraList_Selected.getInt("color"));
                                int green = Color.green(cameraList_Selected.getInt("color"));
                                int blue = Color.blue(cameraList_Selected.getInt("color"));
                                // Weighted luma of the camera colour, from 0 to 255. White
                                // (255,255,255) gives 255 and sets the flag to true. Pure blue
                                // (0,0,255) gives about 29 and sets it to false. The result goes
                                // to the settings screen as "fontFlag".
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

                            // This fragment must be registered under the tag "camera_preview" for
                            // the switch to hide it. The settings screen is added under
                            // "camera_settings".
                            CameraPreviewFragment camera_preview = (CameraPreviewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview");

                            // In two-pane layout only the right pane is replaced. Otherwise the
                            // whole content area is replaced.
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

            Button upleftButton = (Button) thisView.findViewById(R.id.upleft_button);
            // Each PTZ direction button is live only for PTZ cameras. It passes its own code to
            // PTZonTouch, and consuming the touch lets both press and release be handled.
            if (isPTZ) {
                upleftButton.setEnabled(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    upleftButton.setAlpha(1.0f);
                else
                    upleftButton.setVisibility(View.VISIBLE);

                upleftButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The code map used here is: upleft 59, upright 60, downleft 61, downright
                        // 62, up 2, down 3, left 0, right 1, stop 64, zoom in 5, zoom out 6.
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

            presetButton = (Button) thisView.findViewById(R.id.preset_button);
            presetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_preset));
                        // The dialog opens on the last chosen preset. tempPreset changes only when
                        // the user taps an item, so Select without a tap reuses the previous
                        // tempPreset.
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
                                    // Presets are sent as button numbers offset by 101. List index
                                    // 0 becomes button 101 and index 4 becomes 105. The offset
                                    // must match the same sum in the rename and cancel handlers
                                    // below.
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

                                // Renaming needs at least one preset, and tempPreset must index
                                // into presets. Any failure building the dialog is ignored.
                                if (getActivity() != null && presets != null && !presets.isEmpty()) {
                                    try {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        alert.setTitle(getString(R.string.update_preset));
                                        final EditText input = new EditText(getActivity());
                                        alert.setView(input);
                                        input.setText(presets.get(tempPreset));
                                        alert.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The local list is renamed before the command is
                                                // sent. The command carries the new description
                                                // along with the preset's button number.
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
                                        // Cancelling the rename still sends the plain preset
                                        // command, moving to the highlighted preset.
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
                                // Cancel resets the pending choice to the first preset.
                                tempPreset = 0;
                            }
                        });

                        alert.show();
                    }
                }
            });

            // Preset, brightness, contrast, IR and focus dialogs are wired regardless of camera
            // type, but are enabled only for PTZ cameras.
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
                    // The list has 16 entries, 0 to 15, and the current brightness is pre-checked.
                    // That value must stay within 0..15.
                    for (int i = 0; i <= 15; i++) {
                        brightnesses.add(getString(R.string.bright) + " " + i);
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_bright));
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
                                    // Brightness levels 0 to 15 map to buttons 11 to 26. For
                                    // example, level 0 is 11 and level 15 is 26.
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
                                // Cancel marks the pending brightness as unset with -1.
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
                    // The list has 7 entries, 0 to 6, and the current contrast is pre-checked.
                    for (int i = 0; i <= 6; i++) {
                        contrasts.add(getString(R.string.contrast) + " " + i);
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.select_contrast));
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
                                    // Contrast levels 0 to 6 map to buttons 27 to 33. For example,
                                    // level 3 is sent as 30.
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
                                // Cancel marks the pending contrast as unset with -1.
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
            irButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    if (myVib != null)
                        myVib.vibrate(25);

                    Log.d("V1", "irMode=" + irMode);
                    // A long press toggles only between modes 2 and 0. A short press toggles
                    // between 0 and 1, so a short press while in mode 2 goes to 0.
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
                            // IR modes 0, 1 and 2 are sent as buttons 34, 35 and 36.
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

                    // Any non-zero mode, including 2 from a long press, becomes 0. Only mode 0
                    // becomes 1.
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
                        // Near focus is sent as button -1 and far focus as -2, by direct click
                        // rather than press-and-hold.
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

            // Zoom buttons are press-and-hold like the directions, using codes 5 and 6.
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

}
