/*
 * Fetches a camera snapshot for one home-screen widget on a background thread and shows it in that
 * widget. doInBackground finds the saved server named in the widget's preferences and picks http
 * or https. It then reuses or derives a session, requests the image, and on an HTML reply logs in
 * again and calls itself, at most five times. onPostExecute puts the bitmap into the widget
 * through Glide, or only hides the spinner when no image came back. updateSession writes a fresh
 * session back to the saved server list so later calls reuse it.
 */
package com.galsaro.blueiris.library;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built once per refresh, because an AsyncTask runs only once; the recursive re-login call inside
 * doInBackground reuses this same instance and its fields.
 */
class CreateWidgetThumbnail2 extends AsyncTask<String, Integer, Bitmap> {

	/**
	 * Chooses between the wan_https and lan_https flags and between connectJSON_WAN and
	 * connectJSON_LAN.
	 */
	private boolean mWANFlag = false;
	private String URL;
	private Context theContext = null;
	/**
	 * Supplied by the caller; pushed to the widget unchanged on cancel and with the loaded image
	 * on success.
	 */
	private RemoteViews views;
	private int WidgetID = -1;
	private AppWidgetManager WidgetManager;
	private static final String PREFS_NAME = "com.galsaro.blueiris.WidgetProvider";
	private static final String PREF_SERVER_PREFIX_KEY = "server_";
	private static final String PREF_VIEW_PREFIX_KEY = "view_";
	private SharedPreferences app_preferences;
	private static final String TAG = "CreateWidgetThumbnail2";
	private BlueIris application;

	public CreateWidgetThumbnail2(Context theContext, RemoteViews views, int WidgetID, AppWidgetManager WidgetManager, boolean WANFlag) {
		this.views = views;
		this.WidgetID = WidgetID;
		this.WidgetManager = WidgetManager;
		this.theContext = theContext;
		this.mWANFlag = WANFlag;
		application = (BlueIris) theContext.getApplicationContext();
	}

	private String errorMessage = null;
	private JSONObject theServer;
	private String oldSession = null;
	private String newSession = null;
	/**
	 * Index of the matched server in the saved list, used by updateSession to replace that entry
	 * in place.
	 */
	private int serverNumber = -1;
	/**
	 * Counts HTML replies across recursive calls; reset only in onPostExecute after a successful
	 * image.
	 */
	private int retryCount = 0;

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap image = null;
		boolean success = false;
		String username = null;
		String password = null;
		String scheme = "http";
		URL = params[0];
		// An empty host skips all work and falls through to the final return of null.
		if (!URL.equals("")) {
			String server_name = loadServerPref(theContext, WidgetID);
			JSONArray servers = application.getSavedServers();
			app_preferences = PreferenceManager.getDefaultSharedPreferences(theContext);
			if (servers.length() > 0) {
				// Stops at the first server whose name matches; an entry that throws, for example
				// one missing "username", is skipped and the loop goes on.
				for (int i = 0; i < servers.length(); i++) {
					try {
						JSONObject object = servers.getJSONObject(i);
						if (object.has("name")) {
							if (object.getString("name").equals(server_name)) {
								theServer = object;
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "session widget starts with=" + object.getString("session"));
								}
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "username = " + object.getString("username"));
								}
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "application.getLoggedInFlag() = " + application.getLoggedInFlag());
								}
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "app_preferences.getLong(\"pauseTime\", 0) = " + app_preferences.getLong("pauseTime", 0));
								}
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "application.getCurrentSession() = " + application.getCurrentSession());
								}
								if (BlueIris.DEBUG_WIDGET) {
									Log.d(TAG, "wanFLAG = " + mWANFlag);
								}
								// The server counts as found from here on, even if reading its login details fails
								success = true;
								// The saved session is reused when the app is logged in and either
								// there is no pause time, the pause ended at most 45,000 ms ago,
								// or there is no current session. For example, a pause 30,000 ms
								// ago reuses it, while one 60,000 ms ago takes the else branch.
								if (application.getLoggedInFlag() && (app_preferences.getLong("pauseTime", 0) == 0 || (System.currentTimeMillis() - app_preferences.getLong("pauseTime", System.currentTimeMillis()) <= 45000) || application.getCurrentSession() == null)) {
									if (mWANFlag) {
										if (object.has("wan_https")) {
											if (object.getBoolean("wan_https")) {
												scheme = "https";
											}
										}
									} else {
										if (object.has("lan_https")) {
											if (object.getBoolean("lan_https")) {
												scheme = "https";
											}
										}
									}
									username = object.getString("username");
									password = object.getString("password");
									newSession = object.getString("session");
								} else {
									// Marks the app logged out and derives a session locally as
									// md5 of "username:oldSession:password", a 32-character hex
									// string.
									application.setLoggedInFlag(false);
									application.setCurrentSession(null);
									oldSession = object.getString("session");
									username = object.getString("username");
									password = object.getString("password");
									String result = username + ":" + oldSession + ":" + password;
									if (mWANFlag) {
										if (object.has("wan_https")) {
											if (object.getBoolean("wan_https")) {
												scheme = "https";
											}
										}
									} else {
										if (object.has("lan_https")) {
											if (object.getBoolean("lan_https")) {
												scheme = "https";
											}
										}
									}
									newSession = md5(result);
								}
								serverNumber = i;
								break;
							}
						}
					} catch (Exception e) {
						if (BlueIris.DEBUG_WIDGET) {
							e.printStackTrace();
						}
					}
				}
			}
			// SERVER IS FOUND
			if (success) {
				// The device's ANDROID_ID is sent as the uuid parameter here and again in the
				// login call.
				final String uuid = Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "session widget session=" + newSession);
				}
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "session widget uuid=" + uuid);
				}
				String image_URL = scheme + "://" + URL + "/image/" + loadViewPref(theContext, WidgetID) + "?random=" + System.currentTimeMillis() + "&session=" + newSession + "&h=720&uuid=" + uuid;
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "doInBackground: image_URL = " + image_URL);
				}
				Response response = null;
				try {
					Request request;
					request = new Request.Builder()
							.url(image_URL)
							.build();
					OkHttpClient client = new OkHttpClient.Builder()
							.connectTimeout(30, TimeUnit.SECONDS)
							.writeTimeout(30, TimeUnit.SECONDS)
							.readTimeout(30, TimeUnit.SECONDS)
							.build();


					// Uses blocking execute, which is acceptable only because this runs on the
					// background thread; connect, write and read each time out after 30 seconds.
					response = client.newCall(request).execute();
				} catch (IOException e) {
					Log.d(TAG, "IOException");
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// SUCCESSFUL CALL
				if (response != null && response.isSuccessful()) {
					try {
						if (response.body() != null) {
							if (BlueIris.DEBUG_WIDGET) {
								Log.d(TAG, "doInBackground: contentType = " + response.body().contentType());
							}
							if (response.body().contentType() != null) {
								// Any content type containing "html", such as "text/html;
								// charset=utf-8", is taken as a rejected session instead of an
								// image.
								if (response.body().contentType().toString().contains("html")) {
									if (BlueIris.DEBUG_WIDGET) {
										Log.d(TAG, "doInBackground: trying to log back in 1");
									}
									// An HTML reply means the session is no longer valid, so log back in
									if (username != null && password != null) {
										retryCount = retryCount + 1;
										// The first five HTML replies each start a login; the
										// sixth and later return null without contacting the
										// server.
										if (retryCount <= 5) {
											if (BlueIris.DEBUG_WIDGET) {
												Log.d(TAG, "doInBackground: trying to log back in 2");
											}
											JSONObject command = new JSONObject();
											try {
												// The first login command name depends on the
												// running package; only three packages use their own
												// names and all others send "login".
												if (theContext.getPackageName().equals("com.galsaro.safecam")) {
													command.put("cmd", "safecam");
												} else if (theContext.getPackageName().equals("com.galsaro.voipnet2")) {
													command.put("cmd", "voipnet");
												} else if (theContext.getPackageName().equals("com.galsaro.mxseries")) {
													command.put("cmd", "mxseries");
												} else if (theContext.getPackageName().equals("com.galsaro.pbnj")) {
													command.put("cmd", "login");
												} else if (theContext.getPackageName().equals("com.galsaro.dplink")) {
													command.put("cmd", "login");
												} else {
													command.put("cmd", "login");
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											JSONObject startupObject = null;
											if (BlueIris.DEBUG_WIDGET) {
												Log.d(TAG, "login session call=" + command.toString());
											}
											if (!mWANFlag) {
												startupObject = application.connectJSON_LAN(command, URL, scheme);
											} else {
												startupObject = application.connectJSON_WAN(command, URL, scheme);
											}
											// Two-step login: the first reply carries a session
											// seed, and the second call proves the password by
											// sending md5 of "username:seed:password".
											if (startupObject != null) {
												if (startupObject.has("session")) {
													String session_prep = startupObject.getString("session");
													String final_session = username + ":" + session_prep + ":" + password;
													String md5session = md5(final_session);
													String modelName = null;
													try {
														// Prefers the Bluetooth adapter name as the device
														// name; if there is none or it throws, it falls back
														// to manufacturer plus model.
														BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
														if (null != myDevice) {
															modelName = myDevice.getName();
														}
													} catch (Exception ex) {
														// fall back to the build model below
													}
													if (null == modelName) {
														String manufacturer = "";
														try {
															// Reads MANUFACTURER by reflection so any failure
															// just leaves the prefix empty, giving the bare
															// model name.
															Field field = Build.class.getField("MANUFACTURER");
															manufacturer = field.get(null) + " ";
														} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
															// ignored
														}

														modelName = manufacturer + Build.MODEL;
													}
													JSONObject attemptLogin = new JSONObject();
													String deviceName = CommonUtilities.convertToUTF8(modelName);
													try {
														if (theContext.getPackageName().equals("com.galsaro.safecam")) {
															attemptLogin.put("cmd", "safecam");
														} else if (theContext.getPackageName().equals("com.galsaro.voipnet2")) {
															attemptLogin.put("cmd", "voipnet");
														} else if (theContext.getPackageName().equals("com.galsaro.mxseries")) {
															attemptLogin.put("cmd", "mxseries");
														} else if (theContext.getPackageName().equals("com.galsaro.pbnj")) {
															attemptLogin.put("cmd", "login");
														} else if (theContext.getPackageName().equals("com.galsaro.dplink")) {
															attemptLogin.put("cmd", "login");
														} else {
															attemptLogin.put("cmd", "login");
														}
														attemptLogin.put("session", session_prep);
														attemptLogin.put("response", md5session);
														attemptLogin.put("uuid", Settings.Secure.getString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID));
														attemptLogin.put("devicename", deviceName);
														attemptLogin.put("devicetype", "Android");
													} catch (Exception e) {
														e.printStackTrace();
													}
													JSONObject sessionObject = null;
													if (BlueIris.DEBUG_WIDGET) {
														Log.d(TAG, "login call=" + attemptLogin.toString());
													}
													if (!mWANFlag) {
														sessionObject = application.connectJSON_LAN(attemptLogin, URL, scheme);
													} else {
														sessionObject = application.connectJSON_WAN(attemptLogin, URL, scheme);
													}
													try {
														if (BlueIris.DEBUG_WIDGET) {
															Log.d(TAG, "login response=" + sessionObject.toString());
														}
														if (BlueIris.DEBUG_WIDGET) {
															Log.d(TAG, "login response=" + sessionObject.getString("result"));
														}
														// Any result other than "fail" counts as a login.
														if (!sessionObject.getString("result").equals("fail")) {
															if (BlueIris.DEBUG_WIDGET) {
																Log.d(TAG, "Made a new session");
															}
															// The seed itself, not its hash, becomes the
															// session, and it is saved before the retry so the
															// recursive call reads it from the server list.
															newSession = startupObject.getString("session");
															updateSession();
															// Repeats the whole lookup and request on this
															// instance; its bitmap, or null, becomes this call's
															// result.
															image = doInBackground(params);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												} else {
													Log.d(TAG, "doInBackground: else 4");
												}
											} else {
												Log.d(TAG, "doInBackground: else 3");
											}
											if (response != null) {
												// Closes the HTML body before returning so the
												// connection is released whether or not the login
												// worked.
												response.body().close();
											}
											Log.d(TAG, "doInBackground:  returning null because I needed to log back in");
											return image;
										} else {
											Log.d(TAG, "doInBackground: else 2");
										}
									} else {
										Log.d(TAG, "doInBackground: else 1");
									}
									if (response != null) {
										response.body().close();
									}
									Log.d(TAG, "doInBackground:  returning null because I needed to log back in");
									return null;
								}
							}
							// decodeStream gives null when the bytes are not a decodable image,
							// which onPostExecute treats like any failure.
							image = BitmapFactory.decodeStream(response.body().byteStream());
							response.body().close();
						} else {
							if (BlueIris.DEBUG_WIDGET) {
								Log.d(TAG, "doInBackground: body is null");
							}
						}
					} catch (Exception e) {
						// getMessage may be null here; the method still closes the response and
						// returns null.
						Log.e("Error", e.getMessage());
						Log.d(TAG, "doInBackground:  returning null 3");
						e.printStackTrace();
						response.close();
						return null;
					}
				} else {
					Log.d(TAG, "doInBackground:  returning null 4");
					if (response != null) {
						response.close();
					}
					return null;
				}
				// A cancelled task returns null; AsyncTask then runs onCancelled instead of
				// onPostExecute.
				if (!isCancelled()) {
					return image;
				} else {
					Log.d(TAG, "doInBackground:  returning null 2");
					return null;
				}
			}
		}
		Log.d(TAG, "doInBackground:  returning null 5");
		return null;
	}

	/**
	 * Runs on the main thread with doInBackground's result.
	 */
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap == null) {
			try {
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "onPostExecute: busted bitmap");
				}
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "onPostExecute: widget error = " + errorMessage);
				}
				// Builds new views holding only the hidden progress container, so updating with
				// them leaves the widget's last image in place.
				RemoteViews views = new RemoteViews(theContext.getPackageName(), R.layout.widget_image_layout);
				views.setViewVisibility(R.id.progressContainer, View.GONE);
				WidgetManager.updateAppWidget(WidgetID, views);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A good image resets the re-login budget and stores the session that produced it.
			retryCount = 0;
			updateSession();
			try {
				// The target writes the bitmap into backgroundImage of these views and updates the
				// widget itself when Glide finishes.
				AppWidgetTarget appWidgetTarget =
						new AppWidgetTarget(theContext, R.id.backgroundImage, views, WidgetID) {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								super.onResourceReady(resource, transition);
							}
						};

				Glide.with(theContext.getApplicationContext())
						.asBitmap()
						.load(bitmap)
						.into(appWidgetTarget);
				// Pushes the views right away so the widget refreshes before Glide's asynchronous
				// load completes.
				WidgetManager.updateAppWidget(WidgetID, views);
				if (BlueIris.DEBUG_WIDGET) {
					Log.d(TAG, "onPostExecute: triggered update app widget");
				}
			} catch (Exception e) {
				if (BlueIris.DEBUG_WIDGET) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG named "<title>.jpg" under the app's files directory.
	 * It returns a content URI from the "<package>.provider" FileProvider, or null if writing
	 * fails.
	 */
	private Uri getBitmapURI(Bitmap bitmap, String title) {
		if (BlueIris.DEBUG_WIDGET) {
			Log.d(TAG, "getBitmapURI: title = " + title);
		}
		File tempDir = new File(Environment.getExternalStorageDirectory(), "my_images");
		tempDir = new File(theContext.getFilesDir(), "my_images");
		if (BlueIris.DEBUG_WIDGET) {
			Log.d(TAG, "getBitmapURI: tempDir = " + tempDir.getAbsolutePath());
		}
		if (!tempDir.exists()) {
			// Only the last directory level is created; mkdir's result is not checked, so a
			// failure shows up later as an IOException.
			tempDir.mkdir();
		}
		try {
			String filePath = title + ".jpg";
			File tempFile = new File(tempDir, filePath);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			byte[] byteArray = bytes.toByteArray();
			FileOutputStream out = new FileOutputStream(tempFile);
			out.write(byteArray);
			out.flush();
			out.close();
			return FileProvider.getUriForFile(theContext, theContext.getApplicationContext().getPackageName() + ".provider", tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores newSession into the matched server entry, then saves the list through the
	 * application.
	 */
	private void updateSession() {
		try {
			if (BlueIris.DEBUG_WIDGET) {
				Log.d(TAG, "updateSession: newSession = " + newSession);
				Log.d(TAG, "updateSession: theServer session = " + theServer.getString("session"));
			}
			// Nothing is written while the app is logged in, so the widget never replaces a
			// session the app is using.
			if (!application.getLoggedInFlag()) {
				// Only a changed value of exactly 32 characters, the length of an md5 hex string,
				// is stored; an unchanged or odd-length value is ignored.
				if (!newSession.equals(theServer.getString("session")) && newSession.length() == 32) {
					if (BlueIris.DEBUG_WIDGET) {
						Log.d(TAG, "updateSession: updating");
					}
					theServer.put("session", newSession);
					application.replaceSavedServer(theServer, serverNumber);
					// Keeps the application's current session in step when it matches the stored
					// value.
					if (application.getCurrentSession() != null) {
						if (application.getCurrentSession().equals(theServer.getString("session"))) {
							application.setCurrentSession(newSession);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		WidgetManager.updateAppWidget(WidgetID, views);
	}

	// Read the server saved for this widget from the SharedPreferences object
	static String loadServerPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String serverValue = prefs.getString(PREF_SERVER_PREFIX_KEY + appWidgetId, null);
		if (serverValue != null) {
			return serverValue;
		} else {
			return "zip";
		}
	}

	// Read the view saved for this widget from the SharedPreferences object
	static String loadViewPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String viewPref = prefs.getString(PREF_VIEW_PREFIX_KEY + appWidgetId, null);
		if (viewPref != null) {
			return viewPref;
		} else {
			return "zip";
		}
	}

	/**
	 * Hashes the UTF-8 bytes of s and returns 32 lowercase hex characters. Both checked exceptions
	 * are wrapped as RuntimeException; the Java platform requires MD5 and UTF-8 support.
	 */
	public static String md5(final String s) {

		final String MD5 = "MD5";

		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));

			byte messageDigest[] = digest.digest();

			// Create Hex String
			return bytesToHexString(messageDigest);

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

	}

	/**
	 * Masking with 0xFF turns a signed byte into 0..255. For example, -1 becomes 255, "ff", and 10
	 * becomes 10, padded to "0a", so each byte always gives two characters.
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte aByte : bytes) {
			int v = aByte & 0xFF;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}

		return sb.toString();
	}

	/**
	 * Posts a notification whose tap opens BlueIrisActivity with its parent stack.
	 */
	static void sendDebugNotification(Context context, int widgetID, String text) {
		Intent notifyIntent = new Intent(context, BlueIrisActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(BlueIrisActivity.class);
		stackBuilder.addNextIntent(notifyIntent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationCompat.Builder contentBuilder = new NotificationCompat.Builder(context);
		contentBuilder.setSmallIcon(R.drawable.ic_notify).setContentTitle("Wideget  " + widgetID + " Debug").setContentText(text).setContentIntent(pendingIntent);
		final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The ID is the current time cast to int, so separate calls post separate notifications
		// instead of replacing one.
		mNotifyManager.notify((int) System.currentTimeMillis(), contentBuilder.build());
	}
}
