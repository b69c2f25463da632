/*
 * Shows and edits one camera's configuration. On creation it reads the camera id and display flags
 * from the fragment arguments, swaps the action bar title, disables the slide menu, and sends a
 * camconfig request through the CallJSON background task. The reply's data object goes to
 * setUpView, which sets each toggle, spinner and button from it. setUpView also attaches
 * listeners, and each listener sends a camconfig request carrying only the key it changed. Reads
 * and writes alike go through the shared CallJSON field, so only the newest reply redraws the
 * controls. Leaving the view restores the saved title and re-enables the menu.
 */
package com.galsaro.blueiris.library;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import androidx.core.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Expects its host activity to be a BlueIrisActivity for title and menu changes, and a
 * SlidingFragmentActivity for the home button.
 */
public class CameraSettingsFragment extends BaseFragment {
	
	/**
	 * Title shown before this fragment took over the action bar; onPause and onDestroy put it
	 * back.
	 */
	private CharSequence previewTitle;

	/**
	 * Most recently started request task. Every request overwrites it on the UI thread, and
	 * onPostExecute compares itself against it to decide whether its reply may redraw.
	 */
	private CallJSON CallJSON;

	/**
	 * Enabled state as passed in the arguments, flipped locally by the disable button after each
	 * send; setUpView never reads it from the server reply.
	 */
	private boolean isEnabled;

	private ToggleButton scheduleButton, motionButton, eventButton,
			presetButton, dioButton, objectButton, maskButton, audioTriggerButton;
	private Button pauseButton, resetButton, disableButton, firstViewButton, rebootButton;

	private Spinner alertsDropdown, recordDropdown, highlightDropdown;

	/**
	 * Server pause value from the last reply; any non-zero value makes the pause button show the
	 * unpause label.
	 */
	private int isPaused;

	/**
	 * While true, each flag makes its spinner swallow the next onItemSelected call without
	 * sending. They start true once per fragment instance and are only ever cleared, never set
	 * back to true.
	 */
	private boolean alertsLoad = true, recordLoad = true, highlightLoad = true;

	/**
	 * myCamera is the raw id from the arguments and myCameraName is used only for the title.
	 */
	private String myCamera, myCameraName;
	/**
	 * Camera id re-decoded as ISO-8859-1; this, not myCamera, goes into every request and into the
	 * saved default camera.
	 */
	public String myCameraISO;

	/**
	 * Passed through to changeTitle with each title change.
	 */
	private boolean fontFlag = false;

	/**
	 * Read for the vibrate and brightness options, and written by the first-view button.
	 */
	SharedPreferences app_preferences;

	/**
	 * Stays null unless the vibrate preference is on, so every click handler checks it before
	 * vibrating.
	 */
	private Vibrator myVib = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View thaView = inflater.inflate(R.layout.camera_settings, null);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Vibrates phone during Button Click
		try {

			// The vibrate preference counts as on when unset; full_brightness counts as off.
			if (app_preferences.getBoolean("vibrate", true)) {
				myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			}

			// Overrides Brightness Settings
			if (app_preferences.getBoolean("full_brightness", false)) {
				// The window's attributes are fetched, changed, and passed back through
				// setAttributes, which is what applies the new brightness to the window.
				LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
				getActivity().getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
			// A failure in either preference step is printed, and the view is still built.
			e.printStackTrace();
		}

		// Without arguments the camera fields stay null, and the title becomes the string "null
		// Settings".
		Bundle extras = getArguments();
		if (extras != null) {
			myCamera = extras.getString("camera");
			try {
				// getBytes uses the platform default charset, and the bytes are read back as
				// ISO-8859-1 at one char per byte. With a UTF-8 default, an 'é' (two bytes)
				// becomes two chars. A null 'camera' throws NullPointerException here, which this
				// catch does not cover.
				myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			myCameraName = extras.getString("cameraName");
			// getBoolean yields false for a missing key, so a camera without this argument is
			// shown as disabled.
			isEnabled = extras.getBoolean("enabled");
			fontFlag = extras.getBoolean("fontFlag");
		}
		
		// prepares to change action bar
		previewTitle = ((BlueIrisActivity) getActivity()).getTitle();
		// changes action bar
		((BlueIrisActivity) getActivity()).changeTitle(myCameraName
				+ " Settings", fontFlag);

		scheduleButton = (ToggleButton) thaView.findViewById(R.id.camera_schedule);
		motionButton = (ToggleButton) thaView.findViewById(R.id.motion_sensor);
		eventButton = (ToggleButton) thaView.findViewById(R.id.PTZ_schedule);
		presetButton = (ToggleButton) thaView.findViewById(R.id.PTZ_cycle);
		pauseButton = (Button) thaView.findViewById(R.id.pause_button);
		resetButton = (Button) thaView.findViewById(R.id.reset_button);
		disableButton = (Button) thaView.findViewById(R.id.disable_button);
		rebootButton = (Button) thaView.findViewById(R.id.reboot_button);
		firstViewButton = (Button) thaView.findViewById(R.id.first_view_button);
		dioButton = (ToggleButton) thaView.findViewById(R.id.dio_output1);
		objectButton = (ToggleButton) thaView.findViewById(R.id.object_detect);
		maskButton = (ToggleButton) thaView.findViewById(R.id.mask_hotspot);
		audioTriggerButton = (ToggleButton) thaView.findViewById(R.id.audio_trigger);

		// Each spinner lists a string-array resource; setUpView decides how its positions map to
		// server values.
		alertsDropdown = (Spinner) thaView.findViewById(R.id.camera_alerts_dropdown);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.camera_settings_alerts,
						R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		alertsDropdown.setAdapter(adapter);

		recordDropdown = (Spinner) thaView.findViewById(R.id.camera_record_dropdown);
		ArrayAdapter<CharSequence> recordAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.camera_settings_record,
						R.layout.spinner);
		recordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		recordDropdown.setAdapter(recordAdapter);

		highlightDropdown = (Spinner) thaView.findViewById(R.id.highlight);
		ArrayAdapter<CharSequence> highlightAdapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.camera_settings_highlight,
						R.layout.spinner);
		highlightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		highlightDropdown.setAdapter(highlightAdapter);

		// Requests the camera configuration from the server
		setUpData();
		
		if (getActivity() instanceof BlueIrisActivity) {
			BlueIrisActivity bia = (BlueIrisActivity) getActivity();
			// Disables the slide menu while setting up the configuration
			// settings
			bia.disableMenu();
		}

		// Needed so onCreateOptionsMenu runs and adds the refresh item.
		setHasOptionsMenu(true);
		return thaView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		if (getActivity() instanceof BlueIrisActivity) {
			BlueIrisActivity bia = (BlueIrisActivity) getActivity();
			// Returns to previous title when leaving this view
			bia.changeTitle(previewTitle.toString(), fontFlag);
			// Enables slide menu when leaving the view
			bia.enableMenu();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Returns to previous title when leaving this view
		((BlueIrisActivity) getActivity()).changeTitle(previewTitle.toString(),
				fontFlag);
		super.onDestroy();
	}

	/**
	 * Sends a camconfig request with no setting keys, which only asks for the current config. It
	 * is used at creation and by the refresh item, and its reply reaches setUpView through
	 * CallJSON.onPostExecute.
	 */
	void setUpData() {
		JSONObject request = new JSONObject();
		try {
			request.put("cmd", "camconfig");
			request.put("camera", myCameraISO);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Replacing the field makes any reply still in flight stale.
		CallJSON = new CallJSON();
		try {
			// executeOnExecutor exists only from API 11. The thread pool lets several requests run
			// at once, so replies can arrive in any order; only the reply to the request sent last
			// redraws the view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			} else {
				CallJSON.execute(request);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 0 is what onOptionsItemSelected treats as refresh.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, getString(R.string.refresh)), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn;
		switch (item.getItemId()) {
		// Toggles the sliding menu only while sliding is enabled. onCreateView turns sliding off
		// and onPause turns it back on, and the press is consumed either way.
		case android.R.id.home:
			// Specifies what action to take if the Action Bar button is
			// pressed
			if (((SlidingFragmentActivity) getActivity()).getSlidingMenu()
					.isSlidingEnabled()) {
				((SlidingFragmentActivity) getActivity()).toggle();
			}
			toReturn = true;
			break;
		case 0:
			// Refresh only re-requests the config; the controls change when the reply arrives.
			setUpData();
			toReturn = true;
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}

	/**
	 * Binds every control to a config reply in a fixed order. Each read uses a throwing getter, so
	 * the first missing or mistyped key jumps to the final catch, leaving all later controls unset
	 * and without listeners. It runs again after every newest reply, so each call replaces the
	 * listeners attached by the previous one.
	 */
	public void setUpView(JSONObject response) {
		try {
			// Motion settings sit in the nested setmotion object. audio_trigger, objects, usemask
			// and showmotion are read from it and sent back nested the same way.
			JSONObject set_motion = response.getJSONObject("setmotion");
			// The top-level output flag drives the DIO toggle; flipping it sends cmd, camera and
			// output only.
			dioButton.setChecked(response.getBoolean("output"));
			dioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("output", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			audioTriggerButton.setChecked(set_motion.getBoolean("audio_trigger"));
			audioTriggerButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);

						// Only the changed key goes inside a fresh setmotion object, e.g. {cmd:
						// camconfig, camera: id, setmotion: {audio_trigger: true}}.
						JSONObject setmotion = new JSONObject();
						setmotion.put("audio_trigger", isChecked);

						request.put("setmotion", setmotion);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Same nested pattern as audio_trigger, under the objects key.
			objectButton.setChecked(set_motion.getBoolean("objects"));
			objectButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);

						JSONObject setmotion = new JSONObject();
						setmotion.put("objects", isChecked);

						request.put("setmotion", setmotion);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Same nested pattern, under the usemask key.
			maskButton.setChecked(set_motion.getBoolean("usemask"));
			maskButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);

						JSONObject setmotion = new JSONObject();
						setmotion.put("usemask", isChecked);

						request.put("setmotion", setmotion);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// schedule, motion, ptzcycle and ptzevents are top-level flags, each sent back under
			// the same key it was read from.
			scheduleButton.setChecked(response.getBoolean("schedule"));
			scheduleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("schedule", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			motionButton.setChecked(response.getBoolean("motion"));
			motionButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("motion", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			presetButton.setChecked(response.getBoolean("ptzcycle"));
			presetButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("ptzcycle", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			eventButton.setChecked(response.getBoolean("ptzevents"));
			eventButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("ptzevents", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// alerts is shown at position value plus one, so alerts 2 selects position 3. For -1
			// (position 0) the flag is cleared, and the first onItemSelected after this counts as
			// a user choice and sends. For any other value, that first call is swallowed.
			if (response.getInt("alerts") == -1) {
				alertsLoad = false;
			}
			alertsDropdown.setSelection(response.getInt("alerts") + 1);
			alertsDropdown
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Consumes the single call the flag stands for; every later selection
							// sends.
							if (alertsLoad) {
								alertsLoad = false;
							} else {
								JSONObject request = new JSONObject();
								try {
									request.put("cmd", "camconfig");
									request.put("camera", myCameraISO);
									// Undoes the offset: position 0 sends -1 and position 3 sends
									// 2.
									request.put("alerts", position - 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								CallJSON = new CallJSON();
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
									} else {
										CallJSON.execute(request);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// Same offset and flag rule as alerts: record 1 selects position 2, and position 0
			// sends -1.
			if (response.getInt("record") == -1) {
				recordLoad = false;
			}
			recordDropdown.setSelection(response.getInt("record") + 1);
			recordDropdown
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (recordLoad) {
								recordLoad = false;
							} else {
								JSONObject request = new JSONObject();
								try {
									request.put("cmd", "camconfig");
									request.put("camera", myCameraISO);
									request.put("record", position - 1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								CallJSON = new CallJSON();
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
									} else {
										CallJSON.execute(request);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// showmotion maps straight to the position with no offset, so 0 clears the flag the
			// way -1 does for the other two spinners.
			if (set_motion.getInt("showmotion") == 0) {
				highlightLoad = false;
			}
			highlightDropdown.setSelection(set_motion.getInt("showmotion"));
			highlightDropdown
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (highlightLoad) {
								highlightLoad = false;
							} else {
								JSONObject request = new JSONObject();
								try {
									request.put("cmd", "camconfig");
									request.put("camera", myCameraISO);

									JSONObject setmotion = new JSONObject();
									// Sent nested under setmotion with no offset: position 2 sends
									// showmotion 2.
									setmotion.put("showmotion", position);

									request.put("setmotion", setmotion);
									// Logs the outgoing request under the tag V1.
									Log.d("V1", request.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								CallJSON = new CallJSON();
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
									} else {
										CallJSON.execute(request);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			// Sends reset true. Its reply is a full config like any other, so it redraws the
			// controls if it is the newest.
			resetButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Vibrates phone 25ms if enabled
					if (myVib != null) {
						myVib.vibrate(25);
					}

					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("reset", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Sends reboot true in the same form as reset.
			rebootButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Vibrates phone 25ms if enabled
					if (myVib != null) {
						myVib.vibrate(25);
					}

					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						request.put("reboot", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
						} else {
							CallJSON.execute(request);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Makes no server request. It writes default_activity and this camera's ISO id to the
			// preferences, synchronously through commit.
			firstViewButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Vibrates phone 25ms if enabled
					if (myVib != null) {
						myVib.vibrate(25);
					}

					SharedPreferences.Editor editor = app_preferences.edit();
					editor.putInt("default_activity", 4);
					editor.putString("default_activity_camera", myCameraISO);
					editor.commit();
				}
			});
			// Label and colour show the action a press will take: red Disable while enabled, green
			// Enable while disabled.
			if (isEnabled) {
				disableButton.setText(getString(R.string.disable));
				disableButton.setBackgroundResource(R.drawable.red_button_gradient);
			} else {
				disableButton.setText(getString(R.string.enable));
				disableButton.setBackgroundResource(R.drawable.green_button_gradient);
			}
			disableButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Vibrates phone 25ms if enabled
					if (myVib != null) {
						myVib.vibrate(25);
					}

					JSONObject request = new JSONObject();
					try {
						request.put("cmd", "camconfig");
						request.put("camera", myCameraISO);
						// Sends the opposite of the current local state.
						request.put("enable", !isEnabled);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
							// Plain execute runs this task on AsyncTask's default executor rather
							// than the thread pool used by most other requests here.
							CallJSON.execute(request);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The local state and the label flip as soon as the request is started,
					// without waiting for the reply.
					isEnabled = !isEnabled;
					if (isEnabled) {
						disableButton.setText(getString(R.string.disable));
						disableButton.setBackgroundResource(R.drawable.red_button_gradient);
					} else {
						disableButton.setText(getString(R.string.enable));
						disableButton.setBackgroundResource(R.drawable.green_button_gradient);
					}
				}
			});
			// Any non-zero pause value shows the unpause label; 0 shows pause.
			isPaused = response.getInt("pause");
			if (isPaused != 0) {
				pauseButton.setText(getString(R.string.unpause));
			} else {
				pauseButton.setText(getString(R.string.pause));
			}
			pauseButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Vibrates phone 25ms if enabled
					if (myVib != null) {
						myVib.vibrate(25);
					}

					// Offers the pause_timer choices plus Cancel, and Cancel only dismisses the
					// dialog.
					Builder builder = new Builder(getActivity());
					builder.setTitle(getString(R.string.pause));
					builder.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									dialog.dismiss();
								}
							});

					builder.setItems(R.array.pause_timer,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									JSONObject request = new JSONObject();
									try {
										request.put("cmd", "camconfig");
										request.put("camera", myCameraISO);

										// The chosen index decides the value. Indexes 0 to 9 send
										// pause equal to the index (item 3 sends 3) and set the
										// pause label. Index 10 or higher sends -1 and sets
										// unpause. The label changes before any reply arrives.
										if (item >= 10) {
											pauseButton
													.setText(getString(R.string.unpause));
											request.put("pause", -1);
										} else {
											pauseButton
										.setText(getString(R.string.pause));
											request.put("pause", item);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									CallJSON = new CallJSON();
									try {
											CallJSON.execute(request);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
					AlertDialog alert = builder.create();
					try {
						// If showing the dialog throws, the exception is dropped and nothing is
						// sent.
						alert.show();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			// Prints the first failing read or bind; controls bound before it keep their new state
			// and listeners.
			e.printStackTrace();
		}
	}

	/**
	 * Runs one camconfig request off the UI thread and yields the reply's data object, or null
	 * when it has none.
	 */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {

		protected JSONObject doInBackground(JSONObject... params) {

			try {
				// Adds the current session to the caller's own request object, changing it in
				// place before it is sent.
				params[0].put("session", application.getCurrentSession());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			JSONObject response = application.connectJSON(params[0]);
			JSONObject data = null;

			try {
				// If the response has no data object, or reading it throws, null is returned and
				// onPostExecute leaves the controls as they are.
				data = response.getJSONObject("data");

				// For an enable request, the returned data gets enable set to true.
				if (params[0].has("enable")) {
					data.put("enable", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return data;
		}

		/**
		 * Every request, including single-key toggles, returns the camera config. A non-null
		 * result of the request sent last re-runs setUpView, which resets all controls and
		 * replaces their listeners. An earlier reply is dropped: it would set back, and send back,
		 * what the user changed since.
		 */
		protected void onPostExecute(JSONObject result) {
			if (result != null && CallJSON == this) {
				setUpView(result);
			}
		}
	}
}
