/*
 * Stand-in for the Cast Companion Library's
 * com.google.android.libraries.cast.companionlibrary.cast.DataCastManager, which no registry here
 * serves. It sends data messages to the receiver app on a connected Cast device. A Cast device is a
 * device: here it is connected only when setConnected(true) says so (e.g. a test), and the last
 * message sent is kept for reading back; the consumers added are told of the connection and the
 * disconnection. The cast button is handed on to androidx mediarouter.
 * Only the members the app uses.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.DataCastConsumerImpl;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataCastManager {

    private static DataCastManager instance;

    private final String applicationId;
    private int features;
    private boolean stopOnDisconnect = true;
    private boolean connected;
    private String lastNamespace;
    private String lastMessage;
    private final List<DataCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();

    private DataCastManager(String applicationId) {
        this.applicationId = applicationId;
    }

    /** The one manager, for the receiver app applicationId, whose messages use the namespace given. */
    public static synchronized DataCastManager initialize(Context context, String applicationId, String namespace) {
        // context and namespace are ignored, and a later call keeps the first applicationId.
        if (instance == null) {
            instance = new DataCastManager(applicationId);
        }
        return instance;
    }

    public void enableFeatures(int capabilities) {
        // Only stored; nothing here reads the features, so none is enabled.
        features = capabilities;
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        // Only stored; nothing here acts on it.
        this.stopOnDisconnect = stopOnDisconnect;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Whether a Cast device is connected (there is none on this host unless set). */
    public void setConnected(boolean connected) {
        this.connected = connected;
        for (DataCastConsumerImpl consumer : consumers) {
            if (connected) {
                // Consumers get null metadata, status and session id, unlike on a real connection.
                consumer.onApplicationConnected(null, null, null, true);
            } else {
                consumer.onApplicationDisconnected(0);
            }
        }
    }

    public void addDataCastConsumer(DataCastConsumerImpl consumer) {
        consumers.add(consumer);
    }

    public void removeDataCastConsumer(DataCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void sendDataMessage(String message, String namespace) throws IOException {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("namespace cannot be empty");
        }
        if (!connected) {
            // The library throws its own no-connection exceptions here; this stub throws
            // IllegalStateException, and nothing is sent.
            throw new IllegalStateException("not connected to a Cast device");
        }
        lastNamespace = namespace;
        lastMessage = message;
    }

    public String getLastNamespace() {
        return lastNamespace;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    /** Makes the menu item a cast button that finds devices running the receiver app. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null && MenuItemCompat.getActionProvider(item) instanceof MediaRouteActionProvider) {
            ((MediaRouteActionProvider) MenuItemCompat.getActionProvider(item)).setRouteSelector(new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(applicationId)).build());
        }
        return item;
    }
}
