/*
 * Stand-in camera server: geofence. A phone reports whether it is inside (1) or outside (0) the
 * fence around the server, or that it has no fence any more (-1); the server keeps that as "inside"
 * in the phone's entry of the device list. The phone is named by its uuid or, when the request has
 * none, it is the phone that logged in with the request's session.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class GeofenceCommands {

    static void register(StandInServer s) {
        s.command("geofence", (request, session) -> {
            int inside = request.getInt("inside");
            if (inside < -1 || inside > 1) return StandInServer.fail("bad inside " + inside);
            JSONArray devices = s.state.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (request.has("uuid") ? device.optString("uuid").equals(request.getString("uuid"))
                        : device.optString("session").equals(session.id)) {
                    device.put("inside", inside);
                    return StandInServer.success(session, null);
                }
            }
            return StandInServer.fail("unknown device");
        });
    }
}
