/*
 * Builds a settings screen that mixes preferences stored on the device with commands sent to a
 * remote server. onCreateView finds each control and seeds it from SharedPreferences or from the
 * default saved server's JSON. It then attaches a listener that either commits a preference at
 * once or sends a JSON command through the CallJSON background task. setUpData runs from onResume
 * and from the refresh menu item; it asks for the server's status and, for admins, its sysconfig.
 * CallJSON adds the session, unwraps the reply's data object and passes it to setUpView, which
 * redraws the profile, lock and signal buttons or the two sysconfig toggles. The admin flag
 * decides whether server controls work or are shown dimmed and disabled.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.location.Geofence;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment {

    /**
     * Holds only the most recently started task. Every command creates a new instance because an
     * AsyncTask can run only once. Earlier tasks keep running and still deliver their replies to
     * setUpView.
     */
    private CallJSON CallJSON;
    /**
     * The eight numbered buttons select server profiles 0 to 7, runButton shows the lock state,
     * and signalButton shows and changes the signal state. Each of them works only for admins.
     */
    private Button zeroButton, oneButton, twoButton, threeButton, fourButton,fiveButton, sixButton, sevenButton, soundButton, runButton, signalButton;
    private ToggleButton global, archive, alert, enable_delete, background_audio, server_timezone, brightness, confirm_delete, notify_led, notify_sound, notify_vibrate, split_view, vibrate, notify_geo, debug_widget, ptz, confirm_unlock, debug_geo;
    /**
     * Values parsed from the latest status reply. The starting value -1 matches no switch case in
     * setUpView, so nothing is highlighted until a reply arrives. geo_radius is an index into
     * R.array.geo_fence_radius, and index 0 means no fence.
     */
    private int signal = -1, profile = -1, lock = -1, geo_radius = 0;
    private Spinner schedulesDropdown, defaultActivityDropdown, hideCameraDropdown, statusBarDropdown, lanDropdown, wanDropdown, geoFenceDropdown;
    /**
     * Values read once in onCreateView to seed the toggles. The listeners write the preference
     * directly and do not update these fields afterwards.
     */
    private Boolean enableValue, alertValue, confirmValue, backgroundAudioValue, serverTimeValue, brightnessValue, notifyLEDValue, notifySoundValue, notifyVibrateValue, splitValue, vibrateValue, notifyGeoValue, debug_widgetValue, ptzValue, debug_geoValue;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set only when the vibrate preference was on when the view was built. Changing that
     * preference later has no effect here until the view is built again.
     */
    private Vibrator myVib = null;
    /**
     * Kept current by the confirm_unlock listener, so every server button sees a change at once.
     */
    private boolean confirmUnlockValue;
    /**
     * WANIP is the default server's wanip value and is used as the geofence id. It is reread
     * whenever the radius spinner changes.
     */
    String md5String = null, WANIP = "1";
    Dialog unlockMe = null;
    
    /**
     * One reused list of fences passed to the requester. It is cleared before each add, so only
     * one fence is sent at a time.
     */
    List<Geofence> mCurrentGeofences;
    private SimpleGeofenceStore mPrefs;
    private GeofenceRequester mGeofenceRequester;
    private GeofenceRemover mGeofenceRemover;
    private SimpleGeofence mUIGeofence;
    AlertDialog alert2;
    private SettingsListener mSettingsListener;

    /**
     * Implemented by DialogRootFragment, which hosts this screen as a dialog: it asks the
     * activity for the location and notification permissions.
     */
    public interface SettingsListener {
        void getPermissions();
        void getNotificationPermission();
    }

    public void setSettingsListener(SettingsListener listener) {
        mSettingsListener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thaView = inflater.inflate(R.layout.settings, null);

        ((BlueIrisActivity) getActivity()).changeTitle("Settings",false);
		if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null)
			((BlueIrisActivity)getActivity()).getSupportActionBar()
				.setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
        
        // One shared editor is used by every listener below. Each change is saved synchronously
        // with commit() as soon as the control changes.
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        
		// The geofence store, requester and remover are tied to the hosting activity, so they are
		// rebuilt each time the view is created.
		mCurrentGeofences = new ArrayList<Geofence>();
		mPrefs = new SimpleGeofenceStore(((BlueIrisActivity) getActivity()));
		mGeofenceRequester = new GeofenceRequester(((BlueIrisActivity) getActivity()));
		mGeofenceRemover = new GeofenceRemover(((BlueIrisActivity) getActivity()));
        
		// When the vibrate preference is off, myVib stays null, and every click handler checks for
		// null before vibrating.
		try {
			if (app_preferences.getBoolean("vibrate", true))
				myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// geo_radius is read from the default server's entry in the saved list. A missing key
		// leaves it 0, and an empty list skips the lookup.
		JSONArray servers = application.getSavedServers();
		if (servers.length() > 0) {
			try {
				JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
				if (thisOne.has("geo_radius"))
					geo_radius = thisOne.getInt("geo_radius");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        zeroButton = (Button) thaView.findViewById(R.id.zeroButton);
        oneButton = (Button) thaView.findViewById(R.id.oneButton);
        twoButton = (Button) thaView.findViewById(R.id.twoButton);
        threeButton = (Button) thaView.findViewById(R.id.threeButton);
        fourButton = (Button) thaView.findViewById(R.id.fourButton);
        fiveButton = (Button) thaView.findViewById(R.id.fiveButton);
        sixButton = (Button) thaView.findViewById(R.id.sixButton);
        sevenButton = (Button) thaView.findViewById(R.id.sevenButton);
        
        soundButton = (Button) thaView.findViewById(R.id.sound_button);
        // Opens the system ringtone picker for notification tones.
        soundButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false);
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
    			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
    			// If a tone is already stored under notify_sound_uri, it is passed in so the
    			// picker shows it as the current choice.
    			final String notifyURI = app_preferences.getString("notify_sound_uri", null);
    			if (notifyURI != null)
    				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(notifyURI));
    			// Started from the activity, so the picked tone comes back to the activity's
    			// onActivityResult, not to this fragment.
    			getActivity().startActivityForResult(intent, BlueIrisActivity.REQUEST_NOTIFY_SOUND);
			}
        });
        
        // Needs the eight profile buttons found above. It sets their normal drawables and, for
        // admins only, their click listeners.
        zeroOutButtons();
        
        runButton = (Button) thaView.findViewById(R.id.run_button);
        // Non-admins see the button dimmed. Honeycomb and later use half opacity; earlier releases
        // lack View.setAlpha, so the background alpha is set to 120 out of 255 instead.
        if (!application.getAdminFlag()) {
        	runButton.setEnabled(false);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		runButton.setAlpha(0.5f);
			else 
				runButton.getBackground().setAlpha(120);
        }
        
        runButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (myVib != null)
					myVib.vibrate(25);
				// When confirm-unlock is on and the app is not yet unlocked, the press only opens
				// the dialog. The command is not sent, so the user must press again after choosing
				// Yes.
				if (confirmUnlockValue && !application.getUnlockedSignalFlag()) {
					unlockDialog();
				} else {
					// Sends a status command with profile -1. The reply is shown through setUpView
					// like any other status reply.
					JSONObject params = new JSONObject();
					try {
						params.put("cmd", "status");
						params.put("profile", -1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						// From Honeycomb on, AsyncTasks run one after another by default. Using
						// the thread pool executor lets this request run alongside others already
						// in progress.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						else 
							CallJSON.execute(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
        });
        
        // The signal button's click handlers are attached in setUpView after a status reply, so
        // pressing it before then does nothing.
        signalButton = (Button) thaView.findViewById(R.id.signal_button);
        if (!application.getAdminFlag()) {
        	signalButton.setEnabled(false);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		signalButton.setAlpha(0.5f);
			else 
				signalButton.getBackground().setAlpha(120);
        }
        
        // Stream names are parsed from the app's stored JSON array. A null value leaves the list
        // empty, and a parse error keeps the entries read so far. The LAN and WAN spinners both
        // use this list.
        ArrayList<String> streams = new ArrayList<String>();
        try {
	        String streamsJson = application.getCurrentStreams();
	        if (streamsJson != null) {
	        	JSONArray streamArray = new JSONArray(streamsJson);
				for (int i = 0; i < streamArray.length(); i++) 
					streams.add(streamArray.getString(i));
	        }
        } catch (Exception e) {
			e.printStackTrace();
		}
        
        schedulesDropdown = (Spinner) thaView.findViewById(R.id.schedules_dropdown);
        // A current schedule equal to the empty string hides the schedule picker and its label.
        if (application.getCurrentSchedule() != null && application.getCurrentSchedule().equals("")) {
        	schedulesDropdown.setVisibility(View.GONE);
        	TextView schedtext = (TextView) thaView.findViewById(R.id.schedtext);
        	schedtext.setVisibility(View.GONE);
        }
        else {
	        int hint = 0;
	        final ArrayList<String> schedules = new ArrayList<String>();
			try {
		        String schedulesJson = application.getCurrentSchedules();
		        if (schedulesJson != null) {
					final JSONArray nschedules = new JSONArray(schedulesJson);
					// hint ends as the index of the last entry equal to the current schedule, or 0
					// when none matches. For example, ["Default","Night"] with current "Night"
					// gives 1.
					for (int i = 0; i < nschedules.length(); i++) {
						if (application.getCurrentSchedule().equals(nschedules.getString(i)))
							hint = i;
						schedules.add(nschedules.getString(i));
						
					}
		        }
	        } catch (Exception e) {
				e.printStackTrace();
			}
			
			// The adapter wraps the same list the listener reads, so a position always maps to the
			// name shown at that position.
			ArrayAdapter<String> byeBye = new ArrayAdapter<String>(getActivity(),R.layout.spinner,schedules);
			byeBye.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			schedulesDropdown.setAdapter(byeBye);
			schedulesDropdown.setSelection(hint);
			// A Spinner reports its initial selection once it is laid out. So a status command for
			// the current schedule is sent when the screen opens, as well as on each pick by the
			// user.
			schedulesDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapterView, View view, int position,
				        long id) {
			        JSONObject params = new JSONObject();
					try {
						params.put("cmd", "status");
						params.put("schedule", schedules.get(position));
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						else 
							CallJSON.execute(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		
				public void onNothingSelected(AdapterView<?> arg0) {}
        	});
        }
        
        defaultActivityDropdown = (Spinner) thaView.findViewById(R.id.default_activity_dropdown);
		
		// The preference stores the spinner position, not the label. Reordering the
		// R.array.log_in_fragment entries would change what saved values mean.
		ArrayAdapter<CharSequence> Bye = ArrayAdapter.createFromResource(getActivity(), R.array.log_in_fragment, R.layout.spinner);
		Bye.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		defaultActivityDropdown.setAdapter(Bye);
		// If no value is stored, the first entry is selected.
		defaultActivityDropdown.setSelection(app_preferences.getInt("default_activity", 0));
		defaultActivityDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			        long id) {
				editor.putInt("default_activity", position);
				editor.commit();
			}
	
			public void onNothingSelected(AdapterView<?> arg0) {}
    	});
		
		hideCameraDropdown = (Spinner) thaView.findViewById(R.id.hide_camera);
		
		// Uses the same position-as-value scheme as above, with R.array.hide_cameras.
		ArrayAdapter<CharSequence> MC = ArrayAdapter.createFromResource(getActivity(), R.array.hide_cameras, R.layout.spinner);
		MC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hideCameraDropdown.setAdapter(MC);
		hideCameraDropdown.setSelection(app_preferences.getInt("hide_cameras", 0));
		hideCameraDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				editor.putInt("hide_cameras", position);
				editor.commit();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
    	});
		
		geoFenceDropdown = (Spinner) thaView.findViewById(R.id.geo_radius_dropdown);
		notify_geo = (ToggleButton) thaView.findViewById(R.id.geoNotifyButton);
		
		// Geofencing is offered only to admins whose default server has a non-empty wanip, on
		// devices that are not Kindle Fire, and when play services are not disabled. Otherwise its
		// label, toggle, spinner and radius text are hidden.
		if (application.getAdminFlag()) { 
			boolean has_wan = false;
			if (servers.length() > 0) {
				try {
					JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
					if (thisOne.has("wanip") && !thisOne.getString("wanip").equals(""))
						has_wan = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (!has_wan || BlueIris.isKindleFire() || app_preferences.getBoolean("disable_play_services", false)) {
				TextView text777 = (TextView) thaView.findViewById(R.id.text777);
				text777.setVisibility(View.GONE);
				notify_geo.setVisibility(View.GONE);
				geoFenceDropdown.setVisibility(View.GONE);
				TextView geo_radius_text = (TextView) thaView.findViewById(R.id.geo_radius_text);
				geo_radius_text.setVisibility(View.GONE);
			}
			else {
				// setChecked runs before the listener is attached, so filling in the toggle does
				// not write the preference again.
				notifyGeoValue = app_preferences.getBoolean("notify_geo", false);
				notify_geo.setChecked(notifyGeoValue);
				notify_geo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							editor.putBoolean("notify_geo", isChecked);
							editor.commit();
					}
				});
		
				// The spinner position is the stored value, and position 0 turns the fence off.
				ArrayAdapter<CharSequence> GEO = ArrayAdapter.createFromResource(getActivity(), R.array.geo_fence_radius, R.layout.spinner);
				GEO.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				geoFenceDropdown.setAdapter(GEO);
				// geo_radius already holds this index, so the guard in onItemSelected ignores the
				// spinner's first callback for the same position.
				geoFenceDropdown.setSelection(geo_radius);
				geoFenceDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
						// Only a real change does anything. The new index is saved into the
						// default server's JSON through replaceSavedServer before any fence work
						// starts.
						if (geo_radius != position) {
							geo_radius = position;
							JSONArray servers = application.getSavedServers();
							if (servers.length() > 0) {
								try {
									JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
									thisOne.put("geo_radius", position);
									application.replaceSavedServer(thisOne, application.getDefaultServerNumber());
									Log.d("V1", "geo radius changed to " + position);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The fence id is the default server's wanip. If that key is missing,
							// getString throws and the previous WANIP value is kept.
							try {
								JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
								WANIP = thisOne.getString("wanip");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A nonzero index asks where to center the fence. Choice 0 uses the
							// server's stored coordinates, and choice 1 uses the device's current
							// location.
							if (position > 0) {
								CharSequence[] setting = { getString(R.string.set_geofenceA), getString(R.string.set_geofenceB) };
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
								builder2.setItems(setting, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int selected) {
										// When location services are off, the saved radius is set
										// back to 0 and the system location settings screen is
										// opened. No fence is added in that case.
										if (((BlueIrisActivity) getActivity()) != null && !((BlueIrisActivity) getActivity()).isLocationServiceEnabled()) {
											try {
												JSONArray servers = application.getSavedServers();
												JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
												thisOne.put("geo_radius", 0);
												application.replaceSavedServer(thisOne, application.getDefaultServerNumber());
											} catch (JSONException e) {
												e.printStackTrace();
											}
											Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivity(myIntent);
										} 
										else {
											// The picked radius entry loses its last character
											// before parsing. An entry written as "500m" would
											// become 500.0f as the fence radius.
											String[] radius = getResources().getStringArray(R.array.geo_fence_radius);
											String g = radius[position];
											g = g.substring(0, g.length() - 1);
											String la,lo;
											if (selected == 0) {
												la = application.getServerLatitude();
												lo = application.getServerLongitude();
												if (BlueIris.DEBUG_GEO)
													Log.d("V1", "Server Latitude = " + application.getServerLatitude());
												if (BlueIris.DEBUG_GEO)
													Log.d("V1", "Server Longitude = " + application.getServerLongitude());
											} 
											else {
												((BlueIrisActivity) getActivity()).updateCurrentLocation();
												// A current latitude of exactly 0 counts as having
												// no fix. A toast is shown and the server
												// coordinates are used instead.
												if (application.getCurrentLatitude() != 0) {
													la = application.getCurrentLatitude() + "";
													lo = application.getCurrentLongitude() + "";
												}
												else {
													Toast.makeText(getActivity(), R.string.geofence_unable, Toast.LENGTH_LONG).show();
													la = application.getServerLatitude();
													lo = application.getServerLongitude();												
												}
											}
											if (BlueIris.DEBUG_GEO)
												Log.d("V1", "removing " + WANIP);
											// Any fence with this id is removed before play
											// services are checked below. If they are not
											// connected, the old fence is gone and no new one is
											// added.
											mGeofenceRemover.removeGeofencesById(Collections.singletonList(WANIP));
											if (((BlueIrisActivity) getActivity()).servicesConnected(false,false)) {
												// The fence fires on both enter and exit and never
												// expires. It is also saved in mPrefs under the same
												// id, so the local copy matches what is requested.
												mUIGeofence = new SimpleGeofence(WANIP, Double.valueOf(la),Double.valueOf(lo), Float.valueOf(g), Geofence.NEVER_EXPIRE, Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
												mPrefs.setGeofence(WANIP, mUIGeofence);
												// Only this fence is sent; an earlier pick's fence
												// has the same id and was removed above.
												mCurrentGeofences.clear();
												mCurrentGeofences.add(mUIGeofence.toGeofence());
												try {
													if (BlueIris.DEBUG_GEO)
											    		Log.d("V1", "adding geofence");
													// addGeofences gets the one-element list. An
													// UnsupportedOperationException from it is swallowed
													// below, leaving the fence saved only in mPrefs.
													mGeofenceRequester.addGeofences(mCurrentGeofences);
												}
												// Catch exceptions thrown when adding geofences
												catch (UnsupportedOperationException e) {}
											}
										}
									}
								});
								builder2.setTitle(getString(R.string.set_geofence));
								builder2.create();
								alert2 = builder2.create();
								alert2.show();
							} else {
								// Index 0 turns geofencing off. The fence is removed from play
								// services and from the local store, then a geofence command with
								// inside -1 is sent.
								mGeofenceRemover.removeGeofencesById(Collections.singletonList(WANIP));
								mPrefs.clearGeofence(WANIP);
								JSONObject params = new JSONObject();
								try {
									params.put("cmd", "geofence");
									params.put("inside", -1);
								} catch (Exception e) {
									e.printStackTrace();
								}
								CallJSON = new CallJSON();
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
									else 
										CallJSON.execute(params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					public void onNothingSelected(AdapterView<?> arg0) {}
				});
				// On open, a saved nonzero radius with location services off is set back to 0,
				// saved, and reported with the same geofence inside -1 command. geo_radius changes
				// before setSelection, so the listener's guard ignores that change.
				if (!((BlueIrisActivity) getActivity()).isLocationServiceEnabled() && geo_radius > 0) {		
					geo_radius = 0;
					geoFenceDropdown.setSelection(geo_radius);
					try {
						JSONObject thisOne = servers.getJSONObject(application.getDefaultServerNumber());
						thisOne.put("geo_radius", geo_radius);
						application.replaceSavedServer(thisOne, application.getDefaultServerNumber());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONObject params = new JSONObject();
					try {
						params.put("cmd", "geofence");
						params.put("inside", -1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						else 
							CallJSON.execute(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else { 
			TextView text777 = (TextView) thaView.findViewById(R.id.text777);
			text777.setVisibility(View.GONE);
			notify_geo.setVisibility(View.GONE);
			geoFenceDropdown.setVisibility(View.GONE);
			TextView geo_radius_text = (TextView) thaView.findViewById(R.id.geo_radius_text);
			geo_radius_text.setVisibility(View.GONE);
		}
		
		statusBarDropdown = (Spinner) thaView.findViewById(R.id.status_bar_visibility_dropdown);
		
		// Uses the same position-as-value scheme as above, saved under status_bar_visibility.
		ArrayAdapter<CharSequence> byeBuy = ArrayAdapter.createFromResource(getActivity(), R.array.status_bar_display, R.layout.spinner);
		byeBuy.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusBarDropdown.setAdapter(byeBuy);
		statusBarDropdown.setSelection(app_preferences.getInt("status_bar_visibility", 0));
		statusBarDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {
				editor.putInt("status_bar_visibility", position);
				editor.commit();
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
        lanDropdown = (Spinner) thaView.findViewById(R.id.lan_dropdown);
        wanDropdown = (Spinner) thaView.findViewById(R.id.wan_dropdown);
        
        // One adapter serves both spinners. Each spinner saves its own position under lan_profile
        // or wan_profile.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner,streams);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lanDropdown.setAdapter(adapter);
		lanDropdown.setSelection(app_preferences.getInt("lan_profile", 0));
		lanDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			        long id) {
				editor.putInt("lan_profile", position);
				editor.commit();
			}
	
			public void onNothingSelected(AdapterView<?> arg0) {}
        });
		
		wanDropdown.setAdapter(adapter);
		wanDropdown.setSelection(app_preferences.getInt("wan_profile", 0));
		wanDropdown.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			        long id) {
				editor.putInt("wan_profile", position);
				editor.commit();
			}
	
			public void onNothingSelected(AdapterView<?> arg0) {}
    	});
		
        global = (ToggleButton) thaView.findViewById(R.id.global_schedule);
        archive = (ToggleButton) thaView.findViewById(R.id.web_archive);
        // Non-admins get these two toggles dimmed and with no listener, so they only show the
        // server state.
        if (!application.getAdminFlag()) {
        	global.setEnabled(false);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		global.setAlpha(0.5f);
			else 
				global.getBackground().setAlpha(120);
        	archive.setEnabled(false);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		archive.setAlpha(0.5f);
			else 
				archive.getBackground().setAlpha(120);
        }
        else {
	        // This also fires when setUpView calls setChecked from a sysconfig reply. If the
	        // server value differs from the toggle's state, that value is sent straight back as a
	        // sysconfig command.
	        global.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject params = new JSONObject();
					try {
						params.put("cmd", "sysconfig");
						params.put("schedule", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						else 
							CallJSON.execute(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        });
	        
	        // Behaves like the schedule toggle above but sends the archive key.
	        archive.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					JSONObject params = new JSONObject();
					try {
						params.put("cmd", "sysconfig");
						params.put("archive", isChecked);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON = new CallJSON();
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
							CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
						else 
							CallJSON.execute(params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	        });
        }
        
        server_timezone = (ToggleButton) thaView.findViewById(R.id.server_timezone);
        // The preferences below are device-only. Toggling one just commits its value, and no
        // server request is made.
        serverTimeValue = app_preferences.getBoolean("server_timezone", false);
        server_timezone.setChecked(serverTimeValue);
        server_timezone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("server_timezone", isChecked);	
					editor.commit();
			}
        });
        
        ptz = (ToggleButton) thaView.findViewById(R.id.ptz_autostep);
        ptzValue = app_preferences.getBoolean("ptz_autostep", false);
        ptz.setChecked(ptzValue);
        ptz.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("ptz_autostep", isChecked);	
					editor.commit();
			}
        });
        
        alert = (ToggleButton) thaView.findViewById(R.id.play_new_alert_sound);
        alertValue = app_preferences.getBoolean("play_alert_sound", false);
        alert.setChecked(alertValue);
        alert.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("play_alert_sound", isChecked);	
					editor.commit();
			}
        });
        
        enable_delete = (ToggleButton) thaView.findViewById(R.id.enable_delete);
        enableValue = app_preferences.getBoolean("enable_delete", true);
        enable_delete.setChecked(enableValue);
        // This listener uses confirm_delete, which is assigned further down. The setChecked call
        // above runs before the listener is attached, so the listener only runs after that
        // assignment.
        enable_delete.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					if (isChecked) 
						confirm_delete.setEnabled(true);
					else 
						confirm_delete.setEnabled(false);
					editor.putBoolean("enable_delete", isChecked);	
					editor.commit();
			}
        });
        
        background_audio = (ToggleButton) thaView.findViewById(R.id.background_audio);
        backgroundAudioValue = app_preferences.getBoolean("background_audio", false);
        background_audio.setChecked(backgroundAudioValue);
        background_audio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("background_audio", isChecked);	
					editor.commit();
			}
        });
        
        confirm_delete = (ToggleButton) thaView.findViewById(R.id.confirm_delete);
        confirmValue = app_preferences.getBoolean("confirm_delete", true);
        confirm_delete.setChecked(confirmValue);
        // Confirm-delete can be changed only while deletion is enabled. The enable_delete listener
        // keeps the two in step after this.
        if (enableValue)  
			confirm_delete.setEnabled(true);
		else 
			confirm_delete.setEnabled(false);
        confirm_delete.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("confirm_delete", isChecked);	
					editor.commit();
			}
		});
		
        confirm_unlock = (ToggleButton) thaView.findViewById(R.id.confirm_unlock);
        confirmUnlockValue = app_preferences.getBoolean("confirm_unlock", true);
        confirm_unlock.setChecked(confirmUnlockValue);
        // Updates confirmUnlockValue as well as the preference, so the unlock check in every
        // server button sees the change without rebuilding the view.
        confirm_unlock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					editor.putBoolean("confirm_unlock", isChecked);	
					confirmUnlockValue = isChecked;
					editor.commit();
			}
		});	
		
        notify_led = (ToggleButton) thaView.findViewById(R.id.disable_notification_led);
        notifyLEDValue = app_preferences.getBoolean("notify_led", true);
        notify_led.setChecked(notifyLEDValue);
        notify_led.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("notify_led", isChecked);	
					editor.commit();
			}
		});	
		
        notify_sound = (ToggleButton) thaView.findViewById(R.id.disable_notification_sound);
        notifySoundValue = app_preferences.getBoolean("notify_sound", true);
        notify_sound.setChecked(notifySoundValue);
        notify_sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("notify_sound", isChecked);	
					editor.commit();
			}
		});	
		
        notify_vibrate = (ToggleButton) thaView.findViewById(R.id.disable_notification_vibrate);
        notifyVibrateValue = app_preferences.getBoolean("notify_vibrate", true);
        notify_vibrate.setChecked(notifyVibrateValue);
        notify_vibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("notify_vibrate", isChecked);	
					editor.commit();
			}
		});	
		
        vibrate = (ToggleButton) thaView.findViewById(R.id.disable_vibrate);
        // This is the same preference that decides whether myVib is set at the top of this method.
        vibrateValue = app_preferences.getBoolean("vibrate", true);
        vibrate.setChecked(vibrateValue);
        vibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("vibrate", isChecked);	
					editor.commit();
			}
		});	

        split_view = (ToggleButton) thaView.findViewById(R.id.splitButton);
        // Split view is offered only when the activity reports that two panes are available.
        // Otherwise the toggle and its label are hidden.
        if (((BlueIrisActivity) getActivity()).isTwoPaneAvailable()) {
	        splitValue = app_preferences.getBoolean("splitView", true);
	        split_view.setChecked(splitValue);
	        split_view.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
						editor.putBoolean("splitView", isChecked);	
						editor.commit();
				}
			});	 
        } else {
        	split_view.setVisibility(View.GONE);
        	TextView text77 = (TextView) thaView.findViewById(R.id.text77);
        	text77.setVisibility(View.GONE);
        }
        
        brightness = (ToggleButton) thaView.findViewById(R.id.full_brightness);
        brightnessValue = app_preferences.getBoolean("full_brightness", false);
        brightness.setChecked(brightnessValue);
        brightness.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
					editor.putBoolean("full_brightness", isChecked);	
					editor.commit();
			}
		});	
		
        LinearLayout debug_widget_layout = (LinearLayout) thaView.findViewById(R.id.debug_widget_layout);
		// The debug toggles appear only when isMyAccount finds a matching account. Otherwise their
		// whole row is hidden.
		if (isMyAccount()) {
			debug_widget = (ToggleButton) thaView.findViewById(R.id.debug_widget);
			debug_widgetValue = app_preferences.getBoolean("DEBUG_WIDGET", false);
			debug_widget.setChecked(debug_widgetValue);
			debug_widget.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Flips the app-wide static flag so logging changes at once, then saves the
					// new flag value under DEBUG_WIDGET.
					BlueIris.DEBUG_WIDGET = !BlueIris.DEBUG_WIDGET;
					editor.putBoolean("DEBUG_WIDGET", BlueIris.DEBUG_WIDGET);	
					editor.commit();
				}
			});	
		}
		else 
			debug_widget_layout.setVisibility(View.GONE);
		
        LinearLayout debug_geo_layout = (LinearLayout) thaView.findViewById(R.id.debug_geo_layout);
		if (isMyAccount()) {
			debug_geo = (ToggleButton) thaView.findViewById(R.id.debug_geo);
			debug_geoValue = app_preferences.getBoolean("DEBUG_GEO", false);
			debug_geo.setChecked(debug_geoValue);
			debug_geo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Flips the static flag that controls the geofence debug logging used above,
					// then saves it under DEBUG_GEO.
					BlueIris.DEBUG_GEO = !BlueIris.DEBUG_GEO;
					editor.putBoolean("DEBUG_GEO", BlueIris.DEBUG_GEO);	
					editor.commit();
				}
			});	
		}
		else 
			debug_geo_layout.setVisibility(View.GONE);		
		
		if (getActivity() instanceof BlueIrisActivity) 
			((BlueIrisActivity) getActivity()).showMenu();
		// Turns on the options menu, so onCreateOptionsMenu adds the refresh item.
		setHasOptionsMenu(true);

        return thaView;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Returns true as soon as one Google-type account name on the device contains a fixed
	 * substring. With no accounts, the result is false.
	 */
	public boolean isMyAccount() {
		boolean me = false;
		AccountManager am = AccountManager.get(getActivity());
		Account[] accounts = am.getAccountsByType("com.google");
		for (Account ac : accounts){
			if (ac.name.contains("sampledev")) {
				me = true;
				break;
			}
		}
		return me;
	}

	/**
	 * Sends up to two requests: sysconfig for admins, then status for everyone. They run at the
	 * same time and are told apart on return only by whether the reply contains archive.
	 */
	void setUpData() {
		if (application.getAdminFlag()) {
			JSONObject params = new JSONObject();
        	try {
				params.put("cmd", "sysconfig");
			} catch (Exception e) {
				e.printStackTrace();
			}
        	CallJSON = new CallJSON();
        	try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
				else 
					CallJSON.execute(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        JSONObject params = new JSONObject();
    	try {
			params.put("cmd", "status");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	CallJSON = new CallJSON();
    	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			else 
				CallJSON.execute(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 0 matches case 0 below.
		MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, getString(R.string.refresh)), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	setUpData();
	    	return true;
	    // The home button opens or closes the sliding menu only when sliding is enabled. The event
	    // is consumed either way.
	    case android.R.id.home:
	    	if (((SlidingFragmentActivity) getActivity()).getSlidingMenu().isSlidingEnabled())
	    		((SlidingFragmentActivity) getActivity()).toggle();
	    	return true;
	    default: 
	    	return super.onOptionsItemSelected(item);
	    }
	}
    
    /**
     * Yes only sets the app-wide unlocked flag and does not repeat the action that opened the
     * dialog. While that flag stays set, later presses skip the dialog.
     */
    private void unlockDialog() {
    	try {
    		AlertDialog.Builder unlock_builder = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.unlock_signal_title))
			.setPositiveButton(getString(R.string.yes), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						application.setUnlockedSignalFlag(true);
					}
			})
			
			.setNegativeButton(getString(R.string.no), 
			    new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            }
			    });
			
			unlock_builder.setMessage(getString(R.string.unlock_signal_body));
			unlockMe = unlock_builder.create();
			if (!unlockMe.isShowing())
				unlockMe.show();
		} catch (Exception e){
			e.printStackTrace();
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// In two-pane layouts, the hide button is turned off and the second pane is shown before
		// refreshing.
		if(((BlueIrisActivity) getActivity()).isTwoPane()) {
			((BlueIrisActivity) getActivity()).toggleHideButton(false);
			((BlueIrisActivity) getActivity()).showTwoPane();
		}
		// Reloads the server state every time the screen comes back to the foreground.
		setUpData();
	}
	
	/**
	 * Resets all eight profile buttons to their normal drawables, so after setUpView only the
	 * profile from the latest reply is highlighted.
	 */
	private void zeroOutButtons() {
        zeroButton.setBackgroundResource(R.drawable.zero);
        oneButton.setBackgroundResource(R.drawable.one);
        twoButton.setBackgroundResource(R.drawable.two);
        threeButton.setBackgroundResource(R.drawable.three);
        fourButton.setBackgroundResource(R.drawable.four);
        fiveButton.setBackgroundResource(R.drawable.five);
        sixButton.setBackgroundResource(R.drawable.six);
        sevenButton.setBackgroundResource(R.drawable.seven);
        
        // Non-admins get dimmed, disabled buttons with no listeners, using the same alpha scheme
        // as runButton.
        if (!application.getAdminFlag()) {
        	zeroButton.setEnabled(false);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		zeroButton.setAlpha(0.5f);
			else 
				zeroButton.getBackground().setAlpha(120);
	    	oneButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		oneButton.setAlpha(0.5f);
			else 
				oneButton.getBackground().setAlpha(120);
	    	twoButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		twoButton.setAlpha(0.5f);
			else 
				twoButton.getBackground().setAlpha(120);
	    	threeButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		threeButton.setAlpha(0.5f);
			else 
				threeButton.getBackground().setAlpha(120);
	    	fourButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		fourButton.setAlpha(0.5f);
			else 
				fourButton.getBackground().setAlpha(120);
	    	fiveButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		fiveButton.setAlpha(0.5f);
			else 
				fiveButton.getBackground().setAlpha(120);
	    	sixButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		sixButton.setAlpha(0.5f);
			else 
				sixButton.getBackground().setAlpha(120);
	    	sevenButton.setEnabled(false);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    		sevenButton.setAlpha(0.5f);
			else 
				sevenButton.getBackground().setAlpha(120);
		} else {
	    	// Since setUpView calls this on every status reply, each admin button gets a new
	    	// listener for its fixed profile number, replacing the old one.
	    	zeroButton.setOnClickListener(new MyLovelyOnClickListener(0));
			oneButton.setOnClickListener(new MyLovelyOnClickListener(1));
			twoButton.setOnClickListener(new MyLovelyOnClickListener(2));
			threeButton.setOnClickListener(new MyLovelyOnClickListener(3));
			fourButton.setOnClickListener(new MyLovelyOnClickListener(4));
			fiveButton.setOnClickListener(new MyLovelyOnClickListener(5));
			sixButton.setOnClickListener(new MyLovelyOnClickListener(6));
			sevenButton.setOnClickListener(new MyLovelyOnClickListener(7));
	    }
        
	}
    
    /**
     * A true sysconfigFlag means the reply carries sysconfig fields, and only the keys present are
     * applied. Otherwise it is a status reply: lock, profile and signal are parsed when present,
     * and a missing key keeps the earlier value.
     */
    public void setUpView(JSONObject data, Boolean sysconfigFlag) {
    	try {
	    	if (sysconfigFlag) {
	    		if (data.has("schedule"))
	    			global.setChecked(data.getBoolean("schedule"));
	    		if (data.has("archive"))
	    			archive.setChecked(data.getBoolean("archive"));
	    	}
	    	else {
		    	zeroOutButtons();
		    	// A value that is not a number throws here, and the outer catch skips the rest of
		    	// the redraw.
		    	if (data.has("lock"))
					lock = Integer.parseInt(data.getString("lock"));
				if (data.has("profile"))
					profile = Integer.parseInt(data.getString("profile"));
				if (data.has("signal"))
					signal = Integer.parseInt(data.getString("signal"));
				// The signal drawable is looked up by name; for example, signal 2 gives signal2.
				// The package is chosen from the running package name, with one fallback.
				// getIdentifier returns 0 when no such drawable exists.
				try {
					int sig;
					if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.safecam"))
						sig = getResources().getIdentifier("signal" + signal,"drawable", "com.galsaro.safecam");
					else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2"))
						sig = getResources().getIdentifier("signal" + signal,"drawable", "com.galsaro.voipnet2");
					else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.mxseries"))
						sig = getResources().getIdentifier("signal" + signal,"drawable", "com.galsaro.mxseries");
					else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.pbnj"))
						sig = getResources().getIdentifier("signal" + signal,"drawable", "com.galsaro.pbnj");
					else
						sig = getResources().getIdentifier("signal" + signal,"drawable", "com.galsaro.blueiris");
				    signalButton.setBackgroundResource(sig);
				    
				    // The listeners are replaced on every status reply. They read the signal field
				    // when pressed, not when attached.
				    signalButton.setOnClickListener(new View.OnClickListener() {
				    	@Override
						public void onClick(View v) {
							if (myVib != null)
								myVib.vibrate(25);
							if (confirmUnlockValue && !application.getUnlockedSignalFlag()) {
								unlockDialog();
							}
							else {
								JSONObject params = new JSONObject();
						    	try {
									params.put("cmd", "status");
									// A tap sends signal 2 when the current signal is 0, and 0 for
									// any other value, so both 1 and 2 send 0. A long press always
									// sends 1.
									if (signal == 0) 
										params.put("signal", 2);
									else 
										params.put("signal", 0);
								} catch (Exception e) {
									e.printStackTrace();
								}
						    	CallJSON = new CallJSON();
						    	try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
									else 
										CallJSON.execute(params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					 	}
		        	});
		            
				    signalButton.setOnLongClickListener(new View.OnLongClickListener() {
				    	@Override
						public boolean onLongClick(View v) {
							if (myVib != null)
								myVib.vibrate(25);
							if (confirmUnlockValue && !application.getUnlockedSignalFlag()) {
								unlockDialog();
							}
							else {
								JSONObject params = new JSONObject();
						    	try {
						    		params.put("cmd", "status");
									params.put("signal", 1);	
								} catch (Exception e) {
									e.printStackTrace();
								}
						    	CallJSON = new CallJSON();
						    	try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
										CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
									else 
										CallJSON.execute(params);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Returning true consumes the long press, so the click handler does
							// not also fire.
							return true;
						}
					});
				} catch (Exception e){
					e.printStackTrace();
				}
		        // Lock values 0, 1 and 2 pick the run, hold and temp drawables. Any other value
		        // leaves the run button's background unchanged.
		        switch (lock) {
		        case 0: runButton.setBackgroundResource(R.drawable.run); break;
		        case 1: runButton.setBackgroundResource(R.drawable.hold); break;
		        case 2: runButton.setBackgroundResource(R.drawable.temp); break;
		        }
		        // Highlights only the active profile's button with its _d drawable, since
		        // zeroOutButtons already reset the others. A profile outside 0 to 7 highlights
		        // none.
		        switch (profile) {
		    	case 0: zeroButton.setBackgroundResource(R.drawable.zero_d); break;
		    	case 1: oneButton.setBackgroundResource(R.drawable.one_d); break;
		    	case 2: twoButton.setBackgroundResource(R.drawable.two_d); break;
		    	case 3: threeButton.setBackgroundResource(R.drawable.three_d); break;
		    	case 4: fourButton.setBackgroundResource(R.drawable.four_d); break;
		    	case 5: fiveButton.setBackgroundResource(R.drawable.five_d); break;
		    	case 6: sixButton.setBackgroundResource(R.drawable.six_d); break;
		    	case 7: sevenButton.setBackgroundResource(R.drawable.seven_d); break;
		        }	
	    	}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * A click listener bound to one profile number. A click asks the server to switch to that
	 * profile, after the same vibrate and unlock checks as the other server buttons.
	 */
	public class MyLovelyOnClickListener implements View.OnClickListener {
    	
    	int myProfileNumber;
    	
		public MyLovelyOnClickListener(int profileNumber) {
			myProfileNumber = profileNumber;
		}
		
		@Override
		public void onClick(View v) {
			if (myVib != null)
				myVib.vibrate(25);
			if (confirmUnlockValue && !application.getUnlockedSignalFlag()) {
				unlockDialog();
			}
			else {
				JSONObject params = new JSONObject();
				try {
					params.put("cmd", "status");
					params.put("profile", myProfileNumber); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				CallJSON = new CallJSON();
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
					else 
						CallJSON.execute(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
	
	/**
	 * Runs one JSON request off the UI thread and applies the reply on the UI thread. Only the
	 * first argument is used, and it is changed in place.
	 */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
    	@Override
        protected JSONObject doInBackground(JSONObject... jObject) {
    		JSONObject nData = null;
    		try {
				// The session is added when the task runs, not when params is built, so the
				// session current at send time is used.
				jObject[0].put("session", application.getCurrentSession());
			} catch (Exception e){
				e.printStackTrace();
			}
			if (BlueIris.DEBUG_JSON)
				Log.d("V1", "app settings call=" + jObject[0].toString());
    		// connectJSON is called on this background thread, so a slow server does not block the
    		// UI.
    		JSONObject data = application.connectJSON(jObject[0]);
    		try {
    			if (BlueIris.DEBUG_JSON)
					Log.d("V1", "app settings response=" + data.toString());
    			// Only the reply's data object is returned. A reply without it gives null, and
    			// onPostExecute then does nothing.
    			if (data != null && data.has("data"))
        			nData = data.getJSONObject("data");
    			data = nData;
    		} catch (Exception e){
				e.printStackTrace();
			}
            return data;
        }
  
        @Override
        protected void onPostExecute(JSONObject result) {
        	// A reply containing archive is treated as sysconfig, and any other reply as status.
        	// This check alone routes the reply, whichever command was sent.
        	if (result != null) {
	        	if (result.has("archive"))
	        		setUpView(result, true);
	        	else 
	        		setUpView(result, false);
        	}
        }
    }
}
