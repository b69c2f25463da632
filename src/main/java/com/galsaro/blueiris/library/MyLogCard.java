/*
 * Builds the view for one log entry held as a JSON object, showing a title, a timestamp, a message
 * and a severity icon taken from its fields. The constructor only stores the application and the
 * data. getCardContent inflates a fresh layout on each call and reads the JSON at that time. When
 * the entry has "isEnabled" and the application's admin flag is set, tapping the card opens
 * UserSettingsFragment for the entry's "obj" value and hides the "log_list" fragment.
 */
package com.galsaro.blueiris.library;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fima.cardsui.objects.Card;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLogCard extends Card {
    private BlueIris application;
    private JSONObject cardData;
    private Context cardContext;

    public MyLogCard(BlueIris myapp, JSONObject data) {

        super();
        application = myapp;
        cardData = data;

    }

    @Override
    public View getCardContent(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.card_log, null);

        // Kept in a field because the click listener later casts this context to BlueIrisActivity
        // to reach its fragment manager.
        cardContext = context;
        try {
            // The title prefers "obj" over "name". Only when "count" is present is the text parsed
            // as HTML so the count shows in bold: obj "Cam1" with count "3" renders as "Cam1 - 3"
            // with the 3 bolded.
            if (cardData.has("count")) {
                if (cardData.has("obj")) {
                    ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(cardData.getString("obj") + " - <b>" + cardData.getString("count") + "</b>"));
                } else {
                    ((TextView) view.findViewById(R.id.title)).setText(Html.fromHtml(cardData.getString("name") + " - <b>" + cardData.getString("count") + "</b>"));
                }
            } else {
                if (cardData.has("obj")) {
                    ((TextView) view.findViewById(R.id.title)).setText(cardData.getString("obj"));
                } else {
                    ((TextView) view.findViewById(R.id.title)).setText(cardData.getString("name"));
                }
            }
            // "date" holds seconds and is multiplied by 1000 to give milliseconds, so 60 becomes
            // 60000. The pattern follows the device's 12-hour or 24-hour setting.
            if (!DateFormat.is24HourFormat(context)) {
                ((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardData.getLong("date") * 1000L, "MM/dd/yyyy hh:mm aaa"));
            } else {
                ((TextView) view.findViewById(R.id.date)).setText(application.getDate(cardData.getLong("date") * 1000L, "MM/dd/yyyy HH:mm"));
            }
            // "msg" is preferred, and "inside" is the fallback.
            if (cardData.has("msg")) {
                ((TextView) view.findViewById(R.id.message)).setText(cardData.getString("msg"));
            } else {
                ((TextView) view.findViewById(R.id.message)).setText(cardData.getString("inside"));
            }

            if (cardData.has("level")) {
                // Levels not listed here, such as 6 to 9 or negative values, set no icon and leave
                // whatever image the layout provides.
                switch (cardData.getInt("level")) {
                    case 0:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.i);
                        break;
                    case 1:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.caution);
                        break;
                    case 2:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.error);
                        break;
                    case 3:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.alert);
                        break;
                    case 4:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.ok);
                        break;
                    case 5:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.question);
                        break;
                    case 10:
                        ((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.user);
                        break;
                }
            }

            // Only the presence of "isEnabled" is tested, not its value.
            if (cardData.has("isEnabled") && application.getAdminFlag()) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof BlueIrisActivity) {
                            Fragment newContent = new UserSettingsFragment();
                            Bundle args = new Bundle();
                            try {
                                // If "obj" is missing, the error is printed and the fragment opens
                                // without a "user" argument.
                                args.putString("user", cardData.getString("obj"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            newContent.setArguments(args);
                            // The log list is found by its tag so it can be hidden while the
                            // settings fragment is shown.
                            SwipeyLogListFragment log_list = (SwipeyLogListFragment) (((BlueIrisActivity) cardContext).getSupportFragmentManager()).findFragmentByTag("log_list");
                            ((BlueIrisActivity) cardContext).switchContent_Hide(log_list, newContent, true, 1, "user_settings");

                        }
                    }
                });
            }
        } catch (Exception e) {
            // A missing required field such as "date" stops the filling of later views, yet the
            // partly filled view is still returned.
            e.printStackTrace();
        }
        return view;
    }
}
