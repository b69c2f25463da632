/*
 * Shows the server's cameras and camera groups as cards and keeps them current through a chain of
 * background requests. Each resume puts the saved filter into a search field and calls loadData.
 * loadData fetches the alert list and stores it, then starts a GetCameras pass, and each finished
 * pass schedules another one five seconds later while the fragment is in the foreground. A pass
 * adds new cards or updates the ones cached in addedcards, records cameras and groups in the
 * application object, and may open a preview of the first or default camera. Typing in the search
 * field clears the cards and restarts the chain, while onPause cancels both tasks and nulls their
 * fields, so queued steps that check GetCameras for null do nothing.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fima.cardsui.views.CardUI;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraListFragment extends BaseFragment {
	private CardUI mCardView;
    // Read and written by the camera passes' threads and cleared by the search field's watcher
    private Map<String, MyCameraCard> addedcards;
    /**
     * Camera JSON to open in the preview after a pass: the first entry shown in that pass,
     * replaced by the stored default camera when that camera appears. It is not reset between
     * passes, so a pass that shows nothing keeps the earlier choice.
     */
    JSONObject firstObject = null;
    private OnCameraSelectedListener cameraSelectedListener;
    private OnAlertSelectedListener alertSelectedListener;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private Handler fiveSecondHandler;
    private View theView;
    /**
     * True while resumed. onPause sets it false, and onPostExecute schedules the next five-second
     * pass only while it is true; the refresh menu item sets it true again.
     */
    private Boolean backgroundFlag = true;
    /**
     * The literal "derka" marks an absent query. The camera filter in GetCameras, the watcher and
     * openSearchBar all treat it like an empty string, so it never narrows the list and is never
     * saved as the filter.
     */
    private String mSearchQuery = "derka";
    /**
     * When set, the next text change hides the keyboard and moves focus to the cards, then clears
     * the flag so this happens once.
     */
    private boolean releaseFocus = false;
    private EditText inputSearch;
    /**
     * Tells onPause and the search menu action whether the search bar must be closed.
     */
    private boolean mSearchOpened = false;
    private EditText mSearchEt;
    private MenuItem mSearchAction;
    // The watcher added to the search field, taken off again before the next one is added
    private TextWatcher mSearchWatcher;

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	unbindDrawables(mCardView);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflated without a parent. The view is also kept in theView so that refresh and
    	// onPostExecute can find the progress views later.
    	View thaView = inflater.inflate(R.layout.activity_camera_list, null);
    	theView = thaView;
    	
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	editor = app_preferences.edit();
    	
    	
    	// Initialize CardView
        mCardView = (CardUI) thaView.findViewById(R.id.cardsview);
        // Keyed by each entry's optionValue; the LinkedHashMap keeps cards in the order they were
        // first seen.
        addedcards = Collections.synchronizedMap(new LinkedHashMap<String, MyCameraCard>());
        mCardView.setSwipeable(false);
        
        if ((getActivity()) instanceof BlueIrisActivity) {
            BlueIrisActivity bia = (BlueIrisActivity) getActivity();
            bia.showMenu();
        }

    	// Without this, onCreateOptionsMenu is not called, and the refresh and reset items are not
    	// added.
    	setHasOptionsMenu(true);
        
        return thaView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
    }

    @Override
    public void onPause() {
    	// Clearing this first means a pass that finishes during or after the pause does not
    	// schedule another refresh.
    	backgroundFlag = false;
    	// Hiding the keyboard can throw, for example when getCurrentFocus returns null. The
    	// exception is swallowed so the rest of the teardown still runs.
    	try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception ex) {}
    	if (mSearchOpened) {
    		closeSearchBar();
    	}
    	// Removes every pending refresh runnable, and nulling the handler also makes onPostExecute
    	// skip scheduling.
    	if(fiveSecondHandler != null) {
    		fiveSecondHandler.removeCallbacksAndMessages(null);
    		fiveSecondHandler = null;
    	}
		// Nulling the task fields matters beyond the cancel: queued runnables, the refresh item
		// and the reset dialog all check GetCameras for null before starting work.
		if (GetCameras != null) {
			GetCameras.cancel(true);
			GetCameras = null;
		}
		if (CallJSONAlerts != null) {
			CallJSONAlerts.cancel(true);
			CallJSONAlerts = null;
		}
    	super.onPause();
    }

	/**
	 * Starts the refresh chain with an alertlist request for all cameras. When that request
	 * finishes, CallJSONAlerts starts a GetCameras pass; the session put here is put again in
	 * doInBackground.
	 */
	private void loadData() {
		JSONObject request = new JSONObject();
		
		try {
			request.put("cmd", "alertlist");
			request.put("session", application.getCurrentSession());
			request.put("camera", "index");
			request.put("view", "all");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Replaces any earlier alerts task in the field without cancelling it.
		CallJSONAlerts = new CallJSONAlerts();
		try {
			// From Honeycomb onward, execute() runs tasks one at a time on a shared serial
			// executor, so the thread pool lets these requests run alongside other AsyncTasks.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				CallJSONAlerts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
			else
				CallJSONAlerts.execute(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
    public void onResume() {
        super.onResume();
        backgroundFlag = true;
    	if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null)
    		((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
		((BlueIrisActivity) getActivity()).changeTitle("Camera List", false);

        
        // The application-wide filter overrides the field's value, so the search survives leaving
        // and re-entering the list.
        if(application.getCurrentCameraFilter()!=null) {
        	mSearchQuery = application.getCurrentCameraFilter();
        }

		if (((BlueIrisActivity) getActivity()).isTwoPane()) {
			((BlueIrisActivity) getActivity()).toggleHideButton(true);
		}
        
        // For any query other than "derka", openSearchBar sets the field's text. That fires the
        // watcher, which calls loadData before the call below does.
        openSearchBar(mSearchQuery);

        // Handler used to schedule the periodic camera list refresh
        fiveSecondHandler = new Handler();
    	
    	
    	loadData();
    }
    
    /**
     * Item ids 1 and 2 match the refresh and reset cases in onOptionsItemSelected, and reset is
     * added only when the admin flag is set.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
        MenuItem myItem = menu.add(0, 1, 1, getString(R.string.refresh));
        MenuItemCompat.setShowAsAction(myItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        if (application.getAdminFlag()) {
        	MenuItem myItem2 = menu.add(0, 2, 2, getString(R.string.reset));
        	MenuItemCompat.setShowAsAction(myItem2, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        }
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		// Toggles the search bar; passing "derka" opens it without putting any text in the field.
		case 0:
            if (mSearchOpened) {
                closeSearchBar();
            } else {
                openSearchBar("derka");
            }

            result = true;
            break;
		// Refresh shows the loading views and hides the cards until the next pass's onPostExecute
		// swaps them back. It also drops the scheduled pass.
		case 1:
			LinearLayout mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
			TextView mText = (TextView) theView.findViewById(R.id.LoadingText);
			mText.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.VISIBLE);
			mCardView.setVisibility(View.GONE);
    		if (fiveSecondHandler != null)
    			fiveSecondHandler.removeCallbacksAndMessages(null);
			backgroundFlag = true;
			
			// Reloads only if a pass has started since the last pause. Cached cards are kept and
			// updated by the new pass rather than rebuilt.
			if (GetCameras != null) {
				application.clearGroups();
				loadData();
			}

			result = true;
			break;
		case 2:
			// Reset asks for confirmation first, and the dialog's yes button starts the reset
			// pass.
			areYouSureDialog(0);
			result = true;
			break;
		// The home button opens or closes the sliding menu only when sliding is enabled.
		case android.R.id.home:
			if (((SlidingFragmentActivity) getActivity()).getSlidingMenu().isSlidingEnabled())
				((SlidingFragmentActivity) getActivity()).toggle();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

    private void closeSearchBar() {
    	try {
            // Clearing non-empty text fires the watcher, which empties the cards and reloads the
            // list unfiltered.
            if (!mSearchEt.getText().toString().equals("")) {
                mSearchQuery = "";
                mSearchEt.setText(mSearchQuery);
            }

            ((BlueIrisActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false); // disable a custom view inside the actionbar
            mSearchOpened = false;

            InputMethodManager inputManager = (InputMethodManager) ((BlueIrisActivity) getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the card view's window token, so this does not depend on which view has focus.
            // Any failure is printed and ignored.
            inputManager.hideSoftInputFromWindow(mCardView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}

	/**
	 * queryText goes into the field unless it is "derka", in which case the field keeps its
	 * current text.
	 */
	private void openSearchBar(String queryText) {
		// Two-pane layouts use the inline search field, otherwise a custom view on the action bar.

        if (((BlueIrisActivity) getActivity()).isTwoPane()) {
            LinearLayout layout = (LinearLayout) theView.findViewById(R.id.input_layout);
            layout.setVisibility(View.VISIBLE);

            mSearchEt = (EditText) theView.findViewById(R.id.etSearch);


            // The cancel button clears the field, and through the watcher this reloads the list
            // unfiltered. It also stores the empty filter so the filter is not restored on the
            // next resume.
            ImageButton cancelButton = (ImageButton) theView.findViewById(R.id.CancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        if (!mSearchEt.getText().toString().equals("")) {
                            mSearchQuery = "";
                            mSearchEt.setText(mSearchQuery);
                            application.setCurrentCameraFilter(mSearchQuery);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        } else {
            // In single-pane mode the search field lives in a custom view on the action bar,
            // inflated from search_bar each time this runs.
            final ActionBar actionBar = ((BlueIrisActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.search_bar);

            mSearchEt = (EditText) actionBar.getCustomView().findViewById(R.id.etSearch);

        }

        // Keeps exactly one watcher per field. Without the removal, the reused two-pane field
        // would reload the list once per attached watcher on every keystroke.
        if (mSearchWatcher != null)
            mSearchEt.removeTextChangedListener(mSearchWatcher);
        mSearchEt.addTextChangedListener(mSearchWatcher = new TextWatcher() {
		    public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
		    	// Every keystroke discards all cards, groups and cached entries, cancels the
		    	// running pass and restarts the whole chain, so the next pass rebuilds the list
		    	// under the new query. Queries other than empty and "derka" are stored as the
		    	// application filter for the next resume.
		    	mSearchQuery = cs.toString();
		    	if (!mSearchQuery.equals("") && !mSearchQuery.equals("derka")) {
		    		application.setCurrentCameraFilter(mSearchQuery);
		    	}
				application.clearGroups();
				mCardView.clearCards();
				addedcards.clear();
				if (GetCameras != null)
					GetCameras.cancel(true);
				loadData();
		    }
		    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
		    public void afterTextChanged(Editable arg0) {
		    	if (releaseFocus) {
		    		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		        	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        	mCardView.requestFocus();
		        	releaseFocus = false;
		    	}
		    	
		}});
        // Setting the text after the watcher is attached makes it trigger a reload with that
        // query.
        if (!queryText.equals("derka")) {
        	mSearchEt.setText(queryText);
        }
        
        if (!((BlueIrisActivity) getActivity()).isTwoPane()) {
            mSearchEt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A tap counts as hitting the clear icon when its raw x lies within
                            // the right compound drawable's width of the field's right edge. With
                            // a right edge of 1000 and a 60-pixel icon, any x of 940 or more
                            // counts. With no right drawable the array slot is null, the exception
                            // is swallowed and the touch is passed on.
                            if (event.getRawX() >= (mSearchEt.getRight() - mSearchEt.getCompoundDrawables()[2].getBounds().width())) {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                if (!mSearchEt.getText().toString().equals("")) {
                                    mSearchQuery = "";
                                    mSearchEt.setText(mSearchQuery);
                                    application.setCurrentCameraFilter(mSearchQuery);
                                }
                                // Reopens the bar with the sentinel, so the emptied field keeps no
                                // text.
                                openSearchBar("derka");

                                return true;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Returning false lets the field handle ordinary taps itself.
                    return false;
                }
            });
        }

        mSearchOpened = true;
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   // Stores the current query under SEARCH_QUERY in the saved state.
	   outState.putString("SEARCH_QUERY", mSearchQuery);
	}

    private void areYouSureDialog(int number) {
		try {
			Dialog net_error = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.are_you_sure_title))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				    		// The yes button drops pending refreshes and starts a pass with
				    		// "reset", which adds reset true to the camlist request.
				    		if (fiveSecondHandler != null)
				    			fiveSecondHandler.removeCallbacksAndMessages(null);
							// As elsewhere, nothing starts unless a pass has run since the last
							// pause.
							if (GetCameras != null) {
								GetCameras.cancel(true);
								GetCameras = new GetCameras();
								try {
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
										GetCameras.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "reset");
									else
										GetCameras.execute("reset");
								} catch (Exception ex1) {
									ex1.printStackTrace();
								}
							}

						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setMessage(getString(R.string.are_you_sure_body_camera)).create();

			net_error.show();
		} catch (Exception ex1) {
		}

    }
	
    @Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		
	     // Both listeners come from the host activity and are handed to every new card. A host
	     // lacking either interface fails here, at attach time.
	     try {
	    	 cameraSelectedListener = (OnCameraSelectedListener) activity;
	    	 alertSelectedListener = (OnAlertSelectedListener) activity;
	     } catch (ClassCastException e) {
	         throw new ClassCastException(activity.toString() + " must implement OnStoredSelectedListener");
	     }
	}

    // Container Activity must implement this interface
    public interface OnCameraSelectedListener {
        public void onCameraSelected(Bundle message);
    }

    // Container Activity must implement this interface
    public interface OnAlertSelectedListener {
        public void onAlertSelected(Bundle message);
    }
    
	/**
	 * One refresh of the camera list. The background part fetches camlist and updates cards and
	 * the application's camera store; the UI part may open a preview, replaces the loading views
	 * with the cards and schedules the next pass. The argument "reset" adds reset true to the
	 * request, and any other value, such as "dont", does not.
	 */
	private class GetCameras extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			String reason = null; // null = good reason
			// A stored default camera is read only when default_activity is 4, and it then
			// replaces the first shown entry as firstObject.
			int default_activity = app_preferences.getInt("default_activity", 0);
			// At level 1 or more, cameras flagged hidden are skipped; at 2 or more, cameras that
			// are not enabled are skipped too. Groups are never skipped by this setting.
			int hide_cams = app_preferences.getInt("hide_cameras", 0);
			String default_camera = "";
    		if (default_activity == 4)
    			default_camera = app_preferences.getString("default_activity_camera", "");
			
			// Connect to the server and get JSON
			JSONObject request = new JSONObject();
			Boolean firstCard = true;
			try {
				request.put("cmd", "camlist");
				request.put("session", application.getCurrentSession());
				if (args[0].equals("reset")) {
					request.put("reset", true);
				}
				
				if(BlueIris.DEBUG_JSON) Log.d("V1", "get cameras update call=" + request.toString());
				
				// A null response, or one without data, leaves reason null, so such a pass still
				// counts as good and schedules the next refresh normally.
				JSONObject response = application.connectJSON(request);

				if (response != null && response.has("data")) {
					if(BlueIris.DEBUG_JSON) Log.d("V1", "get cameras update response=" + response.toString());
					// Add or update in deck of cards
					JSONArray cameraList = response.getJSONArray("data");
					for (int i = 0; i < cameraList.length(); i++) {
						JSONObject cameraJson = cameraList.getJSONObject(i);
						String title = cameraJson.getString("optionDisplay");
						boolean bgroup = false;
						boolean bhidden = false;
						boolean benabled = false;
						boolean skipMe = false;
						if (cameraJson.has("hidden"))
							bhidden = cameraJson.getBoolean("hidden");
						if (cameraJson.has("isEnabled"))
							benabled = cameraJson.getBoolean("isEnabled");
						String name = cameraJson.getString("optionDisplay");
						// Entries whose display name starts with "+" count as groups here. An
						// empty name throws, which ends the whole pass with reason "json".
						if (name.substring(0, 1).equals("+"))
							bgroup = true;
						
						// For example, with hide_cams at 2, a camera whose isEnabled is false is
						// skipped even if it is not hidden; a missing isEnabled key counts as
						// false.
						if (!bgroup) {
							if (hide_cams >= 1) {
								if (bhidden)
									skipMe = true;
							}
							if (hide_cams >= 2) {
								if (!benabled)
									skipMe = true;
							}
						}

						// Skip any entries with @ in their value or that don't match the search query
						if (!skipMe && !cameraJson.getString("optionValue").contains("@") && (mSearchQuery.equals("") || mSearchQuery.equals("derka") || cameraJson.getString("optionDisplay").toLowerCase().contains(mSearchQuery.toLowerCase()))) { 
							// Search matching is a case-insensitive substring test on the display
							// name, so "door" matches "Front Door". Entries already cached are
							// updated in place instead of getting a new card.
							MyCameraCard cameraStatus = addedcards.get(cameraJson.getString("optionValue"));
							if (cameraStatus == null) {
								final MyCameraCard cameraStatusNew = new MyCameraCard(application, cameraJson, cameraSelectedListener, alertSelectedListener);
								
								// The first entry passing the filters becomes the preview
								// candidate unless the default camera appears later in the list.
								if (firstCard) {
									firstObject = cameraJson;
									firstCard = false;
								}
								if (!default_camera.equals("") && default_camera.equals(cameraJson.getString("optionValue"))) {
									firstObject = cameraJson;
								}
								
								// Cards can only be added on the UI thread. When detached, the
								// card is still cached in addedcards but never shown. Only the
								// pass that caches the card first shows it, and only while a new
								// search has not cleared it from the cache.
								final String key = cameraJson.getString("optionValue");
								boolean cached;
								// Synchronizing on the wrapper map uses the same lock as the map's
								// own methods, so the check and the put form one step against
								// another pass or the watcher's clear.
								synchronized (addedcards) {
									cached = addedcards.containsKey(key);
									if (!cached)
										addedcards.put(key, cameraStatusNew);
								}
								if (!cached && getActivity() != null) {
	    		    				getActivity().runOnUiThread(new Runnable() {
		    							@Override
		    							public void run() {
		    								if (addedcards.get(key) == cameraStatusNew)
		    									mCardView.addCard(cameraStatusNew, title);
		    							}
	    		    				});
								}
							} else {
								if (firstCard) {
									firstObject = cameraJson;
									firstCard = false;
								}
								if (!default_camera.equals("") && default_camera.equals(cameraJson.getString("optionValue"))) {
									firstObject = cameraJson;
								}
								
								cameraStatus.updateCard(cameraJson);
							}

							// Only entries passing the filters are written to the application
							// store. Non-group entries are added, or replaced at their stored
							// index. Groups are added only when unknown, and each newly added
							// group becomes the current multi group, so the last new one in the
							// list wins.
							if (!cameraJson.has("group")) {
								if (application.getCamera(cameraJson.getString("optionValue")) == null) {
									application.addSavedCamera(cameraJson);
								} else { // Update camera
									// Carry over the locally stored audio flag.
									JSONObject myCamera = application.getCamera(cameraJson.getString("optionValue"));
									if (myCamera.has("audioFlag"))
										cameraJson.put("audioFlag", myCamera.getInt("audioFlag"));
									int j = application.getCameraNumber(cameraJson.getString("optionValue"));
									application.replaceSavedCamera(cameraJson, j);
								}
							} else {
								if (application.getGroup(cameraJson.getString("optionValue")) == null) {
									application.setCurrentMultiGroup(cameraJson.getString("optionValue"));
									application.addGroup(cameraJson);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception, such as a key missing from an entry, stops processing of the rest
				// of the list and marks the pass "json".
				e.printStackTrace();
				reason = "json";
			}
			return reason;
		}

		@Override
		protected void onPostExecute(String reason) {
			// The cards queued by runOnUiThread were posted to the main thread before this result,
			// so they are already added when refresh runs.
			mCardView.refresh();

			int default_activity = app_preferences.getInt("default_activity", 0);
			boolean from_login = app_preferences.getBoolean("fromLogin", false);
			
			BlueIrisActivity bia = (BlueIrisActivity) getActivity();
			// A preview opens in two cases: after login when default_activity is 3 or 4 and a
			// candidate exists, or in two-pane mode until the default camera has been loaded.
			// fromLogin is cleared so the login case fires once per login.
			if ((firstObject != null && (default_activity == 3 || default_activity == 4) && from_login) || (bia != null && bia.isTwoPane() && !application.getDefaultCameraLoaded())) {
				editor.putBoolean("fromLogin", false);
	    		editor.commit();
				
				Fragment newContent = new CameraPreviewFragment();
				Bundle args = new Bundle();
				try {
					// Red and blue are swapped when building the Android color. For example,
					// 0x0000FF gives a red part of 0 and a blue part of 255, and Color.rgb(255, 0,
					// 0) yields opaque red.
					if (firstObject.has("color")) {
						int redPart = Color.red(firstObject.getInt("color"));
						int greenPart = Color.green(firstObject.getInt("color"));
						int bluePart = Color.blue(firstObject.getInt("color"));
						int cameraColor = Color.rgb(bluePart, greenPart, redPart);
		
						args.putInt("cameraColor", cameraColor);
					}
					args.putString("camera", firstObject.getString("optionValue"));
					args.putString("cameraName", firstObject.getString("optionDisplay"));
					
					if (firstObject.has("audio"))
						args.putBoolean("audio", firstObject.getBoolean("audio"));
					if (firstObject.has("ptz"))
						args.putBoolean("ptz", firstObject.getBoolean("ptz"));
					if (firstObject.has("isEnabled"))
						args.putBoolean("enabled", firstObject.getBoolean("isEnabled"));
					if (firstObject.has("isOnline"))
						args.putBoolean("online", firstObject.getBoolean("isOnline"));
					

					// Groups always show grey, replacing any color set above.
					if (firstObject.has("group")) {
						args.putBoolean("multi", true);
						args.putInt("cameraColor", 0xFFA3A3A3);
					} else {
						args.putBoolean("multi", false);
					}
					
					if (firstObject.has("error"))
						args.putString("error", firstObject.getString("error"));
		
					newContent.setArguments(args);
					
					if (bia != null) {
						// In two-pane mode the preview goes to the right pane and the default
						// camera is marked as loaded, so later passes skip this branch unless the
						// login case applies.
						if (bia.isTwoPane() && !application.getDefaultCameraLoaded()) {
							bia.switchContent_Right(newContent, false, 1, "camera_preview_right");
							application.setDefaultCameraLoaded(true);
						} else
							bia.switchContent(newContent, true, 1, "camera_preview");
					}
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			} 
			

			// Undoes the loading state set by the refresh item now that a pass has finished.
			if (mCardView.getVisibility() == View.GONE) {
				LinearLayout mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
				TextView mText = (TextView) theView.findViewById(R.id.LoadingText);
				mText.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mCardView.setVisibility(View.VISIBLE);
			}
				
			// The next pass starts five seconds after this one ends, so this chain does not
			// overlap itself. The runnable does nothing if onPause has nulled GetCameras.
			if (!isCancelled()) {
				if (backgroundFlag) {
					if (fiveSecondHandler != null)
						fiveSecondHandler.postDelayed(new Runnable() {
							public void run() {
			    				if (GetCameras != null) {
			    					GetCameras = new GetCameras();
				    				try {
				    					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				    						GetCameras.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "dont");
				    					else
				    						GetCameras.execute("dont");
				    				} catch (Exception ex1) {
				    					ex1.printStackTrace();
				    				}
								}
			    			}
					}, 5000); // 5 seconds
				} else {
					// Server connection error, try again in 5 seconds...
					if (reason != null) {
						if (reason.equals("json")) {
							if (getActivity() != null) {
								if (getActivity() instanceof BlueIrisActivity) {
					    			if (fiveSecondHandler != null)
					    				fiveSecondHandler.postDelayed(new Runnable() {
					    					public void run() {
									    		if (GetCameras != null)
									    			loadData();
					    					}
					    				}, 5000); // 5 seconds
								}
				    		}
						}
					}

				}
			}
		}
	}
	
	/**
	 * Fetches the alert list and stores it when a response arrives. It then always starts a
	 * GetCameras pass, even when the alerts request returned nothing.
	 */
	private class CallJSONAlerts extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				// Puts the session current at run time, overwriting the one put by loadData.
				args[0].put("session", application.getCurrentSession());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			return application.connectJSON(args[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				application.setAllAlerts(result);
			}
			
			// Replacing the field does not cancel a pass that is already running.
			GetCameras = new GetCameras();
			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					GetCameras.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "dont");
				else
					GetCameras.execute("dont");
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}

	}
	
	/**
	 * Fetches all clips with the given request and stores them in the application when a response
	 * arrives.
	 */
	private class CallJSONClips extends AsyncTask<JSONObject, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(JSONObject... args) {
			try {
				args[0].put("session", application.getCurrentSession());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			JSONObject response = application.connectJSON(args[0]);

			try {
				// Logging a null response throws; the exception is caught and leaves the result
				// null, so nothing is stored.
				Log.d("V1", "get all clips response=" + response.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				response = null;
			}
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				application.setAllClips(result);
			}
		}

	}

	/**
	 * These fields share their class names. Java reads the name as the field in expressions such
	 * as GetCameras.cancel, and as the class after new.
	 */
	private CallJSONAlerts CallJSONAlerts;
	private CallJSONClips CallJSONClips;
	/**
	 * A null value marks the fragment as paused: scheduled refreshes, the refresh item and the
	 * reset dialog all check it before starting work.
	 */
	private GetCameras GetCameras;
}
