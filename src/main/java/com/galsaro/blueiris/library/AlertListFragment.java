/*
 * Shows the server's alert list, or its flagged clips, as cards that the user can open, flag,
 * delete or clear. setUpData builds a JSON command and runs it on the CallJSON background task,
 * whose onPostExecute hands the reply to setUpView; setUpView rebuilds the cards with a new-alerts
 * section above the full time-ordered list. Clicks go to theClicker, which plays mp4 clips in an
 * external player or opens a camera preview in this pane or the right pane. Long clicks send a
 * flag update through CallJSON2, and swipes pass through areYouSureDialog before a delete. The
 * CallJSON field and the net_error dialog are shared by these paths, and onPause cancels the one
 * and dismisses the other.
 */
package com.galsaro.blueiris.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;
import com.fima.cardsui.views.CardUI;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertListFragment extends BaseFragment {
    /**
     * The current list or delete request; each new request replaces it, and it is cancelled before
     * a menu reload and in onPause so a stale reply does not rebuild the cards.
     */
    private CallJSON CallJSON;
    /**
     * Alert count from the last status reply seen by runMe; it is -1 before any, so the first
     * count received (0 or more) always triggers a reload.
     */
    private int statusAlerts = -1;
    /**
     * True while the flagged clip view is shown instead of the full alert list; menu item 17 flips
     * it.
     */
    private boolean flagged = false;
    private CardUI mCardView;
    private View theView;
    /**
     * Whichever confirmation dialog was shown last; kept so onPause can dismiss it and a swipe
     * does not open a second one on top.
     */
    Dialog net_error;
    int clipListHash;
    private OnAlertSelectedListener alertSelectedListener;
    /**
     * Long camera name taken from the arguments; setUpView opens that camera's first alert once
     * and then sets this back to null.
     */
    String alertNotifyCamera = null;

    /**
     * Made once per view and passed to every card, so all cards share one downloader.
     */
    private DrawableBackgroundDownloader drawableDownloader;

    /**
     * Scratch list filled during one setUpView pass with the cards that have new alerts, and
     * emptied at the end of that pass.
     */
    ArrayList<MyAlertCard> myCards = new ArrayList<MyAlertCard>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(mCardView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in theView so the progress and loading views can be found
        // again when switching between loading and cards.
        View thaView = inflater.inflate(R.layout.activity_camera_list, null);
        theView = thaView;

        if (((BlueIrisActivity) getActivity()).isTwoPane()) {
            // Hide input layout (where the refresh and theme button are)
            LinearLayout lay = (LinearLayout) thaView.findViewById(R.id.input_layout);
            lay.setVisibility(View.GONE);
        }

        // Arguments are optional; without them alertNotifyCamera stays null and no alert is opened
        // on load.
        Bundle extras = getArguments();
        if (extras != null) {
            alertNotifyCamera = extras.getString("alertNotifyCamera");
        }

        // Cardview
        mCardView = (CardUI) thaView.findViewById(R.id.cardsview);
        // Non-admins can never swipe, which closes the swipe-to-delete path to them; admins can
        // turn swiping off with the enable_delete preference, which defaults to on.
        if (application.getAdminFlag() == false) {
            mCardView.setSwipeable(false); // Can't swipe if not admin
        } else {
            // only enable delete if users preference.
            mCardView.setSwipeable(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("enable_delete", true));
        }

        // Pass drawable downloader object to cards
        drawableDownloader = new DrawableBackgroundDownloader();

        if (getActivity() instanceof BlueIrisActivity) {
            BlueIrisActivity bia = (BlueIrisActivity) getActivity();

            // Load the right pane if it isn't showing yet
            if (bia.isTwoPane() && bia.isTwoPaneVisible() == false) {
                // The right pane starts as a CameraPreviewFragment tagged camera_preview_right,
                // the tag theClicker later looks up to choose between updating it and creating it.
                Bundle args = new Bundle();
                CameraPreviewFragment mFrag_Right = new CameraPreviewFragment();
                args.putBoolean("loadTwoPaneAlert", true);
                mFrag_Right.setArguments(args);
                String myTag_Right = "camera_preview_right";
                bia.switchContent_Right(mFrag_Right, false, 1, myTag_Right);
            }

            bia.showMenu();
        }

        // Add the menu items
        setHasOptionsMenu(true);

        return thaView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public interface OnAlertSelectedListener {
        public void onAlertSelected(Bundle args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            // The cast fails unless the activity implements OnAlertSelectedListener, which
            // theClicker needs in two-pane mode; the rethrow adds the activity's name to the
            // message.
            alertSelectedListener = (OnAlertSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStoredSelectedListener");
        }
    }

    /**
     * Opens one alert: mp4 paths go to an external video player, and anything else opens a
     * CameraPreviewFragment with the alert's details. index is the alert's position in the
     * server's data array. Any JSON, encoding or launch failure is printed and the click then does
     * nothing.
     */
    private void theClicker(int index, JSONObject myObject) {
        Log.d("V1", "in the clicker");
        try {
            if (myObject.getString("path").endsWith(".mp4")) {
                ((BlueIrisActivity) getActivity()).setPauseLogoutFlag(false); //turn off timeout so that we allow playing mp4
                String newVideoPath = myObject.getString("path");
                String URL;

                // The path is URL-encoded as one token, so a path like a b.mp4 becomes a+b.mp4 and
                // any slash becomes %2F; the session id goes in the query string so the player's
                // request carries it.
                URL = application.getHTTPProtocol() + application.getCurrentIP() + "/clips/" + URLEncoder.encode(newVideoPath, "UTF-8") + "?session=" + application.getCurrentSession();

                // Playback is left to whichever installed app handles video/mp4 for this URL; if
                // none does, startActivity throws and the catch below takes it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(URL), "video/mp4");
                startActivity(intent);
            } else {
                Fragment newContent;
                newContent = new CameraPreviewFragment();
                int cameraColor;
                Bundle args = new Bundle();

                BlueIrisActivity bia = ((BlueIrisActivity) getActivity());

                // The server's color is read with red and blue swapped. A value of 255 (0x0000FF)
                // gives red 0, green 0 and blue 255, and Color.rgb(255, 0, 0) yields opaque red
                // 0xFFFF0000; the unswapped value is also passed on as cameracolor_TwoPane.
                int redPart = Color.red(myObject.getInt("color"));
                int greenPart = Color.green(myObject.getInt("color"));
                int bluePart = Color.blue(myObject.getInt("color"));
                cameraColor = Color.rgb(bluePart, greenPart, redPart);

                // The path fills both cameraPath and cameraJpeg.
                args.putString("camera", myObject.getString("camera"));
                args.putString("cameraPath", myObject.getString("path"));
                args.putString("cameraJpeg", myObject.getString("path"));
                args.putString("cameraDate", myObject.getString("date"));

                // clip and offset are optional in a reply entry, so their keys are put only when
                // present.
                if (myObject.has("clip"))
                    args.putString("cameraClip", myObject.getString("clip"));

                args.putInt("cameraColor", cameraColor);
                args.putInt("cameracolor_TwoPane", myObject.getInt("color"));

                args.putString("type", "alerts");

                if ( myObject.has("offset") )
                    args.putInt("offset", myObject.getInt("offset"));

                args.putBoolean("enabled", true);
                args.putBoolean("fromAlertList", true);
                // Position of the alert in the data array, as captured when its card was built.
                args.putInt("alertNumber", index);

                if (bia.isTwoPane())
                    args.putBoolean("loadTwoPaneAlert", true);

                newContent.setArguments(args);

                // In two-pane mode an existing right preview is updated in place by the activity
                // through the listener; if none exists yet, the new fragment goes into the right
                // pane with that same tag.
                if (bia.isTwoPane()) {
                    CameraPreviewFragment camera_preview = (CameraPreviewFragment) bia.getSupportFragmentManager().findFragmentByTag("camera_preview_right");
                    if (camera_preview != null)
                        alertSelectedListener.onAlertSelected(args);
                    else {
                        bia.switchContent_Right(newContent, false,1, "camera_preview_right");
                    }
                } else {
                    // In single-pane mode the alert list is hidden rather than replaced, and the
                    // preview is shown with tag camera_preview.
                    AlertListFragment alert_list = (AlertListFragment) bia.getSupportFragmentManager().findFragmentByTag("alert_list");
                    bia.switchContent_Hide(alert_list, newContent, true,1, "camera_preview");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds all cards from a list reply; a null reply, or one without data, leaves the cards as
     * they are. In every case the loading views are then hidden and the cards shown, if they were
     * hidden.
     */
    public void setUpView(JSONObject result) {
        if (result != null) {
            // Load Alert data
            try {
                if (result != null && result.has("data")) {
                    JSONArray clipList = result.getJSONArray("data");

                    // Existing cards are cleared first, so each reply replaces the whole list
                    // rather than adding to it.
                    mCardView.clearCards();
                    mCardView.refresh();

                    for (int i = 0; i < clipList.length(); i++) {
                        JSONObject jObjectX = clipList.getJSONObject(i);

                        // Each entry becomes one card, added in the order the server sent them.
                        MyAlertCard cameraStatus = new MyAlertCard(application, jObjectX, drawableDownloader, mCardView);

                        mCardView.addCard(cameraStatus);

                        // The notified alert is opened once; the loop goes on, so the entries
                        // after it are added and this card gets its listeners too.
                        if (alertNotifyCamera != null) {
                            // If we're just arriving here from an alert notification,
                            // open it right away
                            if (alertNotifyCamera.equals(getCameraLongName(jObjectX.getString("camera")))) {
                                // Cleared before theClicker runs, so later entries from the same
                                // camera, and later reloads, do not open again.
                                alertNotifyCamera = null;
                                theClicker(i, jObjectX);
                            }
                        }

                        // The listener keeps this entry's index and JSON, so a click opens exactly
                        // the alert this card was built from.
                        MyLovelyOnClickListener olcl = new MyLovelyOnClickListener(i, jObjectX);

                        cameraStatus.setOnClickListener(olcl);

                        // Only can select items if admin
                        if (application.getAdminFlag() == true) {
                            // A long click toggles the alert's flag, so like swiping it is wired
                            // only for admins.
                            MyLovelyOnLongClickListener lli = new MyLovelyOnLongClickListener(cameraStatus);
                            cameraStatus.setOnLongClickListener(lli);
                        }

                        // Add a listener to the card
                        cameraStatus.setOnCardSwipedListener(new OnSwipey(jObjectX.getString("path")));

                        // If card has new alerts, also show it in the new alerts section
                        if (jObjectX.has("newalerts")) {
                            // Any newalerts value other than the string 0 also puts the card in
                            // the new section, so that same card object appears twice in the view.
                            if (!jObjectX.getString("newalerts").equals("0")) {
                                myCards.add(cameraStatus);
                            }
                        }
                    }
                    // Add Alerts header
                    Card header2 = new MyCardHeader(getString(R.string.all_by_time));
                    // Cards are pushed to the front in reverse, so the final order is the
                    // new-by-camera header, the new cards in server order, the all-by-time header,
                    // then every card. For data [A newalerts 2, B newalerts 0, C newalerts 1] that
                    // gives header, A, C, header, A, B, C.
                    mCardView.addCardToFront(header2);

                    // Add New Card by camera
                    for (int i = myCards.size() - 1; i >= 0; i--) {
                        mCardView.addCardToFront(myCards.get(i));
                    }
                    // Add New Alerts by camera header
                    Card header = new MyCardHeader(getString(R.string.new_by_camera));
                    mCardView.addCardToFront(header);
                    // Emptied so the next reply starts a fresh new-alerts section.
                    myCards.clear();

                    clipListHash = result.toString().hashCode();
                }

                mCardView.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The card view is hidden only while a reload started from the menu or the delete dialog
        // is pending, so this ends that loading state.
        if (mCardView.getVisibility() == View.GONE) {
            // Hide progress bar
            LinearLayout mProgress;
            mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
            TextView mText;
            mText = (TextView) theView.findViewById(R.id.LoadingText);
            mText.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);

            // Show card view
            mCardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the alert list, or the flagged clip list when flagged is set, and runs it on
     * CallJSON so the reply reaches setUpView. With resetFlag true it also sends reset 1 and
     * empties the cards at once; the clear-all confirmation uses this.
     */
    void setUpData(Boolean resetFlag) {
        Date parsedDate = null;
        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);

            String date = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + cal.get(Calendar.YEAR);
            parsedDate = new SimpleDateFormat("MM/dd/yyyy").parse(date);
        } catch (ParseException e) {
        }

        @SuppressWarnings("unused")
        long timeSeconds = parsedDate.getTime() / 1000;

        JSONObject request = new JSONObject();
        try {
            // The menu item's title names the other view, so tapping it always offers a switch:
            // the alerts title while flagged clips are shown, the flagged title otherwise.
            if (flagged) {
                request.put("cmd", "cliplist");
                request.put("view", "flagged");
                myItem.setTitle(getString(R.string.alerts2));
            } else {
                request.put("cmd", "alertlist");
                request.put("view", "all");
                if (myItem != null)
                    myItem.setTitle(getString(R.string.flagged));
            }
            request.put("session", application.getCurrentSession());
            request.put("camera", "index");

            if (resetFlag == true) {
                request.put("reset", 1);
                mCardView.clearCards();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new task is made each time because an AsyncTask can run only once; the field then
        // points at it so it can be cancelled.
        CallJSON = new CallJSON();
        try {
            // From Honeycomb on, AsyncTask runs tasks one at a time by default; the thread pool
            // executor lets this request run alongside other tasks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            else {
                CallJSON.execute(request);
            }
        } catch (Exception e) {}
    }

    /**
     * Menu item 17, kept so setUpData can retitle it when the view switches.
     */
    MenuItem myItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The first title follows the same rule setUpData uses: it names the view not currently
        // shown.
        if (flagged) {
            myItem = menu.add(0, 17, 0, getString(R.string.alerts2));
            MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            myItem = menu.add(0, 17, 0, getString(R.string.flagged));
            MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        if (application.getAdminFlag() == true) {
            // This local shadows the field, so the field still points at item 17; clear all is
            // offered only to admins.
            MenuItem myItem = menu.add(0, 18, 1, getString(R.string.clear_all));
            MenuItemCompat.setShowAsAction(myItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Switches between the full list and the flagged clips. It shows the loading views and
            // cancels any pending request so that request's reply cannot overwrite the new view;
            // only then does it flip flagged and reload.
            case 17:
                /* Flagged / Refresh */

                // Show progress bar
                LinearLayout mProgress;
                mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
                TextView mText;
                mText = (TextView) theView.findViewById(R.id.LoadingText);
                mText.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);

                // Hide card view
                mCardView.setVisibility(View.GONE);

                if (CallJSON != null)
                    CallJSON.cancel(true);

                flagged = !flagged;

                setUpData(false);
                break;
            // Clear all runs only after the user confirms; the yes button calls setUpData(true).
            case 18:
                /* Are you sure dialog for clearing all alerts */
                areYouSureDialog(0, null);
                break;
            case android.R.id.home:
                // The home button opens or closes the sliding menu only while sliding is enabled;
                // otherwise it is still consumed and does nothing.
                if ( ((SlidingFragmentActivity) getActivity()).getSlidingMenu().isSlidingEnabled())
                    ((SlidingFragmentActivity) getActivity()).toggle();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * type 0 asks before clearing all alerts; any other type asks before deleting the alert at
     * path. Both keep their dialog in net_error.
     */
    private void areYouSureDialog(int type, final String path) {
        if (type == 0) {
            // areYouSureDialog for clearing all alerts
            try {
                // If building or showing the dialog throws, nothing is shown and no request is
                // sent.
                net_error = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.are_you_sure_title)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setUpData(true);
                            }
                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setMessage(getString(R.string.are_you_sure_body_alert)).create();
                net_error.show();
            } catch (Exception e) {
            }
        } else {
            // areYouSureDialog for swiping, get dont ask preference
            final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = app_preferences.edit();
            // confirm_delete defaults to true, so the dialog shows until the user ticks don't ask;
            // after that, swipes go straight to the delete request in the else branch.
            if (app_preferences.getBoolean("confirm_delete", true) == true) {
                View checkBoxView = View.inflate(getActivity(), R.layout.checkbox_dialog, null);
                CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is written as soon as the box changes, before either
                        // button is pressed, so ticking it and then pressing No still stops later
                        // prompts.
                        editor.putBoolean("confirm_delete", !isChecked);
                        editor.commit();
                    }
                });
                checkBox.setText(getString(R.string.dont_ask));

                // The dialog cannot be cancelled, so it closes only through Yes or No, and one of
                // the two outcomes below always follows the swipe.
                net_error = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.are_you_sure_title)).setView(checkBoxView).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The delete request names the swiped alert by its path; its reply
                                // goes through CallJSON like a list reply, so onPostExecute passes
                                // it to setUpView.
                                JSONObject request = new JSONObject();
                                try {
                                    request.put("cmd", "delalert");
                                    request.put("session", application.getCurrentSession());
                                    request.put("path", path);
                                } catch (Exception e) {
                                }

                                CallJSON = new CallJSON();
                                try {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                                    else {
                                        CallJSON.execute(request);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No reloads the whole list from the server, showing the loading
                                // views meanwhile and cancelling any pending request first.
                                dialog.dismiss();

                                LinearLayout mProgress;
                                mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
                                TextView mText;
                                mText = (TextView) theView.findViewById(R.id.LoadingText);
                                mText.setVisibility(View.VISIBLE);
                                mProgress.setVisibility(View.VISIBLE);

                                // Hide card view
                                mCardView.setVisibility(View.GONE);

                                if (CallJSON != null)
                                    CallJSON.cancel(true);

                                setUpData(false);
                            }
                        }).setMessage(getString(R.string.are_you_sure_body_delete_alert)).create();
                net_error.show();
            } else {
                // Same delete request as the Yes button, sent without asking.
                JSONObject request = new JSONObject();
                try {
                    request.put("cmd", "delalert");
                    request.put("session", application.getCurrentSession());
                    request.put("path", path);
                } catch (Exception e) {
                }

                CallJSON = new CallJSON();
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                    else {
                        CallJSON.execute(request);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task does not run onPostExecute, so no reply touches the views while paused;
        // the dialog is dismissed so it is not left open.
        if (CallJSON != null) {
            CallJSON.cancel(true);
        }

        if (net_error != null && net_error.isShowing())
            net_error.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the app's background color to the action bar each time the fragment resumes.
        if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
            ColorDrawable colorDrawable = new ColorDrawable(application.getBackgroundColor());
            ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }

        if ((( BlueIrisActivity ) getActivity()).isTwoPane() == true )
            (( BlueIrisActivity ) getActivity()).toggleHideButton(true);

        ((BlueIrisActivity) getActivity()).changeTitle("Alert List", false);
        // Resetting the count to -1 means the next runMe call reloads whatever count it reports,
        // on top of the direct load on the next line.
        statusAlerts = -1;
        setUpData(false);
    }

    /**
     * Runs both when the fragment is hidden and when it is shown; the color and title are set in
     * either case.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
            ColorDrawable colorDrawable = new ColorDrawable(application.getBackgroundColor());
            ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(colorDrawable);
        }
        ((BlueIrisActivity) getActivity()).changeTitle("Alert List", false);
    }

    /**
     * Takes a status reply and reloads when its alerts count is higher than the last one seen. For
     * counts 3, 3, 5, 2 it reloads on the first and third; the drop to 2 only lowers the mark, so
     * the next rise reloads again.
     */
    public void runMe(JSONObject result) {
        try {
            if (Integer.parseInt(result.getString("alerts")) > statusAlerts)
                setUpData(false);
            // A missing or non-numeric alerts value throws before this line, which leaves
            // statusAlerts unchanged.
            statusAlerts = Integer.parseInt(result.getString("alerts"));
        } catch (Exception e) {

        }
    }

    /**
     * Sends one JSON command through application.connectJSON off the main thread and feeds the
     * reply back into the view.
     */
    private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
        protected JSONObject doInBackground(JSONObject... jObjectArray) {
            try {
                // The session is put again at send time, replacing the one set when the request
                // was built.
                jObjectArray[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
            }
            return application.connectJSON(jObjectArray[0]);
        }
        /**
         * Runs on the main thread. A fail result only ends the loading state; a success is stored
         * with setAllAlerts when it has data and is then shown; a reply with no result key is
         * printed and leaves the view unchanged.
         */
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    // If the request failed
                    if (result.getString("result").equals("fail")) {
                        if (mCardView.getVisibility() == View.GONE) {
                            // Hide progress bar
                            LinearLayout mProgress;
                            mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
                            TextView mText;
                            mText = (TextView) theView.findViewById(R.id.LoadingText);
                            mText.setVisibility(View.GONE);
                            mProgress.setVisibility(View.GONE);

                            // Show card view
                            mCardView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Success! set it up
                    else {
                        if (result.has("data"))
                            application.setAllAlerts(result);

                        setUpView(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // No reply (network error): setUpView only shows the card view again.
                setUpView(result);
            }
        }
    }

    /**
     * Sends like CallJSON but has no onPostExecute, so the reply is ignored; the flag updates sent
     * through it are shown on the card at once.
     */
    private class CallJSON2 extends AsyncTask<JSONObject, Void, JSONObject> {
        protected JSONObject doInBackground(JSONObject... jObjectArray) {
            try {
                jObjectArray[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
            }
            return application.connectJSON(jObjectArray[0]);
        }
    }

    /**
     * Maps a short camera name to its display name through the app's saved camera object. It
     * returns null when the camera is unknown, when its optionValue differs or when a key is
     * missing; setUpView compares the result with alertNotifyCamera.
     */
    public String getCameraLongName(String cameraName) {
        try {
            JSONObject jObjectX = application.getCamera(cameraName);
            // A camera the app has not saved yet (null) has no long name.
            if (jObjectX != null && jObjectX.getString("optionValue").equals(cameraName)) {
                return jObjectX.getString("optionDisplay");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Toggles an alert's flag on long click, on the server and on the card at once.
     */
    public class MyLovelyOnLongClickListener implements View.OnLongClickListener {
        MyAlertCard myObject;

        public MyLovelyOnLongClickListener(MyAlertCard myCard) {
            myObject = myCard;
        }

        public boolean onLongClick(View v) {
            if (getActivity() instanceof BlueIrisActivity) {
                JSONObject request = new JSONObject();
                try {
                    request.put("cmd", "update");
                    request.put("session", application.getCurrentSession());
                    request.put("path", myObject.getJpeg());
                    // The new flags value comes from the card's toggleFlag and the file path from
                    // getJpeg.
                    request.put("flags", myObject.toggleFlag());
                } catch (Exception e) {
                }

                CallJSON2 CallJSON2 = new CallJSON2();
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        CallJSON2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                    else {
                        CallJSON2.execute(request);
                    }
                } catch (Exception e) {
                }

                // Trigger card to redraw, we do not want to wait for a refresh to update individual card
                myObject.doFlagSwitch();
            }
            // Returning true consumes the long click, so the card's click listener does not also
            // open the alert.
            return true;
        }
    }

    /**
     * Opens the alert a card was built from; setUpView binds one to each card.
     */
    public class MyLovelyOnClickListener implements View.OnClickListener {
        int index;
        JSONObject myObject;

        public MyLovelyOnClickListener(int myindex, JSONObject object) {
            index = myindex;
            myObject = object;
        }

        public void onClick(View v) {
            if (getActivity() instanceof BlueIrisActivity) {
                theClicker(index, myObject);
            }
        }
    }

    /**
     * Swipe handler for one card, holding the path of the alert to delete.
     */
    public class OnSwipey implements Card.OnCardSwiped {
        String path;

        public OnSwipey(String mypath) {
            path = mypath;
        }

        public void onCardSwiped(Card card, View layout) {
            // While the fragment is visible, a swipe asks for confirmation unless a dialog is
            // already showing, in which case it does nothing; a swipe while it is not visible only
            // reloads the list.
            if (isVisible()) {
                if (net_error == null || !net_error.isShowing())
                    areYouSureDialog(1, path);
            } else {
                setUpData(false); // Not visible, reload the list
            }

        }
    }
}
