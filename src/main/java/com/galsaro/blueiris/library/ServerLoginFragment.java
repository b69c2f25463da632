/*
 * Shows the server login screen and runs sign-in. It fills the form from the default saved server
 * and lets the user switch, add or forget saved servers. On connect it starts two LogMeIn tasks in
 * parallel, one against the LAN address and one against the WAN address. Each task gets a session,
 * answers with a hash of username, session and password, and stores the server details in the
 * application object. The first task to succeed sets the logged-in flag, cancels the other, saves
 * the server entry, may report geofence state through CallJSON, and opens the start screen. The
 * errorLAN and errorWAN flags, written by both tasks, decide when one failure dialog appears.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerLoginFragment extends BaseFragment {
	/**
	 * Most recent geofence report task. The field has the same name as the nested type, so
	 * "CallJSON = new CallJSON()" assigns this field.
	 */
	private CallJSON CallJSON;
	/**
	 * Handles to the two parallel login attempts. A winner sets the other handle to null after
	 * cancelling it, and runConnectButtonCode's cancel branch only cancels handles that are still
	 * set.
	 */
	private LogMeIn LogMeIn_LAN;
	private LogMeIn LogMeIn_WAN;
	/**
	 * Default shared preferences, with one editor that every write in this class reuses; each
	 * group of writes ends with commit.
	 */
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Password selection saved before the transformation method is swapped, so the caret or
	 * selection can be put back afterwards.
	 */
	private int cursorStart;
	private int cursorEnd;
	/**
	 * Auto-login switch. It starts from the "autoLogin" preference, is forced false by a logout
	 * argument or an existing session, and may be reread in onResume.
	 */
	private Boolean autoLogin = false;	
	/**
	 * Read from the fragment arguments in onCreateView. When set, onResume rereads the auto-login
	 * preference even after a logout.
	 */
	private Boolean statusLogOut = false;		
	private Boolean logOut = false;
	/**
	 * Argument flag that makes a successful login open the alert list instead of the preferred
	 * start screen.
	 */
	private Boolean alertNotify = false;
	/**
	 * Mirrors the remember-password checkbox. It decides whether the typed password or an empty
	 * string is written into the saved server entry.
	 */
	private Boolean savePassword = false;
	/**
	 * Mirrors the HTTPS checkbox. It is stored both in preferences as "isHTTPS" and in each saved
	 * server entry as "server_https".
	 */
	private Boolean isServerHTTPS = false;	
	/**
	 * Null when the vibrator lookup failed; every click handler checks before vibrating.
	 */
	private Vibrator myVib = null;
	/**
	 * WAN address of the server shown in the form. It is updated wherever the WAN field is filled
	 * from a saved entry, and cleared for new or forgotten servers.
	 */
	private String currentWAN = "";
	/**
	 * Set when the LAN attempt failed, was cancelled by a WAN session, or never started because
	 * the LAN field was empty. Background threads write it and onPostExecute reads it; the WAN
	 * flag works the same way.
	 */
	boolean errorLAN = false;
	boolean errorWAN = false;
	/**
	 * The failure dialog currently built. cantConnectDialog uses it to avoid stacking a second
	 * dialog while one is showing.
	 */
	Dialog connect_error = null;
	InputMethodManager imm;
	/**
	 * Start screen chosen after a successful login and handed to the activity's switchContent.
	 */
	protected Fragment mFrag;
	EditText mLANView;
	private EditText mWANView;
	private EditText mUsername;
	private CheckBox automaticLogin;		
	private EditText mPassword;
	private ImageView mBackground;
	private CheckBox showPassword;
	private CheckBox rememberPassword;
	private CheckBox serverHTTPS;	
	private Button connectButton;
	private Button infoButton;	
	private Button serverButton;
	/**
	 * Saved server list as last read from the application. It is reread after add, replace and
	 * remove so that indexes line up with the default server number.
	 */
	private JSONArray serverArray;	
	/**
	 * Reason text from the last refused login. It stays set until a later refusal replaces it and
	 * is appended to the failure dialog's message.
	 */
	public String logMeInError;
	/**
	 * Server picker dialog; onPause dismisses it.
	 */
	AlertDialog alert2;
	View thisView;
	/**
	 * Geofence store, looked up by WAN address after a successful login.
	 */
	private SimpleGeofenceStore mPrefs;
	
	  /**
	  * Background task that reports the geofence state to the current server
	  */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject>
	{
		
	  @Override
	  protected JSONObject doInBackground(JSONObject... args) 
	  {
		// Adds the current session to the request, then sends it through the application's current
		// connection.
		JSONObject jObject = null;
		
		// insert the session id into the passed JSON object
		try {
    		// A put failure is only logged; the request is still sent without a session.
    		args[0].put("session", application.getCurrentSession());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	
		if (BlueIris.DEBUG)
			Log.d("V1","geofence log in update call=" + args[0].toString());
		
		// issue the command to current server
		jObject = application.connectJSON(args[0]);
		try {
			// if this is debug mode then do output the response
			if (BlueIris.DEBUG)
				Log.d("V1","geofence log in update response=" + jObject.toString());
						
			// The task hands back the request it sent rather than the reply; onPostExecute ignores
			// the value either way.
			jObject = args[0];

		} catch (Exception e) {
			e.printStackTrace();
			jObject = null;
		}
		
		// return the response
		return jObject;
	  }
	
	  @Override  
	  protected void onPostExecute(JSONObject result) 
	  {
		// no action necessary here
	  }
	}  // end background class
   
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Builds the form, wires its controls and decides whether the previous session must be
    	// ended first.
    	if (BlueIris.DEBUG)
        	Log.d("V1","server login fragment on create view");
    	
		// Clearing the flag lets the next successful LogMeIn act in its onPostExecute, which skips
		// all work while the flag is true.
		application.setLoggedInFlag(false);
		
		mPrefs = new SimpleGeofenceStore(((BlueIrisActivity) getActivity()));
    	
    	// Inflated without a parent because the fragment returns the view itself to be attached.
    	View thaView = inflater.inflate(R.layout.activity_serverlogin, null);
    	thisView = thaView;
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		editor = app_preferences.edit();
		
		// Restores the saved auto-login choice before the arguments or an existing session can
		// override it below.
		autoLogin = app_preferences.getBoolean("autoLogin", false);
		
		automaticLogin = (CheckBox) thaView.findViewById(R.id.auto_checkbox);
		automaticLogin.setChecked(autoLogin);
		
		// Every toggle is written to preferences at once, so onResume reads the newest value.
		automaticLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				autoLogin = isChecked;
				editor.putBoolean("autoLogin", isChecked);
        		editor.commit();
			}
	    });
    	
		// A "logout" argument turns auto-login off, so returning here after a logout never signs
		// straight back in.
		Bundle extras = getArguments();
		if (extras != null)
		{
			logOut = extras.getBoolean("logout"); 
			statusLogOut = extras.getBoolean("statusLogOut");
			if (logOut) autoLogin = false;
			alertNotify = extras.getBoolean("alertNotify");	
		}
		
		// A live session or a logout request ends the session first. LogMeOut's onPreExecute calls
		// the activity's logOut, and its onPostExecute clears the stored IP and session.
		if (application.getCurrentSession() != null || logOut)
		{
			autoLogin = false;
			// Only the debug log line depends on this check; LogMeOut starts whenever the outer
			// condition holds.
			if (application.getCurrentSession() != null)
				if (BlueIris.DEBUG) Log.d("V1","current session isnt null");
				
				LogMeOut logMeOut = new LogMeOut();
				try {
	      	        // From Honeycomb on, execute() runs tasks one after another on a shared serial
	      	        // executor. The thread pool lets this call run alongside other tasks.
	      	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	      	        	logMeOut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	      	        else
	      	        	logMeOut.execute();	      	                	
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
		}	
		
		if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null )
			((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
	    
	    try {
	    	// A vibrator lookup failure is tolerated; myVib stays null and the buttons skip haptic
	    	// feedback.
	    	myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	
	    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		((BlueIrisActivity) getActivity()).changeTitle("Server Login", false);
		((BlueIrisActivity) getActivity()).picture.setImageDrawable(null);
		((BlueIrisActivity) getActivity()).hiddenSplash = true;
		
		// The four text fields get the platform edit-box background so they look the same on every
		// theme.
		mLANView = (EditText) thaView.findViewById(R.id.LAN_IP);
		mLANView.setBackgroundResource(android.R.drawable.editbox_background);
		
		mWANView = (EditText) thaView.findViewById(R.id.WAN_IP);
		mWANView.setBackgroundResource(android.R.drawable.editbox_background);

		mUsername = (EditText) thaView.findViewById(R.id.username);
		mUsername.setBackgroundResource(android.R.drawable.editbox_background);

		mPassword = (EditText) thaView.findViewById(R.id.password);
		mPassword.setBackgroundResource(android.R.drawable.editbox_background);	
		
		mPassword.addTextChangedListener(new TextWatcher(){
		      public void afterTextChanged(Editable s) {
		      }
		      public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
		      }
		      public void onTextChanged(CharSequence s, int start,
                int before, int count) {
		    	  // Clearing the password re-enables "show password", which createServerButton and
		    	  // saveServerInfo disable while a stored password is loaded.
		    	  if (mPassword.getText().toString().length() == 0)
		    		  showPassword.setEnabled(true);
		      }
		});
		
		showPassword = (CheckBox) thaView.findViewById(R.id.show_password_checkbox);
		rememberPassword = (CheckBox) thaView.findViewById(R.id.remember_checkbox);
		
		rememberPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
	    	@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	    	{
	              // Only records the choice; saveServerInfo and LogMeIn's onPostExecute read it
	              // when writing the server entry.
	              savePassword = isChecked;           
	        }
	    });
    	
	     serverHTTPS = (CheckBox) thaView.findViewById(R.id.server_https);
	     serverHTTPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
		    	@Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		    	{
		              isServerHTTPS = isChecked;           
		        }
		    });
         showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		    {
	    	@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	    	{
	            // Swapping the transformation method can move the caret, so the selection is
	            // captured first and restored afterwards. getSelectionStart and getSelectionEnd
	            // return -1 when there is no selection, hence the range check.
	            if(isChecked)
	            {
	            	// Save cursor position + selection.
	            	cursorStart = mPassword.getSelectionStart();
	            	cursorEnd = mPassword.getSelectionEnd();  
	            	
	            	// Show password	                
	            	mPassword.setTransformationMethod(null);
	            	
	            	// Restores the selection only when both ends are real positions, so
	            	// setSelection is never given -1.
	            	if (cursorStart >= 0 && cursorEnd >= 0)
	            	{
	            		// restore cursor positions
	            		mPassword.setSelection(cursorStart, cursorEnd);
	            	}	                
	            }
	            else
	            {
	            	// Save cursor position + selection.
	            	cursorStart = mPassword.getSelectionStart();             
	            	cursorEnd = mPassword.getSelectionEnd(); 

		            // Hide Password
		            mPassword.setTransformationMethod(new PasswordTransformationMethod());

		            // Same restore rule as the show branch, applied after the password mask is put
		            // back.
		            if (cursorStart >= 0 && cursorEnd >= 0)
		            {
		            	// restore cursor positions
		            	mPassword.setSelection(cursorStart, cursorEnd);
		            }
	            }
	        }  
	    });
        
    	// Landscape art when the display is wider than tall. For example, a 1920x1080 display gets
    	// background_land and a 1080x1920 display gets background.
    	Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	mBackground = (ImageView) thaView.findViewById(R.id.background);
    	
		if (display.getWidth() > display.getHeight())
		{
			
			mBackground.setImageDrawable(this.getResources().getDrawable(R.drawable.background_land));			
		}
		else
		{
			
			mBackground.setImageDrawable(this.getResources().getDrawable(R.drawable.background));			
		}

		serverButton = (Button) thaView.findViewById(R.id.server_button);
		serverButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	// Opens the picker for switching, adding or forgetting saved servers.
		    	if (myVib != null) myVib.vibrate(25);
		    	serverDialog();	    			    	
		    }
		});
		
		// Must run after all the fields and checkboxes are found, because it writes into them and
		// toggles showPassword.
		createServerButton();	

		infoButton = (Button) thaView.findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	// Opens the info screen as the main content.
		    	if (myVib != null) myVib.vibrate(25);
		    	
		    	((BlueIrisActivity) getActivity()).switchContent(new InfoFragment(), false, 1, "info");		    	
		    }
		});
		
		if (BlueIris.DEBUG) Log.d("V1","autologin is " + autoLogin);
		
		// Keeps the soft keyboard closed when the form first appears.
		imm.hideSoftInputFromWindow(mLANView.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mWANView.getWindowToken(), 0);

		connectButton = (Button) thaView.findViewById(R.id.connect_button);
		// The same button starts login and, while attempts run, cancels them; runConnectButtonCode
		// tells the two apart by the button text.
		connectButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View view)
		    {
		    	if (myVib != null) myVib.vibrate(25);
		    	
		    	// when Google Play services are in use, only log in once they are connected
		    	if (application.getIsGooglePlay() && !app_preferences.getBoolean("disable_play_services", false))
		    	{
		    		if (((BlueIrisActivity) getActivity()).servicesConnected(false, false))
		    		{
		    			// make the initial login call
		    			runConnectButtonCode();
		    		}
		    	}
		    	else
		    	{
		    		// just make the login call
		    		runConnectButtonCode();
		    	}
		    }
		});
		
			// Focus goes to the LAN field while the window is told to keep the keyboard hidden, so
			// the field is ready without covering the form.
			mLANView.requestFocus();
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// disable the menu button from appearing
		if (getActivity() instanceof BlueIrisActivity) {
		     // The side menu stays hidden on the login screen.
		     BlueIrisActivity bia = (BlueIrisActivity)getActivity();
		     bia.hideMenu();
		}
		return thaView;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
 		// Picks the background the same way as onCreateView whenever the configuration changes
 		// while this view stays alive, for example after rotation.
 		super.onConfigurationChanged(newConfig);
 		Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display.getWidth() > display.getHeight())
 		{
 			
 			mBackground.setImageDrawable(this.getResources().getDrawable(R.drawable.background_land));			
 		}
 		else
 		{
 			
 			mBackground.setImageDrawable(this.getResources().getDrawable(R.drawable.background));			
 		}
    }

    private void runConnectButtonCode()
    {
		// The button text serves as state: the cancel label means login attempts are in flight.
		// Cancelling both tasks and calling enableButton returns the form to idle.
		if (connectButton.getText().equals(getString(R.string.cancel)))
		{
			if (LogMeIn_LAN != null) LogMeIn_LAN.cancel(true);
			if (LogMeIn_WAN != null) LogMeIn_WAN.cancel(true);

			enableButton();
		}
		else
		{
			// Both flags are cleared so that a failure from an earlier attempt cannot trigger the
			// dialog for this one.
			errorLAN = false;
			errorWAN = false;
			
			// set the connect button to red
			connectButton.setBackgroundResource(R.drawable.red_button_gradient);
	        connectButton.setText(getString(R.string.cancel));
	        
	        // disable the server button
	        serverButton.setBackgroundResource(R.drawable.blue_button_gradient_disable);
	        serverButton.setEnabled(false);
	        
	        // hide the virtual keyboard
	        try {
	        	InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);     
	        	// getCurrentFocus can return null when nothing has focus; the resulting exception
	        	// is ignored because hiding the keyboard is optional.
	        	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	        } catch (Exception e) { }
	        
	        // disable the text fields
			mLANView.setEnabled(false);
			mWANView.setEnabled(false);
			mUsername.setEnabled(false);
			mPassword.setEnabled(false);
			rememberPassword.setEnabled(false);
			automaticLogin.setEnabled(false);
			
	    	String LANtrimmer = mLANView.getText().toString();
	    	String WANtrimmer = mWANView.getText().toString();
	    	
	    	// strip the scheme prefix ("http://" or "https://")
	    	if (LANtrimmer.contains("http://") || LANtrimmer.contains("https://"))
	    	{
	    		LANtrimmer = LANtrimmer.replace(" ", "");
	    		LANtrimmer = LANtrimmer.trim().substring(LANtrimmer.contains("https://") ? 8 : 7, LANtrimmer.length());
	    	}
	    	
	    	if (WANtrimmer.contains("http://") || WANtrimmer.contains("https://"))
    		{
	    		WANtrimmer = WANtrimmer.replace(" ", "");
	    		WANtrimmer = WANtrimmer.trim().substring(WANtrimmer.contains("https://") ? 8 : 7, WANtrimmer.length());
    		}
	    	
	    	// The cleaned addresses and the HTTPS choice are saved before the tasks start. Both
	    	// tasks then use these values through the application's LAN and WAN connections.
	    	editor.putString("LAN_IP", LANtrimmer);
    		editor.putString("WAN_IP", WANtrimmer);
    		editor.putBoolean("isHTTPS", isServerHTTPS);
    		editor.commit();
	 
	    	// if the LAN IP text isnt empty
	    	if (!LANtrimmer.equals(""))
	    	{
	    		// kick off the log in to the LAN IP
	    		LogMeIn_LAN = new LogMeIn();
		        try {
		            // Both attempts use the thread pool so they truly race; whichever first gets a
		            // session cancels the other.
		            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		            	LogMeIn_LAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUsername.getText().toString(), mPassword.getText().toString(), "LAN");
		            else
		            	LogMeIn_LAN.execute(mUsername.getText().toString(), mPassword.getText().toString(), "LAN");
                	} catch (Exception e) {
                		// If the task fails to start, the failure dialog appears and the form is
                		// unlocked right away.
                		e.printStackTrace();
                		cantConnectDialog();
						enableButton();
                	}
	    	}
	    	else
	    	{
	    		errorLAN = true;
	    	}
	    	
	    	// if the WAN IP text isnt empty
	    	if (!WANtrimmer.equals(""))
	    	{
		        // kick off the log in to the WAN IP
		        LogMeIn_WAN = new LogMeIn();
		        try {
	      	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	      	        	LogMeIn_WAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUsername.getText().toString(), mPassword.getText().toString(), "WAN");
	      	        else
	      	        	LogMeIn_WAN.execute(mUsername.getText().toString(), mPassword.getText().toString(), "WAN");
	      	        	                	
	                } catch (Exception e) {
	                	e.printStackTrace();
	                	cantConnectDialog();
						enableButton();
	                }
	    	}
	    	else
	    	{
	    		errorWAN = true;
	    	}
	    	
	    	// this case happens when both the LAN and WAN fields are empty
	    	if (errorLAN && errorWAN)
	    	{
	    		cantConnectDialog();
				enableButton();
	    	}
		}
    }
	
	/**
     * 
     * Fill the server button and the fields from the default server
     * 
     */
    private void createServerButton()
    {
    	// The form is filled only when at least one saved server exists; each key is optional, so
    	// missing values leave their fields as they were.
    	serverArray = application.getSavedServers();
    	int length = serverArray.length();
    	try {
		    if (length > 0)
		    {
		    	// An invalid default index, such as -1, makes getJSONObject throw. The exception
		    	// is caught below and the form stays empty.
		    	JSONObject jObjectX = serverArray.getJSONObject(application.getDefaultServerNumber());
		    	if (jObjectX.has("name"))
		    		serverButton.setText(jObjectX.getString("name"));
		    	if (jObjectX.has("lanip"))
		    		mLANView.setText(jObjectX.getString("lanip"));
		    	if (jObjectX.has("wanip"))
		    	{
		    		currentWAN = jObjectX.getString("wanip");
		    		mWANView.setText(jObjectX.getString("wanip"));
		    	}
		    	if (jObjectX.has("username"))
		    		mUsername.setText(jObjectX.getString("username"));
		    	if (jObjectX.has("password"))
		    	{	
		    		mPassword.setText(jObjectX.getString("password"));
		    		// A stored non-empty password ticks "remember" and disables "show password",
		    		// so the saved password cannot be revealed. An empty or missing password
		    		// leaves the toggle available.
		    		if (!jObjectX.getString("password").equals("")) {
		    			rememberPassword.setChecked(true);
		    			showPassword.setEnabled(false);
		    		} else {
		    			showPassword.setEnabled(true);		    			
		    		}
		    	} else {
	    			showPassword.setEnabled(true);
	    		}
		    	// Restores the HTTPS choice; the checkbox listener copies it into isServerHTTPS.
		    	if (jObjectX.has("server_https"))
		    		serverHTTPS.setChecked(jObjectX.getBoolean("server_https"));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
     * 
     * Log out current session
     * 
     */
    public void logOut()
    {
    	// the session reset lives in the activity, which logs out from the side menu too
    	((BlueIrisActivity) getActivity()).logOut();
    }
    
    /**
     * 
     * Save the current server info
     * 
     */
    private void saveServerInfo(int i)
    {
		// Builds a new entry instead of editing the old one. Name, geo_radius and session come
		// from the default entry, and everything else comes from the form.
		try {
			JSONObject myServer = new JSONObject();
			JSONObject jObjectX = serverArray.getJSONObject(application.getDefaultServerNumber());
    		if (jObjectX.has("name"))
    			myServer.put("name", jObjectX.getString("name"));
    		if (jObjectX.has("geo_radius"))
    			myServer.put("geo_radius", jObjectX.getInt("geo_radius"));
    		if (jObjectX.has("session"))
    			myServer.put("session", jObjectX.getString("session"));    		
    		    		
    		String LANtrimmer = mLANView.getText().toString();
        	String WANtrimmer = mWANView.getText().toString();            	
        	
        	if (LANtrimmer.contains("http://"))
        	{
        		LANtrimmer = LANtrimmer.replace(" ", "");
        		LANtrimmer = LANtrimmer.trim().substring(7, LANtrimmer.length());
        	}
        	
        	if (WANtrimmer.contains("http://"))
    		{
        		WANtrimmer = WANtrimmer.replace(" ", "");
        		WANtrimmer = WANtrimmer.trim().substring(7, WANtrimmer.length());
    		}
        	
			myServer.put("lanip", LANtrimmer);
			myServer.put("wanip", WANtrimmer);
			myServer.put("server_https", isServerHTTPS);
			myServer.put("username", mUsername.getText().toString());
			// The password is stored only when "remember" is ticked; otherwise an empty string is
			// stored. The show-password toggle follows the same rule as createServerButton.
			if (savePassword)
			{
				myServer.put("password", mPassword.getText().toString());
				showPassword.setEnabled(false);
    		}
    		else
    		{
    			myServer.put("password", "");
    			showPassword.setEnabled(true);
    		}
			
    		if (BlueIris.DEBUG) Log.d("V1","saving server " + i + " info");
    		// The entry replaces slot i, and the local list is reread so later index lookups see
    		// the change.
    		application.replaceSavedServer(myServer, i);    		    		    		
			serverArray = application.getSavedServers();
		}
		catch (Exception e) {
			e.printStackTrace();		
		}
    }
    
    /**
     * 
     * 
     * display dialog when server can't be connected to
     * 
     * 
     **/
	private void cantConnectDialog()
	{
		try
		{
			// A new dialog is built only when none is showing, so two failing attempts produce one
			// dialog. OK clears the field so the next failure can build a fresh one.
			if (connect_error == null || !connect_error.isShowing())
			{
				AlertDialog.Builder connect_error_builder = (new AlertDialog.Builder(getActivity()))
				.setTitle(getString(R.string.unable_connect_title))
		        .setPositiveButton(getString(R.string.ok),
		        new DialogInterface.OnClickListener()
		        {
		            @Override
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	connect_error = null;
		            }
		        });
				
				// The message is the generic body and a reason label, followed by the server's
				// refusal reason or a generic reason when none was received.
				if (logMeInError != null)
					connect_error_builder.setMessage(getString(R.string.unable_connect_body) + getString(R.string.reason) + logMeInError);
				else
					connect_error_builder.setMessage(getString(R.string.unable_connect_body) + getString(R.string.reason) + getString(R.string.reason_unable));	
				
				connect_error = connect_error_builder.create();
				
						
				if (!connect_error.isShowing()) connect_error.show();
			}			
		}
		catch (Exception e1)
		{
			
		}
	}
	
	
	/**
	 * Confirms forgetting the default server. On "yes" the form shows the new default, or resets
	 * to a blank new server when no default remains.
	 */
	private void areYouSureDialog(final int type)
	{
		try
		{			
			Dialog net_error = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.are_you_sure_title))
	        .setPositiveButton(getString(R.string.yes),
	        new DialogInterface.OnClickListener()
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which)
	            {
	            	// The application picks the new default number, which is reread right after
	            	// removal.
	            	application.removeSavedServer(application.getDefaultServerNumber());
	            	
	            	serverArray = application.getSavedServers();
	            	
	            	if (application.getDefaultServerNumber() == -1)
	            	{
	            		// reset to brand new server with empty fields
	            		serverButton.setText(getString(R.string.new_server));    		    		    		
		        		mLANView.setText("");
		        		currentWAN = "";		        		
		        		mWANView.setText("");
		        		mUsername.setText("");
		        		mPassword.setText("");
	            	}
	            	else
	            	{
				    	try {
				    		// Every key is read with getString, so an entry missing one throws.
				    		// The form is then left partly filled and the error is only logged.
				    		JSONObject jObjectX = serverArray.getJSONObject(application.getDefaultServerNumber());
				    		serverButton.setText(jObjectX.getString("name"));
				    		mLANView.setText(jObjectX.getString("lanip"));
				    		currentWAN = jObjectX.getString("wanip");
		        			mWANView.setText(jObjectX.getString("wanip"));
		        			mUsername.setText(jObjectX.getString("username"));
		        			mPassword.setText(jObjectX.getString("password"));
		        			if (!jObjectX.getString("password").equals("")) rememberPassword.setChecked(true);			    		
						}
						catch (Exception e) {
							e.printStackTrace();
						}
	            	}	                
	            }
	        })
	        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which)
		    	{
		    		// "No" only closes the dialog; nothing is removed.
		    		dialog.dismiss();
	    		}
		    })		        
	        .setMessage(getString(R.string.are_you_sure_body_delete_server))
	        .create();
					   		
			net_error.show();
		}
		catch (Exception e1)
		{
			
		}	 
	}
        		
    /**
     * 
     * 
     * Display dialog for picking, forgetting or adding a saved server
     * 
     * 
     **/

	private void serverDialog()
	{
		try
		{			
    		// Item 0 forgets the current server, items 1 to n are the saved servers that have a
    		// name, and the last item creates a new server.
    		ArrayList<String> mItems = new ArrayList<String>();
    		mItems.add(getString(R.string.forget) + " " + serverButton.getText());
    		
    		// loop thru the saved servers
    		for (int i=0;i<serverArray.length();i++)
    		{
	    		JSONObject jObjectX = serverArray.getJSONObject(i);
	    		
	    		if (jObjectX.has("name"))
		    		mItems.add(jObjectX.getString("name"));
    		}
    		mItems.add(getString(R.string.brand_new));
    		
	    	AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
	    	builder2.setItems(mItems.toArray(new String[mItems.size()]), new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			// "Forget" does nothing when there is no default server, since there is
	    			// nothing to remove.
	    			if (which == 0)
		    		{	
	    				// ask the user to confirm forgetting the current server
		    			if (application.getDefaultServerNumber() != -1)
		    			{
		    				areYouSureDialog(0);
		    			}		    			
		    		}
		    		else if (which == mItems.size()-1)
		    		{
		    			// A blank entry is built with every key the other paths read, so later
		    			// getString and getBoolean calls on it do not throw.
		    			JSONObject myServer = new JSONObject();
		    			try {
		    				myServer.put("name", getString(R.string.new_server) );
		    				myServer.put("session", "");
		    				myServer.put("lanip", "");
		    				myServer.put("wanip", "");
		    				myServer.put("username", "");
		    				myServer.put("password", "");
		    				myServer.put("geo_radius", 0);		    				
		    				myServer.put("server_https", false);
		    				
		    				// reset to brand new server with empty fields
		    				serverButton.setText(getString(R.string.new_server));    		    		    		
				    		mLANView.setText("");
				    		currentWAN = "";		        		
				    		mWANView.setText("");
				    		mUsername.setText("");
				    		mPassword.setText("");
				    		serverHTTPS.setChecked(false);	
				    		
				    		serverArray = application.getSavedServers();
				    		// addSavedServer's return value becomes the default number, so a later
				    		// "forget" or save targets this new entry.
				    		application.setDefaultServerNumber(application.addSavedServer(myServer));
		    				
						} catch (Exception e) {
							e.printStackTrace();
						}
		    		}
		    		else 
		    		{
		    			try
		    			{
		    				// The edits in the form are saved into the current default before
		    				// switching, so they are not lost. With no default, saveServerInfo
		    				// fails on index -1, logs the error, and the switch still goes ahead.
		    				saveServerInfo(application.getDefaultServerNumber());
		    				
		    		    	// Item which maps to saved server which-1 because item 0 is "forget".
		    		    	// For example, tapping the second list item (which 1) loads server 0.
		    		    	JSONObject jObjectX = serverArray.getJSONObject(which-1);
		    		    	serverButton.setText(jObjectX.getString("name"));
		    		    	mLANView.setText(jObjectX.getString("lanip"));
		    	    		currentWAN = jObjectX.getString("wanip");
		    	    		mWANView.setText(jObjectX.getString("wanip"));
		    	    		mUsername.setText(jObjectX.getString("username"));
		    	    		mPassword.setText(jObjectX.getString("password"));
		    	    		serverHTTPS.setChecked(jObjectX.getBoolean("server_https"));	
		    	    		if (!jObjectX.getString("password").equals("")) {
		    	    			rememberPassword.setChecked(true);
		    	    			showPassword.setEnabled(false);
		    	    		} else {
		    	    			showPassword.setEnabled(true);		    	    			
		    	    		}
		    	    		
		    	    		// The chosen server becomes the default only after its fields are
		    	    		// loaded without an exception.
		    	    		application.setDefaultServerNumber(which-1);		    				
		    			} catch (Exception e) {
		    				e.printStackTrace();
		    			}
		    		}   
	    		}
	    	});	    	
	    	builder2.setTitle(getString(R.string.server_dialog_title));
	    	builder2.create();
	    	alert2 = builder2.create();
	    	alert2.show();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        } 
	}

    /**
     * 
     * 
     * MD5
     * 
     * 
     **/

    public String md5(String string)
    {
            byte[] hash;

            try
            {
                    // Hashes the UTF-8 bytes of the input. Both checked exceptions are turned into
                    // RuntimeException because every Java platform must support MD5 and UTF-8.
                    hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            }
            catch (NoSuchAlgorithmException e)
            {
                    throw new RuntimeException("Huh, MD5 should be supported?", e);
            }
            catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Huh, UTF-8 should be supported?", e);
            }

            StringBuilder hex = new StringBuilder(hash.length * 2);

            for (byte b : hash)
            {
                    // Each byte becomes exactly two lowercase hex digits. 0x0A gives "0a" through
                    // the padding zero, and -1 becomes 255 through the mask and gives "ff", so the
                    // result is always 32 characters.
                    if ((b & 0xFF) < 0x10) hex.append("0");
                    hex.append(Integer.toHexString(b & 0xFF));
            }

            return hex.toString();
    }

    /**
     * 
     * 
     * Pausing the app
     * 
     * 
     **/

    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// The picker is closed when the fragment pauses so it is not left attached to a window
    	// that is going away.
    	if (alert2 != null && alert2.isShowing()){
			alert2.dismiss();
		}
	}
    
    /**
     * 
     * 
     * Resuming the app
     * 
     * 
     **/
    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	if (BlueIris.DEBUG) Log.d("V1","serverlogin resume");
    	
    	// if there isnt a current session then read in auto login status from the saved preferences
    	// if it hasnt been turned off from a log out
    	// OR the log out status flag is on (which means we just logged out)
    	if ((application.getCurrentSession() == null && !logOut) || statusLogOut)
	    	autoLogin = app_preferences.getBoolean("autoLogin", false);
    	
    	// if auto login is turned on kick off the log in
    	if (autoLogin)
    	{    			
	    	String LANholder = mLANView.getText().toString();
	    	String WANholder = mWANView.getText().toString();
	    	
	    	// only do a log in if the LAN or WAN fields are populated.
	    	if (!LANholder.equals("") || !WANholder.equals(""))
	    	{
	    		runConnectButtonCode();
	    	}
    	}
	}
    
	/**
	 * Runs one login route. args[0] is the username, args[1] the password and args[2] "LAN" or
	 * "WAN". It returns "0" for failure, "1" for LAN success and "3" for WAN success.
	 */
	public class LogMeIn extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
  
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if (BlueIris.DEBUG) Log.d("V1","log me in cancelled called");
		}

		@Override
		protected String doInBackground(String... args)
		{
			// Every path below sets a result code, and any uncaught exception in the outer try
			// becomes "0" for this route.
			String result = null;
						
			try
			{
					JSONObject jObject = null;
					
					JSONObject call = new JSONObject();
					
					try {
			    			// if this is the safecam package
							String thePackage = ((BlueIrisActivity) getActivity()).getPackageName();
							if (thePackage.equals("com.galsaro.safecam"))
			    			{
								call.put("cmd", "safecam");							    			
			    			}			
							// if this is the voipnet package
							else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2"))
			    			{
								call.put("cmd", "voipnet");							    			
			    			}
							else
							{
								call.put("cmd", "login");
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (BlueIris.DEBUG) Log.d("V1","login session call=" + call.toString());
					
					// The first request carries no credentials; a reply with a "session" is what
					// starts the challenge step.
					if (args[2].equals("LAN"))
						jObject = application.connectJSON_LAN(call);	
					else
						jObject = application.connectJSON_WAN(call);	
					
					// A null reply means the route is unreachable. Its error flag is set so
					// onPostExecute can tell when both routes have failed.
					if (jObject == null)
			    	{
						// doesnt appear we can connect to server
						if (args[2].equals("LAN"))
						{   
				    		if (BlueIris.DEBUG) Log.d("V1","no connecty LAN");
				    		errorLAN = true;
						}
						else
						{
			    			if (BlueIris.DEBUG) Log.d("V1","no connecty WAN");
			    			errorWAN = true;
						}
									
			    		result = "0";
					}
					else if(!isCancelled() && !application.getLoggedInFlag())
					{
						// Parse our JSON response, depending on what it was
						if (BlueIris.DEBUG) Log.d("V1","login session response=" + jObject.toString());
						
						if (jObject.has("session"))
						{
							// This route got a session, so the other route is cancelled. Its error
							// flag is set now because a cancelled task's onPostExecute never runs
							// and would never set it.
							if (args[2].equals("LAN"))
							{
								if (LogMeIn_WAN != null)
								{
									if (BlueIris.DEBUG) Log.d("V1","CANCELING WAN");
									LogMeIn_WAN.cancel(true);
									LogMeIn_WAN = null;
									errorWAN = true;
								}
							}
							else
							{
								if (LogMeIn_LAN != null)
								{
									if (BlueIris.DEBUG) Log.d("V1","CANCELING LAN");
									LogMeIn_LAN.cancel(true);
									LogMeIn_LAN = null;
									errorLAN = true;
								}
							}
							
							String session = jObject.getString("session");
				    		// The challenge answer is the MD5 hex of "username:session:password".
				    		// With user "u", session "s" and password "p", the hashed text is
				    		// "u:s:p", and the password itself is never sent.
				    		String userPassWordMD5String = args[0] + ":" + session + ":" + args[1];
				    		userPassWordMD5String = md5(userPassWordMD5String);
				    		
				    		String deviceName = null;
				    		try {
				                // The manufacturer is read by reflection. If that fails,
				                // deviceName stays null and string concatenation produces "null"
				                // followed by the model; otherwise manufacturer M and model X give
				                // "M X".
				                Field theMfrField = Build.class.getField("MANUFACTURER");
				                deviceName = theMfrField.get(null) + " ";
				            } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e1) {
				            }
				    		deviceName += Build.MODEL;
				    		
				    		JSONObject loginCall = new JSONObject();

							// The second request repeats the command and adds the session, the
							// hashed answer, the device id, the GCM registration id and the device
							// name.
							try {
					    			// if this is the safecam package
									String thePackage = ((BlueIrisActivity) getActivity()).getPackageName();
									if (thePackage.equals("com.galsaro.safecam"))
					    			{
										loginCall.put("cmd", "safecam");							    			
					    			}			
									// if this is the voipnet package
									else if (((BlueIrisActivity) getActivity()).getPackageName().equals("com.galsaro.voipnet2"))
					    			{
										loginCall.put("cmd", "voipnet");							    			
					    			}
									else
									{
										loginCall.put("cmd", "login");
									}
									
									loginCall.put("session", session);
									loginCall.put("response", userPassWordMD5String);
									// the device's Android ID
									String uuid = Settings.Secure.getString(getActivity().getContentResolver(), "android_id");
									loginCall.put("uuid", uuid );								
									loginCall.put("token", GCMRegistrar.getRegistrationId(getActivity()));
									loginCall.put("devicename", deviceName);						
									loginCall.put("devicetype", "Android" );
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if (BlueIris.DEBUG) Log.d("V1","login call=" + loginCall.toString());
				    	
				    		// The answer goes back over the same route that issued the session.
				    		if (args[2].equals("LAN"))
				    			jObject = application.connectJSON_LAN(loginCall);								
							else
								jObject = application.connectJSON_WAN(loginCall);						
							
							// Check the response to verify we are now logged in
							try
							{
								if(jObject == null)
						    	{
									// doesnt appear we can connect to server
									if (args[2].equals("LAN"))
										errorLAN = true;							
									else
										errorWAN = true;
									
						    		result = "0";
								}
								else
								{
									if (BlueIris.DEBUG) Log.d("V1","login response=" + jObject.toString());
									
									// A "fail" result is a refusal. Its reason, when present under
									// "data", is kept for the failure dialog.
									if (jObject.getString("result").equals("fail"))
							    	{
										// login was refused
										if (args[2].equals("LAN"))
											errorLAN = true;							
										else
											errorWAN = true;
										
										if (jObject.has("data"))
										{
											JSONObject jObjectX = jObject.getJSONObject("data");
											logMeInError = jObjectX.getString("reason");
										}
										
							    		result = "0";
									}
									else
									{
										jObject = jObject.getJSONObject("data");
						    			
										if (jObject != null)
										{
											// Versions are compared as strings, one character at a
											// time. A server below the threshold makes the
											// activity show its update dialog on the UI thread,
											// and login still continues.
											if (jObject.getString("version").compareTo("3.54.00") < 0)
											{
												if (getActivity() != null)
												{
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															((BlueIrisActivity) getActivity()).updateDialog();
														}
													});
												}						    					
											}
											
											// The session and server details are stored before the
											// result code is set. A missing key throws partway
											// through, and the route still counts as failed even
											// though some values were already stored.
											application.setCurrentSession(session);
											application.setAdminFlag(jObject.getBoolean("admin"));
											
							    			application.setCurrentSystemName(jObject.getString( "system name" ));
							    			application.setCurrentSystemVersion( jObject.getString("version") );
							    			application.setCurrentSounds( jObject.getString("sounds") );				    						    			
							    			application.setCurrentStreams( jObject.getString("streams") );			    						    			
							    			application.setCurrentDIO( jObject.getBoolean("dio") );				    						    				    			
							    			application.setCurrentSchedules( jObject.getString("schedules") );
							    			application.setServerLatitude(jObject.getString("latitude"));
							    			application.setServerLongitude(jObject.getString("longitude"));
							    			application.setCurrentProfiles(jObject.getString("profiles"));
							    			
							    			if (BlueIris.DEBUG) Log.d("V1","server latitude = " + jObject.getString("latitude"));							    			
							    			if (BlueIris.DEBUG) Log.d("V1","server longitude = " + jObject.getString("longitude"));
							    			
							    			if (args[2].equals("LAN"))
											{
												result = "1";
											}
											else
											{
												result = "3";
											}
										}
										else
										{
											// doesnt appear we can connect to server
											if (args[2].equals("LAN"))
												errorLAN = true;							
											else
												errorWAN = true;
											
											result = "0";
										}
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								
								// doesnt appear we can connect to server
								if (args[2].equals("LAN"))
									errorLAN = true;							
								else
									errorWAN = true;
								
								result = "0";
							}													
						}
						else
						{
							// doesnt appear we can connect to server
							if (args[2].equals("LAN"))
								errorLAN = true;							
							else
								errorWAN = true;
							
							result = "0";
						}
					}
					else
					{
						// Another task already logged in, so this one reports success for its own
						// route; onPostExecute will skip it because of the same flag.
						Log.d("V1","ignoring doInBackground because already logged in");
						
						if (args[2].equals("LAN"))
							result = "1";
						else
							result = "3";
					}
			} catch (Exception e) {
				// doesnt appear we can connect to server
				if (args[2].equals("LAN"))
					errorLAN = true;							
				else
					errorWAN = true;
				
				result = "0";
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{			
			// Runs on the UI thread, so the two tasks' onPostExecute calls never overlap. The
			// first to set the logged-in flag below makes the later one a no-op.
			if (BlueIris.DEBUG) Log.d("V1","Log Me In Result = " + result);
			
			if (!application.getLoggedInFlag())
			{
				if (BlueIris.DEBUG) Log.d("V1","not logged in");
				
				try {
					int i = application.getDefaultServerNumber();
					
					// With a default server, its entry is rebuilt. A success takes the name and
					// session from the login, while a failure keeps the stored name and session
					// when present.
					if (i >= 0  )
					{
						// add a session to this server and set it has default
						JSONObject jObjectX = serverArray.getJSONObject(i);
						JSONObject myServer = new JSONObject();
						if (result.equals("1") || result.equals("3"))
						{								
							myServer.put("name", application.getCurrentSystemName());
							myServer.put("session", application.getCurrentSession());
						}
						else
    			{
    				if (jObjectX.has("name"))
    					myServer.put("name", jObjectX.getString("name"));
    				else
    					myServer.put("name", application.getCurrentSystemName());
		    		if (jObjectX.has("session"))
		    			myServer.put("session", jObjectX.getString("session"));  
		    		else
		    			myServer.put("session", null); 
    			}
    		    		
    		String LANtrimmer = mLANView.getText().toString();
        	String WANtrimmer = mWANView.getText().toString();     
        	
        	if (LANtrimmer.contains("http://"))
        	{
        		LANtrimmer = LANtrimmer.replace(" ", "");
        		LANtrimmer = LANtrimmer.trim().substring(7, LANtrimmer.length());
        	}
        	
        	if (WANtrimmer.contains("http://"))
    		{
        		WANtrimmer = WANtrimmer.replace(" ", "");
        		WANtrimmer = WANtrimmer.trim().substring(7, WANtrimmer.length());
    		}
        	
			myServer.put("lanip", LANtrimmer);
			myServer.put("wanip", WANtrimmer);
			myServer.put("server_https", isServerHTTPS);
			myServer.put("username", mUsername.getText().toString());
			// The stored password follows the remember checkbox, as in saveServerInfo.
			if (savePassword)
			{
				myServer.put("password", mPassword.getText().toString());
				showPassword.setEnabled(false);
    		}
    		else
    		{
    			myServer.put("password", "");
    			showPassword.setEnabled(true);
    		}
			
						
						// if geofence isn't 0 then make a call to see if we need to do any updating
						if (jObjectX.has("geo_radius"))
						{
							// The stored radius index is copied into the new entry even when no
							// geofence check runs.
							myServer.put("geo_radius", jObjectX.getInt("geo_radius"));
							
							// The geofence is checked only after a successful login, with a
							// non-zero current latitude, a geofence stored for this WAN address,
							// and a radius index above 0.
							if ((result.equals("1") || result.equals("3")) && WANtrimmer != null && application.getCurrentLatitude() != 0)
							{
								SimpleGeofence myGeofence = mPrefs.getGeofence(WANtrimmer);
								
								// only do this if a geofence exists for this WAN address
				    			if (myGeofence != null)
				    			{
				    				int radiusNumber = jObjectX.getInt("geo_radius");
				    				if (radiusNumber > 0)
				    				{
				    					((BlueIrisActivity) getActivity()).updateCurrentLocation();
				        				String[] textArray = getResources().getStringArray (R.array.geo_fence_radius);
				    					// The radius index selects an entry of the
				    					// geo_fence_radius string array. Its last character is
				    					// dropped before parsing, so an entry written as "250m"
				    					// yields 250.0.
				    					String radiusString = textArray[radiusNumber];
				    					if (BlueIris.DEBUG) Log.d("V1","radiusString = " + radiusString);
				    					
				    					float radius = Float.parseFloat(radiusString.substring(0, radiusString.length()-1));
				    					
				    					float[] results = new float[1];
				    					// Location.distanceBetween writes the distance in meters
				    					// into results[0].
				    					Location.distanceBetween(application.getCurrentLatitude(),
				    							application.getCurrentLongitude(),
				    							myGeofence.getLatitude(), myGeofence.getLongitude(), results);
				    					
				    					float distance = results[0];
				    					
				    					// A distance of exactly 0 sends no report.
				    					if (distance > 0)
				    					{
				    						if (BlueIris.DEBUG_GEO)
				    						{
					    						Log.d("V1","current location lat = " + application.getCurrentLatitude());
					    						Log.d("V1","current location lng = " + application.getCurrentLongitude());
					    						Log.d("V1","geofence lat = " + myGeofence.getLatitude());
					    						Log.d("V1","geofence lng = " + myGeofence.getLongitude());
					    						Log.d("V1","geofence radius = " + radius);
					    						Log.d("V1","calculated distance = " + distance);
				    						}
				    						
				    						JSONObject geoCall = new JSONObject();
				    						try {
				    							geoCall.put("cmd", "geofence");							    			
				    							// the device's Android ID
				    							String uuid = Settings.Secure.getString(((BlueIrisActivity) getActivity()).getContentResolver(), "android_id");
				    							geoCall.put("uuid", uuid);
				    							
				    		    				// Inside means strictly closer than the radius. For
				    		    				// example, 150 m from a 250 m fence sends inside=1,
				    		    				// and 250 m sends inside=0.
				    		    				if (distance < radius)
				    		    				{
				    		    					if (BlueIris.DEBUG_GEO) Log.d("V1","log in checked geofence and we're inside");
				    		    					geoCall.put("inside", 1);
				    		    				}
				    		    				else
				    		    				{
				    		    					if (BlueIris.DEBUG_GEO) Log.d("V1","log in checked geofence and we're outside");
				    		    					geoCall.put("inside", 0);
				    		    				}							    			
				    						} catch (Exception e) {
				    							e.printStackTrace();
				    						}
				    						
				    						// CallJSON adds the current session and sends the
				    						// report; its result is not used.
				    						CallJSON = new CallJSON();
				    	        	        try {
				    		      	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    		      	        		CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, geoCall);
				    		      	        	else
				    		      	        		CallJSON.execute(geoCall);
				    		                } catch (Exception e) {
				    		                	e.printStackTrace();
				    		                }
				    					}
				    				}
				    			}
							}
						}
						
						// save the server info
						application.replaceSavedServer(myServer, i);
						
						if (BlueIris.DEBUG) Log.d("V1","saving " + i + " as default server");
						
					}
					else
					{
						// add a new server and set it has default
						
						JSONObject myServer = new JSONObject();
						myServer.put("name", application.getCurrentSystemName());
						myServer.put("session", application.getCurrentSession());
						String LANtrimmer = mLANView.getText().toString();
			        	String WANtrimmer = mWANView.getText().toString();            	
			        	
			        	if (LANtrimmer.contains("http://"))
			        	{
			        		LANtrimmer = LANtrimmer.replace(" ", "");
			        		LANtrimmer = LANtrimmer.trim().substring(7, LANtrimmer.length());
			        	}
			        	
			        	if (WANtrimmer.contains("http://"))
			    		{
			        		WANtrimmer = WANtrimmer.replace(" ", "");
			        		WANtrimmer = WANtrimmer.trim().substring(7, WANtrimmer.length());
			    		}
			        	
						myServer.put("lanip", LANtrimmer);
						myServer.put("wanip", WANtrimmer);
						myServer.put("server_https", isServerHTTPS);						
						myServer.put("username", mUsername.getText().toString());
						if (savePassword)
						{
							myServer.put("password", mPassword.getText().toString());
							showPassword.setEnabled(false);
			    		}
			    		else
			    		{
			    			myServer.put("password", "");
			    			showPassword.setEnabled(true);
			    		}
						
						myServer.put("geo_radius", 0);
						application.setDefaultServerNumber(application.addSavedServer(myServer));
						
						if (BlueIris.DEBUG) Log.d("V1","adding new server");
					}
						
	        		
	        		if (result.equals("1") || result.equals("3"))
	    			{
	    		        // Setting the flag here is what makes every later onPostExecute and
	    		        // doInBackground check skip its work.
	    		        application.setLoggedInFlag(true);
	    		        application.dateServerResponse = System.currentTimeMillis();
	    		        
	        			// cancel the other log in async task
	    				if (result.equals("3"))
	    				{
	    					application.switchToWAN();
	    					if (LogMeIn_LAN != null)
	    					{
	    						LogMeIn_LAN.cancel(true);
	    						LogMeIn_LAN = null;
	    					}
	    					if (LogMeIn_WAN != null)
	    					{
	    						LogMeIn_WAN = null;
	    					}
	    				}
	    				else
	    				{
	    					application.switchToLAN();
		    		        if (LogMeIn_WAN != null)
		    				{
		    		        	LogMeIn_WAN.cancel(true);
		    					LogMeIn_WAN = null;
		    				}
		    		        if (LogMeIn_LAN != null)
		    				{
		    					LogMeIn_LAN = null;
		    				}
	    				}
	    		        
	    		        // If the side menu fragment exists, its alert data is reloaded for the new
	    		        // session.
	    		        MenuFragment myFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("menu");
	    		        if (myFragment != null)
	    		        {
	    		        	myFragment.loadAlertData();
	    		        }
	    			
	    				String myTag = "camera_list";
	    				
	    				if (BlueIris.DEBUG) Log.d("V1","get default server number = " + application.getDefaultServerNumber());
	    				
	    				// alertNotify takes priority over the stored start screen. Otherwise
	    				// default_activity 1 opens alerts, 2 opens settings, and 0 or any other
	    				// value, such as 5, opens the camera list with "fromLogin" set.
	    				if (alertNotify)
	    				{
	    					mFrag = new AlertListFragment();
	    					myTag = "alert_list";
	    				} 
	    				else 
	    				{
		    				int default_activity = app_preferences.getInt("default_activity", 0);
		    				switch (default_activity) {
		
		    					default:
		    					case 0:
		    						editor.putBoolean("fromLogin", true);
		    						editor.commit();
		    						mFrag = new CameraListFragment();
		    					break;
		
		    					case 1:
		    						mFrag = new AlertListFragment();
		    						myTag = "alert_list";
		    					break;
		
		    					case 2:
		    						mFrag = new SettingsFragment();
		    						myTag = "settings";
		    					break;
		    				}
	    				}
	    				// switch to the chosen start screen
	    				((BlueIrisActivity) getActivity()).switchContent(mFrag, false, 1, myTag);
	    		        
	    		        ((BlueIrisActivity) getActivity()).doGetStatus();
	    		        
	    		        imm.hideSoftInputFromWindow(mLANView.getWindowToken(), 0);
	    			}
	    			else if (result.equals("2"))
	    			{
	    				try
	    				{
	    					((BlueIrisActivity) getActivity()).updateDialog();
	    					enableButton();
	    				} catch (Exception e) {
	    					
	    				}
	    			}
	    			else
	    			{
						try {
							if (BlueIris.DEBUG) Log.d("V1", "popping the diag 1");
							
							// only report failure once both the LAN and WAN attempts have failed
							if (errorWAN && errorLAN)
							{
								cantConnectDialog();
								enableButton();
							}
						} catch (Exception e) { }
	    			}	        		
	        	}
				catch (Exception e)
					{
						// An exception while saving or switching screens shows the failure dialog
						// and unlocks the form regardless of the result code.
						e.printStackTrace();
							try {
								if (BlueIris.DEBUG) Log.d("V1","popping the diag 2");
								
								cantConnectDialog();
								enableButton();
							} catch (Exception e1) {
								
							}
					}
			}
			else
			{
				Log.d("V1","ignoring onPostExecute because already logged in");
			}
		}
	}
	
	/**
	 * Ends the current session. Local state is reset before the request and the stored IP and
	 * session afterwards, whatever the server answers.
	 */
	public class LogMeOut extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground; the activity's logOut resets the
			// session-related state.
			super.onPreExecute();
	        
	        // reset all the global variables related to the current session
			logOut();		
		}
  
		@Override
		protected String doInBackground(String... args)
		{
			try
			{
				JSONObject jObject = null;
	        	// Sends a logout command with whatever session the application holds at this
	        	// point.
	        	JSONObject logout = new JSONObject();
	    		
	    		try {
		    		// Add call specific parameters
		    		logout.put("session", application.getCurrentSession() );	    			
					logout.put("cmd", "logout");
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		
	    		if (BlueIris.DEBUG) Log.d("V1","logout call=" + logout.toString());    	
	    		
	    		// The result code only feeds the debug log; onPostExecute ignores it.
	    		jObject = application.connectJSON(logout);
				
				if(jObject==null)
		    	{
					if (BlueIris.DEBUG) Log.d("V1","logout can't connect");    	
		    		return "0";
				}
				else
				{
					if (BlueIris.DEBUG) Log.d("V1","logout response=" + jObject.toString());    	
					return "1";						                
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return "1";
				
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The IP and session are cleared even when the server could not be reached.
			application.setCurrentIP(null);
			application.setCurrentSession(null);
			
			// The form may already be gone if the fragment was detached while the request ran, so
			// it is only unlocked while attached.
			if (isAdded()) {				
				enableButton();
			}
		}
	}
	
	public void enableButton()
	{
		// Returns the form to idle, reversing every change runConnectButtonCode makes when
		// attempts start.
		connectButton.setBackgroundResource(R.drawable.green_button_gradient);
		connectButton.setText(getString(R.string.connect));
		
        // enable the server button
		serverButton.setBackgroundResource(R.drawable.blue_button_gradient);
		serverButton.setEnabled(true);
	        
		// enable the text fields
		mLANView.setEnabled(true);
		mWANView.setEnabled(true);
		mUsername.setEnabled(true);
		mPassword.setEnabled(true);
		rememberPassword.setEnabled(true);
		automaticLogin.setEnabled(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Returns the name of the first account of type "com.google", or null when the device has no
	 * such account.
	 */
	public String getUsername() {
		AccountManager manager = AccountManager.get(getActivity()); 
		Account[] accounts = manager.getAccountsByType("com.google"); 
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
		  possibleEmails.add(account.name);
		}

		String email = null;
		
		if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
		    email = possibleEmails.get(0);
		    
		    String[] parts = email.split("@");  

		    if(parts.length <= 0 || parts[0] == null)
		    	email = null;
		}
		
		return email;
	}
}
