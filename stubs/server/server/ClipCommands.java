/*
 * Stand-in camera server: alerts and clips. alertlist and cliplist answer from its state, for one
 * camera or all ("index"), within startdate..enddate when given, flagged ones only with
 * view "flagged"; reset clears the listed alerts; delalert and delclip remove one by path; update
 * sets the flags of the alert or clip whose path (without its extension) is given.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class ClipCommands {

    static final int FLAGGED = 2;

    static void register(StandInServer s) {
        s.command("alertlist", (request, session) -> StandInServer.success(session, list(s, "alerts", request)));
        s.command("cliplist", (request, session) -> StandInServer.success(session, list(s, "clips", request)));
        s.command("delalert", (request, session) -> {
            remove(s.state.getJSONArray("alerts"), request.getString("path"));
            return StandInServer.success(session, null);
        });
        s.command("delclip", (request, session) -> {
            remove(s.state.getJSONArray("clips"), request.getString("path"));
            return StandInServer.success(session, null);
        });
        s.command("update", (request, session) -> {
            for (String key : new String[]{"alerts", "clips"}) {
                JSONArray items = s.state.getJSONArray(key);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String path = item.getString("path");
                    if (request.has("flags") && path.substring(0, path.lastIndexOf('.')).equals(request.getString("path"))) {
                        item.put("flags", request.getInt("flags"));
                    }
                }
            }
            return StandInServer.success(session, null);
        });
    }

    private static JSONArray list(StandInServer s, String key, JSONObject request) throws Exception {
        JSONArray items = s.state.getJSONArray(key);
        String camera = request.optString("camera", "index");
        JSONArray out = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.getJSONObject(i);
            boolean listed = (camera.equals("index") || item.getString("camera").equals(camera))
                    && (!request.has("startdate") || item.getLong("date") >= request.getLong("startdate"))
                    && (!request.has("enddate") || item.getLong("date") < request.getLong("enddate"))
                    && (!request.optString("view").equals("flagged") || (item.getInt("flags") & FLAGGED) != 0);
            if (!listed) continue;
            if (request.has("reset") && key.equals("alerts")) {
                items.remove(i);
                continue;
            }
            JSONObject entry = new JSONObject(item.toString());
            JSONObject cam = CameraCommands.camera(s, item.getString("camera"));
            if (cam != null) entry.put("color", cam.getInt("color"));
            out.put(entry);
        }
        return out;
    }

    private static void remove(JSONArray items, String path) throws Exception {
        for (int i = items.length() - 1; i >= 0; i--) {
            if (items.getJSONObject(i).getString("path").equals(path)) items.remove(i);
        }
    }
}
