/*
 * Displays server log, user or device entries as cards, choosing the request from the "tabno"
 * argument: 0 asks for "log", 1 for "users", and any other value for "devices". onResume and
 * refresh start a CallJSON task that adds the session and posts the request through the
 * application. The task's onPostExecute passes the response to setUpView, which makes one
 * MyLogCard per element of the "data" array and swaps the loading spinner back for the cards.
 * onPause and refresh cancel any task still in flight, and the AYS confirmation sends the same
 * request with reset set to 1.
 */
package com.galsaro.blueiris.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fima.cardsui.views.CardUI;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogListFragment extends BaseFragment implements SwipeyLogListFragment.DataFragmentInterface{

    CardUI mCardView;
    private int tabNumber = 0;
    private View theView;
    /**
     * Holds the latest task so onPause and refresh can cancel it; the field shares its name with
     * the inner class.
     */
    private CallJSON CallJSON;

    @Override
    public void onDestroy() {
        Log.d("V1", "destroying log list fragment");
        super.onDestroy();

        // Drawables are unbound from the card view after the base teardown, so no card images stay
        // referenced once the fragment is gone.
        unbindDrawables(mCardView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View thaView = inflater.inflate(R.layout.activity_camera_list, null);


        // In two-pane layouts the input row is hidden.
        if (((BlueIrisActivity) getActivity()).isTwoPane()) {
            ((LinearLayout) thaView.findViewById(R.id.input_layout)).setVisibility(View.GONE);
        }

        if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null) {
            ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));
        }

        theView = thaView;

        Log.d("V1","setting tab number in on create");
        // The tab is read here and again in onResume, because setUpData depends on it.
        tabNumber = getArguments().getInt("tabno");

        mCardView = (CardUI) thaView.findViewById(R.id.cardsview);
        // Cards can be swiped only when the application's admin flag is set.
        if (!application.getAdminFlag())
            mCardView.setSwipeable(false);
        else
            mCardView.setSwipeable(true);
        setHasOptionsMenu(false);

        return thaView;
    }

    private void setUpData(Boolean resetFlag) {

        Log.d("V1","log list - set up data tabno = "+tabNumber);

        try {
            // Old cards are cleared before the new request, so entries never pile up across
            // reloads.
            mCardView.clearCards();
            JSONObject request = new JSONObject();
            try {
                if(tabNumber == 0)
                    request.put("cmd","log");
                else if(tabNumber == 1)
                    request.put("cmd","users");
                else
                    request.put("cmd","devices");


                // Only the dialog's yes button passes true, adding reset=1 to the request.
                if(resetFlag)
                    request.put("reset",1);
            }
            catch(Exception e)
            {e.printStackTrace();}

            CallJSON = new CallJSON();
            // From Honeycomb on, the task runs on the shared thread pool instead of the default
            // serial executor, so other queued tasks do not hold it up.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
            else
                CallJSON.execute(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops setUpView from running against a fragment that is no longer in
        // front.
        if(CallJSON!=null)
            CallJSON.cancel(true);
    }


    @Override
    public void onResume() {
        super.onResume();
        tabNumber = getArguments().getInt("tabno");
        if (((BlueIrisActivity) getActivity()).isTwoPane()) {
            ((BlueIrisActivity)getActivity()).toggleHideButton(false);
            ((BlueIrisActivity) getActivity()).showTwoPane();
        }
        // Each resume reloads the list without a reset.
        setUpData(false);
    }

    public void setUpView(JSONObject result) {


        if (result != null) {
            try {
                if (result != null) {
                    // The response must hold a "data" array. If it does not, the JSONException is
                    // printed and refresh() is skipped, leaving the card view empty.
                    JSONArray clipList = result.getJSONArray("data");
                    for (int i = 0; i < clipList.length(); i++) {
                        JSONObject jObjectX = clipList.getJSONObject(i);
                        MyLogCard cameraStatus = new MyLogCard(application,jObjectX);
                        mCardView.addCard(cameraStatus);
                    }
                }
                mCardView.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The spinner and loading text are hidden, and the cards shown, only when refresh had
        // hidden the card view first.
        if(mCardView.getVisibility() == View.GONE) {
            LinearLayout mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
            TextView mText = (TextView) theView.findViewById(R.id.LoadingText);
            mText.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            mCardView.setVisibility(View.VISIBLE);
        }
    }

    private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(JSONObject... args) {
            try {
                args[0].put("session", application.getCurrentSession());
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return application.connectJSON(args[0]);
        }
        protected void onPostExecute(JSONObject result) {

            // Cancelled tasks never reach onPostExecute. A null response adds no cards, but
            // setUpView still swaps the spinner back for the cards.
            setUpView(result);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void areYouSureDialog(int type) {
        try {
            Dialog net_error = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.are_you_sure_title))
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // Confirming re-requests the current tab with reset=1, then
                                    // redraws from the reply.
                                    setUpData(true);
                                }
                            })
                    .setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setMessage(getString(R.string.are_you_sure_body_log)).create();
            net_error.show();

        } catch (Exception e) {
        }
    }

    @Override
    public void refresh() {

        Log.d("V1", "hit refresh");
        Log.d("V1","tab number= "+tabNumber);
        // Shows the spinner, hides the cards, cancels any running task, then reloads the same tab
        // without a reset.
        LinearLayout mProgress = (LinearLayout) theView.findViewById(R.id.progressContainer);
        TextView mText = (TextView) theView.findViewById(R.id.LoadingText);
        mText.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mCardView.setVisibility(View.GONE);
        if(CallJSON!=null)
            CallJSON.cancel(true);
        mCardView.clearCards();
        setUpData(false);
    }

    @Override
    public void AYS() {
        areYouSureDialog(0);
    }


}
