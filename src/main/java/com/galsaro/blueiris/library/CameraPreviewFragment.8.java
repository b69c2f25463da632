package com.galsaro.blueiris.library;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraPreviewFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener
{

	private CallJSON CallJSON;
	private CallJSONAlerts CallJSONAlerts;
	private String myCamera, myCameraName, myCameraError, myCameraPath, myCameraJpeg, myCameraDate, myType, multiGroup, myCameraClip, fromClips;
	String myCameraISO;
	private Boolean updateAlertNumber = false;
	private JSONObject cameraList_Selected;
	private JSONArray multiCameraList, groupCameras;
	private JSONObject multiCameraList_Selected;
	private int myPosition = 0, myOffset, alertNumber, clipNumber, myCameraColor;
	int audioFlag = CameraPreviewFragment.DEFAULT_AUDIO_SETTING;
	Boolean isLive=false;
	private Boolean  isEnabled=true, isOnline=true, isPTZ=false, isAudio=false, isMulti=false, fromAlertList=false, fromClipList = false;
	Boolean isTwoPane_Camera=false, isTwoPane_Alert=false;
	private int filterAlerts=-1;
	private JSONArray rectsCameras = null;
	Boolean myColorDarkFlag=false;

	public void onSwipeBottom() {

		try{
			if(isLive) {
				if (isMulti == false && multiCameraList_Selected !=null) {
					
					if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-6052957));
					}
					myColorDarkFlag = false;	

					myCamera = multiCameraList_Selected.getString("optionValue");
					myCameraName = multiCameraList_Selected.getString("optionDisplay");


					Bundle args = this.getArguments();

					// The existing arguments are cleared so that no keys from the previous camera,
					// such as "audio" or "ptz", survive into the multi view.
					args.clear();
					args.putString("camera", myCamera);
					args.putString("cameraName", myCameraName);
					args.putBoolean("multi", true);
					// The same constant is applied to the action bar above. Keep both values in
					// step.
					args.putInt("cameraColor", -6052957);

					myCameraError="";
					isEnabled = true;
					isMulti = true;
					isOnline = true;
					setUpControls();

					stopCamera(true);

				} else if (myCamera.equals(multiGroup) == false) {
					if (((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
						((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(-6052957));
					}
					int x = 0;
					// If no entry matches multiGroup, the loop leaves the last entry selected and
					// its values are used below. If the list is empty, the earlier selection
					// stays.
					for (; x < multiCameraList.length(); x++) {
						multiCameraList_Selected = multiCameraList.getJSONObject(x);
						if (multiCameraList_Selected.get("optionValue").equals(this.multiGroup)) {
							String mygroup = multiCameraList_Selected.getString("group");
							groupCameras = new JSONArray(mygroup);
							if (multiCameraList_Selected.has("rects")) {
								String myRects = multiCameraList_Selected.getString("rects");
								rectsCameras = new JSONArray(myRects);
							}
							break;
						}
					}

					myCamera = multiCameraList_Selected.getString("optionValue");
					myCameraName = multiCameraList_Selected.getString("optionDisplay");
					myColorDarkFlag = false;	

					Bundle args = this.getArguments();
					args.clear();
					args.putString("camera", myCamera);
					args.putString("cameraName", myCameraName);
					args.putBoolean("multi", true);
					args.putInt("cameraColor", -6052957);

					myCameraError="";
					isEnabled = true;
					isMulti = true;
					isOnline = true;
					setUpControls();
					stopCamera(true);
				} else {
					// Already showing the multi group, so there is nothing to switch to.
					return;
				}

			} else {
				Bundle args = new Bundle();
				// From an alert or clip list, a swipe down goes back to that list instead of
				// opening the live camera.
				if(fromAlertList == true) {
					((BlueIrisActivity) getActivity()).onBackPressed();
				} else if (fromClipList == true) {
					((BlueIrisActivity) getActivity()).onBackPressed();					
				} else {

					//go from an alert to a live cam - behave as if a different camera was selected
					CameraPreviewFragment mf = new CameraPreviewFragment();

					cameraList_Selected = application.getCamera(myCamera);

					args.putString("camera", myCamera);
					args.putString("cameraName", cameraList_Selected.getString("optionDisplay"));
					args.putBoolean("audio", cameraList_Selected.getBoolean("audio"));
					args.putBoolean("ptz", cameraList_Selected.getBoolean("ptz"));
					args.putBoolean("enabled",cameraList_Selected.getBoolean("isEnabled"));
					args.putBoolean("online",cameraList_Selected.getBoolean("isOnline"));
					args.putString("error", cameraList_Selected.getString("error"));

					//required for the calculation below
					int originalCameraColor_red = Color.red(cameraList_Selected.getInt("color"));
					int originalCameraColor_green = Color.green(cameraList_Selected.getInt("color"));
					int originalCameraColor_blue = Color.blue(cameraList_Selected.getInt("color"));

					// The red and blue channels of the stored colour are swapped. Example: a
					// stored value with red 255, green 0, blue 0 becomes Color.rgb(0, 0, 255).
					int originalCameraColor_red_new = originalCameraColor_blue;
					int originalCameraColor_green_new = originalCameraColor_green;
					int originalCameraColor_blue_new = originalCameraColor_red;

					int convertedColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

					args.putInt("cameraColor", convertedColor);
					// The unswapped colour is passed as well, because switchCamera performs the
					// swap itself from this key.
					args.putInt("cameracolor_TwoPane", cameraList_Selected.getInt("color"));
					args.putBoolean("multi", false);
					args.putString("multiGroup", multiGroup);
					args.putBoolean("fromAlertList", false);

					switchCamera(args);

					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	protected void switchCamera(Bundle bundle) {

		try {
			isLive=true;
			myType="camera";

			for (String key : bundle.keySet())
			{
				Log.d ("V1", key + " = " + bundle.get(key).toString());
			}

			cameraList_Selected = application.getCamera(bundle.getString("camera"));
			myCamera = bundle.getString("camera");
			// Bytes of the default charset are re-read as ISO-8859-1, one char per byte. Example:
			// a two-byte UTF-8 character becomes two chars. This form is what goes into the
			// "camera" request parameter.
			myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			myCameraName = bundle.getString("cameraName");
			isAudio = bundle.getBoolean("audio");
			isPTZ = bundle.getBoolean("ptz");
			isEnabled = bundle.getBoolean("enabled");
			isOnline = bundle.getBoolean("online");
			myCameraError = bundle.getString("error");
			// "multi" and "loadTwoPaneCamera" are applied only when present, so a missing key
			// keeps the current value.
			if (bundle.containsKey("multi")) isMulti = bundle.getBoolean("multi");
			if (bundle.containsKey("loadTwoPaneCamera")) isTwoPane_Camera=bundle.getBoolean("loadTwoPaneCamera");
			if (bundle.containsKey("audioFlag")) {
				this.audioFlag=bundle.getInt("audioFlag");
			} else {
				// A missing "audioFlag" resets the flag to 0, not to DEFAULT_AUDIO_SETTING.
				this.audioFlag=0;
			}
			
			int originalCameraColor_red = Color.red(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_green = Color.green(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_blue = Color.blue(bundle.getInt("cameracolor_TwoPane"));

			// Same red/blue swap as onSwipeBottom, so a colour passed in "cameracolor_TwoPane"
			// ends up in myCameraColor with its channels reversed.
			int originalCameraColor_red_new = originalCameraColor_blue;
			int originalCameraColor_green_new = originalCameraColor_green;
			int originalCameraColor_blue_new = originalCameraColor_red;
			
			myCameraColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			double avgColor = 0.299*originalCameraColor_red+0.587*originalCameraColor_green+0.114*originalCameraColor_blue;
			if (avgColor < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}	


			if (myCameraColor != 0 && ((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			JSONObject cmd_Params = new JSONObject();

			try {
				cmd_Params.put("cmd", "ptz");
				cmd_Params.put("camera", myCameraISO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			CallJSON = new CallJSON();
			try {
				// From HONEYCOMB on, AsyncTask.execute runs tasks one at a time. The thread pool
				// executor lets this request run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd_Params);
				} else {
					CallJSON.execute(cmd_Params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//we need to set this view
			setUpLayout();

			setUpControls();
			stopCamera(true);

		} catch (Exception e) {
		}

	}

	protected void switchAlert(Bundle bundle) {

		try {
			isLive=false;

			for ( String key : bundle.keySet() )
			{
				Log.d ("V1", key + " = " + bundle.get(key).toString());
			}
			cameraList_Selected = application.getCamera(bundle.getString("camera"));
			myCamera = bundle.getString("camera");
			myCameraISO = new String(myCamera.getBytes(), "ISO-8859-1");
			// Only keys that are present overwrite state. Absent keys keep the values left by the
			// previous alert or clip.
			if (bundle.containsKey("cameraPath")) myCameraPath = bundle.getString("cameraPath");
			if (bundle.containsKey("cameraJpeg")) myCameraJpeg = bundle.getString("cameraJpeg");
			if (bundle.containsKey("cameraDate")) myCameraDate = bundle.getString("cameraDate");
			if (bundle.containsKey("enabled")) isEnabled = bundle.getBoolean("enabled");
			if (bundle.containsKey("fromAlertList")) fromAlertList = bundle.getBoolean("fromAlertList");
			if (bundle.containsKey("fromClips")) fromClips = bundle.getString("fromClips");
			if (bundle.containsKey("fromClipList")) fromClipList = bundle.getBoolean("fromClipList");
			if (bundle.containsKey("type")) myType = bundle.getString("type");
			if (bundle.containsKey("loadTwoPaneAlert")) isTwoPane_Alert=bundle.getBoolean("loadTwoPaneAlert");		
			if (bundle.containsKey("cameraClip")) myCameraClip=bundle.getString("cameraClip");
			if (bundle.containsKey("offset")) myOffset=bundle.getInt("offset");
			if (bundle.containsKey("alertNumber")) alertNumber = bundle.getInt("alertNumber");

			if (bundle.containsKey("filterAlerts")) {
				filterAlerts = bundle.getInt("filterAlerts");
			} 
			if (bundle.containsKey("clipNumber")) clipNumber = bundle.getInt("clipNumber");
			if (bundle.containsKey("multiGroup")) multiGroup=bundle.getString("multiGroup");		

			int originalCameraColor_red = Color.red(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_green = Color.green(bundle.getInt("cameracolor_TwoPane"));
			int originalCameraColor_blue = Color.blue(bundle.getInt("cameracolor_TwoPane"));

			int originalCameraColor_red_new = originalCameraColor_blue;
			int originalCameraColor_green_new = originalCameraColor_green;
			int originalCameraColor_blue_new = originalCameraColor_red;

			myCameraColor=Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			double avgColor = 0.299*originalCameraColor_red+0.587*originalCameraColor_green+0.114*originalCameraColor_blue;
			if (avgColor < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}	


			if (myCameraColor != 0 && ((BlueIrisActivity)this.getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)this.getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			JSONObject cmd_Params = new JSONObject();

			try {
				cmd_Params.put("cmd", "ptz");
				cmd_Params.put("camera", myCameraISO);
			} catch (Exception e) {
				e.printStackTrace();
			}

			CallJSON = new CallJSON();
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd_Params);
				} else {
					CallJSON.execute(cmd_Params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			//we need to set this view
			setUpLayout();

			setUpControls();
			stopCamera(true);

		} catch (Exception e) {
		}

	}	

	private class CallJSONAlerts extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... params) {


			try {
				// The current session is added to each request. If adding it fails, the request is
				// still sent without it.
				params[0].put("session", application.getCurrentSession());
			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject outputLoad = application.connectJSON(params[0]);

			return outputLoad;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// A null result keeps the alerts already cached, and onSwipeTop runs either way.
			if (result != null) {			
				application.setAllAlerts(result);		
			}
			onSwipeTop();

		}
	}

	private void findAlertNumber(long selectedDate) {

		try {
			JSONArray myCameraAlerts = application.getCameraAlerts(myCameraClip);
			JSONObject myCameraAlertItem = null;
			if (myCameraAlerts != null) {
				for (int i = 0; i < myCameraAlerts.length(); i++) {
					myCameraAlertItem = myCameraAlerts.getJSONObject(i);				
					// Finds the first alert dated before selectedDate and takes the entry just
					// ahead of it. If the very first entry is already older, that entry is used.
					// If none is older, alertNumber keeps its old value.
					if (myCameraAlertItem.getInt("date") < selectedDate) {
						if (i==0) {
							alertNumber = myCameraAlertItem.getInt("real_alert_number");
						} else {
							myCameraAlertItem = myCameraAlerts.getJSONObject(i-1);
							alertNumber = myCameraAlertItem.getInt("real_alert_number");
						}
						break;
					}
				}	
			}
		} catch (JSONException e) {	
			e.printStackTrace();
		} catch (Exception e) {
		}


		// Cleared on every path, including a JSON failure.
		updateAlertNumber = false;
	}

	private void changeClip(JSONArray myClipList, int clipPosition) {
		int originalCameraColor_red, originalCameraColor_green, originalCameraColor_blue, originalCameraColor_red_new, originalCameraColor_green_new, originalCameraColor_blue_new;

		try {

			JSONObject myClip = myClipList.getJSONObject(clipPosition);	

			cameraList_Selected = application.getCamera(myCamera);
			isAudio = cameraList_Selected.getBoolean("audio");
			myCameraPath = myClip.getString("path");
			myCameraDate = myClip.getString("date");

			originalCameraColor_red = Color.red(cameraList_Selected.getInt("color"));
			originalCameraColor_green = Color.green(cameraList_Selected.getInt("color"));
			originalCameraColor_blue = Color.blue(cameraList_Selected.getInt("color"));

			originalCameraColor_red_new = originalCameraColor_blue;
			originalCameraColor_green_new = originalCameraColor_green;
			originalCameraColor_blue_new = originalCameraColor_red;		

			myCameraColor = Color.rgb(originalCameraColor_red_new,originalCameraColor_green_new,originalCameraColor_blue_new);

			// work out whether the camera colour is dark
			originalCameraColor_red_new = Color.red(myCameraColor);
			originalCameraColor_green_new = Color.green(myCameraColor);
			originalCameraColor_blue_new = Color.blue(myCameraColor);

			double avgColor_new = 0.299*originalCameraColor_red_new+0.587*originalCameraColor_green_new+0.114*originalCameraColor_blue_new;
			if (avgColor_new < 128) {
				myColorDarkFlag=false;
			} else {
				myColorDarkFlag=true;
			}		
			if (myCameraColor != 0 && ((BlueIrisActivity)getActivity()).getSupportActionBar() != null) {
				((BlueIrisActivity)getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
			}

			// A clip change always shows the camera as enabled and online, and starts again from
			// position 0.
			myType = "alerts";
			isEnabled=true;

			isOnline=true;
			myPosition = 0;	
			setUpControls();
			stopCamera(true);

		} catch (Exception e) {

		}


	}

	public static long getLong(byte [] buffer) {
		return getLong(buffer, 0);
		
	}
	
	public static long getLong(byte [] buffer, int offset) {
	    // Reads eight bytes as a little-endian long. The starting value is shifted out entirely by
	    // the eight shifts below, so the loop count must stay at eight. Example: bytes 01 00 00 00
	    // 00 00 00 00 give 1, and 00 01 00 00 00 00 00 00 give 256. The buffer needs at least
	    // offset+8 bytes.
	    long result = buffer[offset + 7] & 0xff;
	    for (int i = offset + 8 - 1; i >= offset; --i) {
	        result <<= 8;
	        result |= buffer[i] & 0xff;
	    }
	    return result;
	}	
	
	// Native methods
	public static native int initJNI(int idx, int w, int h, int outfmt);
	
	public static native int processFrame(int idx, byte[] jpegbuf, int len, IntBuffer jOutTextureBuffer, byte flip_vert);

	public static native ByteBuffer allocNativeBuffer(int max_length);

	public static native void freeNativeBuffer(ByteBuffer in);

	public static native void endJNI(int idx);	

	public static native void resetMuting();
	
	public static native void initJNIAudio(int idx, int out_sample_rate, int required_channels);
		
	public static native int processFrameAudio(int idx, byte[] aBuffer, int inputHeaderLength, ByteBuffer BufferPOINT, byte preBuffer, int volumeLevel);

	public static native void endJNIAudio(int idx);	

	public static native void initJNITalk(int in, int out);	

	public static native int[] processFrameTalk(int idx, byte[] aBuffer, int thisAudioLength, ByteBuffer outputAudioBuffer, int samplesPerSecond);

	public static native void endTalk(int idx);	
	
}
