package com.galsaro.blueiris.library;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Button;
import android.widget.SeekBar;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preview fragment that steps by swipe through live cameras, camera groups, clips or alerts. Which
 * mode applies is chosen by isLive, isMulti, filterAlerts, the changeClips argument and myType, in
 * that order.
 */
public class CameraPreviewFragment extends BaseFragment implements
        SeekBar.OnSeekBarChangeListener {

    private Button talkButton;

    private static int DEFAULT_AUDIO_SETTING = 0;

	private int myCameraColor;
    private String myCameraClip;

    private int myOffset;

	private String myCamera;
    String myCameraISO;
	private String myCameraName;
	private String myCameraPath;
	private String myCameraJpeg;
	private int clipNumber;
	private int alertNumber;
	private String myType;
	private String fromClips;
	private JSONArray groupCameras;
	private CallJSON CallJSON;
	Boolean myColorDarkFlag = false;
	private JSONObject cameraList_Selected;
	private JSONObject multiCameraList_Selected;
	private JSONArray multiCameraList;
    private JSONArray rectsCameras = null;
	private String myCameraError;
	
	Boolean isLive = false;
	private Boolean isTalking = false;
	private Boolean isEnabled = true;
	private Boolean isOnline = true;
	private Boolean isPTZ = false;
	private String myCameraDate;
	private Boolean isAudio = false;
	private Boolean isMulti = false;
    private Boolean fromClipList = false;
    /**
     * -1 means no alert filter. Otherwise it is the index, in the all-alerts "data" array, of the
     * alert being shown.
     */
    private int filterAlerts = -1;
	private int myPosition = 0;
	 
    int audioFlag = CameraPreviewFragment.DEFAULT_AUDIO_SETTING;


	 public void onSwipeRight(boolean changeClips) {
		String goHere = null;

         if(isLive) {
        	 try {
        		 if(!isMulti) {
         			// Talking is stopped and the button reset before switching, so two-way audio
         			// does not stay open on the camera being left.
         			if(isTalking) { isTalking = !isTalking; stopTalk(); talkButton.setBackgroundResource(R.drawable.talk); }
        			 Log.d("V1", ""+groupCameras.length());
        		      // Swiping right moves to the previous camera in the group and wraps from the
        		      // first to the last. In a one-camera group it reloads the same camera. If
        		      // myCamera is not in the list or the list is empty, goHere stays null. The
        		      // code below then throws before setUpControls, and the outer catch only logs
        		      // it, though myCamera or cameraList_Selected may already be overwritten.
        		      for(int i = 0; i < groupCameras.length(); i++) {
        		    	  if(groupCameras.getString(i).equals(myCamera)) {
        		    		  if(i == 0) {
        		    			  goHere = groupCameras.getString(groupCameras.length() - 1); 
        		    		  } else {
        		    			  goHere = groupCameras.getString(i - 1);
        		    		  }
        		    		  break;
        		    	  }
        		      }
        		      cameraList_Selected = application.getCamera(goHere);
        		      myCamera = goHere;
        		      // getBytes() encodes with the platform charset (UTF-8 on Android), and each
        		      // resulting byte then becomes one Latin-1 char. For example, "é" becomes the
        		      // two chars "Ã©". The ptz request below carries this form of the name, not
        		      // myCamera.
        		      myCameraISO = new String (myCamera.getBytes(),"ISO-8859-1");
        		      myCameraName = cameraList_Selected.getString("optionDisplay");
        		      isAudio = cameraList_Selected.getBoolean("audio");
        		      isPTZ = cameraList_Selected.getBoolean("ptz");
        		      isEnabled = cameraList_Selected.getBoolean("isEnabled");
        		      isOnline = cameraList_Selected.getBoolean("isOnline");	
        		      myCameraError = cameraList_Selected.getString("error");
                      // A camera entry without "audioFlag" falls back to the default.
                      if(cameraList_Selected.has("audioFlag") ) {
                          audioFlag = cameraList_Selected.getInt("audioFlag");
                      } else {
                          audioFlag = DEFAULT_AUDIO_SETTING;
                      }
                       int red = Color.red(cameraList_Selected.getInt("color"));
            		   int green = Color.green(cameraList_Selected.getInt("color"));
                	    int blue = Color.blue(cameraList_Selected.getInt("color"));
                	 	// The stored "color" value has red and blue swapped relative to Android's
                	 	// layout, so its red channel becomes the displayed blue and its blue
                	 	// becomes the displayed red. For example, a stored 0x0000FF (read as blue
                	 	// 255) is shown as pure red.
                	 	myCameraColor = Color.rgb(blue, green, red);
        		      // The luma weights (0.299, 0.587, 0.114) are applied to the channels as read
        		      // from the stored value, before the swap above. myColorDarkFlag is true when
        		      // the result is 128 or more. For example, mid grey 128,128,128 gives 128.0,
        		      // which sets it true, and a stored blue-only 0,0,255 gives about 29.1, which
        		      // sets it false.
        		      double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
                      if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
                    	  
                      if(myCameraColor != 0) {
                    	  if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                        		 ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                    	  }
                      }
                      JSONObject myRequest = new JSONObject();
                      try {
                    	  myRequest.put("cmd", "ptz");
                    	  myRequest.put("camera", myCameraISO);
                      } catch (Exception e) {
                      			e.printStackTrace();
                      }
                      CallJSON = new CallJSON();
                      try {
                      			// From API 11 on, plain execute() runs AsyncTasks one at a time on
                      			// a single thread. The thread pool lets this ptz request run
                      			// alongside other tasks.
                      			if (Build.VERSION.SDK_INT >= 11){ 
                      				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myRequest);
                      			} else {
                      				CallJSON.execute(myRequest);
                      			}
                      		} catch (Exception e) {
                      			e.printStackTrace();
                      		}
        		      setUpControls();
        		      stopCamera(true);
        		      return;	
        		 }
        			
       		      // Group mode steps through multiCameraList entries keyed by "optionValue". The
       		      // "group" string is parsed into groupCameras, so stepping later leaves group
       		      // mode for single cameras.
       		      for(int i = 0; i < multiCameraList.length(); i++) {
          		     multiCameraList_Selected = multiCameraList.getJSONObject(i);
          		     if(multiCameraList_Selected.get("optionValue").equals(myCamera)) {
          		    	 if(i == 0) {
          		    		 multiCameraList_Selected = multiCameraList.getJSONObject(multiCameraList.length() - 1);
          		    		 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 } else {
	          		    	 multiCameraList_Selected = multiCameraList.getJSONObject(i - 1);
	          		    	 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 }
	          		    	 break;
          		     }
       		      }
       		      	myCamera = goHere;
       		     	myCameraName = multiCameraList_Selected.getString("optionDisplay");
       		     	String myGroup = multiCameraList_Selected.getString("group");
       		     	groupCameras = new JSONArray(myGroup);  
       		     	//if the group rects are set then set them up here:
       		    	if (multiCameraList_Selected.has("rects")) {
       		    	String myRects = multiCameraList_Selected.getString("rects");
       		    	rectsCameras =  new JSONArray(myRects); 
       		    	}
       		     	// Group views carry no enabled or online state, so both are forced true.
       		     	isEnabled = true;
       		     	isOnline = true;
           		    isMulti = true; 
           		   
          		      setUpControls();
          		      stopCamera(true);
          		      return;			       		      
       		        		
        	 } catch (Exception e) {
        		 e.printStackTrace();
        	 }
         } else if(filterAlerts > 0)  {
             JSONObject jsonAllAlerts = application.getAllAlerts();
             try {
                 JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
                 for(int item = filterAlerts + 1; item < alertsArray.length(); item++) {
                     JSONObject jObjectX = alertsArray.getJSONObject(item);
                     if(myCamera.equals(jObjectX.getString("camera")) ) {
                         filterAlerts = item;
                         myCameraPath = jObjectX.getString("path");
                         myCameraClip =jObjectX.getString("clip");
                         myType = "alerts";
                         myOffset = jObjectX.getInt("offset");
                         // The camera never changes in this branch, so cameraList_Selected still
                         // describes myCamera.
                         isAudio = cameraList_Selected.getBoolean("audio");
                         myCameraJpeg = jObjectX.getString("path");
                         isEnabled = true;
                         isOnline = true;
                         setUpControls();
                         stopCamera(true);
                         return;
                     }

                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         } else if (changeClips) { //If user swiped right to fast forward through alerts and find the next clip
             try {
                 int offsetNumber = 0;
                 JSONObject jsonAllAlerts = application.getAllAlerts();
                 JSONArray AlertArray = jsonAllAlerts.getJSONArray("data");
                 for (int item=alertNumber+1; item<AlertArray.length();item++) {
                     offsetNumber++;
                     JSONObject jObjectX = AlertArray.getJSONObject(item);
                     if(jObjectX.getString("camera").equals(myCamera) && !jObjectX.getString("clip").equals(myCameraClip)) {
                         // offsetNumber equals item - alertNumber here, so this sets alertNumber
                         // to item - 1, and the call below increments it onto the match. For
                         // example, alertNumber 5 with a match at 8 gives 5 + 3 - 1 = 7, and the
                         // call moves it to 8. Alerts that share the current clip are skipped.
                         alertNumber = (alertNumber + offsetNumber) -1;
                         onSwipeRight(false);
                         return;
                     }
                 }
             } catch (Exception e) {
             }

         } else {
        	if(myType.equals("clips")) {
        		// The index is advanced first and undone below when it passes the end, so
        		// clipNumber stays on the last clip.
        		++clipNumber;
        		JSONObject jsonDaysClips = application.getDaysClips();
        		try {
	        		JSONArray clipsArray = jsonDaysClips.getJSONArray("data");
	        		if(clipNumber < clipsArray.length()) {
		        		JSONObject jObjectX = clipsArray.getJSONObject(clipNumber);
		        		myCamera = jObjectX.getString("camera");
		        		cameraList_Selected = application.getCamera(myCamera);
		        		isAudio = cameraList_Selected.getBoolean("audio");
		        		myCameraPath = jObjectX.getString("path");
		        		myType = "clips";
		           		 // Only clips from the camera the list was opened for (fromClips) get that
		           		 // camera's color, and the rest get the grey below.
		           		 if(fromClips.equals(myCamera) ) {
		           			int red = Color.red(cameraList_Selected.getInt("color"));
		           			int green = Color.green(cameraList_Selected.getInt("color"));
		           			int blue = Color.blue(cameraList_Selected.getInt("color"));
		           			myCameraColor = Color.rgb(blue, green, red);
		           		 } else {
		           			myCameraColor = -6052957; //grey used when the clip belongs to another camera
		           		 }
		          		// Here the luma uses the channels of the final color, after the swap or
		          		// after falling back to the grey.
		          		int red = Color.red(myCameraColor);
		          		int green = Color.green(myCameraColor);
		          		int blue = Color.blue(myCameraColor);
		          		double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
	                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }        			 
	                    if(myCameraColor != 0) {
	                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
	                    }
		        		isEnabled = true;
		        		isOnline = true;
		        		// Position is reset to 0 for the newly chosen clip.
		        		myPosition = 0;
		        		setUpControls();
		        		stopCamera(true);
	        		} else {
	        			--clipNumber;
	        		}
        		} catch (Exception e) {
        			e.printStackTrace();
        		} 
        	} else {   		
	       		++alertNumber;
	        	JSONObject jsonAllAlerts = application.getAllAlerts();
	    		try {
	                JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
		        	
	                // Past the end, the increment is undone and nothing else changes.
	                if(alertNumber < alertsArray.length()) {
	                	JSONObject jObjectX = alertsArray.getJSONObject(alertNumber);
	    				// When opened from the clip list, alerts are matched against fromClips
	    				// rather than the current camera.
	    				if((fromClipList == false && jObjectX.getString("camera").equals(myCamera) ) 
	    						|| (fromClipList == true && jObjectX.getString("camera").equals(fromClips) )) {
		                	myCamera = jObjectX.getString("camera");
		                	cameraList_Selected = application.getCamera(myCamera);
		                	isAudio = cameraList_Selected.getBoolean("audio");
		                	myCameraPath = jObjectX.getString("path");
		                	myCameraJpeg = jObjectX.getString("path");
		                	myCameraDate = jObjectX.getString("date");   
		                	myCameraClip = jObjectX.getString("clip");
	
				       		int red = Color.red(cameraList_Selected.getInt("color"));
				    		int green = Color.green(cameraList_Selected.getInt("color"));
				    		int blue = Color.blue(cameraList_Selected.getInt("color"));
				    		myCameraColor = Color.rgb(blue, green, red);
		        			double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
		                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
		                    if(myCameraColor != 0) {
		                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
		                    }
		                	myType = "alerts";
		           		    myOffset = jObjectX.getInt("offset"); 
		           		    isEnabled = true;
		                	isOnline = true;
		                	setUpControls();
	    					stopCamera(true);
	    				} else {
	    					// An alert from another camera is skipped by recursing, and each call
	    					// increments alertNumber again. A long run of such alerts adds one
	    					// stack frame per alert. The recursion stops on a match or at the end
	    					// of the array.
	    					onSwipeRight(false);
	    				}
	                } else {
	                	--alertNumber;
	                }
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	
	    	}
        }
	 }
	 private void switchFragment_Right(Fragment fragment, String clipsFragment) {
         // A detached fragment has no activity, so the switch is skipped.
         if (getActivity() == null)
             return;
         
         BlueIrisActivity ra = (BlueIrisActivity) getActivity();
         if (ra != null) {
             ra.switchContent_Right(fragment, false, 1, clipsFragment);
         }
     }	 
	 public void onSwipeLeft(boolean changeClips) {
		String goHere = null;

         if(isLive) {

        	 try {
        		 if(!isMulti) {
          			if(isTalking) { isTalking = !isTalking; stopTalk(); talkButton.setBackgroundResource(R.drawable.talk); }

       		      // Swiping left moves to the next camera in the group and wraps from the last to
       		      // the first.
       		      for(int i = 0; i < groupCameras.length(); i++) {
       		    	  if(groupCameras.getString(i).equals(myCamera)) {
       		    		  if(i == (groupCameras.length() - 1)) {
       		    			  goHere = groupCameras.getString(0); 
       		    		  } else {
       		    			  goHere = groupCameras.getString(i + 1);
       		    		  }
       		    		  break;
       		    	  }
       		    	 
       		      }
       		      cameraList_Selected = application.getCamera(goHere);
       		      myCamera = goHere;
       		      myCameraISO = new String (myCamera.getBytes(),"ISO-8859-1");
       		      myCameraName = cameraList_Selected.getString("optionDisplay");
       		      isAudio = cameraList_Selected.getBoolean("audio");
       		      isPTZ = cameraList_Selected.getBoolean("ptz");
       		      isEnabled = cameraList_Selected.getBoolean("isEnabled");
       		      isOnline = cameraList_Selected.getBoolean("isOnline");
                  myCameraError = cameraList_Selected.getString("error");
                  if(cameraList_Selected.has("audioFlag") ) {
                      audioFlag = cameraList_Selected.getInt("audioFlag");
                  } else {
                      // This literal and DEFAULT_AUDIO_SETTING, used by onSwipeRight, agree only
                      // while that field stays 0.
                      audioFlag = 0;
                  }
        		  int red = Color.red(cameraList_Selected.getInt("color"));
        		  int green = Color.green(cameraList_Selected.getInt("color"));
        		  int blue = Color.blue(cameraList_Selected.getInt("color"));
        		  myCameraColor = Color.rgb(blue, green, red);
        		  double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
                  if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
                  if(myCameraColor != 0) {
                	  if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
                  		 ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
                	  }
                  }
                  JSONObject myRequest = new JSONObject();
                  try {
                	  myRequest.put("cmd", "ptz");
                	  myRequest.put("camera", myCameraISO);
                  } catch (Exception e) {
                  			e.printStackTrace();
                  }
                  CallJSON = new CallJSON();
                  try {
                  			if (Build.VERSION.SDK_INT >= 11){ 
                  				CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myRequest);
                  			} else {
                  				CallJSON.execute(myRequest);
                  			}
                  		} catch (Exception e) {
                  			e.printStackTrace();
                  		}
		      setUpControls();
		      stopCamera(true);
		      return;
        		 }
       		      for(int i = 0; i < multiCameraList.length(); i++) {
          		     multiCameraList_Selected = multiCameraList.getJSONObject(i);
          		     if(multiCameraList_Selected.get("optionValue").equals(myCamera)) {
          		    	 if(i == multiCameraList.length() - 1) {
          		    		 multiCameraList_Selected = multiCameraList.getJSONObject(0);
          		    		 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 } else {
	          		    	 multiCameraList_Selected = multiCameraList.getJSONObject(i + 1);
	          		    	 goHere = multiCameraList_Selected.getString("optionValue");
          		    	 }
	          		    	 break;
          		     }
       		      }
       		      	myCamera = goHere;
       		     	myCameraName = multiCameraList_Selected.getString("optionDisplay");
       		     	String myGroup = multiCameraList_Selected.getString("group");
       		     	groupCameras = new JSONArray(myGroup);
       		    	// Without "rects", rectsCameras keeps whatever the previous group set.
       		    	if (multiCameraList_Selected.has("rects")) {
       		    	String myRects = multiCameraList_Selected.getString("rects");
       		    	rectsCameras =  new JSONArray(myRects); 
       		    	}
       		     	isEnabled = true;
       		     	isOnline = true;
           		    isMulti = true; 
          		      setUpControls();
          		      stopCamera(true);
		        		return;	
        	 } catch (Exception e) {
        		 e.printStackTrace();
        	 }
         } else if(filterAlerts > 0)  {
             JSONObject jsonAllAlerts = application.getAllAlerts();
             try {
                 JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
                 for(int item = filterAlerts -1; item >= 0; item--) {
                     JSONObject jObjectX = alertsArray.getJSONObject(item);
                     if(myCamera.equals(jObjectX.getString("camera")) ) {
                         filterAlerts = item;
                         myCameraPath = jObjectX.getString("path");
                         myCameraClip =jObjectX.getString("clip");
                         myType = "alerts";
                         myOffset = jObjectX.getInt("offset");
                         isAudio = cameraList_Selected.getBoolean("audio");
                         myCameraJpeg = jObjectX.getString("path");
                         isEnabled = true;
                         isOnline = true;
                         setUpControls();
                         stopCamera(true);
                         return;
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }
         } else if (changeClips) { //If user swiped left to rewind through alerts and find the next clip
             try {
                 int offsetNumber = 0;
                 JSONObject jsonAllAlerts = application.getAllAlerts();
                 JSONArray AlertArray = jsonAllAlerts.getJSONArray("data");
                 // Index 0 is never checked by this loop. At a match, offsetNumber equals
                 // alertNumber - item, so alertNumber becomes item + 1 and the call below
                 // decrements it onto the match. For example, 8 with a match at 5 gives 6, and the
                 // call moves it to 5.
                 for (int item=alertNumber-1; item>0;item--) {
                     offsetNumber++;
                     JSONObject jObjectX = AlertArray.getJSONObject(item);
                     if(jObjectX.getString("camera").equals(myCamera) && !jObjectX.getString("clip").equals(myCameraClip)) {
                         alertNumber = (alertNumber - offsetNumber)+1;
                         onSwipeLeft(false);
                         return;
                     }
                 }
             } catch (Exception e) {
             }

         } else {
        	if(myType.equals("clips")) {
        		// The index is stepped back first and restored below when it goes below 0, so
        		// clipNumber stays on the first clip.
        		--clipNumber;
        		JSONObject jsonDaysClips = application.getDaysClips();
        		
        		try {
	        		JSONArray clipsArray = jsonDaysClips.getJSONArray("data");
	        		if(clipNumber >= 0) {
		        		JSONObject jObjectX = clipsArray.getJSONObject(clipNumber);
		        		myCamera = jObjectX.getString("camera");
		        		cameraList_Selected = application.getCamera(myCamera);
		        		isAudio = cameraList_Selected.getBoolean("audio");
		        		myCameraPath = jObjectX.getString("path");
		        		 if(fromClips.equals(myCamera) ) {
		           			int red = Color.red(cameraList_Selected.getInt("color"));
		           			int green = Color.green(cameraList_Selected.getInt("color"));
		           			int blue = Color.blue(cameraList_Selected.getInt("color"));
		           			myCameraColor = Color.rgb(blue, green, red);
		           		 } else {
		           			myCameraColor = -6052957; //grey used when the clip belongs to another camera
		           		 }
		          		int red = Color.red(myCameraColor);
		          		int green = Color.green(myCameraColor);
		          		int blue = Color.blue(myCameraColor);
		          		double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
	                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }        			 
	                    if(myCameraColor != 0) {
	                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));
	                    }
		        		myType = "clips";
		        		isEnabled = true;
		        		isOnline = true;
		        		myPosition = 0;
		        		setUpControls();
		        		stopCamera(true);
	        		} else {
	        			++clipNumber;
	        		}
	        		} catch (Exception e) {}
        	} else {
                --alertNumber;
	        	JSONObject jsonAllAlerts = application.getAllAlerts();
	    		try {
	                JSONArray alertsArray = jsonAllAlerts.getJSONArray("data");
	        
	                if(alertNumber >= 0) {
	
	                	JSONObject jObjectX = alertsArray.getJSONObject(alertNumber);
	    				if((fromClipList == false && jObjectX.getString("camera").equals(myCamera) ) 
	    						|| (fromClipList == true && jObjectX.getString("camera").equals(fromClips) )) {
		                	myCamera = jObjectX.getString("camera");
		                	cameraList_Selected = application.getCamera(myCamera);
		                	isAudio = cameraList_Selected.getBoolean("audio");
		                	myCameraPath = jObjectX.getString("path");
		                	myCameraJpeg = jObjectX.getString("path");
		                	myCameraDate = jObjectX.getString("date"); 
		                	myCameraClip = jObjectX.getString("clip");
		                	
				        	int red = Color.red(cameraList_Selected.getInt("color"));
				        	int green = Color.green(cameraList_Selected.getInt("color"));
				        	int blue = Color.blue(cameraList_Selected.getInt("color"));
				        	myCameraColor = Color.rgb(blue, green, red);
		        			double dDarkness = (double)(red) * 0.299 + (double)(green) * 0.587 + (double)(blue) * 0.114;
		                    if (dDarkness < 128) { myColorDarkFlag = false; } else {myColorDarkFlag = true; }
		                    if(myCameraColor != 0) {
		                    	if(((BlueIrisActivity) getActivity()).getSupportActionBar() != null) ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myCameraColor));	
		                    }
		                	
		                	myType = "alerts";
		           		 	myOffset = jObjectX.getInt("offset"); 
		           		 	isEnabled = true;
		                	isOnline = true;
		                	setUpControls();
		                	stopCamera(true);
	
	    				} else {
	    					onSwipeLeft(false);
	    				}
	                } else {
	                	++alertNumber;
	                }
	    		} catch (Exception e) {}
	    	}
        }
	 }
}
