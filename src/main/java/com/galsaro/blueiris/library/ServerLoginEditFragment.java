/*
 * Builds the editing form for one entry in the app's saved-server list, chosen by the serverNumber
 * argument: an index inside the list edits that entry, and an index equal to the list's length
 * adds a new one. onCreateView wires up the spinners, fields and buttons, then fills them from the
 * stored JSON entry and after that from an optional scanned code. saveServerInfo turns the fields
 * back into a JSON object and either adds it or replaces the entry through the application object.
 * Spinner listeners keep savePassword, useFingerprint and the two HTTPS flags in step with the
 * form, and saving reads those flags rather than the spinners. A lookup key can be sent to a web
 * service in the background, and the links in its reply fill the LAN and WAN addresses.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.galsaro.blueiris.library.model.QRCode;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The form is filled only in onCreateView, so setQRCode must be called before the view is created.
 * The listener is read at click time, so it only needs to be set before the user presses a button.
 */
public class ServerLoginEditFragment extends BaseFragment {

	
	/**
	 * Default shared preferences. The editor stores or clears the password kept outside the entry
	 * (tempPassword and tempPasswordServer).
	 */
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;

    private Spinner mRemember, mLANProtocol, mWANProtocol;
	/**
	 * savePassword and useFingerprint follow the Remember spinner: 0 saves, 1 does not, and 2 is
	 * fingerprint, which also saves. The HTTPS flags mirror the protocol spinners, where position
	 * 1 means HTTPS.
	 */
	private Boolean savePassword = false, useFingerprint = false, isLANHTTPS = false, isWANHTTPS = false;
	private Button okButton, cancelButton, forgetButton, getIPsButton;
    private EditText mUsername, mPassword, mFindIPs, mWANView;
    EditText mLANView;
    View thisView;
    InputMethodManager imm;
    /**
     * Index into serverArray. A value equal to serverArray.length() means a new server.
     */
    private int serverNumber;
    /**
     * Saved servers as read once in onCreateView; saving compares serverNumber against this copy's
     * length to choose between add and replace.
     */
    private JSONArray serverArray;
    private CheckBox showPassword;

	private FingerprintManager mFingerPrintManager;
	private FingerprintUiHelper mFingerprintUiHelper;

    private GetIPs GetIPs;

    /**
     * Stays null when the vibrate preference is off, and each button checks for null before
     * vibrating.
     */
    private Vibrator myVib=null;
	/**
	 * Password selection captured just before the show/hide toggle and put back just after it.
	 */
	private int cursorStart, cursorEnd;
	private Spass mSpass;
	/**
	 * Set once the Spass library initializes. It picks the Remember list that offers fingerprint.
	 */
	private boolean samsungFingerprint = false;
	private QRCode mQRCode;
	// Set only when the form is shown inside DialogRootFragment, which then closes the dialog
	// itself instead of this screen going back.
	private ServerEditListener mServerEditListener;

	/**
	 * Callbacks used when the form is hosted in a dialog. When a listener is set, each callback
	 * takes the place of leaving the screen.
	 */
	public interface ServerEditListener {
		void onServerDeleted();
		// The form's own Save and Cancel, which do what the dialog's do
		void onSaveClicked();
		void onCancelClicked();
	}

	public static ServerLoginEditFragment newInstance() {
		return new ServerLoginEditFragment();
	}

	/**
	 * A scanned setup code whose fields fill the form when it is built; null leaves the form as
	 * it is.
	 */
	public void setQRCode(QRCode qrCode) {
		mQRCode = qrCode;
	}

	public void setServerEditListener(ServerEditListener listener) {
		mServerEditListener = listener;
	}
	
    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        if (BlueIris.DEBUG) Log.d("V1", "server login fragment on create view");
		View loginView = inflater.inflate(R.layout.activity_serverloginedit, null);

        loginView.setBackgroundColor(application.getBackgroundColor());
        thisView = loginView;

		// Deleting, saving and the IP lookup's URL all read these preferences.
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        // Without arguments serverNumber stays 0, so the first saved server is edited, or a new
        // one is added if none exist.
        Bundle args = getArguments();
        if ( args != null){
        	serverNumber = args.getInt("serverNumber");
        }

		if ( ((BlueIrisActivity) getActivity()).getSupportActionBar() != null ){
			((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
		}

		//setup the vibrator
        try {
			// The vibrate preference defaults to true, so vibration is on unless it has been
			// switched off.
			if(app_preferences.getBoolean("vibrate", true)){
		        myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			}
		} catch (Exception e){
			e.printStackTrace();
		}

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mRemember = (Spinner) loginView.findViewById(R.id.remember_dropdown);

		ArrayAdapter<CharSequence> adapter;

		// Tries the Spass fingerprint library first. Where it is unsupported, initialize throws
		// and samsungFingerprint stays false, so the framework check below decides instead.
		mSpass = new Spass();
		try {
			mSpass.initialize(getActivity());
			samsungFingerprint = true;
			if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
				samsungFingerprint = true;
			}
		} catch (SsdkUnsupportedException e) {
			Log.d("V1", "Exception: " + e);
		} catch (UnsupportedOperationException e) {
			Log.d("V1", "Fingerprint Service is not supported in the device");
		}

		if(samsungFingerprint == true){
			adapter = ArrayAdapter.createFromResource(getActivity(), R.array.remember_array_fp, R.layout.spinner);
		} else {
			// FingerprintManager exists only from API 23, so older devices get the list without
			// fingerprint.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mFingerPrintManager = getActivity().getSystemService(FingerprintManager.class);
				mFingerprintUiHelper = new FingerprintUiHelper(mFingerPrintManager, null, null, null);				
				if( mFingerprintUiHelper.isFingerprintAuthAvailable()){
					adapter = ArrayAdapter.createFromResource(getActivity(), R.array.remember_array_fp, R.layout.spinner);
					
				} else {						adapter = ArrayAdapter.createFromResource(getActivity(), R.array.remember_array, R.layout.spinner);
				}				
			}  else {				adapter = ArrayAdapter.createFromResource(getActivity(), R.array.remember_array, R.layout.spinner);
			}
		}
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mRemember.setAdapter(adapter);
		mRemember.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				// Choosing Save (0) while fingerprint was on empties the password field, so that
				// password must be typed again before it is stored.
				if ( position == 1){
					savePassword = false;
					useFingerprint = false;
				} else if (position == 0){
					if ( useFingerprint ){
						mPassword.setText("");
					}
					 savePassword = true;
					 useFingerprint = false;
                } else if (position == 2){
                    savePassword = true;
                    useFingerprint = true;
                }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
			
		});
		
		mLANProtocol = (Spinner) loginView.findViewById(R.id.LAN_protocol);
		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.protocol_array, R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLANProtocol.setAdapter(adapter);
		mLANProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position 1 is HTTPS and any other position is HTTP. Loading a saved server and
				// the IP lookup both move this spinner, and this listener turns its position into
				// isLANHTTPS.
				if ( position == 1){
					isLANHTTPS = true;
				} else {
					isLANHTTPS = false;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		
		mWANProtocol = (Spinner) loginView.findViewById(R.id.WAN_protocol);
		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.protocol_array, R.layout.spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWANProtocol.setAdapter(adapter);
		mWANProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Same mapping as the LAN spinner: position 1 sets isWANHTTPS, anything else
				// clears it.
				if ( position == 1){
					isWANHTTPS = true;
				} else {
					isWANHTTPS = false;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});
		
		
		mFindIPs = (EditText) loginView.findViewById(R.id.find_IP);
		mLANView = (EditText) loginView.findViewById(R.id.LAN_IP);
		mWANView = (EditText) loginView.findViewById(R.id.WAN_IP);
		mUsername = (EditText) loginView.findViewById(R.id.username);
		mPassword = (EditText) loginView.findViewById(R.id.password);
		
		
		mPassword.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Re-enables the show-password box once the field is empty. The box is disabled
				// while a stored non-empty password is loaded, so that password can only be
				// revealed after it has been erased.
				if ( mPassword.getText().toString().length() == 0 ){
					showPassword.setEnabled(true);
				}
			}
			
		});

		
		showPassword = (CheckBox) loginView.findViewById(R.id.show_password_checkbox);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A null transformation shows plain text. The selection read beforehand is
				// restored, and the restore is skipped when either index is negative, meaning
				// there is no selection.
				if(isChecked){
					cursorStart = mPassword.getSelectionStart();
					cursorEnd = mPassword.getSelectionEnd();
					mPassword.setTransformationMethod(null);				
					
				    if (cursorStart >= 0 && cursorEnd >= 0) {
				    	mPassword.setSelection(cursorStart, cursorEnd);
				    }

				} else {
				    // Hiding works the same way: read the selection, apply the dots
				    // transformation, then restore the selection.
				    cursorStart = mPassword.getSelectionStart();
				    cursorEnd = mPassword.getSelectionEnd();
				    	
					mPassword.setTransformationMethod(new PasswordTransformationMethod());		            
		
				    if (cursorStart >= 0 && cursorEnd >= 0) {
				    	mPassword.setSelection(cursorStart, cursorEnd);
				    }
				}
				
			}
		
		});
       
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay();
        
        //hide the keyboard. the view request focus in portrait will bring the keyboard
        //up.
        imm.hideSoftInputFromWindow(mLANView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(mWANView.getWindowToken(), 0);
		
        
        // **** Buttons *****//
        okButton = (Button) loginView.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	            // A 25 ms pulse confirms the tap; the same pulse is used on every button.
	            if ( myVib != null) myVib.vibrate(25);
				
	            // getCurrentFocus() returns null when no view has focus. The resulting exception
	            // is swallowed so the save still runs.
	            try {
		            //hide the keyboard
		            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        } catch ( Exception e ){
					
				}
				
				// Inside the dialog the host saves, through the public saveServerInfo(). Otherwise
				// the form saves itself, which also leaves the screen.
				if (mServerEditListener != null) {
					mServerEditListener.onSaveClicked();
				} else {
					saveServerInfo(serverNumber);
				}
			}
        });
        
        cancelButton = (Button) loginView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	            if ( myVib != null) myVib.vibrate(25);
				try {
					//hide the keyboard
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    } catch ( Exception e ){
						
				}
	            if (mServerEditListener != null) {
		            mServerEditListener.onCancelClicked();
	            } else if(getActivity() != null ){
		            // Without a host dialog, cancelling goes back and nothing is written.
		            getActivity().onBackPressed();
	            }
			}
        });
        
        forgetButton = (Button) loginView.findViewById(R.id.forget_button);
        forgetButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	            if ( myVib != null) myVib.vibrate(25);
	            // Deletion is confirmed first; nothing is removed until Yes is pressed.
	            areYouSureDialog(0);
			}
        });
        
        getIPsButton = (Button) loginView.findViewById(R.id.find_IP_button);
        getIPsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	            if ( myVib != null) myVib.vibrate(25);
	            // The typed key is normalized and looked up in the background, and the reply fills
	            // the address fields.
	            getIPs(mFindIPs.getText().toString());
			}
        });

		// Focus starts on the LAN field while the soft keyboard is kept hidden until a field is
		// tapped.
		mLANView.requestFocus();
        getActivity().getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        serverArray = application.getSavedServers();

        // A new entry has nothing to delete, so Forget is hidden.
        if (serverArray.length() == serverNumber){
        	forgetButton.setVisibility(View.GONE);
        }
        
        if ( serverNumber < serverArray.length() ){
              //edit the existing blueiris server
            try {
                JSONObject thisServer = serverArray.getJSONObject(serverNumber);

                if ( thisServer.has("name") ){
                    if (BlueIris.DEBUG) Log.d("V1", "server name = "+thisServer.getString("name"));
                    // A server still named with the untitled string gets the Save label. Any other
                    // name shows Update followed by the name.
                    if ( thisServer.getString("name").equals(getString(R.string.untitled)) ){
                        okButton.setText(getString(R.string.save_server));
                    } else {
                        okButton.setText(getString(R.string.update) + " " + thisServer.getString("name"));
                    }
                }
                if ( thisServer.has("10key") )mFindIPs.setText(thisServer.getString("10key"));
                if ( thisServer.has("lanip") )mLANView.setText(thisServer.getString("lanip"));
                if ( thisServer.has("wanip") )mWANView.setText(thisServer.getString("wanip"));
                if ( thisServer.has("username")) mUsername.setText(thisServer.getString("username"));
                // Any stored password key, even an empty one, sets savePassword. A non-empty one
                // selects Save in the spinner and locks the show box.
                if ( thisServer.has("password") ) {
                    savePassword = true;
                    mPassword.setText(thisServer.getString("password"));
                    if (!thisServer.getString("password").equals("")) {
                        mRemember.setSelection(0);
                        showPassword.setEnabled(false);
                    } else {
                        showPassword.setEnabled(true);
                    }
                } else {
                    showPassword.setEnabled(true);
                }
                if ( thisServer.has("lan_https")){
                    if (thisServer.getBoolean("lan_https")) {
                        mLANProtocol.setSelection(1);
                    } else {
                        mLANProtocol.setSelection(0);
                    }
                }
                if ( thisServer.has("wan_https")){
                    if (thisServer.getBoolean("wan_https")) {
                        mWANProtocol.setSelection(1);
                    } else {
                        mWANProtocol.setSelection(0);
                    }
                }
                // A true fingerprint flag overrides the selection made above and moves Remember to
                // position 2.
                if ( thisServer.has("fingerprint") ) {
                    if ( thisServer.getBoolean("fingerprint")){
                        useFingerprint = true;
                        savePassword = true;
                        mRemember.setSelection(2);
                    }

                }
            } catch (Exception e) {
                // A malformed entry stops the filling at the failing field. Fields set before that
                // point keep their values.
                e.printStackTrace();
            }

        } else if ( serverNumber == serverArray.length()){
            okButton.setText(getString(R.string.save_server));
        }
        // Applied after the stored values, so the scanned code replaces the key, both addresses,
        // the user name and the password.
        if (mQRCode != null) {
            mFindIPs.setText(mQRCode.getServerKey());
            mLANView.setText(mQRCode.getServerLANIP());
            mWANView.setText(mQRCode.getServerWANIP());
            mUsername.setText(mQRCode.getServerUser());
            mPassword.setText(mQRCode.getServerPW());
        }

		return loginView;

	}
	
    @Override 
    public void onPause(){
    	super.onPause();
    }



	/**
	 * Builds and shows the delete confirmation. Any failure while building or showing it is caught
	 * and ignored, so no dialog appears.
	 */
	private void areYouSureDialog(int type) {   	
        try {
    		AlertDialog areYouSure = new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.are_you_sure_title))
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   // Removes the entry and resets the default server to index 0 before leaving or
                   // notifying the host.
                   application.removeSavedServer(serverNumber);
                   application.setDefaultServerNumber(0);
                   if (mServerEditListener != null) {
                       mServerEditListener.onServerDeleted();
                   } else if(getActivity() != null ){
                       getActivity().onBackPressed();
                   }
                }
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setMessage(getString(R.string.are_you_sure_body_delete_server))
            .create();
    		areYouSure.show();
    	} catch (Exception e){
            
        }
    
    }
	
	/**
	 * Saves the form as server serverNumber (DialogRootFragment's Save) and returns that index,
	 * which a new server also gets, being appended.
	 */
	public Integer saveServerInfo() {
		saveServerInfo(serverNumber);
		return serverNumber;
	}

	/**
	 * The parameter and the field hold the same value at every call shown. The add-or-replace
	 * choice uses the field, and the entry read and replaced uses the parameter.
	 */
	private void saveServerInfo(int serverNumber) {
		try {	
            JSONObject thisServer = new JSONObject();
            // A new entry gets the scanned code's name when it has one, otherwise the new-server
            // string, plus an empty session and a zero geo radius.
            if (serverArray.length() == this.serverNumber){
            	thisServer.put("name", mQRCode != null && mQRCode.getServerName() != null ? mQRCode.getServerName() : getString(R.string.new_server));
            	thisServer.put("session", "");
                thisServer.put("geo_radius", 0);
            } else {
                //get items from the already existing server we're modifying
				JSONObject existingServer = serverArray.getJSONObject(serverNumber);
                // Only name, geo_radius and session are carried over from the old entry. Every
                // other key is rebuilt from the form.
                if ( existingServer.has("name") ) thisServer.put("name", existingServer.getString("name"));
                if ( existingServer.has("geo_radius") )  thisServer.put("geo_radius", existingServer.getInt("geo_radius"));
                if ( existingServer.has("session") )  thisServer.put("session", existingServer.getString("session"));
            }

            String LANtrimmer = mLANView.getText().toString().toLowerCase();
            String WANtrimmer = mWANView.getText().toString().toLowerCase();

            if ( LANtrimmer.contains("http://")){
                LANtrimmer = LANtrimmer.replace(" ","");
                LANtrimmer = LANtrimmer.trim().substring(7, LANtrimmer.length());
            }
            if ( WANtrimmer.contains("http://")){
                WANtrimmer = WANtrimmer.replace(" ","");
                WANtrimmer = WANtrimmer.trim().substring(7, WANtrimmer.length());
            }

            // Only one trailing slash is removed.
            if (LANtrimmer.endsWith("/")) LANtrimmer = LANtrimmer.trim().substring(0, LANtrimmer.length()-1);
            if (WANtrimmer.endsWith("/")) WANtrimmer = WANtrimmer.trim().substring(0, WANtrimmer.length()-1);
            thisServer.put("10key", mFindIPs.getText().toString());
            thisServer.put("lanip", LANtrimmer);
            thisServer.put("wanip", WANtrimmer);
            thisServer.put("lan_https", isLANHTTPS);
            thisServer.put("wan_https", isWANHTTPS);
            thisServer.put("username", mUsername.getText().toString() );
            // An empty password is stored empty, and any password kept outside the entry is
            // cleared by setting the server index to -1.
            if ( mPassword.getText().toString().equals("")){
            	thisServer.put("password", "");
                showPassword.setEnabled(true);
            	editor.putInt("tempPasswordServer", -1);
            	editor.putString("tempPassword", "");
            	editor.commit();
            } else {
				// A password that is not remembered is stored empty in the entry. It is kept only
				// in preferences, as tempPassword, tagged with this server's index.
				if (savePassword && !mPassword.getText().toString().equals("") ) {
                    thisServer.put("password", mPassword.getText().toString());
                    showPassword.setEnabled(false);
                } else {
                    thisServer.put("password", "");
                    showPassword.setEnabled(true);
                    editor.putInt("tempPasswordServer", this.serverNumber);
                    editor.putString("tempPassword", mPassword.getText().toString());
                    editor.commit();
                }
            }
            // Stored as the flag from the Remember spinner, alongside the password handling above.
            thisServer.put("fingerprint", useFingerprint);
            if (BlueIris.DEBUG) Log.d("V1", "saving server " + serverNumber);
            if (BlueIris.DEBUG) Log.d("V1", "serverArray.length() = " + serverArray.length());

            // A new entry is appended, so its index equals the old length, and it becomes the
            // default server. An existing entry is replaced in place.
            if (serverArray.length() == this.serverNumber) {
                application.addSavedServer(thisServer);
                application.setDefaultServerNumber(this.serverNumber);
            } else {
            //update the server
            application.replaceSavedServer(thisServer, serverNumber);
            }
        } catch(Exception e){
             e.printStackTrace();
        }
    	// The screen is left even when building or saving the entry threw. Inside the dialog,
    	// DialogRootFragment closes itself.
    	if(getActivity() != null && mServerEditListener == null){
    		getActivity().onBackPressed();
    	}
		
	}
    /**
     * Returns the full name of the first account of type "com.google", including the part after @.
     * It returns null when there is no such account. The split only checks that the name is
     * non-null; its parts are not returned.
     */
    public String getUsername() {
        AccountManager manager = AccountManager.get(getActivity());
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");
            if(parts.length > 0 && parts[0] != null)
                return email;
            else
                return null;
        }else
            return null;
    }
    
	/**
	 * Normalizes a typed key before the lookup. Example: "ab-so" becomes "AB-SO", then "ABSO",
	 * then "ABS0", then "AB50". Letters O and S are read as digits 0 and 5.
	 */
	private void getIPs(String search) {
 
        search = search.toUpperCase();
        //remove hyphens
        search = search.replace("-","");
        search = search.replace("O","0");
        search = search.replace("S","5");
        
		GetIPs = new GetIPs();

        try {
			// From Honeycomb on, the thread pool executor lets this lookup run alongside other
			// background tasks instead of queuing behind them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){		
	              GetIPs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, search);
	           } else {
	        	   GetIPs.execute(search);
	           }
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
    /**
     * Fetches the lookup page off the main thread. onPostExecute then fills the address fields on
     * the main thread.
     */
    private class GetIPs extends AsyncTask <String, Void, String> {
             
        @Override
        protected String doInBackground(String... args) {
                //grab the ip info off the internet
        	String myResult;
            try {
                    // The normalized key is appended to the query as is, without URL encoding.
                    // Pref ipFinderURL can point the lookup at another host (the tests' stand-in).
                    URL url = new URL(app_preferences.getString("ipFinderURL", "https://ipfinder.example/go/?") + args[0]);
                    URLConnection ucon = url.openConnection();
					// The connection times out after 3 seconds and a read after 30. A timeout is
					// an IOException, so the result becomes null and the fields are left alone.
					ucon.setConnectTimeout(3000);
					//Read Timeout          
					ucon.setReadTimeout(30000);
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, 1024);
                    ByteArrayBuffer baf = new ByteArrayBuffer(1024);

                    int current = 0;
                    // Reads one byte at a time through the 1 KB buffered stream. ByteArrayBuffer
                    // grows as bytes are appended.
                    while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                    }
                    
                    // The bytes are decoded with the platform's default charset.
                    myResult = new String(baf.toByteArray());
                    bis.close();
                    is.close();

            } catch (MalformedURLException e) { 
                    e.printStackTrace();
                    myResult = null;
            } catch (IOException e) {
                    e.printStackTrace();
                    myResult = null;
            }

            return myResult;
        }
        @Override
        protected void onPostExecute(String myResult){

            if ( myResult != null){
                Pattern p = Pattern.compile("\\<a href\\=\'(.*?)\\'\\>");
                Matcher m = p.matcher(myResult);
                int counter = 0;
                String lines;
                while (m.find()) {
                    lines = m.group(1);
                    String[] ips = lines.split("://");
                    // The first link fills the LAN protocol and address. Every later link fills
                    // the WAN ones, so the last link found wins. A target without "://" is taken
                    // whole and marked as HTTP.
                    if ( counter == 0 ){
                        if (ips[0].equals("https")) {
                            mLANProtocol.setSelection(1);
                        } else {
                            mLANProtocol.setSelection(0);
                        }
                        mLANView.setText(ips[ips.length - 1]);
                    } else {
						if (ips[0].equals("https")) {
                            mWANProtocol.setSelection(1);
                        } else {
                            mWANProtocol.setSelection(0);
                        }
                        mWANView.setText(ips[ips.length - 1]);
					}
                    counter++;
                }
            }
        }

    }

}
