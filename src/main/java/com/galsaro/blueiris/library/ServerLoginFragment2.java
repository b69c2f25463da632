/*
 * Lets the user pick a saved server on a wheel and log in to it by racing a LAN attempt against a
 * WAN attempt. The connect button calls runConnectButtonCode, which reads the chosen server's JSON
 * entry and may first require a fingerprint; the fingerprint callbacks (listener2, onPurchased)
 * call it again once they have a result. It then starts two LogMeIn tasks. The first task to
 * obtain a session cancels the other, and its onPostExecute stores the server data, may send a
 * geofence update and opens the start screen. errorLAN, errorWAN, the task fields and the
 * application's logged-in flag are shared by the worker threads and the UI thread.
 */
package com.galsaro.blueiris.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import androidx.fragment.app.Fragment;
import android.util.Log;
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
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerLoginFragment2 extends BaseFragment {

	/**
	 * Default shared preferences and one editor kept for the fragment's life; every preference
	 * write in this class goes through this editor and is committed right away.
	 */
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Decides whether onResume starts a connect by itself; read from the "autoLogin" preference
	 * and forced false when the arguments ask for a logout.
	 */
	private Boolean autoLogin = false;
	private Boolean statusLogOut = false;
	private Boolean logOut = false;
	/**
	 * When set by the arguments, a successful login opens the alert list for alertNotifyCamera
	 * instead of the usual start screen.
	 */
	private Boolean alertNotify = false;
	private String alertNotifyServer;
	private String alertNotifyCamera;
	private Button editButton;
	private Button connectButton;
	private Button infoButton;
	private AbstractWheel servers;
	/**
	 * Saved servers; wheel index i maps to entry i, and the wheel has one extra trailing item that
	 * means "new server".
	 */
	private JSONArray serverArray;
	private CallJSON CallJSON;
	/**
	 * Reason text from the last "fail" reply, shown by cantConnectDialog; it stays set until a
	 * later fail reply overwrites it.
	 */
	public String logMeInError;
	private OnWheelChangedListener listener;
	private ImageView mBackground;
	private SimpleGeofenceStore mPrefs;
	private Boolean isLANHTTPS = false;
	private Boolean isWANHTTPS = false;
	/**
	 * useFingerprint comes from the chosen server entry. Once fingerprintAccepted is true it stays
	 * true for this fragment instance, so later connects skip the prompt.
	 */
	private Boolean useFingerprint = false;
	private Boolean fingerprintAccepted = false;
	private Vibrator myVib = null;
	InputMethodManager imm;

	protected Fragment mFrag;

	Dialog connect_error = null;

	/**
	 * The two running login tasks. The side that wins nulls both fields, and a LAN win also
	 * cancels the WAN task, and the reverse.
	 */
	private LogMeIn LogMeIn_LAN;
	private LogMeIn LogMeIn_WAN;

	protected BlueIrisActivity mActivity;
	EditText mLANView;

	View thisView;

	// ERROR FLAGS FOR WAN LAN LOGIN
	boolean errorLAN = false;
	boolean errorWAN = false;

	/**
	 * Credentials for the current attempt, passed to both LogMeIn tasks and read again when the
	 * delayed WAN start runs.
	 */
	String username = "";
	String password = "";

	// FINGERPRINT
	// Samsung Vars
	private Spass mSpass;
	/**
	 * Becomes true once the Spass SDK initializes; that path is then preferred over the platform
	 * FingerprintManager path.
	 */
	private boolean samsungFingerprint = false;
    // Google Android Vars
	private static final String KEY_NAME = "my_key";
	private static final String SECRET_MESSAGE = "Very secret message";
	Cipher mCipher;
	KeyStore mKeyStore;
	KeyGenerator mKeyGenerator;
	KeyguardManager mKeyguardManager;
	FingerprintManager mFingerprintManager;
	FingerprintAuthenticationDialogFragment mFragment;
	private SpassFingerprint mSpassFingerprint;
	/**
	 * True while a Spass identify dialog is pending. It blocks a second start, and onPause uses it
	 * to know there is an identify to cancel.
	 */
	private boolean onReadyIdentify = false;

    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a BlueIrisActivity; any other activity throws ClassCastException here.
		mActivity = (BlueIrisActivity) activity;
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (BlueIris.DEBUG) Log.d("V1","server login fragment on create view");
		// Clearing the flag matters because LogMeIn.onPostExecute does nothing while it is set.
		application.setLoggedInFlag(false);
		mPrefs = new SimpleGeofenceStore(mActivity);
		View thaView=inflater.inflate(R.layout.activity_serverlogin2, null);

		thaView.setBackgroundColor(application.getBackgroundColor());
		// Records the wheel position as the default server number, which the connect button,
		// onPostExecute and onResume all read back.
		listener = new OnWheelChangedListener() {
			@Override
				public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				wheel.setCurrentItem(newValue);
				application.setDefaultServerNumber(newValue);
				if (BlueIris.DEBUG) Log.d("V1","newValue="+newValue);
			}
		};

		servers = (AbstractWheel)thaView.findViewById(R.id.servers);
		serverArray = application.getSavedServers();

		ArrayList<String> mItems = new ArrayList<String>();

		// Builds one label per saved entry, using the entry's name or the "untitled" string when
		// it has no name.
		for (int i=0;i<serverArray.length();i++) {
            JSONObject jObjectX = null;
			try {
				jObjectX = serverArray.getJSONObject(i);
				if (jObjectX.has("name")) {
					mItems.add(jObjectX.getString("name"));
				} else {
					mItems.add(getString(R.string.untitled));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Extra item after the saved servers: with 3 saved entries the wheel shows 4 items, and
		// index 3 means "create a new server".
		mItems.add(getString(R.string.brand_new));

		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mActivity.getApplicationContext(), mItems.toArray(new String[mItems.size()]));
		adapter.setTextSize(24);
		adapter.setTextColor(Color.WHITE);

		servers.setViewAdapter(adapter);
		servers.setCurrentItem(application.getDefaultServerNumber());
		servers.addChangingListener(listener);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		autoLogin = app_preferences.getBoolean("autoLogin", false);
		CheckBox automaticLogin = (CheckBox) thaView.findViewById(R.id.auto_checkbox);
		automaticLogin.setChecked(autoLogin);
		automaticLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				autoLogin = isChecked;
				editor.putBoolean("autoLogin",isChecked);
				editor.commit();
			}

		});
		// Arguments carry the logout state and notification details; a "logout" argument turns off
		// auto-login for this instance only and does not change the preference.
		Bundle extras = getArguments();
		if (extras != null) {
			logOut = extras.getBoolean("logout");
			statusLogOut = extras.getBoolean("statusLogOut");
			if (logOut) {
				autoLogin = false;
			}
			alertNotify = extras.getBoolean("alertNotify");
			alertNotifyServer = extras.getString("alertNotifyServer");
			alertNotifyCamera = extras.getString("alertNotifyCamera");
		}

		if (((BlueIrisActivity)getActivity()).getSupportActionBar()!= null) {
			((BlueIrisActivity)getActivity()).getSupportActionBar()
				.setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
		}
		// prepare vibrate
		try {
			// The "vibrate" preference defaults to true; when it is off, myVib stays null and
			// every click handler skips the 25 ms buzz.
			if (app_preferences.getBoolean("vibrate", true)){
				myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		mActivity.changeTitle("Server Login",false);
	    mActivity.picture.setImageDrawable(null);
		mActivity.hiddenSplash=true;

		infoButton = (Button) thaView.findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (myVib != null){
					myVib.vibrate(25);
				}
				Fragment theFrag = new InfoFragment();
				mActivity.switchContent(theFrag,true,1,"info");
			}
        });

		editButton = (Button) thaView.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (myVib != null){
					myVib.vibrate(25);
				}
				if (BlueIris.DEBUG) Log.d("V1","servers.getCurrentItem()="+servers.getCurrentItem());
				mFrag=new ServerLoginEditFragment();
				Bundle args = new Bundle();
				//Adding values to bundle
				args.putInt("serverNumber",servers.getCurrentItem());
				//Setting bundle to fragment
				mFrag.setArguments(args);
				mActivity.switchContent(mFrag,true,3,"edit_login");
			}
        });

		connectButton = (Button) thaView.findViewById(R.id.connect_button);
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (myVib != null){
					myVib.vibrate(25);
				}
				// No saved servers, or the trailing "new" item selected (for example index 3 with
				// 3 entries), opens the editor instead of connecting.
				if (serverArray.length() == 0 || application.getDefaultServerNumber() == serverArray.length()) {
					editButton.performClick();
				} else {
					// Play services are checked only off Kindle Fire devices and when not disabled
					// in preferences; if servicesConnected returns false, the press does nothing.
					if (!BlueIris.isKindleFire() && app_preferences.getBoolean("disable_play_services",false) == false ) {
						if (mActivity.servicesConnected(false,true)) {
							runConnectButtonCode();
						}
					} else {
						runConnectButtonCode();
					}
				}
			}
         });

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if ( getActivity() instanceof BlueIrisActivity ) {
			mActivity.hideMenu();
		}

		// Opened from a notification: a non-negative server number selects that server and presses
		// connect straight away; an unknown server leaves the screen idle.
		if (alertNotifyServer != null) {
			int theNumber = application.getServerNumber(alertNotifyServer);
			if (theNumber >= 0) {
				servers.setCurrentItem(theNumber);
				connectButton.performClick();
			}
		}

		return thaView;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending Spass identify so it does not outlive the screen. The wheel listener
		// is removed here and added again in onResume.
		if(mSpassFingerprint != null && onReadyIdentify){
			mSpassFingerprint.cancelIdentify();
		}

		if (servers != null && listener != null) {
			servers.removeChangingListener(listener);
		}

	}
	
	private void runConnectButtonCode(){
		// The connect button doubles as cancel: its text shows whether an attempt is running, and
		// a second press cancels both tasks and restores the idle state.
		if (connectButton.getText().equals(mActivity.getString(R.string.cancel))) {
			if (LogMeIn_LAN != null) {
				LogMeIn_LAN.cancel(true);
			}
			if (LogMeIn_WAN != null) {
				LogMeIn_WAN.cancel(true);
			}
			enableButton();
		} else {
			try {
 				
				String LANtrimmer = "";
				String WANtrimmer = "";
				
				errorLAN = false;
				errorWAN = false;
				// Busy state: red "cancel" button, with the wheel and info button disabled until
				// enableButton runs.
				connectButton.setBackgroundResource(R.drawable.red_button_gradient);
				connectButton.setText(getString(R.string.cancel));
				connectButton.setPadding(32, 0, 32, 0);
				infoButton.setEnabled(false);
				servers.setEnabled(false);
				// getCurrentFocus can be null when no view has focus; the resulting exception is
				// swallowed, so the keyboard simply stays as it is.
				try {
					InputMethodManager inputManager = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
																	 InputMethodManager.HIDE_NOT_ALWAYS); 
				} catch (Exception e) {}

				try {
					// Reads the selected entry. Keys that are missing leave the IP strings empty
					// and the fields unchanged; a JSON error is only printed.
					JSONObject jObjectX = serverArray.getJSONObject(servers.getCurrentItem());
					if (jObjectX.has("lanip")) {
						LANtrimmer = jObjectX.getString("lanip");
					}
					if (jObjectX.has("wanip")) {
						WANtrimmer = jObjectX.getString("wanip");
					}
					if (jObjectX.has("username")) {
						username = jObjectX.getString("username");
					}
					if (jObjectX.has("password")) {
						password = jObjectX.getString("password");
					}
					if (jObjectX.has("lan_https")) {
						isLANHTTPS = jObjectX.getBoolean("lan_https");
					}
					if (jObjectX.has("wan_https")) {
						isWANHTTPS = jObjectX.getBoolean("wan_https");
					}
					if (jObjectX.has("fingerprint")) {
						useFingerprint = jObjectX.getBoolean("fingerprint");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}


				// Fingerprint gate. This branch never starts a login itself. The Spass listener or
				// onPurchased sets fingerprintAccepted and calls this method again, which then
				// falls through to the login branch.
				if (useFingerprint && !fingerprintAccepted) {
					mSpass = new Spass();
					try {
						mSpass.initialize(mActivity);
						samsungFingerprint = true;
						if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
							mSpassFingerprint = new SpassFingerprint(mActivity);
							samsungFingerprint = true;
						}
					} catch (SsdkUnsupportedException e) {
						Log.d("V1", "Exception: " + e);
					} catch (UnsupportedOperationException e) {
						Log.d("V1", "Fingerprint Service is not supported in the device");
					}
					if (samsungFingerprint) {
						try {
							// A device with no enrolled finger only gets a log line, and the
							// button stays in its cancel state.
							if (!mSpassFingerprint.hasRegisteredFinger()) {
								Log.d("V1", "Please register finger first");
							} else if (!onReadyIdentify) {
								onReadyIdentify = true;
								try {
									// listener2 receives the outcome. onReadyIdentify is reset if
									// starting throws IllegalStateException, so a later press can
									// try again.
									mSpassFingerprint.startIdentifyWithDialog(mActivity, listener2, false);
									Log.d("V1", "Please identify finger to verify you");
								} catch (IllegalStateException ise) {
									onReadyIdentify = false;
									Log.d("V1", "Exception: " + ise);
								}
							} else {
								Log.d("V1", "Please cancel Identify first");
							}
						} catch (UnsupportedOperationException e) {
							Log.d("V1", "Fingerprint Service is not supported in the device");
						}
					} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						try {
							// Set up the crypto object for later. The object will be authenticated by use
							// of the fingerprint.
							mKeyguardManager = mActivity.getSystemService(KeyguardManager.class);
							mFingerprintManager = mActivity.getSystemService(FingerprintManager.class);

							mFragment = new FingerprintAuthenticationDialogFragment(this, mFingerprintManager);
							mKeyStore = KeyStore.getInstance("AndroidKeyStore");
							mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
							mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);

							// Check to see if the Lock Screen is secure enough for use
							if (!mKeyguardManager.isKeyguardSecure()) {
								Toast.makeText(getActivity(),
										"Secure lock screen hasn't set up.\nGo to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
										Toast.LENGTH_LONG).show();
								enableButton();
							} else if (!mFingerprintManager.hasEnrolledFingerprints()) {
								Toast.makeText(getActivity(), "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint", Toast.LENGTH_LONG).show();
								enableButton();
							} else {
								// The key is regenerated on every attempt. If initCipher fails,
								// the dialog opens in its NEW_FINGERPRINT_ENROLLED stage instead
								// of the fingerprint stage.
								createKey();
								if (initCipher()) {
									mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
									boolean useFingerprintPreference = true;
									if (useFingerprintPreference) {
										mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
									} else {
										mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.PASSWORD);
									}
									mFragment.setCancelable(false);
									mFragment.show(getFragmentManager(), "fingerprintFragment");
								} else {
									mFragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
									mFragment.setStage(FingerprintAuthenticationDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED);
									mFragment.setCancelable(false);
									mFragment.show(getFragmentManager(), "fingerprintFragment");
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {

					// A one-shot temporary password stands in for an empty saved password, but
					// only for the server index it was stored for; it is cleared on the next lines
					// whether or not it was used.
					if (password.equals("") && app_preferences.getInt("tempPasswordServer",-1) == servers.getCurrentItem()) {
						password = app_preferences.getString("tempPassword","");
					}
					editor.putString("tempPassword","");
					editor.putInt("tempPasswordServer",-1);
					// Addresses and HTTPS flags are committed before the tasks start; the tasks
					// themselves receive only the credentials and a "LAN" or "WAN" tag.
					editor.putString("LAN_IP",LANtrimmer);
					editor.putString("WAN_IP",WANtrimmer);
					editor.putBoolean("isLANHTTPS",isLANHTTPS);
					editor.putBoolean("isWANHTTPS",isWANHTTPS);
					editor.commit();

					if (BlueIris.DEBUG) Log.d("V1", "LANtrimmer = " + LANtrimmer);
					if (BlueIris.DEBUG) Log.d("V1", "WANtrimmer = " + WANtrimmer);
					if (BlueIris.DEBUG) Log.d("V1", "username = " + username);
					if (BlueIris.DEBUG) Log.d("V1", "password = " + (password.equals("") ? "" : "****"));

					// add LAN
					if (!LANtrimmer.equals("")) {
						LogMeIn_LAN = new LogMeIn();

						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								// executeOnExecutor lets the LAN and WAN tasks run in parallel,
								// because plain execute would run them one after the other on
								// newer API levels.
								LogMeIn_LAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password, "LAN");
							} else {
								LogMeIn_LAN.execute(username, password, "LAN");
							}
						} catch (Exception e) {
							e.printStackTrace();
							cantConnectDialog();
							enableButton();
						}
					} else {
						errorLAN = true;
					}

					// add WAN
					// 0.25 second delay before starting the WAN connection
					if (!WANtrimmer.equals("")) {
						// The Handler is created on the UI thread, so the WAN task starts there
						// 250 ms later, giving LAN a head start in the race.
						Handler handlerTimer = new Handler();
						handlerTimer.postDelayed(new Runnable() {
							public void run() {
								LogMeIn_WAN = new LogMeIn();

								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										LogMeIn_WAN.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password, "WAN");
									} else {
										LogMeIn_WAN.execute(username, password, "WAN");
									}
								} catch (Exception e) {
									e.printStackTrace();
									cantConnectDialog();
									enableButton();
								}
							}
						}, 250);
					} else {
						errorWAN = true;
					}

					// Here both flags are true only if both addresses were empty, since the
					// started tasks have not reported yet; that case gets the dialog immediately.
					if (errorLAN && errorWAN) {
						cantConnectDialog();
						enableButton();
					}
				}
			} catch(Exception e){}
		}
	}

	private void cantConnectDialog() {
		// Pop up to say cant connect
		try {
			// connect_error stays non-null while a dialog is up and is reset by its OK button, so
			// failures from both sides produce at most one dialog.
			if (connect_error == null) {
				AlertDialog.Builder connect_error_builder = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.unable_connect_title))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							connect_error = null;
						}
					});
				if (logMeInError != null) {
					connect_error_builder.setMessage(getString(R.string.unable_connect_body) + getString(R.string.reason) + logMeInError);
				} else {
					connect_error_builder.setMessage(getString(R.string.unable_connect_body) + getString(R.string.reason) + getString(R.string.reason_unable));
				}
				connect_error = connect_error_builder.create();
				if (!connect_error.isShowing()) connect_error.show();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Encodes to UTF-8 bytes and reads them back as ISO-8859-1, one char per byte: "é" (bytes C3
	 * A9) becomes two chars. This returns null only if an encoding is unsupported.
	 */
	public static String convertToUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("UTF-8"), "ISO-8859-1");

		} catch (java.io.UnsupportedEncodingException ignored) {
			}
		return out;
	}

	/**
	 * Parameters are username, password and "LAN" (any other tag means WAN). The result is "0" on
	 * failure, "1" for a LAN login and "3" for a WAN login, and onPostExecute branches on these
	 * codes.
	 */
	public class LogMeIn extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
            if (BlueIris.DEBUG) Log.d("V1", "log me in cancelled called");
		}


		@Override
		protected String doInBackground(String... values) {

			try {
                JSONObject jObject = null;
				JSONObject jObject2 = null;
				JSONObject jObjectX = null;
				JSONObject object = null;

				object = new JSONObject();
				try {
					// The first request's cmd depends on the app's package name and falls back to
					// "login"; the second request repeats the same choice.
					if (mActivity.getPackageName().equals("com.galsaro.safecam")) {
						object.put("cmd", "safecam");
					} else if (mActivity.getPackageName().equals("com.galsaro.voipnet2")) {
						object.put("cmd", "voipnet");
					} else if (mActivity.getPackageName().equals("com.galsaro.mxseries")) {
						object.put("cmd", "mxseries");
					} else if (mActivity.getPackageName().equals("com.galsaro.pbnj")) {
						object.put("cmd", "PBNJ");
					} else {
						object.put("cmd", "login");
					}
				}catch(Exception e){e.printStackTrace();}

				if (BlueIris.DEBUG) Log.d("V1", "login session call=" + object.toString());

                if (values[2].equals("LAN")) {
                    jObject = application.connectJSON_LAN(object);
                } else {
                    jObject = application.connectJSON_WAN(object);
                }

				// A null reply means the server could not be reached; only this side's error flag
				// is set, and the other task keeps running.
				if (jObject == null) {
                    if (values[2].equals("LAN")) {
                        if (BlueIris.DEBUG) Log.d("V1", "no connecty LAN");
						errorLAN = true;
                    } else {
                        if (BlueIris.DEBUG) Log.d("V1", "no connecty WAN");
						errorWAN = true;
                    }
					return "0";
				}

				// If the other side already logged in, or this task was cancelled, it returns a
				// success code without touching the session. onPostExecute then ignores it because
				// the flag is set, and a cancelled AsyncTask gets onCancelled instead.
				if (isCancelled() || application.getLoggedInFlag()) {
					if (BlueIris.DEBUG) Log.d("V1","ignoring doInBackground because already logged in");
					if (values[2].equals("LAN")) {
						return "1";
					} else {
						return "3";
					}
                }

				if (BlueIris.DEBUG) Log.d("V1", "login session response=" + jObject.toString());
				// A "session" in the first reply is the challenge. The winner cancels the other
				// task here, on the worker thread, and marks the other side as failed so the
				// dialog logic treats it as finished.
				if (jObject.has("session")) {

					if (values[2].equals("LAN")) {
						if (LogMeIn_WAN != null ) {
							if (BlueIris.DEBUG) Log.d("V1","CANCELING WAN");
							LogMeIn_WAN.cancel(true);
							LogMeIn_WAN = null;
							errorWAN = true;
						}
					} else {
						if (LogMeIn_LAN != null) {
							if (BlueIris.DEBUG) Log.d("V1", "CANCELING LAN");
							LogMeIn_LAN.cancel(true);
							LogMeIn_LAN = null;
							errorLAN = true;
						}
					}
					String session = jObject.getString("session");
					// Challenge response: user "u", session "s" and password "p" give md5("u:s:p")
					// as 32 lowercase hex characters.
					String responseKey = values[0] + ":" + session + ":" + values[1];
					String response = md5(responseKey);
					String btDeviceName = null;
					String deviceName = null;
					
					try {
						BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
						if (myDevice != null) {
							btDeviceName = myDevice.getName();
						}
					} catch(Exception e){}
					
					// The device label is the Bluetooth adapter name when there is one, otherwise
					// the manufacturer, read through reflection, followed by a space and the
					// model.
					if (btDeviceName != null) {
						deviceName = btDeviceName;
					} else {
						try {							
							Field theMfrField = Build.class.getField("MANUFACTURER");
							String theMfr = (String) theMfrField.get(null);
							deviceName = theMfr + " ";
						} catch (final SecurityException e) {} 
						  catch (final NoSuchFieldException e) {} 
						  catch (final IllegalArgumentException e) {} 
						  catch (final IllegalAccessException e) {}
					
						deviceName += Build.MODEL;
					}

					deviceName = convertToUTF8(deviceName);

					JSONObject object2 = null;

					object2 = new JSONObject();
					try {
						if (mActivity.getPackageName().equals("com.galsaro.safecam")) {
							object2.put("cmd", "safecam");
						} else if (mActivity.getPackageName().equals("com.galsaro.voipnet2")) {
							object2.put("cmd", "voipnet");
						} else if (mActivity.getPackageName().equals("com.galsaro.mxseries")) {
							object2.put("cmd", "mxseries");
						} else if (mActivity.getPackageName().equals("com.galsaro.pbnj")) {
							object2.put("cmd", "PBNJ");
						} else {
							object2.put("cmd", "login");
						}
						// The second request proves the password through the hash and also
						// registers this device: Android ID, GCM registration token, label and
						// type.
						object2.put("session", session);
						object2.put("response", response);
						String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
						object2.put("uuid", android_id);
						object2.put("token", GCMRegistrar.getRegistrationId(getActivity()));
						object2.put("devicename",deviceName);
						object2.put("devicetype", "Android");
					}catch(Exception e){e.printStackTrace();}

					if (BlueIris.DEBUG_JSON) Log.d("V1", "login call=" + object2.toString());
                    if (values[2].equals("LAN")) {
                        jObject2 = application.connectJSON_LAN(object2);
                    } else {
                        jObject2 = application.connectJSON_WAN(object2);
                    }

					try {
						if (BlueIris.DEBUG_JSON) Log.d("V1", "login response=" + jObject2.toString());
						// A null reply throws here and lands in the catch below, so it counts as
						// failure just like "fail"; the server's reason, when sent, goes into
						// logMeInError.
						if (jObject2.getString("result").equals("fail")) {
                            if (values[2].equals("LAN")) {
								errorLAN = true;
                            } else {	
								errorWAN = true;
                            }
							if (jObject2.has("data")) {
								jObjectX = jObject2.getJSONObject("data");
								logMeInError = jObjectX.getString("reason");
							}
							return "0";
						} else {
							jObjectX = jObject2.getJSONObject("data");
							if (jObjectX != null) {
								if (jObjectX.has("version")) {
									String systemVersion = jObjectX.getString("version");
									// String comparison works character by character, so "3.53.99"
									// sorts before "3.54.00" and shows the update dialog; a reply
									// with no version shows it too.
									if (systemVersion.compareTo("3.54.00") < 0) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													mActivity.updateDialog();
												}
											});
										}
									}
								} else {
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												mActivity.updateDialog();
											}
										});
									}
								}
								// Every key read with getBoolean or getString must be present; a
								// missing one throws, and the catch turns the whole login into
								// failure code "0".
								application.setCurrentSession(session);
								application.setAdminFlag(jObjectX.getBoolean("admin"));
								application.setCurrentSystemName(jObjectX.getString("system name"));
								application.setCurrentSystemVersion(jObjectX.getString("version"));
								application.setCurrentSounds(jObjectX.getString("sounds"));
								application.setCurrentStreams(jObjectX.getString("streams"));
								application.setCurrentDIO(jObjectX.getBoolean("dio"));
								application.setCurrentSchedules(jObjectX.getString("schedules"));
								application.setServerLatitude(jObjectX.getString("latitude"));
								application.setServerLongitude(jObjectX.getString("longitude"));
								application.setCurrentProfiles(jObjectX.getString("profiles"));
								if (BlueIris.DEBUG) Log.d("V1","server latitude = "+jObjectX.getString("latitude"));
								if (BlueIris.DEBUG) Log.d("V1","server longitude = "+jObjectX.getString("longitude"));
							} else {
								if (values[2].equals("LAN")) {
									errorLAN = true;
								} else {	
									errorWAN = true;
								}
								return "0";
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						if (values[2].equals("LAN")) {
							errorLAN = true;
						} else {	
							errorWAN = true;
						}
						return "0";
					}
				} else {
					if (values[2].equals("LAN")) {
						errorLAN = true;
					} else {	
						errorWAN = true;
					}
					return "0";
				}
			} catch (Exception e) {
                if (values[2].equals("LAN")) {
                    errorLAN = true;
                } else {
                    errorWAN = true;
                }
                e.printStackTrace();
				return "0";
			}
  
			// Reached only after the session data was stored: LAN reports "1" and WAN "3".
			if (values[2].equals("LAN")) {
				return "1";
			} else {
				return "3";
			}
		}


		@Override
		protected void onPostExecute(String result) {

            if (BlueIris.DEBUG) Log.d("V1","Log Me In Result = "+result);
			JSONObject geo_object = null;

			// Only the first result to arrive after login acts. Failures also run this code, and
			// the default server entry is saved even when result is "0".
			if (!application.getLoggedInFlag()) {

				if (BlueIris.DEBUG) Log.d("V1","not logged in");

				int i;
				// check the geofence and update the saved server entry
				try {
					// The geofence check runs only on success for an entry with "geo_radius" and
					// "wanip", a known current latitude, a geofence stored under that WAN IP and a
					// radius index above 0.
					i = application.getDefaultServerNumber();
					if (i >= 0) {
						JSONObject jObjectX = serverArray.getJSONObject(i);
						if (jObjectX.has("geo_radius")) {
							if (result.equals("1") || result.equals("3")) {
								if (jObjectX.has("wanip")) {
									if (application.getCurrentLatitude() != 0) {
										SimpleGeofence myGeofence = mPrefs.getGeofence(jObjectX.getString("wanip"));
										if (myGeofence != null) {
											int radiusNumber = jObjectX.getInt("geo_radius");
											if (radiusNumber > 0) {
												mActivity.updateCurrentLocation();
												String[] textArray = getResources().getStringArray(R.array.geo_fence_radius);
												// The radius index picks a string from the resource
												// array; its last character is dropped and the rest
												// is parsed, so an entry like "250m" would give
												// 250.0.
												String radiusString = textArray[radiusNumber];
												if (BlueIris.DEBUG) Log.d("V1","radiusString = "+radiusString);
												float radius = Float.parseFloat(radiusString.substring(0,radiusString.length() - 1));
												float[] distance = new float[1];
												Location.distanceBetween(application.getCurrentLatitude(), application.getCurrentLongitude(), myGeofence.getLatitude(), myGeofence.getLongitude(), distance);
												// A distance of exactly 0 skips the report.
												// Otherwise "inside" is 1 when the distance is under
												// the radius and 0 when it is not.
												if (distance[0] > 0) {
													if (BlueIris.DEBUG_GEO) {
														Log.d("V1", "current location lat = " + application.getCurrentLatitude());
														Log.d("V1", "current location lng = " + application.getCurrentLongitude());
														Log.d("V1", "geofence lat = " + myGeofence.getLatitude());
														Log.d("V1", "geofence lng = " + myGeofence.getLongitude());
														Log.d("V1", "geofence radius = " + radius);
														Log.d("V1", "calculated distance = " + distance[0]);
													}
													geo_object = new JSONObject();
													try {
														geo_object.put("cmd", "geofence");
														String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
														geo_object.put("uuid", android_id);
														if (distance[0] < radius) {
															if (BlueIris.DEBUG_GEO) Log.d("V1", "log in checked geofence and we're inside");
															geo_object.put("inside", 1);
														} else {
															if (BlueIris.DEBUG_GEO) Log.d("V1", "log in checked geofence and we're outside");
															geo_object.put("inside", 0);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										}
									}
								}
							}
						}
						// store the name reported by the server
						if (application.getCurrentSystemName() != null && !application.getCurrentSystemName().equals(getActivity().getString(R.string.new_server))) {
							jObjectX.put("name", application.getCurrentSystemName());
							jObjectX.put("session", application.getCurrentSession());
						}
						application.replaceSavedServer(jObjectX, i);
						if (BlueIris.DEBUG) Log.d("V1", "saving " + i + " as default server");
					}
				} catch(Exception e){
					e.printStackTrace();
					if (BlueIris.DEBUG) Log.d("V1", "popping the diag 2");
					cantConnectDialog();
					enableButton();
					return;
				}

				try {
					if (result.equals("1") || result.equals("3")) {

						// Setting the flag first makes the other task's later onPostExecute, and
						// its doInBackground check, ignore their results.
						application.setLoggedInFlag(true);
						application.dateServerResponse = System.currentTimeMillis();

						// WAN won: the connection is switched to WAN and the LAN task cancelled. A
						// LAN win mirrors this.
						if (result.equals("3")) {
							application.switchToWAN();
							if (LogMeIn_LAN != null) {
								LogMeIn_LAN.cancel(true);
								LogMeIn_LAN = null;
							}
							if (LogMeIn_WAN != null) {
								LogMeIn_WAN = null;
							}
						} else {
							application.switchToLAN();
							if (LogMeIn_WAN != null) {
								LogMeIn_WAN.cancel(true);
								LogMeIn_WAN = null;
							}
							if (LogMeIn_LAN != null) {
								LogMeIn_LAN = null;
							}
						}
                        
						// The geofence report is sent only now, after login, because CallJSON
						// attaches the current session when it runs.
						if (geo_object != null) {
							CallJSON = new CallJSON();

							try {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, geo_object);
								} else {
									CallJSON.execute(geo_object);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						MenuFragment myFragment = (MenuFragment) getActivity().getSupportFragmentManager()
							.findFragmentByTag("menu");
							
						if (myFragment != null) {
							myFragment.loadAlertData();
						}
						
						if (BlueIris.DEBUG) Log.d("V1", "get default server number = " + application.getDefaultServerNumber());
						// ADM Registration
						boolean ADMAvailable = false;
						// ADM registration runs only when the ADM class is present at runtime, so
						// devices without it do not fail.
						try {
							Class.forName("com.amazon.device.messaging.ADM");
							ADMAvailable = true;
						} catch (ClassNotFoundException e) {
						}
						
						if (ADMAvailable == true) {
							ADM adm = new ADM(getActivity());
							adm.startRegister();
						}
						
						String myTag = null;
						// A notification launch goes to the alert list for its camera; otherwise
						// the "default_activity" preference chooses the screen: 1 alerts, 2
						// settings, and 0 or any other value the camera list with "fromLogin" set.
						if (alertNotify) {
							mFrag=new AlertListFragment();
							myTag = "alert_list";

							Bundle args2 = new Bundle();
							//Adding values to bundle
							args2.putString("alertNotifyCamera",alertNotifyCamera);
							//Setting bundle to fragment
							mFrag.setArguments(args2);
						} else {
							int currentTab=0;
							
							currentTab = app_preferences.getInt("default_activity", 0);
							
							switch (currentTab) {
								case 0:
									editor.putBoolean("fromLogin",true);
									editor.commit();
									mFrag=new CameraListFragment();
									myTag = "camera_list";
								break;
								case 1:
									mFrag=new AlertListFragment();
									myTag = "alert_list";
								break;
								case 2:
									mFrag=new SettingsFragment();
									myTag = "settings";
								break;
								default:
									editor.putBoolean("fromLogin",true);
									editor.commit();
									mFrag=new CameraListFragment();
									myTag = "camera_list";
								break;
							}
						}
						mActivity.switchContent(mFrag, false, 1, myTag);
						mActivity.doGetStatus();
					} else if (result.equals("2")) {
						try {
							mActivity.updateDialog();
							enableButton();
						} catch (Exception e) {}
					} else {
						try {
							if (BlueIris.DEBUG) Log.d("V1","popping the diag 1");
							// A single failure waits for the other side. If LAN fails while WAN is
							// still pending, errorWAN is false and nothing shows; when WAN fails
							// later, both flags are true and the dialog appears.
							if (errorWAN && errorLAN) {
								cantConnectDialog();
								enableButton();
							}
						} catch (Exception e) {}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (BlueIris.DEBUG) Log.d("V1", "popping the diag 2");
					cantConnectDialog();
					enableButton();
				}
			} else {
				if (BlueIris.DEBUG) Log.d("V1","ignoring onPostExecute because already logged in");
			}
		}
	}
    
    /**
     * Returns the button and wheel to their idle "connect" state; exceptions are swallowed so it
     * can be called when the views are gone.
     */
    public void enableButton(){
    	try{
			connectButton.setBackgroundResource(R.drawable.green_button_gradient);
			connectButton.setText(getString(R.string.connect));
			connectButton.setPadding(32, 0, 32, 0);
			infoButton.setEnabled(true);
			servers.setEnabled(true);
		}catch(Exception e){}
    }
    
    /**
     * Logout task: the activity's logOut runs on the UI thread first, then the server logout
     * request runs in the background.
     */
    public class LogMeOut extends AsyncTask<String, Void, String> {

            @Override
            protected void onPreExecute() {
                    super.onPreExecute();
                    mActivity.logOut();
            }


            @Override
            protected String doInBackground(String... values) {
				try {
					JSONObject object = null;
					JSONObject jObject = null;

					object = new JSONObject();

					try {
						object.put("session", application.getCurrentSession());
						object.put("cmd", "logout");
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (BlueIris.DEBUG_LOGOUT) Log.d("V1", "logout call=" + object.toString());
					jObject = application.connectJSON(object);
					// The current IP and session are cleared whether or not the server answers;
					// the "0" or "1" result is not used afterwards.
					application.setCurrentIP(null);
					application.setCurrentSession(null);
					if (jObject == null) {
						if (BlueIris.DEBUG_LOGOUT) Log.d("V1", "logout can't connect");
						return "0";
					}

					if (BlueIris.DEBUG_LOGOUT) Log.d("V1", "logout response=" + jObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "1";
            }

            @Override
            protected void onPostExecute(String result) {
                    if (BlueIris.DEBUG_LOGOUT) Log.d("V1", "finished async log me out from login2");
					// isAdded guards against touching the views after the fragment has been
					// detached.
					if (isAdded()) {
						enableButton();
					}
            }
    }

	/**
	 * Sends one command and returns it after a reply is logged, or null when the reply is null,
	 * since logging it then throws.
	 */
	private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... call) {
			try {
				// The session is added when the task runs, so it is the one set by the login that
				// just succeeded.
				call[0].put("session", application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (BlueIris.DEBUG_GEO) Log.d("V1", "geofence log in update call=" + call[0].toString());
			JSONObject jObject = application.connectJSON(call[0]);
			try {
				if(BlueIris.DEBUG_GEO) Log.d("V1", "geofence log in update response=" + jObject.toString());

				return call[0];

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Hex-encodes the MD5 digest: each byte is masked to 0..255 and padded to two digits, so 0x0A
	 * gives "0a" and the byte -1 gives "ff".
	 */
	public String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
			for (byte b : messageDigest) {
				int i = b & 0xFF;
				if (i < 0x10) hexString.append('0');
				hexString.append(Integer.toHexString(i));
				}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		if (BlueIris.DEBUG) Log.d("V1","serverlogin resume");
		
        // The wheel is rebuilt on every resume so that edits made in ServerLoginEditFragment show
        // up; the labels use the same rules as onCreateView.
        serverArray = application.getSavedServers();
        
		ArrayList<String> mItems = new ArrayList<String>();
		for (int i=0;i<serverArray.length();i++) {
            JSONObject jObjectX = null;
			try {
				jObjectX = serverArray.getJSONObject(i);
				if (jObjectX.has("name")) {
					mItems.add(jObjectX.getString("name"));
				} else {
					mItems.add(getString(R.string.untitled));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mItems.add(getString(R.string.brand_new));
		
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mActivity, mItems.toArray(new String[mItems.size()]));
		adapter.setTextSize(24);
		adapter.setTextColor(Color.WHITE);
		servers.setViewAdapter(adapter);
		// Adds the listener back after onPause removed it.
		servers.addChangingListener(listener);

		// Read as (no session and not logging out) or statusLogOut; in those cases autoLogin is
		// taken from the preference again.
		if(application.getCurrentSession()==null&&!logOut || statusLogOut) {
			autoLogin = app_preferences.getBoolean("autoLogin", false);
           }

		// Auto-connect only targets a saved entry, never the trailing "new server" index, and it
		// skips the connect button's play-services check.
		if(autoLogin&&application.getDefaultServerNumber()<serverArray.length())
			{
                runConnectButtonCode();
			}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Returns the name of the first Google account when there is one, otherwise null; the "@"
	 * split only checks that a first part exists, and the whole address is returned.
	 */
	public String getUsername() {
		AccountManager manager = AccountManager.get(getActivity());
		Account[] accounts = manager.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) {
			// TODO: Check possibleEmail against an email regex or treat
			// account.name as an email address only for certain account.type values.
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

	// Samsung fingerprint identify callback
	private SpassFingerprint.IdentifyListener listener2 = new SpassFingerprint.IdentifyListener() {

		@Override
		public void onFinished(int eventStatus) {
			Log.d("V1", "identify finished : reason=" + getEventStatusName(eventStatus));
			onReadyIdentify = false;
			try {
				// The index returned is not used; the call only lets a bad identify state show up
				// in the log.
				mSpassFingerprint.getIdentifiedFingerprintIndex();
			} catch (IllegalStateException ise) {
				Log.d("V1", ise.getMessage());
			}
			// enableButton must run first: the button still reads "cancel", so without it
			// runConnectButtonCode would take the cancel branch instead of logging in.
			if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
				fingerprintAccepted = true;
				enableButton();
				runConnectButtonCode();
			} else if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS) {
				Log.d("V1", "onFinished() : Password authentification Success");
			} else {
				// On failure the button still reads "cancel", so this call cancels the tasks and
				// restores the idle button; the user must press connect again to retry.
				fingerprintAccepted = false;
				runConnectButtonCode();
			}
		}

		@Override
		public void onReady() {
			Log.d("V1", "identify state is ready");
		}

		@Override
		public void onStarted() {
			Log.d("V1", "User touched fingerprint sensor!");
		}
	};

	/**
	 * Turns Spass status codes into readable names for the log; any code not listed is reported as
	 * authentication failed.
	 */
	private static String getEventStatusName(int eventStatus) {
		switch (eventStatus) {
			case 0:
				return "STATUS_AUTHENTIFICATION_SUCCESS";
			case 7:
				return "STATUS_SENSOR_ERROR";
			case 4:
				return "STATUS_TIMEOUT";
			case 8:
				return "STATUS_USER_CANCELLED";
			case 12:
				return "STATUS_QUALITY_FAILED";
			case 13:
				return "STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE";
			case 100:
				return "STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS";
		}
		return "STATUS_AUTHENTIFICATION_FAILED";
	}

	/**
	 * Initialize the {@link Cipher} instance with the created key in the {@link #createKey()}
	 * method.
	 *
	 * @return {@code true} if initialization is successful, {@code false} if the key could not be
	 * loaded or used, e.g. after the lock screen was disabled or reset or a fingerprint got
	 * enrolled after the key was generated.
	 */
	@TargetApi(23)
	private boolean initCipher() {
		try {
			mKeyStore.load(null);
			SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
			mCipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
				| NoSuchAlgorithmException | InvalidKeyException e) {
			return false;
		}
	}

	/**
	 * Callback with the platform fingerprint result. It works like listener2: true marks the
	 * fingerprint accepted, resets the button and logs in, while false goes through the cancel
	 * branch and restores the button.
	 */
	public void onPurchased(boolean withFingerprint) {
		if (withFingerprint) {
			fingerprintAccepted = true;
			enableButton();
			runConnectButtonCode();
		} else {
			fingerprintAccepted = false;
			runConnectButtonCode();
		}
	}

	/**
	 * Replaces the key under KEY_NAME. setUserAuthenticationRequired means the cipher can be used
	 * only after a fingerprint is verified. Failures are rethrown unchecked and caught by the
	 * catch around the platform path in runConnectButtonCode.
	 */
	public void createKey() {
		// Generate the keystore key used by the fingerprint cipher.
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mKeyStore.load(null);

				mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
						KeyProperties.PURPOSE_ENCRYPT |
						KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(
								KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build());
				mKeyGenerator.generateKey();
			}
		} catch (NoSuchAlgorithmException | 
				InvalidAlgorithmParameterException 
				| CertificateException | IOException exc) {
			throw new RuntimeException(exc);
		}
	}

}
