/*
 * Home screen of the app. It shows eight profile buttons, a run/hold button, a signal button, a
 * schedule spinner, settings and remote buttons, and CPU, RAM and disk pie charts. setUpView fills
 * these from a status JSON reply. Each tap builds a JSON object with cmd "status" and one setting,
 * then either sends it or, while the confirm_unlock preference is true, shows unlockDialog
 * instead. CallJSON_Buttons adds the session, sends the request through application.connectJSON
 * off the UI thread, unwraps "data", and passes the reply to setUpView2, which redraws the
 * buttons. The signal, lock and profile fields hold the last reply's state, and mLastClickTime is
 * a debounce shared by every button.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fima.cardsui.Utils;
import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.charts.SeriesLabel;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose signal, lock and profile fields start at -1 and are only set from server replies.
 * Every redraw method reads these fields rather than the reply itself, so a reply that lacks a key
 * leaves the previous value in use.
 */
public class HomeFragment extends BaseFragment {
	private static final String TAG = "HomeFragment";
	private static final int REQUEST_ACCESS_EXTERNAL_STORAGE = 123;

	/**
	 * Root view inflated in onCreateView. Every findViewById call in this class goes through it,
	 * so methods that touch views can only run after onCreateView has assigned it.
	 */
	private View thisView;
	private ImageButton zeroButton;
	private ImageButton oneButton;
	private ImageButton twoButton;
	private ImageButton threeButton;
	private ImageButton fourButton;
	private ImageButton fiveButton;
	private ImageButton sixButton;
	private ImageButton sevenButton;
	private Button signalButton;
	private Button runButton;
	/**
	 * Named after its own class. Each tap or selection creates a new instance, because an
	 * AsyncTask can run only once.
	 */
	private CallJSON CallJSON;
	private CallJSON_Buttons CallJSON_Buttons;
	/**
	 * Stays null when the vibrate preference is false or the service lookup throws. Every handler
	 * checks it before vibrating.
	 */
	private Vibrator myVib = null;
	/**
	 * Shared by the click handlers of all buttons and the disk chart, so a tap on any of them
	 * blocks a tap on any other for 1000 ms. For example, a run tap at 5000 ms causes a signal tap
	 * at 5600 ms to be ignored. The long press on the signal button neither checks nor updates it.
	 */
	private long mLastClickTime = 0;
	private Button btnSettings;
	private Button btnRemote;
	private String mServerName;
	private SharedPreferences app_preferences;
	/**
	 * Swallows the first onItemSelected callback, which the spinner delivers when its adapter is
	 * first laid out. Without it, opening the screen would send the initial schedule back to the
	 * server.
	 */
	private boolean isLoading = true;
	private Spinner schedulesDropdown;
	/**
	 * Last signal state from the server. It drives the signal drawable name and the value the
	 * signal button sends next.
	 */
	private int signal = -1;
	/**
	 * These three percentages feed the pie charts. They persist between calls, so a reply without
	 * "cpu" or "memload" redraws the old value.
	 */
	int pcpu;
	int pmem;
	int pdisc;
	/**
	 * A value of -1 or anything outside 0–7 highlights no profile button in handleProfileButtons.
	 */
	private int profile = -1;
	/**
	 * Only 0, 1 and 2 change the run button image. Other values, including the initial -1, keep
	 * its current background.
	 */
	private int lock = -1;
	Dialog unlockMe = null;
	private ListView helpList;


	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated without a parent, so the layout params of the root view come from the layout
		// alone.
		thisView = inflater.inflate(R.layout.fragment_home, null);

		// Must follow the inflate above, because it looks up views through thisView.
		handleHomeRootOrientation();

		btnSettings = (Button) thisView.findViewById(R.id.settings_button);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// The vibrate preference defaults to true when it has never been set.
		try {
			Boolean vibrate = app_preferences.getBoolean("vibrate", true);
			if (vibrate) {
				myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		zeroButton = (ImageButton) thisView.findViewById(R.id.zeroButton);
		oneButton = (ImageButton) thisView.findViewById(R.id.oneButton);
		twoButton = (ImageButton) thisView.findViewById(R.id.twoButton);
		threeButton = (ImageButton) thisView.findViewById(R.id.threeButton);
		fourButton = (ImageButton) thisView.findViewById(R.id.fourButton);
		fiveButton = (ImageButton) thisView.findViewById(R.id.fiveButton);
		sixButton = (ImageButton) thisView.findViewById(R.id.sixButton);
		sevenButton = (ImageButton) thisView.findViewById(R.id.sevenButton);

		// Resets the eight profile buttons. Depending on getCanChangeProfiles, it either disables
		// them or attaches a listener carrying each button's index 0–7.
		zeroOutButtons();

		runButton = (Button) thisView.findViewById(R.id.run_button);
		// Without the admin flag, the run and signal buttons are disabled and drawn at half
		// opacity, but they still get their listeners.
		if (!application.getAdminFlag()) {
			runButton.setEnabled(false);
			runButton.setAlpha(.5f);
		}
		runButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// mis-clicking prevention, using threshold of 1000 ms
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				if (myVib != null) {
					myVib.vibrate(10);
				}

				// confirm_unlock defaults to true. Until the user answers Yes in unlockDialog,
				// taps only open the dialog and send nothing. After Yes the preference is false,
				// so the next tap sends.
				if (!getConfirmUnlockValue()) {
					JSONObject send_obj = new JSONObject();
					try {
						send_obj.put("cmd", "status");
						// Sends profile -1, rather than 0–7 as the profile buttons do. The reply's
						// lock and profile values are redrawn by setUpView2.
						send_obj.put("profile", -1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON_Buttons = new CallJSON_Buttons();
					try {
						// Runs on the shared thread pool, so this request can proceed alongside
						// other running tasks instead of queuing behind them on the serial default
						// executor.
						CallJSON_Buttons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send_obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					unlockDialog();

				}
			}

		});

		signalButton = (Button) thisView.findViewById(R.id.signal_button);
		if (!application.getAdminFlag()) {
			signalButton.setEnabled(false);
			signalButton.setAlpha(.5f);
		}
		signalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// mis-clicking prevention, using threshold of 1000 ms
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();

				if (myVib != null) {
					myVib.vibrate(10);
				}
				if (!getConfirmUnlockValue()) {
					JSONObject send_obj = new JSONObject();
					try {
						send_obj.put("cmd", "status");
						// Toggles between two states: a current signal of 0 sends 2, and any other
						// value sends 0. For example, a signal of 1 or -1 sends 0.
						if (signal == 0) {
							send_obj.put("signal", 2);
						} else {
							send_obj.put("signal", 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON_Buttons = new CallJSON_Buttons();
					try {
						CallJSON_Buttons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send_obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					unlockDialog();

				}

			}

		});
		// A long press always sends signal 1. Returning true consumes the gesture, so the
		// short-click handler does not also send its toggle value.
		signalButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (myVib != null) {
					myVib.vibrate(10);
				}

				if (!getConfirmUnlockValue()) {
					JSONObject send_obj = new JSONObject();
					try {
						send_obj.put("cmd", "status");
						send_obj.put("signal", 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					CallJSON_Buttons = new CallJSON_Buttons();
					try {
						CallJSON_Buttons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send_obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					unlockDialog();

				}


				return true;
			}


		});

		btnSettings.setOnClickListener((view) -> {
			// mis-clicking prevention, using threshold of 1000 ms
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			if (myVib != null) {
				myVib.vibrate(10);
			}

			// Wraps SettingsFragment in a DialogRootFragment and shows it through the activity's
			// support fragment manager under the given tag.
			DialogRootFragment settingsFragment = DialogRootFragment.newInstance();
			settingsFragment.setDialogFragment(new SettingsFragment(), "Settings", "settings");
			settingsFragment.show((((BlueIrisActivity) getActivity()).getSupportFragmentManager()), "settings_dialog");

		});

		btnRemote = (Button) thisView.findViewById(R.id.remote_button);
		btnRemote.setOnClickListener(view -> {
			// mis-clicking prevention, using threshold of 1000 ms
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();
			if (myVib != null) {
				myVib.vibrate(10);
			}

			DialogRootFragment settingsFragment = DialogRootFragment.newInstance();
			settingsFragment.setDialogFragment(new RemoteControlFragment(), "Remote Control", "remote_control");
			settingsFragment.show((((BlueIrisActivity) getActivity()).getSupportFragmentManager()), "remote_control_dialog");
		});


		// Used as the activity title at the end of onCreateView.
		mServerName = application.getCurrentSystemName();

		schedulesDropdown = (Spinner) thisView.findViewById(R.id.schedules_dropdown);
		LinearLayout schedule = (LinearLayout) thisView.findViewById(R.id.ll_schedule);

		schedule.setVisibility(View.VISIBLE);
		// Filled from the JSON array string the application holds. A null string leaves it empty,
		// and malformed JSON stops the fill at the caught exception, so the spinner can be empty
		// or partial.
		ArrayList<String> schedules = new ArrayList<String>();
		try {
			String schedulesStr = application.getCurrentSchedules();
			if (schedulesStr != null) {
				JSONArray schedulesJSON = new JSONArray(schedulesStr);
				for (int i = 0; i < schedulesJSON.length(); i++) {
					schedules.add(schedulesJSON.getString(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayAdapter<String> adapter_state = new ArrayAdapter<String>(getActivity(), R.layout.spinner, schedules);
		adapter_state.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		schedulesDropdown.setAdapter(adapter_state);
		schedulesDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The first callback only clears isLoading. Later callbacks send a command unless
				// the view is null.
				if (!isLoading && selectedItemView != null) {
					Log.d(TAG, "hitting the server: ");
					JSONObject send_obj = new JSONObject();
					try {
						send_obj.put("cmd", "status");
						// Reads from the same list instance the adapter displays, so position maps
						// directly to the chosen schedule name.
						send_obj.put("schedule", schedules.get(position));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Uses CallJSON, whose onPostExecute leaves the view untouched, so the reply
					// does not redraw any buttons.
					CallJSON = new CallJSON();
					try {
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send_obj);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					isLoading = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// The permission that disables the profile buttons also disables schedule changes.
		if (!application.getCanChangeProfiles()) {
			schedulesDropdown.setEnabled(false);
		}

		((BlueIrisActivity) getActivity()).changeTitle(mServerName, false);

		return thisView;
	}

	/**
	 * Restores all eight buttons to their normal image and a transparent background.
	 * handleProfileButtons relies on this reset, so that only the current profile ends up
	 * highlighted. Each call also reassigns the listeners or the disabled state.
	 */
	private void zeroOutButtons() {
		zeroButton.setImageDrawable(getResources().getDrawable(R.drawable.zero));
		zeroButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		oneButton.setImageDrawable(getResources().getDrawable(R.drawable.one));
		oneButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		twoButton.setImageDrawable(getResources().getDrawable(R.drawable.two));
		twoButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		threeButton.setImageDrawable(getResources().getDrawable(R.drawable.three));
		threeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		fourButton.setImageDrawable(getResources().getDrawable(R.drawable.four));
		fourButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		fiveButton.setImageDrawable(getResources().getDrawable(R.drawable.five));
		fiveButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		sixButton.setImageDrawable(getResources().getDrawable(R.drawable.six));
		sixButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		sevenButton.setImageDrawable(getResources().getDrawable(R.drawable.seven));
		sevenButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		if (!application.getCanChangeProfiles()) {
			zeroButton.setEnabled(false);
			zeroButton.setAlpha(.5f);
			oneButton.setEnabled(false);
			oneButton.setAlpha(.5f);
			twoButton.setEnabled(false);
			twoButton.setAlpha(.5f);
			threeButton.setEnabled(false);
			threeButton.setAlpha(.5f);
			fourButton.setEnabled(false);
			fourButton.setAlpha(.5f);
			fiveButton.setEnabled(false);
			fiveButton.setAlpha(.5f);
			sixButton.setEnabled(false);
			sixButton.setAlpha(.5f);
			sevenButton.setEnabled(false);
			sevenButton.setAlpha(.5f);
		} else {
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
	 * Reads the preference on every call, so a Yes in unlockDialog takes effect on the very next
	 * tap.
	 */
	private boolean getConfirmUnlockValue() {
		Log.d(TAG, "getConfirmUnlockValue: " + app_preferences.getBoolean("confirm_unlock", true));
		return app_preferences.getBoolean("confirm_unlock", true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// In two-pane layout, the home screen asks the activity to hide its toggle button and show
		// both panes.
		if (((BlueIrisActivity) getActivity()).isTwoPane()) {
			((BlueIrisActivity) getActivity()).toggleHideButton(false);
			((BlueIrisActivity) getActivity()).showTwoPane();
		}


	}

	/**
	 * Applies a full status reply to the screen. It updates the signal, lock, schedule, alert
	 * count, profile, version and uptime text, LAN icon, the three charts and the disk chart's
	 * click handler. Most keys are optional. However, "disks" is read with getJSONArray, which
	 * throws when the key is missing. The outer catch then skips the charts and the disk listener,
	 * and also skips anything else below that point.
	 */
	public void setUpView(final Activity activity, JSONObject result) {
		try {
			if (BlueIris.DEBUG) Log.d(TAG, "set up view result = " + result.toString());
			// Falls back to the passed activity's application when the inherited field is not yet
			// set.
			if (application == null) {
				application = (BlueIris) activity.getApplication();
			}

			if (result.has("signal")) {
				application.setCurrentSignal(result.getString("signal"));
				// A non-numeric value throws here, and the outer catch then skips every later
				// step.
				signal = Integer.parseInt(result.getString("signal"));
			}
			// Runs even when the reply has no "signal" key, using the previous value.
			handleSignalButtonUI();
			if (result.has("lock")) {
				lock = Integer.parseInt(result.getString("lock"));
			}
			handlePlayButton();
			if (result.has("dio")) {
				application.setCurrentDIOArray(result.getString("dio"));
			}

			// Stores the schedule and selects the matching spinner entry by position, with
			// animation off. A schedule with no match leaves the selection unchanged.
			if (result.has("schedule")) {
				application.setCurrentSchedule(result.getString("schedule"));
				ArrayList<String> schedules = new ArrayList<String>();
				try {
					String schedulesStr = application.getCurrentSchedules();
					if (schedulesStr != null) {
						JSONArray schedulesJSON = new JSONArray(schedulesStr);
						for (int i = 0; i < schedulesJSON.length(); i++) {
							if (application.getCurrentSchedule() != null && application.getCurrentSchedule().equals(schedulesJSON.getString(i))) {
								schedulesDropdown.setSelection(i, false);
							}
							schedules.add(schedulesJSON.getString(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			int thisAlerts = 0;
			if (result.has("alerts")) {
				// The alert count is passed to the activity. The warnings value is parsed but not
				// shown.
				thisAlerts = Integer.parseInt(result.getString("alerts"));
				((BlueIrisActivity) activity).updateUnreadAlerts(thisAlerts);
			}
			if (result.has("warnings")) {
				int thisWarnings = Integer.parseInt(result.getString("warnings"));
			}

			if (BlueIris.DEBUG) Log.d(TAG, "alerts=" + thisAlerts);
			if (BlueIris.DEBUG) Log.d(TAG, "application.getNewAlerts()=" + application.getNewAlerts());

			if (result.has("profile")) {
				// A profile of "-1" leaves the label, the field and the stored profile unchanged.
				// An index outside the profiles array throws inside the inner try, so the label
				// stays as it was, but the profile is still stored.
				if (!result.getString("profile").equals("-1")) {
					try {
						JSONArray profiles = new JSONArray(application.getCurrentProfiles());
						TextView tvCurrentProfile = (TextView) thisView.findViewById(R.id.tv_profile_value);
						tvCurrentProfile.setText((String) profiles.get(Integer.parseInt(result.getString("profile"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					profile = Integer.parseInt(result.getString("profile"));
					application.setCurrentProfile(profile);
				}
			}

			// The order matters: first reset all eight buttons, then highlight the one matching
			// profile.
			zeroOutButtons();
			handleProfileButtons();
			// Built as the version string, a space and the system version, followed by " uptime "
			// and the server's uptime text when present.
			String versionNumber = getString(R.string.version) + " " + application.getCurrentSystemVersion();
			if (result.has("uptime")) {
				versionNumber += " uptime " + result.getString("uptime");
			}
			TextView myversion = (TextView) thisView.findViewById(R.id.myversion);
			myversion.setText(versionNumber);

			if (result.has("cpu")) {
				pcpu = result.getInt("cpu");
			}
			if (result.has("memload")) {
				String aPercent = result.getString("memload");
				// Drops the last character before parsing, so "45%" becomes 45.
				pmem = Integer.parseInt(aPercent.substring(0, aPercent.length() - 1));
			}
			// The LAN icon is visible only when the WAN flag is false.
			if (!application.getWANFlag()) {
				((ImageView) thisView.findViewById(R.id.lan_image)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) thisView.findViewById(R.id.lan_image)).setVisibility(View.INVISIBLE);
			}
			// Sums used and allocated over all disks. A disk is low when its total is above zero
			// and free space minus its unused allocation (allocated − used) is at most zero. For
			// example, free 10, allocated 100 and used 95 give 10 − 5 = 5, which is not low. With
			// free 3, the result is −2, which is low.
			int used = 0;
			int allocated = 0;
			boolean low = false;
			JSONArray disks = result.getJSONArray("disks");
			if (disks != null) {
				for (int i = 0; i < disks.length(); i++) {
					JSONObject disk = disks.getJSONObject(i);
					int thisUsed = disk.getInt("used");
					int thisAllocated = disk.getInt("allocated");
					int thisFree = disk.getInt("free");
					int thisTotal = disk.getInt("total");
					if (thisTotal > 0) {
						if (thisFree - (thisAllocated - thisUsed) <= 0) {
							low = true; // low free space
						}
					}
					used += thisUsed;
					allocated += thisAllocated;
				}
			}
			// Integer percentage of allocated space in use. For example, used 150 and allocated
			// 120 give 125, which is clamped to 100 and marks the disk as over-allocated.
			int percent = used * 100 / allocated;
			boolean over = false;

			if (percent > 100) {
				percent = 100;
				over = true; // over allocation
			}
			pdisc = percent;
			DecoView cpu = (DecoView) thisView.findViewById(R.id.pie_cpu);
			addPieChart(cpu, pcpu, "CPU", false, false);
			DecoView mem = (DecoView) thisView.findViewById(R.id.pie_ram);
			addPieChart(mem, pmem, "RAM", false, false);
			final DecoView disc = (DecoView) thisView.findViewById(R.id.pie_disk);
			addPieChart(disc, pdisc, "DISK", low, over);
			// Replaced on every setUpView call. The listener captures this call's disks and
			// result, so the storage dialog shows the data from the latest full reply.
			disc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// mis-clicking prevention, using threshold of 1000 ms
					if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
						return;
					} else {
						if (myVib != null) {
							myVib.vibrate(10);
						}
					}
					mLastClickTime = SystemClock.elapsedRealtime();
					TabbedFragment tabs = (TabbedFragment) ((BlueIrisActivity) activity).getSupportFragmentManager().findFragmentByTag("tabs");
					if ((BlueIrisActivity) activity != null && disks != null) {
						String storageInfo = disks.toString();
						StorageStatusFragment fragment = new StorageStatusFragment();
						Bundle args = new Bundle();
						args.putString("storageInfo", storageInfo);
						if (result.has("clips")) {
							String clips = null;
							try {
								clips = result.getString("clips");
								String packageName = activity.getPackageName();
								// For this one package only, the word "Clips" is replaced by the
								// localized string resource.
								if (packageName.equals("com.galsaro.dplink")) {
									clips = clips.replace("Clips", getString(R.string.clips));
								}
								// The clips text holds parts separated by ';'. The first two are
								// shown; a text without a ';' is shown whole.
								String[] separated = clips.split(";");
								args.putString("blurb", separated.length > 1 ? separated[0].trim() + "\n" + separated[1].trim() : clips.trim());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						fragment.setArguments(args);

						// The same dialog wrapper as Settings, titled "Storage", holding a
						// StorageStatusFragment whose arguments are the disk JSON and the clips
						// blurb.
						DialogRootFragment settingsFragment = DialogRootFragment.newInstance();
						settingsFragment.setDialogFragment(fragment, "Storage", "storage");
						settingsFragment.show((((BlueIrisActivity) activity).getSupportFragmentManager()), "storage_dialog");

					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getActivity() != null) {
			handleHomeRootOrientation();
		}
	}

	/**
	 * Chooses the layout by display shape. In landscape (width > height) outside two-pane mode,
	 * the root is horizontal, the logo is 200×75 dp with 30 dp top padding, and the profile
	 * buttons get 30 dp top padding. Otherwise the root is vertical, the logo is 300×100 dp, and
	 * neither has padding. It is called again from onConfigurationChanged so rotation re-applies
	 * it.
	 */
	private void handleHomeRootOrientation() {
		LinearLayout homeRoot = (LinearLayout) thisView.findViewById(R.id.home_root);
		final LinearLayout black = (LinearLayout) thisView.findViewById(R.id.ll_buttons);
		LinearLayout profileButtons = (LinearLayout) thisView.findViewById(R.id.profile_buttons);
		ImageView logo = (ImageView) thisView.findViewById(R.id.logo);

		Display display = ((BlueIrisActivity) getActivity()).getWindowManager().getDefaultDisplay();
		if (display != null && display.getWidth() > display.getHeight() && !((BlueIrisActivity) getActivity()).isTwoPane()) {
			homeRoot.setOrientation(LinearLayout.HORIZONTAL);
			logo.setPadding(0, Utils.convertDpToPixelInt(getContext(), 30), 0, 0);
			logo.getLayoutParams().width = Utils.convertDpToPixelInt(getContext(), 200);
			logo.getLayoutParams().height = Utils.convertDpToPixelInt(getContext(), 75);
			logo.requestLayout();
			profileButtons.setPadding(0, Utils.convertDpToPixelInt(getContext(), 30), 0, 0);
			profileButtons.requestLayout();
		} else {
			homeRoot.setOrientation(LinearLayout.VERTICAL);
			logo.setPadding(0, 0, 0, 0);
			logo.getLayoutParams().width = Utils.convertDpToPixelInt(getContext(), 300);
			logo.getLayoutParams().height = Utils.convertDpToPixelInt(getContext(), 100);
			logo.requestLayout();
			profileButtons.setPadding(0, 0, 0, 0);
			profileButtons.requestLayout();
		}
	}


	/**
	 * Adds a full-range grey background series, hidden at first, then a coloured value series set
	 * to percent. Two events follow: the first shows the chart after 100 ms for 100 ms, and the
	 * second animates the value series to percent.
	 */
	private void addPieChart(final DecoView disc, int percent, String label, boolean low, boolean over) {
		String labelText = percent + "%%";
		SeriesItem seriesItem2 = new SeriesItem.Builder(Color.argb(255, 85, 85, 85))
				.setRange(0, 100, 100)
				.setInitialVisibility(false)
				.setLineWidth(32f)
				.setChartStyle(SeriesItem.ChartStyle.STYLE_PIE)
				.build();

		disc.addSeries(seriesItem2);

		int color = 0;
		// The DISK chart is red when low or over-allocated, and blue otherwise. The other charts
		// use thresholds: above 90 is red, 67–90 is yellow, and 66 or less is green. For example,
		// 90 is yellow and 91 is red.
		if (label.equals("DISK")) {
			if (low || over) {
				color = Color.argb(255, 255, 0, 0);
			} else {
				color = Color.argb(255, 0, 0, 255);
			}
		} else {
			if (percent > 90) {
				color = Color.argb(255, 255, 0, 0);
			} else if (percent > 66) {
				color = Color.argb(255, 255, 255, 0);
			} else {
				color = Color.argb(255, 64, 196, 0);
			}
		}
		final SeriesItem seriesItem = new SeriesItem.Builder(color)
				.setRange(0, 100, percent)
				.setLineWidth(32f)
				.setChartStyle(SeriesItem.ChartStyle.STYLE_PIE)
				.setSeriesLabel(new SeriesLabel.Builder(labelText).build())
				.build();

		int series1Index = disc.addSeries(seriesItem);
		disc.addEvent(new DecoEvent.Builder(DecoEvent.EventType.EVENT_SHOW, true).setDelay(100).setDuration(100).build());
		disc.addEvent(new DecoEvent.Builder(percent).setIndex(series1Index).setDelay(100).build());
	}

	/**
	 * Click handler for one profile button, carrying that button's index 0–7 as set in
	 * zeroOutButtons. It follows the same debounce, vibration and unlock rules as the run button,
	 * and sends the index as the "profile" value.
	 */
	public class MyLovelyOnClickListener implements View.OnClickListener {

		int myProfileNumber;

		public MyLovelyOnClickListener(int iHoldAProfileNumber) {
			myProfileNumber = iHoldAProfileNumber;
		}

		@Override
		public void onClick(View v) {
			// mis-clicking prevention, using threshold of 1000 ms
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
				return;
			}
			mLastClickTime = SystemClock.elapsedRealtime();


			if (myVib != null) {
				myVib.vibrate(10);
			}

			if (!getConfirmUnlockValue()) {
				JSONObject send_obj = new JSONObject();
				try {
					send_obj.put("cmd", "status");
					send_obj.put("profile", myProfileNumber);
				} catch (Exception e) {
					e.printStackTrace();
				}
				CallJSON_Buttons = new CallJSON_Buttons();
				try {
					CallJSON_Buttons.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, send_obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				unlockDialog();

			}

		}

	}


	/**
	 * Picks the background by the drawable name "signal" plus the signal value, for example
	 * "signal2". For several specific package names the drawable is looked up in that package, and
	 * for all others in the default package. A name that is not found, such as "signal-1", gives
	 * 0, which clears the button's background.
	 */
	private void handleSignalButtonUI() {
		int id;

		if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.safecam")) {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.safecam");
		} else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2")) {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.voipnet2");
		} else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.mxseries")) {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.mxseries");
		} else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.pbnj")) {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.pbnj");
		} else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.dplink")) {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.dplink");
		} else {
			id = getResources().getIdentifier("signal" + signal, "drawable", "com.galsaro.blueiris");
		}
		signalButton.setBackgroundResource(id);

	}

	/**
	 * Lock 0 shows the run image, 1 the hold image and 2 the temp image.
	 */
	private void handlePlayButton() {
		switch (lock) {
			case 0:
				runButton.setBackgroundResource(R.drawable.run);
				break;
			case 1:
				runButton.setBackgroundResource(R.drawable.hold);
				break;
			case 2:
				runButton.setBackgroundResource(R.drawable.temp);
				break;
			default:
				break;
		}


	}

	/**
	 * Sends one command built by a tap. doInBackground adds the session and calls
	 * application.connectJSON. It returns the reply's "data" object, or null when there is no
	 * reply or no "data". onPostExecute runs on the UI thread and only redraws for a non-null
	 * result.
	 */
	private class CallJSON_Buttons extends AsyncTask<JSONObject, Void, JSONObject> {

		private JSONObject myJSON = null;

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			try {
				// Adds the session to the caller's JSON object in place, off the UI thread, just
				// before sending.
				params[0].put("session", application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (BlueIris.DEBUG_JSON) Log.d("V1", "app settings call=" + params[0].toString());
			myJSON = application.connectJSON(params[0]);
			try {
				if (BlueIris.DEBUG_JSON)
					Log.d("V1", "app settings response=" + myJSON.toString());
				if ((myJSON != null) && myJSON.has("data")) {
					myJSON = myJSON.getJSONObject("data");
				} else {
					myJSON = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return myJSON;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {

			if (result != null) {
				if (result.has("archive")) {
					// Both branches call setUpView2; only the hasArchive flag differs.
					setUpView2(result, true);

				} else {
					setUpView2(result, false);
				}
			}
		}

	}

	/**
	 * Same request and unwrap path as CallJSON_Buttons, used by the schedule spinner.
	 */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {

		private JSONObject myJSON = null;

		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			try {
				params[0].put("session", application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (BlueIris.DEBUG_JSON) Log.d("V1", "app settings call=" + params[0].toString());
			myJSON = application.connectJSON(params[0]);
			try {
				if (BlueIris.DEBUG_JSON)
					Log.d("V1", "app settings response=" + myJSON.toString());
				if ((myJSON != null) && myJSON.has("data")) {
					myJSON = myJSON.getJSONObject("data");
				} else {
					myJSON = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return myJSON;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {

		}

	}

	/**
	 * Lighter refresh after a button command. It reads lock, profile and signal, then redraws the
	 * run, signal and profile buttons. Unlike setUpView, it does not filter out a profile of "-1".
	 * The label lookup at index -1 throws inside the inner try, leaving the label unchanged, and
	 * profile becomes -1, so no button is highlighted.
	 */
	public void setUpView2(JSONObject result, Boolean hasArchive) {

		try {
			zeroOutButtons();
			if (result.has("lock")) {
				lock = Integer.parseInt(result.getString("lock"));
			}
			if (result.has("profile")) {
				try {
					JSONArray profils = new JSONArray(application.getCurrentProfiles());
					TextView tvCurrentProfile = (TextView) thisView.findViewById(R.id.tv_profile_value);
					tvCurrentProfile.setText((String) profils.get(Integer.parseInt(result.getString("profile"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				profile = Integer.parseInt(result.getString("profile"));
				application.setCurrentProfile(profile);
			}
			if (result.has("signal")) {
				signal = Integer.parseInt(result.getString("signal"));
			}

			// Has its own try, so a failure while drawing the run or signal button does not skip
			// the profile button refresh below.
			try {
				handlePlayButton();
				handleSignalButtonUI();
			} catch (Exception e) {
				e.printStackTrace();
			}
			zeroOutButtons();
			handleProfileButtons();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Highlights only the button matching profile, using its "_d" image and a white background. It
	 * expects zeroOutButtons to have reset the others first. Any value outside 0–7 highlights
	 * none.
	 */
	private void handleProfileButtons() {
		switch (profile) {
			case 0:
				zeroButton.setImageDrawable(getResources().getDrawable(R.drawable.zero_d));
				zeroButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 1:
				oneButton.setImageDrawable(getResources().getDrawable(R.drawable.one_d));
				oneButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 2:
				twoButton.setImageDrawable(getResources().getDrawable(R.drawable.two_d));
				twoButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 3:
				threeButton.setImageDrawable(getResources().getDrawable(R.drawable.three_d));
				threeButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 4:
				fourButton.setImageDrawable(getResources().getDrawable(R.drawable.four_d));
				fourButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 5:
				fiveButton.setImageDrawable(getResources().getDrawable(R.drawable.five_d));
				fiveButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 6:
				sixButton.setImageDrawable(getResources().getDrawable(R.drawable.six_d));
				sixButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			case 7:
				sevenButton.setImageDrawable(getResources().getDrawable(R.drawable.seven_d));
				sevenButton.setBackgroundColor(getResources().getColor(android.R.color.white));
				break;
			default:
				break;
		}

	}

	/**
	 * Builds and shows a new confirmation dialog on each call. The tap that opened it is not
	 * resent; the user has to tap again after answering.
	 */
	private void unlockDialog() {
		try {
			AlertDialog.Builder unlockBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.unlock_signal_title))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sets the application's unlocked flag and persists confirm_unlock as
							// false. From then on, getConfirmUnlockValue returns false and taps
							// send their commands directly.
							application.setUnlockedSignalFlag(true);
							SharedPreferences.Editor editor = app_preferences.edit();
							editor.putBoolean("confirm_unlock", false);
							editor.apply();

						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			unlockBuilder.setMessage(getString(R.string.unlock_signal_body));

			unlockMe = unlockBuilder.create();

			if (!unlockMe.isShowing()) {
				unlockMe.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}


}
