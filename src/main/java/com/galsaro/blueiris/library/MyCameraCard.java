/*
 * Renders one card in a camera list from a JSON status object and wires its taps to preview, alert
 * playback and settings screens. The constructor and updateCard only store the status.
 * getCardContent inflates a fresh layout on each call, reads the status, loads live and alert
 * thumbnails through the shared ImageLoader, and attaches click listeners that build argument
 * bundles from that same status. Status objects with a "group" key are drawn as cycling groups;
 * the rest are drawn as single cameras with recording, signal and color details. getAlertInfo
 * searches the application's alert list and leaves the matching path, clip and offset in fields
 * that the thumbnail code and the alert click handler read afterwards.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCameraCard extends Card {

	/**
	 * Path of the alert matched by getAlertInfo, or null when no alert matched or the lookup
	 * failed; it gates both the alert thumbnail and its click handler.
	 */
	private String lastAlertPath;
	/**
	 * Offset and clip of the same matched alert; they only have meaning while lastAlertPath is
	 * non-null.
	 */
	private int lastAlertOffset;
	private String lastAlertClip;
	/**
	 * Context from the most recent getCardContent call; the click handlers read this field when
	 * they run and cast it to BlueIrisActivity.
	 */
	private Context cardContext;
	protected BlueIris application;
	/**
	 * Latest status object. Handlers read it at click time, so a handler attached earlier sees
	 * data passed to updateCard later.
	 */
	private JSONObject cardStatus;
	/**
	 * Status color with red and blue exchanged, set only on the single-camera path; it stays 0 for
	 * a card that never took that path.
	 */
	private int cameraColor;
	/**
	 * Both listeners are used only in two-pane mode, when a right-pane preview fragment already
	 * exists.
	 */
	private CameraListFragment.OnCameraSelectedListener listener; 
	private CameraListFragment.OnAlertSelectedListener alertListener; 
	private View cardView;

    /**
     * Stores references only; no view exists and cardContext stays null until getCardContent runs.
     */
    public MyCameraCard(BlueIris myApp, JSONObject data, CameraListFragment.OnCameraSelectedListener mListener, CameraListFragment.OnAlertSelectedListener mAlertListener) {
    	this.application = myApp;
    	this.cardStatus = data;
    	this.listener = mListener;
    	this.alertListener = mAlertListener;		
	}
 
    /**
     * Swaps in new status without touching any view already built; the change shows once
     * getCardContent builds the next view.
     */
    public void updateCard(JSONObject data) {
    	this.cardStatus = data;
	}
	
	
	/**
	 * Returns the status's optionValue, or null after logging the stack trace when the key is
	 * missing or the status is null.
	 */
	public String getCardName()
	{
		String ret = null;
		try {
			ret = this.cardStatus.getString("optionValue");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
    
    
	/**
	 * Inflates card_camera without a parent, fills it from cardStatus and returns it. An exception
	 * in the outer try is logged and the partly filled view is still returned. Group cards and
	 * single cameras take separate branches, then shared code attaches the long-click, alert and
	 * card click handlers.
	 */
	@Override
    public View getCardContent(final Context context){
    	
    	View view = LayoutInflater.from(context)
                .inflate(R.layout.card_camera, null);
    	// Saved before any listener is attached because the handlers cast this field, not the
    	// parameter, to BlueIrisActivity.
    	this.cardContext = context;
    	this.cardView = view;
    	try {
    		// getBoolean throws when either flag is missing, which jumps to the outer catch and
    		// skips all later setup, including every click handler.
    		Boolean isTriggered = this.cardStatus.getBoolean("isTriggered");
    		Boolean isMotion = this.cardStatus.getBoolean("isMotion");
    		 
    		if (isMotion) {
    			((ImageView)view.findViewById(R.id.motion)).setImageResource(R.drawable.motion);
    		}
    		
    		if (isTriggered) {
    			((ImageView)view.findViewById(R.id.alert)).setImageResource(R.drawable.alert);
    		}
    	   
    		// Use custom options for display on caching
    		final DisplayImageOptions options = new DisplayImageOptions.Builder()
    			.cacheOnDisk(true)
    			.cacheInMemory(true)
    			.resetViewBeforeLoading(false)
    			.build();
    		
    		// A "group" key marks a cycling group; its fps line shows the hold/cycle text in place
    		// of frame statistics.
    		if (this.cardStatus.has("group")) {
    			if (this.cardStatus.has("lastalert")) {
    				// Fills the alert fields early; the check below repeats the lookup only when
    				// lastalert is not "-1".
    				getAlertInfo(this.cardStatus.getString("lastalert"));
    			}
    			((TextView)view.findViewById(R.id.title)).setText(this.cardStatus.getString("optionDisplay") + " (" + cardStatus.getString("optionValue") + ")");
       			((TextView)view.findViewById(R.id.fps)).setText(cardContext.getString(R.string.hold_cycle));
    			try {
    				
    				if(view!=null && view.findViewById(R.id.imageView1)!=null) {
    					
        				// The live frame URL is protocol, server IP, "/image/", the form-encoded
        				// short name, the session and a fixed height of 154; for optionValue
        				// "Front Door" the name part becomes "Front+Door".
        				ImageLoader.getInstance().displayImage(this.application.getHTTPProtocol() + application.getCurrentIP() + "/image/" + URLEncoder.encode(this.cardStatus.getString("optionValue"),"UTF-8") + "?session=" + application.getCurrentSession() + "&h=154", (ImageView)view.findViewById(R.id.imageView1), options, new SimpleImageLoadingListener() {
        					boolean cacheFound;
        					@Override
        					public void onLoadingStarted(String imageUri, View view) {
        						// Records whether the URI was already in the memory or disk cache
        						// before loading starts, so onLoadingComplete can tell a cached
        						// frame from a freshly downloaded one.
        						List<String> cacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
        						cacheFound =!cacheKeys.isEmpty() ;
        						if (!cacheFound) {
        							File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
        							if (imageFile != null) {
        								cacheFound = imageFile.exists();
        							}
        						}
        					}

        					// A cached image was shown; drop it and load a fresh one
        					@Override
        					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        						if (cacheFound) {
        							if (!loadedImage.isRecycled()) {
        								MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
        								DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
        								// The repeat call passes no listener, so the fresh
        								// download does not start another purge and reload.
        								ImageLoader.getInstance().displayImage(imageUri, (ImageView)view, options);
        							} else {
        								Log.d("V1", "is recycled");
        							}
        						}
        					}
        				});
    					
    				}
    				// A lastalert of "-1", or no key at all, clears the path and hides the alert
    				// area.
    				if (this.cardStatus.has("lastalert") && !this.cardStatus.getString("lastalert").equals("-1")) {
    					getAlertInfo(this.cardStatus.getString("lastalert"));
    				
    					// Even with a lastalert id, the bubble and thumbnail appear only if
    					// getAlertInfo found an alert path containing that id.
    					if (this.lastAlertPath!=null) {
    						((TextView)view.findViewById(R.id.alert_bubble)).setText(this.cardStatus.getString("newalerts"));
    						((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.VISIBLE);
    						if(view!=null && view.findViewById(R.id.imageView2)!=null) {
    						
        						// The alert thumbnail URL appends lastAlertPath as it appears in
        						// the alert list, with the same session and height parameters as
        						// the live frame.
        						ImageLoader.getInstance().displayImage(this.application.getHTTPProtocol() + application.getCurrentIP() + "/alerts/" + lastAlertPath + "?session=" + application.getCurrentSession() + "&h=154", (ImageView)view.findViewById(R.id.imageView2), options, new SimpleImageLoadingListener() {
        							boolean cacheFound;
        							@Override
        							public void onLoadingStarted(String imageUri, View view) {
        								List<String> cacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
        								cacheFound =!cacheKeys.isEmpty() ;
        								if (!cacheFound) {
        									File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
        									if (imageFile != null) {
        										cacheFound = imageFile.exists();
        									}
        								}
        							}
        							@Override
        							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        								// Same purge-and-reload rule as the live frame, here in
        								// one condition and without the recycled-bitmap log.
        								if (cacheFound && !loadedImage.isRecycled()) {
    										MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
    										DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
    										ImageLoader.getInstance().displayImage(imageUri, (ImageView)view, options);
        								}
        							}
        						});
        					
    						
    						}
    					
    					} else {
	    					this.lastAlertPath = null;
	    					((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.INVISIBLE);
    					}
    				} else {
    					this.lastAlertPath = null;
    					((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.INVISIBLE);
    				}
    			
    			
    			}
    			catch (Exception e) {
    			}
    			
    		} else {
    			// Stays false if any flag read below throws, which then hides the fps line for
    			// this card.
    			Boolean isOnline = false;
    			try {
    				// Each getBoolean throws on a missing key, so one missing flag skips every
    				// flag after it in this block, while the title and image code below still
    				// runs.
    				Boolean isRecording = this.cardStatus.getBoolean("isRecording");
    				
    				if (isRecording) {
    					((ImageView)view.findViewById(R.id.circle)).setVisibility(View.VISIBLE);
    				}
    				
    				Boolean isPaused = this.cardStatus.getBoolean("isPaused");

    				Boolean isYellow = this.cardStatus.getBoolean("isYellow");

    				Boolean isNoSignal = this.cardStatus.getBoolean("isNoSignal");

    				isOnline = this.cardStatus.getBoolean("isOnline");
    				
    				// A non-empty error string or the no-signal flag tints the header; getString
    				// throws when "error" is absent, which also ends this block.
    				if (!this.cardStatus.getString("error" ).equals("") || isNoSignal) {
    					((RelativeLayout)view.findViewById(R.id.title_header)).setBackgroundColor(0xFFFF8585);
    				}
    				
    				// Recording takes precedence, so a camera that is both recording and paused
    				// shows the red circle.
    				if (isRecording || isPaused) {
    					
    					if (isRecording)
    						((ImageView)view.findViewById(R.id.circle)).setImageResource(R.drawable.redcircle);
    					else
    						((ImageView)view.findViewById(R.id.circle)).setImageResource(R.drawable.yellowcircle);
    				}
    				
    				if (isYellow || isNoSignal) {
    					((ImageView)view.findViewById(R.id.caution)).setImageResource(R.drawable.caution);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			try {	
	    			((TextView)view.findViewById(R.id.title)).setText(this.cardStatus.getString("optionDisplay") + " (" + cardStatus.getString("optionValue") + ")");
	    			// Offline cameras hide the statistics; online ones show FPS and the clip,
	    			// alert, trigger and no-signal counts on separate lines.
	    			if (!isOnline) {
            			((TextView)view.findViewById(R.id.fps)).setVisibility(View.GONE);
            		}
	    			else {
	    				((TextView)view.findViewById(R.id.fps)).setText(this.cardStatus.getString("FPS") 
	    						+ " fps" + "\nClips: " 
	    						+ this.cardStatus.getString("nClips") 
	    						+ "\nAlerts: "
	    						+ this.cardStatus.getString("nAlerts")
	    						+ "\nTriggers: "
	    						+ this.cardStatus.getString("nTriggers")
	    						+ "\nNo Signal: "
	    						+ this.cardStatus.getString("nNoSignal")
	    						);
            		}
	    			
	    			
	    			// For a stored color of 0x0000FF, red and green are 0 and blue is 255, so the
	    			// swap below yields 0xFFFF0000.
	    			int r=Color.red(this.cardStatus.getInt("color"));
	    	    	int g=Color.green(this.cardStatus.getInt("color"));
	    	    	int b=Color.blue(this.cardStatus.getInt("color"));
	    	    	
	    	    	// The stored color has its red and blue channels swapped
	    	    	int swappedColor= Color.rgb(b, g, r);
	    			
	    	    	// Kept in a field so the long-click and card click handlers can pass it on and
	    	    	// derive the font flag from it.
	    	    	this.cameraColor = swappedColor;
	    			if (this.cardStatus.has("lastalert")) {
	    				// Only this lookup sets lastAlertPath for disabled or offline cameras, and
	    				// the path it leaves decides further down whether the alert thumbnail gets
	    				// a click handler or is hidden.
	    				getAlertInfo(this.cardStatus.getString("lastalert"));
	    			}
	    			
	    			view.findViewById(R.id.camera_color).setBackgroundColor(swappedColor);
	    			
	    			
	    			
	    			// Disabled or offline cameras load no live frame and skip the alert thumbnail
	    			// block; a missing key makes getBoolean throw, which the catch closing this
	    			// branch logs.
	    			if (this.cardStatus.getBoolean("isEnabled") && this.cardStatus.getBoolean("isOnline")) {
	    				try {
	    					
	    					if(view!=null && view.findViewById(R.id.imageView1)!=null) {
	    						// Same live-frame URL and cache-refresh listener as the group
	    						// branch.
	    						ImageLoader.getInstance().displayImage(this.application.getHTTPProtocol() + application.getCurrentIP() + "/image/" + URLEncoder.encode(this.cardStatus.getString("optionValue"),"UTF-8") + "?session=" + application.getCurrentSession() + "&h=154", (ImageView)view.findViewById(R.id.imageView1), options, new SimpleImageLoadingListener() {
		        						boolean cacheFound;
		        						@Override
		        						public void onLoadingStarted(String imageUri, View view) {
		        							List<String> cacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
		        							cacheFound =!cacheKeys.isEmpty() ;
		        							if (!cacheFound) {
		        								File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
		        								if (imageFile != null) {
		        									cacheFound = imageFile.exists();
		        								}
	        								}
		        						}

		        						@Override
		        						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        							if (cacheFound && !loadedImage.isRecycled()) {
		        								MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
		        								DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
		        								ImageLoader.getInstance().displayImage(imageUri, (ImageView)view, options);
		        							}
		        						}
		        					});
	    						
	    					}
	    					
	    					if (this.cardStatus.has("lastalert") && !this.cardStatus.getString("lastalert").equals("-1")) {
	    						getAlertInfo(this.cardStatus.getString("lastalert"));
	    					
	    						if (lastAlertPath!=null) {
	    							((TextView)view.findViewById(R.id.alert_bubble)).setText(this.cardStatus.getString("newalerts"));
	    							((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.VISIBLE);

	    							if(view!=null && view.findViewById(R.id.imageView2)!=null) {

	    								ImageLoader.getInstance().displayImage(this.application.getHTTPProtocol() + application.getCurrentIP() + "/alerts/" + lastAlertPath + "?session=" + application.getCurrentSession() + "&h=154", (ImageView)view.findViewById(R.id.imageView2), options, new SimpleImageLoadingListener() {
		        							boolean cacheFound;
		        							@Override
		        							public void onLoadingStarted(String imageUri, View view) {
		        								List<String> cacheKeys = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
		        								cacheFound =!cacheKeys.isEmpty() ;
		        								if (!cacheFound) {
		        									File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
		        									if (imageFile != null) {
		        										cacheFound = imageFile.exists();
		        									}
													}
		        								}
		        							
		        		                   @Override
		        							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		        								if (cacheFound) {
		        									if (!loadedImage.isRecycled()) {
		        										MemoryCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getMemoryCache());
		        										DiskCacheUtils.removeFromCache(imageUri, ImageLoader.getInstance().getDiskCache());
		        										ImageLoader.getInstance().displayImage(imageUri, (ImageView)view, options);
		        									}
		        										else {
														Log.d("V1", "is recycled");
		        									}
		        								}
		        							}
		        						});
	    								
	    							}
	    						
	    						}
    							else {
    	    						// No alert entry matched, so the path is cleared again and the
    	    						// alert area hidden.
    	    						this.lastAlertPath = null;
    	    						((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.INVISIBLE);
    	    					}
    						} else {
    	    					this.lastAlertPath = null;
    	    					((FrameLayout)view.findViewById(R.id.alertView)).setVisibility(View.INVISIBLE);
    						}
	    				}
	    				catch (Exception e) {
	    					
	    				}
	    				
	    			} 
    			
    			
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		
    		
    		// A long press opens settings for a single camera; for a group it opens a preview
    		// instead.
    		if (!this.cardStatus.has("group")) {
        		view.setOnLongClickListener(new View.OnLongClickListener() {
    	    	     @Override
    	    	     public boolean onLongClick(View v) {
    	    	    	 Fragment newContent;
    	    	    	 
    	    	    	 // Nothing opens for a context that is not a BlueIrisActivity, yet the
    	    	    	 // long press is still reported as handled.
    	    	    	 if(context instanceof BlueIrisActivity) {
    	    	    		 newContent = new CameraSettingsFragment();
    	    	    		 Bundle args = new Bundle();
    	    	    		 try {
    	    	    			 // camera and cameraName come from optionValue and optionDisplay;
    	    	    			 // enabled is added only when the status carries it.
    	    	    			 args.putString("camera", cardStatus.getString("optionValue"));
    	    	    			 args.putString("cameraName", cardStatus.getString("optionDisplay"));
    	    	    			 if (cardStatus.has("isEnabled")) {
    	    	    				 args.putBoolean("enabled", cardStatus.getBoolean("isEnabled"));
    	    	    			 }
    	    	    			 
    	    	    			 	// fontFlag is true for bright colors: white (255,255,255)
    	    	    			 	// scores 255 and sets it, while pure red scores about 76.2 and
    	    	    			 	// leaves it false.
    	    	    			 	int r=Color.red(cameraColor);
    						    	int g=Color.green(cameraColor);
    						    	int b=Color.blue(cameraColor);
    						    	boolean myColorDarkFlag = false;
    						    	
    						    
    									// Perceived brightness of the camera color
    									if (0.299 * r + 0.587 * g + 0.114 * b < 128.0)
    									{
    										myColorDarkFlag = false;
    									} else {
    										myColorDarkFlag = true;
    									} 
    								
    	    	    			 
    	    	    			 args.putBoolean("fontFlag", myColorDarkFlag);
    	    	    			 
    	    	    		 } catch (JSONException e) {
    	    	    			 e.printStackTrace();}
    	    	    		 // A JSONException leaves the bundle partly filled, but the fragment
    	    	    		 // is still shown with it.
    	    	    		 newContent.setArguments(args);
    	    	    		 // In two-pane layouts the settings go to the right pane; otherwise
    	    	    		 // they replace the main content.
    	    	    		 if (((BlueIrisActivity)cardContext).isTwoPane())
    	    	    		 {
    	    	    				 ((BlueIrisActivity)cardContext).switchContent_Right(newContent, true, 1, "camera_settings");
    	    	    		 }
    	    	    		 else 
    	    	    			    ((BlueIrisActivity)cardContext).switchContent(newContent, true, 1, "camera_settings");
    					} 
    	    	    	 
    	    	    	 return true;
    	    	     }
    	    	});
    		} else {
        		view.setOnLongClickListener(new View.OnLongClickListener() {
    	    	     @Override
    	    	     public boolean onLongClick(View v) {
    	    	    	 Fragment newContent;
    	    	    	 newContent = new CameraPreviewFragment();
    	    	    	 Bundle args = new Bundle();
    					try {
    							// The group's short name is passed with an "@" prefix, and its
    							// display name with the cycle string appended.
    							args.putString("camera", "@"+cardStatus.getString("optionValue"));
    						args.putString("cameraName", cardStatus.getString("optionDisplay")
    									+ cardContext.getString(R.string.cycle));
    						if (cardStatus.has("clip")) {
    							args.putString("cameraClip", cardStatus.getString("clip"));
    						}
    						
 							args.putInt("cameraColor", cameraColor);
    						
    						if (cardStatus.has("audio")) {
    							args.putBoolean("audio", cardStatus.getBoolean("audio"));
    						}
    						
    						if (cardStatus.has("ptz")) {
    							args.putBoolean("ptz", cardStatus.getBoolean("ptz"));
    						}
    						
    						if (cardStatus.has("isEnabled")) {
	    	    				 args.putBoolean("enabled", cardStatus.getBoolean("isEnabled"));
	    	    			 }
	    	    			 
	    	    			 if (cardStatus.has("isOnline")) {
	    	    				 args.putBoolean("online", cardStatus.getBoolean("isOnline"));
	    	    			 }
							
	    	    			 // This branch runs only when "group" exists, so multi is always true
	    	    			 // here and the cameraColor set above is replaced by a fixed constant.
	    	    			 if (cardStatus.has("group")) {
    	    					 args.putBoolean("multi", true);
    	    					 args.putInt("cameraColor", 0xFFA3A3A3);
    	    				 } else {
    	    					 args.putBoolean("multi", false);
    	    				 }
    	    				 if (cardStatus.has("error")) {
    	    					 args.putString("error", cardStatus.getString("error"));
    	    				 }
    	    	    			 
	    	    			 	
    					} catch (Exception e) { e.printStackTrace();}
    					
    					newContent.setArguments(args);

    			    	// Unlike the card click, this always builds a new right-pane preview and
    			    	// never hands the bundle to an existing one.
    			    	if (((BlueIrisActivity)cardContext).isTwoPane()) {
    			    		((BlueIrisActivity)cardContext).switchContent_Right(newContent, false, 1, "camera_preview_right");
    		    		}
    		    		else 
    		    			((BlueIrisActivity)cardContext).switchContent(newContent, true, 1, "camera_preview");
    					
    	    	    	 
    	    	    	 return true;
    	    	     }
    	    	});
    		}
    		
    		// Alert thumbnail handling applies only to single cameras, which are wired up or
    		// hidden based on the lastAlertPath left by the lookups above.
    		if (!this.cardStatus.has("group")) {
        		
        		if (this.lastAlertPath!=null) {
        			((ImageView)view.findViewById(R.id.imageView2)).setOnClickListener(new View.OnClickListener() {
        	        	public void onClick(View v) {
        	        		
        	        		try {
	        	        		Fragment newContent;
	        	        		newContent = new CameraPreviewFragment();
	        		    	    
	        					Bundle args = new Bundle();
	        						// Recomputes the swapped color from the raw status at click
	        						// time, and also passes the raw value for the two-pane layout.
	        						int r=Color.red(cardStatus.getInt("color"));
	        						int g=Color.green(cardStatus.getInt("color"));
	        						int b=Color.blue(cardStatus.getInt("color"));
	        					    	
	        					int swappedColor= Color.rgb(b, g, r);
	        		    		
	        					args.putString("camera", cardStatus.getString("optionValue"));
	        					args.putString("cameraClip", lastAlertClip);
	        					// cameraPath and cameraJpeg both get the alert path; clip and
	        					// offset come from the same matched entry.
	        					args.putString("cameraPath", lastAlertPath);
	        					args.putString("cameraJpeg", lastAlertPath);
	        					args.putInt("offset", lastAlertOffset);
	        					args.putInt("cameraColor", swappedColor);
	        					args.putInt("cameracolor_TwoPane", cardStatus.getInt("color"));
	        					args.putString("type", "alerts");

	        					// Alert playback is always marked enabled, regardless of the
	        					// camera's isEnabled flag.
	        					args.putBoolean("enabled", true);

	        					newContent.setArguments(args);

	        			    	if (((BlueIrisActivity)cardContext).isTwoPane()) {
	        			    		CameraPreviewFragment camera_preview = (CameraPreviewFragment) ((BlueIrisActivity) cardContext).getSupportFragmentManager().findFragmentByTag("camera_preview_right");
	        			    		
	        			    		// An existing right-pane preview is handed the new arguments
	        			    		// through alertListener instead of being replaced.
	        			    		if (camera_preview != null) {
	        			    			alertListener.onAlertSelected(args);
	        			    		}
	        			    		else {
	        			    		((BlueIrisActivity)cardContext).switchContent_Right(newContent, false, 1, "camera_preview_right");
	        			    		}
	        			    		
	        		    		}
	        		    		else 
	        							((BlueIrisActivity)cardContext).switchContent(newContent, true, 1, "camera_preview");
	        		    
        	        		} catch (Exception e) {
        	        		}
        	        	}
        			});
        		} else {
        			// With no alert, the thumbnail and its count bubble are removed from the
        			// layout.
        			view.findViewById(R.id.imageView2).setVisibility(View.GONE);
        			view.findViewById(R.id.alert_bubble).setVisibility(View.GONE);
        		}
    		}
    		 
    		
    		
    		// Tapping the card opens a live preview; none of its arguments come from the alert
    		// fields.
    		view.setOnClickListener(new View.OnClickListener() {
    	    	 
    	        public void onClick(View v) {
    	        	if (context instanceof BlueIrisActivity) {
	    	        	Fragment newContent;
	    	    	 	newContent = new CameraPreviewFragment();
	    	    	 	Bundle args = new Bundle();
	    				try {
	    					args.putString("camera", cardStatus.getString("optionValue"));
	    					// For a group card this holds whatever the field contains, but the
	    					// group block below overwrites it.
	    					args.putInt("cameraColor", cameraColor);
	    					if (cardStatus.has("color")) {
			    				 args.putInt("cameracolor_TwoPane", cardStatus.getInt("color"));
	    					}
	    					args.putString("cameraName", cardStatus.getString("optionDisplay"));
	    					
	    					if (cardStatus.has("audio")) {
	    						args.putBoolean("audio", cardStatus.getBoolean("audio"));
	    					}
	    					if (cardStatus.has("clip")) {
	    						args.putString("cameraClip", cardStatus.getString("clip"));
	    					}
	    					if (cardStatus.has("ptz")) {
	    						args.putBoolean("ptz", cardStatus.getBoolean("ptz"));
	    					}
	    					if (cardStatus.has("isEnabled")) {
			    				 args.putBoolean("enabled", cardStatus.getBoolean("isEnabled"));
			    			 }
				    			 
				    			 if (cardStatus.has("isOnline")) {
				    				 args.putBoolean("online", cardStatus.getBoolean("isOnline"));
				    			 }
				    	    			
	    					// Group cards force a fixed color for both layouts and mark themselves
	    					// online and enabled, replacing any values read above.
	    					if (cardStatus.has("group")) {
	    						args.putBoolean("multi", true);
	    						args.putInt("cameraColor", 0xFFA3A3A3);
	    						args.putInt("cameracolor_TwoPane", 0xFFA3A3A3);
	    						args.putBoolean("online", true);
		    			 		args.putBoolean("enabled", true);
	    					}
	    					else
	    					{
	    						args.putBoolean("multi", false);
	    					}
	    					if (cardStatus.has("error")) {
	    						args.putString("error", cardStatus.getString("error"));
	    					}
	    				} catch (Exception e) { e.printStackTrace(); }
	    			    // Arguments set before a JSON failure are kept, and the fragment opens
	    			    // with them.
	    			    newContent.setArguments(args);
	    			    
	    			    if (((BlueIrisActivity)cardContext).isTwoPane())
	    			    {
	    			    	
	    			    	
	    			    	CameraPreviewFragment camera_preview = (CameraPreviewFragment) ((BlueIrisActivity) cardContext).getSupportFragmentManager().findFragmentByTag("camera_preview_right");
	    			    	// If a preview already sits in the right pane, the listener gets the
	    			    	// bundle and newContent is dropped; otherwise the new fragment fills
	    			    	// that pane.
	    			    	if (camera_preview != null)
	    			    	{
	    			    		listener.onCameraSelected(args);
	    			    	}
	    			    	else
	    			    		((BlueIrisActivity)cardContext).switchContent_Right(newContent, false, 1, "camera_preview_right");

	    			    }
	    			    else {
	    			    	((BlueIrisActivity)cardContext).switchContent(newContent, true, 1, "camera_preview");
	    			    }
    	        	}
    	    	 }
    	    });
    		
  		
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	 
      // Returned even when setup failed part way; cardContext and cardView now refer to this
      // newest context and view.
      return view;
    }
    
    
    /**
     * Scans the "data" array from application.getAllAlerts() for entries whose path contains
     * lastAlert as a substring, and copies that entry's offset, path and clip into the fields. The
     * loop does not stop at a match, so the last matching entry wins: for "12", both "a12.jpg" and
     * "b123.jpg" match and the later one is kept.
     */
    private void getAlertInfo(String lastAlert)
    {
    	JSONObject data = application.getAllAlerts();
    	// A path from an earlier call is not kept when nothing matches this time.
    	this.lastAlertPath = null;
    	try {
			JSONArray clipList = data.getJSONArray("data");
			
			for (int i = 0; i < clipList.length(); i++) {
				JSONObject jObjectX = clipList.getJSONObject(i);
			
				// getString or getInt throws on an entry that lacks path, offset or clip, which
				// ends the scan in the catch below.
				if (jObjectX.getString("path").contains(lastAlert)) {
					lastAlertOffset = jObjectX.getInt("offset");
					lastAlertPath = jObjectX.getString("path");
					lastAlertClip = jObjectX.getString("clip");
				}
			}
		} 
		catch (Exception e1) {
			
			// Only the path is cleared on failure. Offset and clip keep their earlier values, but
			// they are only used while the path is non-null. When nothing matches, the path stays
			// cleared as well.
			this.lastAlertPath = null;
		}
    }
   
}
