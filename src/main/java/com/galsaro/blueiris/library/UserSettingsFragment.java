/*
 * Shows and edits one server user's settings as four toggles: enabled, admin, scheduled access and
 * push notifications. The user name comes from the user argument. Each toggle click sends a
 * userconfig command carrying the user and that one setting. setUpData, called on every resume and
 * from the refresh item, sends the same command without a setting to read the current values.
 * Every request runs in CallJSON, which adds the session in the background and hands the reply's
 * data object to setUpView on the main thread, so the toggles show what the server returned.
 */
package com.galsaro.blueiris.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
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
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

import org.json.JSONObject;

public class UserSettingsFragment extends BaseFragment {

	/**
	 * Name of the user being edited. It is null if the fragment has no arguments, and in that case
	 * null goes into every request and the title.
	 */
	private String theUser;

	private ToggleButton admin;
	private ToggleButton enabled;
	private ToggleButton scheduled_access;
	private ToggleButton push_notify;
	

	/**
	 * Stays null when the vibrate preference is off; the preference defaults to on.
	 */
	private Vibrator myVib = null;
	
	
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	
	AlertDialog alert2;
	String md5String = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		View rootView = inflater.inflate(R.layout.user_settings, null);

		((BlueIrisActivity) getActivity()).changeTitle("User Settings", false);


		if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
			((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(application.getBackgroundColor()));
		}

		// The title set above is replaced by the user name once it is read from these arguments.
		Bundle extras = getArguments();
		if (extras != null){
			theUser = extras.getString("user");
		}

		((BlueIrisActivity) getActivity()).changeTitle(theUser, false);

		
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		
		try {
			Boolean vibrate = app_preferences.getBoolean("vibrate", true);
			if (vibrate) myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		enabled = (ToggleButton) rootView.findViewById(R.id.enabled);
		admin = (ToggleButton) rootView.findViewById(R.id.admin);
		scheduled_access = (ToggleButton) rootView.findViewById(R.id.scheduled_access);
		push_notify = (ToggleButton) rootView.findViewById(R.id.push_notify);
		
		
		// The four listeners differ only in the key they send: enabled, admin, schedule or push.
		// These are the keys setUpView reads back, and the server's reply is applied to all
		// toggles through setUpView.
		enabled.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject object = new JSONObject();
				try {
					object.put("cmd","userconfig");
					object.put("user",theUser);
					// The value sent is the toggle's new state, because the click has already
					// flipped the button before the listener runs.
					object.put("enabled",((ToggleButton) v).isChecked());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Replaces the shared CallJSON field with a fresh task, because an AsyncTask can
				// be executed only once.
				CallJSON = new CallJSON();
				try {
					// From Honeycomb on, the thread pool is used so several requests can run at
					// the same time instead of queuing on the serial executor.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
					} else {
						CallJSON.execute(object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		admin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject object = new JSONObject();
				try {
					object.put("cmd","userconfig");
					object.put("user",theUser);
					object.put("admin",((ToggleButton) v).isChecked());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				CallJSON = new CallJSON();
				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
					} else {
						CallJSON.execute(object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		scheduled_access.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject object = new JSONObject();
				try {
					object.put("cmd","userconfig");
					object.put("user",theUser);
					object.put("schedule",((ToggleButton) v).isChecked());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				CallJSON = new CallJSON();
				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
					} else {
						CallJSON.execute(object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
		
		push_notify.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject object = new JSONObject();
				try {
					object.put("cmd","userconfig");
					object.put("user",theUser);
					object.put("push",((ToggleButton) v).isChecked());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				CallJSON = new CallJSON();
				try {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
					} else {
						CallJSON.execute(object);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});

		if(getActivity() instanceof BlueIrisActivity){
			BlueIrisActivity bia = (BlueIrisActivity)getActivity();
			bia.showMenu();
		}

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the settings are reloaded whenever the screen returns to the
		// front, not only when it is first shown.
		setUpData();		
	}

	@Override
	public void onDestroy() {
		((BlueIrisActivity) getActivity()).changeTitle("Log", false);
		// The title is reset to Log, the title the log screen uses.
		super.onDestroy();
	}


	private CallJSON CallJSON;
	
	
	/**
	 * Sends userconfig with only the user name and no setting key; the reply fills the toggles.
	 */
	private void setUpData(){
		JSONObject object = new JSONObject();
		try {
			object.put("cmd","userconfig");
			object.put("user",theUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		CallJSON = new CallJSON();
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
			} else {
				CallJSON.execute(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem myItem = menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.refresh));
		MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			if(((SlidingFragmentActivity)getActivity()).getSlidingMenu().isSlidingEnabled()) ((SlidingFragmentActivity)getActivity()).toggle();
			break;

		case 0:

			setUpData();

			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class CallJSON extends AsyncTask<JSONObject,Void,JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {


			//set session
			try {
				// The session is added when the task runs, so each request carries the session
				// current at that moment.
				params[0].put("session",application.getCurrentSession());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			Log.d("V1","user settings call="+params[0].toString());

			// If connectJSON returns null, the toString below throws, the catch leaves object
			// null, and onPostExecute skips the update.
			JSONObject object = application.connectJSON(params[0]);
			
			try {
				Log.d("V1","user settings response="+object.toString());
				// Unwraps the data member. If it is missing, getJSONObject throws and the whole
				// reply is returned, so setUpView then looks for the keys at the top level.
				object = object.getJSONObject("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Runs on the main thread, where the toggles may be changed.
			if(result != null){
				setUpView(result);
			}

		}

	}
	
	/**
	 * Sets only the toggles whose key is present and leaves the others as they are. Values are
	 * read as strings and parsed, so both true and "true" check a toggle, and any other value
	 * unchecks it.
	 */
	public void setUpView(JSONObject jsonObject){
		try{
			if(jsonObject.has("enabled")) enabled.setChecked(Boolean.parseBoolean(jsonObject.getString("enabled")));
			if(jsonObject.has("admin")) admin.setChecked(Boolean.parseBoolean(jsonObject.getString("admin")));
			if(jsonObject.has("schedule")) scheduled_access.setChecked(Boolean.parseBoolean(jsonObject.getString("schedule")));
			if(jsonObject.has("push")) push_notify.setChecked(Boolean.parseBoolean(jsonObject.getString("push")));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
