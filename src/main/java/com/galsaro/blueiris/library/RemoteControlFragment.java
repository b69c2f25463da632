/*
 * Builds a remote-control screen for four digital outputs and a sound clip player. Each output has
 * a trigger button, a force toggle and an indicator image. onCreateView binds the views, then
 * calls setUpControls to draw the stored output states from application. It also fills the sound
 * spinner from the stored JSON clip list. Every user action builds a JSON request with cmd
 * "status" and runs it through a CallJSON task, which adds the session and calls
 * application.connectJSON. runMe stores a new "dio" string and redraws the controls.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteControlFragment extends BaseFragment {

    /**
     * Holds only the most recently started task; each action replaces it, so onPause can cancel
     * just the latest request while earlier ones keep running.
     */
    private CallJSON CallJSON;

    /**
     * Per output, the toggle sends force requests, the button sends a timed request, and the red
     * image is visible when the stored state for that output is non-zero.
     */
    ToggleButton dio1_force;
    Button dio1_alert;
    ImageView dio1_red;

    ToggleButton dio2_force;
    Button dio2_alert;
    ImageView dio2_red;

    ToggleButton dio3_force;
    Button dio3_alert;
    ImageView dio3_red;

    ToggleButton dio4_force;
    Button dio4_alert;
    ImageView dio4_red;

    private Spinner soundDropdown;
    /**
     * Stays null unless the vibrate preference is on and the service lookup succeeded; the play
     * button checks for null before vibrating.
     */
    private Vibrator myVib = null;

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a BlueIrisActivity; in two-pane mode it shows both panes
        // and passes false to toggleHideButton.
        if (((BlueIrisActivity) getActivity()).isTwoPane()) {
            ((BlueIrisActivity) getActivity()).toggleHideButton(false);
            ((BlueIrisActivity) getActivity()).showTwoPane();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View thaView = inflater.inflate(R.layout.remote_control, null);
        if (((BlueIrisActivity) getActivity()).getSupportActionBar() != null)
            ((BlueIrisActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(new ColorDrawable(application.getBackgroundColor()));

        try {
            // The preference defaults to true, so a missing key still enables vibration.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("vibrate", true))
                myVib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //ok, time to set the title and stuff
        ((BlueIrisActivity) getActivity()).changeTitle("Remote Control", false);

        soundDropdown = (Spinner) thaView.findViewById(R.id.sound_dropdown);

        dio1_alert = (Button) thaView.findViewById(R.id.dio_output1_button);
        dio1_force = (ToggleButton) thaView.findViewById(R.id.dio_output1_toggle);
        dio1_red = (ImageView) thaView.findViewById(R.id.dio_output1_red);

        dio2_alert = (Button) thaView.findViewById(R.id.dio_output2_button);
        dio2_force = (ToggleButton) thaView.findViewById(R.id.dio_output2_toggle);
        dio2_red = (ImageView) thaView.findViewById(R.id.dio_output2_red);

        dio3_alert = (Button) thaView.findViewById(R.id.dio_output3_button);
        dio3_force = (ToggleButton) thaView.findViewById(R.id.dio_output3_toggle);
        dio3_red = (ImageView) thaView.findViewById(R.id.dio_output3_red);

        dio4_alert = (Button) thaView.findViewById(R.id.dio_output4_button);
        dio4_force = (ToggleButton) thaView.findViewById(R.id.dio_output4_toggle);
        dio4_red = (ImageView) thaView.findViewById(R.id.dio_output4_red);

        // Must run after all twelve output views are found, because setUpControls dereferences
        // every one of them.
        setUpControls();

        ArrayList<String> sounds = new ArrayList<String>();


        try {
            // getCurrentSounds is parsed as JSON array text; on a parse failure the exception is
            // caught and the spinner keeps whatever entries were added before it, possibly none.
            JSONArray clipList = new JSONArray(application.getCurrentSounds());
            for (int i = 0; i < clipList.length();i++)
            {
                sounds.add(clipList.getString(i));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, sounds);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        soundDropdown.setAdapter(adapter);

        Button playButton = (Button) thaView.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 25 ms buzz is given only for play; the output listeners do not vibrate.
                if (myVib != null)
                    myVib.vibrate(25);
                JSONObject request = new JSONObject();
                try {
                    request.put("cmd", "status");
                    // With an empty spinner getSelectedItem returns null, and org.json's put with
                    // a null value removes the key, so the request goes out without "play".
                    request.put("play",(String) soundDropdown.getSelectedItem());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                CallJSON = new CallJSON();
                try {
                    // From Honeycomb on, plain execute runs tasks one at a time; the thread pool
                    // executor lets several requests run at once.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                        CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                    else
                        CallJSON.execute(request);
                } catch (Exception e) {
                    e
                            .printStackTrace();
                }
            }
        });



        // The casts earlier in this method already assume a BlueIrisActivity, so this check
        // changes nothing for any other host.
        if (getActivity() instanceof BlueIrisActivity)
        {
            BlueIrisActivity bia = ((BlueIrisActivity)getActivity());
            bia.showMenu();
        }
        return thaView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Reads the flag and state string from application, then either enables and syncs all four
     * outputs or disables all four. It is called both at view creation and from runMe.
     */
    private void setUpControls() {
        //Figure out what's checked by default and stuff
        String dioPreference = application.getCurrentDIOArray();
        String[] dioArray = null;
        // Expects a bracketed comma list: "[0,-1,5,0]" loses its first and last characters, giving
        // "0,-1,5,0", then splits into four entries. Spaces after commas survive the split, hence
        // the trim calls below. A string of two characters or fewer, such as "[]", leaves dioArray
        // null.
        if (dioPreference != null && dioPreference.length()>2) dioArray = dioPreference.substring(1, dioPreference.length() -1).split(",");


        Drawable trigger = null;
        // Views have no setAlpha before Honeycomb, so a copy of the trigger drawable at alpha 128
        // of 255 dims disabled buttons instead. trigger is non-null only on those versions,
        // matching the else branches below.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            trigger = getResources().getDrawable(R.drawable.trigger);
            trigger.setAlpha(128);
        }

        // The same flag is checked four times, so the outputs are always all enabled or all
        // disabled together.
        if (application.getCurrentDIO()) {
            // When runMe calls this again, the previous listener would otherwise fire on
            // setChecked and send a force command.
            dio1_force.setOnCheckedChangeListener(null);
            dio1_alert.setOnClickListener(new MyLovelyOnClickListener(0));
            // With fewer than four entries, the toggle and indicator keep their current state but
            // listeners are still attached.
            if (dioArray != null && dioArray.length >= 4)
            {
                // The listener is attached only after setChecked, so showing the server's state
                // sends no force command. A non-numeric entry throws NumberFormatException here;
                // runMe catches it, onCreateView does not.
                dio1_force.setChecked(Integer.parseInt(dioArray[0].trim()) < 0);
                // For "-1" the toggle is checked and the indicator shown. For "5" the toggle is
                // off but the indicator is shown. For "0" both are off.
                if (Integer.parseInt(dioArray[0].trim()) != 0)
                    dio1_red.setVisibility(View.VISIBLE);
                else
                    dio1_red.setVisibility(View.INVISIBLE);
            }
            dio1_force.setOnCheckedChangeListener(new MyLovelyOnCheckedChangeListener(0));
        }
        else
        {
            // Disabling alone leaves the button looking normal, so it is also dimmed by one of the
            // two routes.
            dio1_alert.setEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) dio1_alert.setAlpha(.5f);
            else dio1_alert.setBackgroundDrawable(trigger);
            dio1_force.setEnabled(false);
            dio1_red.setVisibility(View.INVISIBLE);
        }
        // Outputs two to four repeat the first block with indexes 1, 2 and 3 into both the state
        // array and the listeners.
        if (application.getCurrentDIO()) {
            dio2_force.setOnCheckedChangeListener(null);
            dio2_alert.setOnClickListener(new MyLovelyOnClickListener(1));
            if (dioArray != null && dioArray.length >= 4)
            {
                dio2_force.setChecked(Integer.parseInt(dioArray[1].trim()) < 0);
                if (Integer.parseInt(dioArray[1].trim()) != 0)
                    dio2_red.setVisibility(View.VISIBLE);
                else
                    dio2_red.setVisibility(View.INVISIBLE);
            }
            dio2_force.setOnCheckedChangeListener(new MyLovelyOnCheckedChangeListener(1));
        }
        else
        {
            dio2_alert.setEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) dio2_alert.setAlpha(.5f);
            else dio2_alert.setBackgroundDrawable(trigger);
            dio2_force.setEnabled(false);
            dio2_red.setVisibility(View.INVISIBLE);
        }
        if (application.getCurrentDIO()) {
            dio3_force.setOnCheckedChangeListener(null);
            dio3_alert.setOnClickListener(new MyLovelyOnClickListener(2));
            if (dioArray != null && dioArray.length >= 4)
            {
                dio3_force.setChecked(Integer.parseInt(dioArray[2].trim()) < 0);
                if (Integer.parseInt(dioArray[2].trim()) != 0)
                    dio3_red.setVisibility(View.VISIBLE);
                else
                    dio3_red.setVisibility(View.INVISIBLE);
            }
            dio3_force.setOnCheckedChangeListener(new MyLovelyOnCheckedChangeListener(2));
        }
        else
        {
            dio3_alert.setEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) dio3_alert.setAlpha(.5f);
            else dio3_alert.setBackgroundDrawable(trigger);
            dio3_force.setEnabled(false);
            dio3_red.setVisibility(View.INVISIBLE);
        }
        if (application.getCurrentDIO()) {
            dio4_force.setOnCheckedChangeListener(null);
            dio4_alert.setOnClickListener(new MyLovelyOnClickListener(3));
            if (dioArray != null && dioArray.length >= 4)
            {
                dio4_force.setChecked(Integer.parseInt(dioArray[3].trim()) < 0);
                if (Integer.parseInt(dioArray[3].trim()) != 0)
                    dio4_red.setVisibility(View.VISIBLE);
                else
                    dio4_red.setVisibility(View.INVISIBLE);
            }
            dio4_force.setOnCheckedChangeListener(new MyLovelyOnCheckedChangeListener(3));
        }
        else
        {
            dio4_alert.setEnabled(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) dio4_alert.setAlpha(.5f);
            else dio4_alert.setBackgroundDrawable(trigger);
            dio4_force.setEnabled(false);
            dio4_red.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Interrupts only the task in the field; its result would be ignored anyway.
        if (CallJSON != null) CallJSON.cancel(true);
    }

    /**
     * This part of the view is complete so fill it
     *
     * @param result JSONObject with view raw data in it
     */
    public void runMe(JSONObject result) {
        // A result without a string "dio" throws before anything is stored. A non-numeric entry
        // stores the string, then stops setUpControls partway, leaving some outputs updated and
        // others not.
        try {
            application.setCurrentDIOArray(result.getString("dio"));
            setUpControls();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the toggle's new state whenever it changes. setUpControls detaches it around
     * programmatic setChecked calls, so only user changes reach the server.
     */
    public class MyLovelyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        int myDIONumber = 0;

        public MyLovelyOnCheckedChangeListener(int DIONumber) {
            myDIONumber = DIONumber;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            JSONObject request = new JSONObject();
            JSONObject dio = new JSONObject();
            try {
                // For the third output switched on, the request becomes
                // {"cmd":"status","dio":{"force":true,"output":2}} before the session is added.
                dio.put("force", isChecked);
                dio.put("output", myDIONumber);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                request.put("cmd", "status");
                request.put("dio", dio);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replaces the fragment's field, so this task becomes the one onPause cancels.
            CallJSON = new CallJSON();
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                else
                    CallJSON.execute(request);
            } catch (Exception e) {
                e
                        .printStackTrace();
            }
        }
    }

    /**
     * Sends a one-off request for its output when the trigger button is tapped.
     */
    public class MyLovelyOnClickListener implements View.OnClickListener {

        int myDIONumber = 0;

        public MyLovelyOnClickListener(int DIONumber) {
            myDIONumber = DIONumber;
        }

        @Override
        public void onClick(View v) {
            JSONObject request = new JSONObject();
            JSONObject dio = new JSONObject();
            try {
                dio.put("output", myDIONumber);
                // Adds a fixed msec of 5000, which the force requests do not carry.
                dio.put("msec", 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                request.put("cmd", "status");
                request.put("dio", dio);
            } catch (Exception e) {
                e.printStackTrace();
            }

            CallJSON = new CallJSON();
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    CallJSON.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
                else
                    CallJSON.execute(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs one request off the main thread. Only the first parameter is used.
     */
    private class CallJSON extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... objects) {
            //Add the session to whatever we need
            try {
                // This mutates the caller's request object, adding the session key in the
                // background thread just before sending.
                objects[0].put("session", application.getCurrentSession());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns whatever connectJSON gives back, which reaches onPostExecute.
            return application.connectJSON(objects[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            //TODO handle errors??

        }
    }
}
