/*
 * Builds and runs the side navigation menu, and fills its status header from server data.
 * loadAlertData fills the adapter from the admin name array; rows 3 and 4 are added only when the
 * admin flag is set. Because those rows are skipped, onListItemClick keeps a separate position
 * table for each role. setUpView reads a status JSON object, stores values on application, swaps
 * the alert and warning icons and writes the header text views. onCreateView must run before
 * setUpView so thisView is set, and loadAlertData before it so the adapter holds items.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuFragment extends BaseListFragment {

	/** The adapter. */
	private SampleAdapter adapter;
	
	/** The this view. */
	View thisView;

	/** The my vib. */
	private Vibrator myVib = null;

	/**
	 * Default constructor.
	 */
	public MenuFragment() {

	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated layout is kept in thisView because setUpView later looks up the header text
		// views in it.
		View myView = inflater.inflate(R.layout.list, null);
		thisView = myView;
		return myView;
	}

	/* (non-Javadoc)
	 * @see com.galsaro.blueiris.library.BaseListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		try {
			// Vibration defaults to on; when the preference is off, myVib stays null and the alert
			// thread skips vibrating.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("vibrate", true)) {
				myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the menu list; the stats and remote control entries are only added for admins.
	 */
	public void loadAlertData() {

		String[] names;
		// Non-admins get the same array with indices 3 and 4 left out, so their later rows shift
		// up by two: index 5 (info) shows at position 3.
		names = getResources().getStringArray(R.array.fragment_names_admin);

		adapter = new SampleAdapter(getActivity());

		// Indices past 6 match no case and are not shown.
		for (int i = 0; i < names.length; i++) {
			switch (i) {
			case 0:
				adapter.add(new SampleItem(names[i], R.drawable.logout));
				break;
			case 1:
				adapter.add(new SampleItem(names[i], R.drawable.camera));
				break;
			case 2:
				adapter.add(new SampleItem(names[i], R.drawable.alert0));
				break;
			case 3:
				if (application.getAdminFlag())
					adapter.add(new SampleItem(names[i], R.drawable.stats));
				break;
			case 4:
				if (application.getAdminFlag())
					adapter.add(new SampleItem(names[i], R.drawable.panic));
				break;
			case 5:
				adapter.add(new SampleItem(names[i], R.drawable.info));
				break;
			case 6:
				adapter.add(new SampleItem(names[i], R.drawable.tools));
				break;
			}
		}

		setListAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see com.galsaro.blueiris.library.BaseListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

		// A playing preview in the right pane is stopped before any new content replaces it.
		CameraPreviewFragment camera_preview = (CameraPreviewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("camera_preview_right");
		if (camera_preview != null) {
			if (camera_preview.isPlaying)
				camera_preview.stopCamera_wait(false);
		}

		Fragment newContent = null;
		String tag = null;
		Fragment newContent_Right = null;
		String tag_Right = null;
		Bundle args = new Bundle();
		// The branches differ because the non-admin list has no rows 3 and 4; there, positions 3
		// and 4 mean info and settings.
		if (application.getAdminFlag()) {
			switch (position) {
			case 0:
				if (getActivity() != null)
					((BlueIrisActivity) getActivity()).triggerLogOut();
				newContent = new ServerLoginFragment2();
				args.putBoolean("logout", true);
				newContent.setArguments(args);
				tag = "server_login";
				newContent_Right = null;
				// The logout entry gives the right pane a null fragment with the tag "logout".
				tag_Right = "logout";
				break;
			case 1:
				newContent = new CameraListFragment();
				tag = "camera_list";
				newContent_Right = new CameraPreviewFragment();
				args.putBoolean("loadTwoPaneCamera", true);
				newContent_Right.setArguments(args);
				application.setDefaultCameraLoaded(false);
				tag_Right = "camera_preview_right";

				break;
			case 2:
				newContent = new AlertListFragment();
				tag = "alert_list";
				newContent_Right = new CameraPreviewFragment();
				args.putBoolean("loadTwoPaneAlert", true);
				newContent_Right.setArguments(args);
				tag_Right = "camera_preview_right";
				break;
			case 3:
				newContent = new SwipeyLogListFragment();
				tag = "log_list";
				newContent_Right = null;
				tag_Right = null;
				break;
			case 4:
				newContent = new RemoteControlFragment();
				tag = "remote_control";
				newContent_Right = null;
				tag_Right = null;
				break;
			case 5:
				newContent = new InfoFragment();
				tag = "info";
				newContent_Right = null;
				tag_Right = null;
				break;
			case 6:
				newContent = new SettingsFragment();
				tag = "settings";
				newContent_Right = null;
				tag_Right = null;
				break;
			}
		} else {
			switch (position) {
			case 0:
				if (getActivity() != null)
					((BlueIrisActivity) getActivity()).triggerLogOut();
				newContent = new ServerLoginFragment2();
				args.putBoolean("logout", true);
				newContent.setArguments(args);
				tag = "server_login";
				newContent_Right = null;
				tag_Right = "logout";
				break;
			case 1:
				newContent = new CameraListFragment();
				tag = "camera_list";
				newContent_Right = new CameraPreviewFragment();
				args.putBoolean("loadTwoPaneCamera", true);
				newContent_Right.setArguments(args);
				tag_Right = "camera_preview_right";
				application.setDefaultCameraLoaded(false);
				break;
			case 2:
				newContent = new AlertListFragment();
				tag = "alert_list";
				newContent_Right = new CameraPreviewFragment();
				args.putBoolean("loadTwoPaneAlert", true);
				newContent_Right.setArguments(args);
				tag_Right = "camera_preview_right";
				break;		
			case 3:
				newContent = new InfoFragment();
				tag = "info";
				newContent_Right = null;
				tag_Right = null;
				break;
			case 4:
				newContent = new SettingsFragment();
				tag = "settings";
				newContent_Right = null;
				tag_Right = null;
				break;
			}
		}
		
		// In two-pane mode the right pane is switched first, even when newContent_Right is null,
		// as for the log list or settings.
		if ((BlueIrisActivity) getActivity() != null) {
			if (((BlueIrisActivity) getActivity()).isTwoPane()) {
				switchFragment_Right(newContent_Right, tag_Right);
			}
		}
		// A position with no matching case leaves newContent null and the main content unchanged.
		if (newContent != null) {
			switchFragment(newContent, tag);
		}
	}

	/**
	 * Switch fragment.
	 *
	 * @param fragment the fragment
	 * @param tag the tag
	 */
	private void switchFragment(Fragment fragment, String tag) {

		// Returns when the fragment is no longer attached to an activity.
		if (getActivity() == null)
			return;

		BlueIrisActivity ra = (BlueIrisActivity) getActivity();
		if (ra == null)
			return;

		ra.switchContent_Menu(fragment, false, tag);
	}

	/**
	 * Switch fragment_ right.
	 *
	 * @param fragment the fragment
	 * @param tag the tag
	 */
	private void switchFragment_Right(Fragment fragment, String tag) {

		if (getActivity() == null)
			return;

		BlueIrisActivity ra = (BlueIrisActivity) getActivity();
		if (ra == null)
			return;

		// The fixed 1 is passed straight through to switchContent_Right.
		ra.switchContent_Right(fragment, false, 1, tag);
	}

	/**
	 * Sets the up view.
	 *
	 * @param result the new up view
	 */
	public void setUpView(JSONObject result) {

		try {
			if (BlueIris.DEBUG)
				Log.d("V1", "menu set up view result = " + result.toString());
			// Each key is optional; a missing key leaves the stored application value as it was.
			if (result.has("signal")) {
				application.setCurrentSignal(result.getString("signal"));
			}
			if (result.has("dio")) {
				application.setCurrentDIOArray(result.getString("dio"));
			}
			if (result.has("schedule")) {
				application.setCurrentSchedule(result.getString("schedule"));
			}
			// get alerts
			int alerts = 0;
			if (result.has("alerts")) {
				// Counts arrive as strings; a non-numeric value throws and the outer catch ends
				// the whole update here.
				alerts = Integer.parseInt(result.getString("alerts"));
			}
			// get warnings
			int warnings = 0;
			if (result.has("warnings")) {
				warnings = Integer.parseInt(result.getString("warnings"));
			}
			if (BlueIris.DEBUG)
				Log.d("V1", "alerts=" + alerts);
			if (BlueIris.DEBUG)
				Log.d("V1", "application.getNewAlerts()=" + application.getNewAlerts());
			final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Work happens only when the count changes. For example, stored 0 and new 3 stores 3,
			// sets row 2 to alert1 and may play a sound; a repeated 3 does nothing.
			if (alerts != application.getNewAlerts()) {
				application.setNewAlerts(alerts);
				if (alerts > 0) {
					// Row 2 is the alerts entry in both role lists, since index 2 is always added.
					adapter.getItem(2).updateImage(R.drawable.alert1);
					AudioManager manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
					// Sound needs both the play_alert_sound preference (default off) and a nonzero
					// notification volume.
					if (app_preferences.getBoolean("play_alert_sound", false) && manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
						// The player is created and started on a separate thread; the completion
						// listener releases it once playback ends.
						new Thread() {
							public void run() {
								MediaPlayer mp = null;
								// A saved notify_sound_uri is played; without one, the bundled raw
								// alert is used.
								String alertSound = app_preferences.getString("notify_sound_uri", null);
								if (alertSound == null) {
									if (BlueIris.DEBUG)
										Log.d("V1", "trying to play raw alert");
									mp = MediaPlayer.create(getActivity(), R.raw.alert);
								} else {
									if (BlueIris.DEBUG)
										Log.d("V1", "trying to play selected alert");
									mp = MediaPlayer.create(getActivity(), Uri.parse(alertSound));
								}
								// MediaPlayer.create returns null when the sound cannot be loaded;
								// the vibration below still runs.
								if (mp != null) {
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											mp.release();
										}
									});
									mp.start();
								}
								// start a vibration to signal a new alert
								if (myVib != null)
									myVib.vibrate(25);
							}
						}.start();
					}
				} else {
					adapter.getItem(2).updateImage(R.drawable.alert0);
				}
			}
			// Row 3 is the stats entry only in the admin list, so warnings are checked only for
			// admins.
			if (application.getAdminFlag()) {
				if (warnings != application.getNewWarnings()) {
					application.setNewWarnings(warnings);
					if (warnings > 0) {
						adapter.getItem(3).updateImage(R.drawable.stats1);
					} else {
						adapter.getItem(3).updateImage(R.drawable.stats);
					}
				}
			}
			// Redraws the rows so icons changed through updateImage appear.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			String titleOutput = application.getCurrentSystemName();
			// A profile of "-1" leaves the title as the system name alone.
			if (result.has("profile") && !(result.getString("profile").equals("-1"))) {
				try {
					JSONArray profiles = new JSONArray(application.getCurrentProfiles());
					// The profile value indexes the JSON array of profile names; if parsing or the
					// lookup fails, the title stays the system name.
					titleOutput += " - " + profiles.get(Integer.parseInt(result.getString("profile")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			((TextView) thisView.findViewById(R.id.title)).setText(titleOutput);
			if (result.has("clips")) {
				// Clips come as "new;stored", e.g. "12; 340" shows 12 and 340 after trimming; a
				// value without a semicolon throws on stats[1].
				String[] stats = result.getString("clips").split(";");
				((TextView) thisView.findViewById(R.id.mynew)).setText(stats[0].trim());
				((TextView) thisView.findViewById(R.id.mystored)).setText(stats[1].trim());
			}
			((TextView) thisView.findViewById(R.id.myversion)).setText("Version " + application.getCurrentSystemVersion());
			// Builds the status line from optional keys, e.g. cpu 12, mem 1.2G and uptime 3:04
			// give "CPU 12% mem 1.2G up 3:04".
			String myCPU = "";
			if (result.has("cpu"))
				myCPU = "CPU " + result.getString("cpu") + "% ";
			if (result.has("mem"))
				myCPU += "mem " + result.getString("mem") + " ";
			if (result.has("uptime"))
				myCPU += "up " + result.getString("uptime");
			((TextView) thisView.findViewById(R.id.myCPU)).setText(myCPU);
		} catch (Exception e) {
			// Any failure skips all remaining header updates after the point where it occurred.
			e.printStackTrace();
		}

	}

	/**
	 * The Class SampleAdapter.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		/**
		 * Instantiates a new sample adapter.
		 *
		 * @param context the context
		 */
		public SampleAdapter(Context context) {

			// Resource id 0 is passed because getView inflates the row layout itself.
			super(context, 0);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused and only its icon and title are rebound.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
			}
			// bind view to the menu entry's icon and title
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			// The icon is read from the item on every bind, so updateImage followed by
			// notifyDataSetChanged changes what is shown.
			icon.setImageResource(getItem(position).iconRes);

			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			// The item's tag holds the display title taken from the names array.
			title.setText(getItem(position).tag);
			return convertView;
		}

	}

	/**
	 * The Class SampleItem.
	 */
	private class SampleItem {

		/** The tag. */
		public String tag;

		/** The icon res. */
		public int iconRes;

		/**
		 * Instantiates a new sample item.
		 *
		 * @param tag the tag
		 * @param iconRes the icon res
		 */
		public SampleItem(String tag, int iconRes) {

			// Items are built only in loadAlertData, each with a title and a drawable id.
			this.tag = tag;
			this.iconRes = iconRes;
		}

		/**
		 * Update image.
		 *
		 * @param iconRes the icon res
		 */
		public void updateImage(int iconRes) {

			// Changes only the stored id; the row redraws on the next adapter notification.
			this.iconRes = iconRes;
		}

	}
}
