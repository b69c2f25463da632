/*
 * Adds camera-screen lookups to AppHarness. card scrolls through the content pane's card list to
 * find a card by the text in one of its views. cameraCard logs in and waits for a named card, and
 * serverCamera reads the server's camera or group records under its lock.
 */
package com.galsaro.blueiris.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The camera screens: cards of a CardUI list, found by the text they show, and the server's cameras. */
abstract class CameraHarness extends AppHarness {

    /** The content view of the card in the content pane's list that shows the text, or null. */
    View card(int textId, String text) {
        RecyclerView list = view(R.id.cardsview);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling first makes each position's row exist, so rows past the screen can be
            // found; a position that still has no holder is skipped.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                continue;
            }
            // a row holds the card frame, which holds the card's own content
            View content = ((ViewGroup) ((ViewGroup) holder.itemView).getChildAt(0)).getChildAt(0);
            TextView shown = content.findViewById(textId);
            if (shown != null && shown.getText().toString().equals(text)) {
                return content;
            }
        }
        return null;
    }

    /** Logs in and waits until the camera list shows the camera's card. */
    View cameraCard(String title) throws Exception {
        login();
        // Both the screen and the card are checked, because the list can fill after the screen
        // appears.
        waitFor(() -> content() instanceof CameraListFragment && card(R.id.title, title) != null);
        return card(R.id.title, title);
    }

    /** The stand-in's camera (or group) by its short name. */
    JSONObject serverCamera(String name) throws Exception {
        synchronized (server) {
            // Cameras are searched before groups, and the first optionValue match wins.
            for (String key : new String[]{"cameras", "groups"}) {
                JSONArray list = server.state.getJSONArray(key);
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).getString("optionValue").equals(name)) {
                        return list.getJSONObject(i);
                    }
                }
            }
        }
        return null;
    }
}
