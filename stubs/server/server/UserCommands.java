/*
 * Stand-in camera server: the status log, the users and the devices, as the entries the app's log
 * pages show (obj or name, count, date, msg or inside, level, isEnabled for a user), each cleared by
 * reset (the log and devices emptied, the users' login counts set to 0); userconfig sets a user's
 * enabled, admin, schedule and push flags and answers with them.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class UserCommands {

    static final int LEVEL_USER = 10;

    static void register(StandInServer s) {
        s.command("log", (request, session) -> {
            if (request.has("reset")) s.state.put("log", new JSONArray());
            return StandInServer.success(session, s.state.getJSONArray("log"));
        });
        s.command("users", (request, session) -> {
            JSONArray users = s.state.getJSONArray("users");
            JSONArray out = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (request.has("reset")) user.put("logins", 0);
                out.put(new JSONObject().put("obj", user.getString("name")).put("count", user.optInt("logins"))
                        .put("date", user.optLong("date")).put("level", LEVEL_USER)
                        .put("msg", user.getBoolean("admin") ? "Administrator" : "User")
                        .put("isEnabled", user.optBoolean("enabled", true)));
            }
            return StandInServer.success(session, out);
        });
        s.command("devices", (request, session) -> {
            if (request.has("reset")) s.state.put("devices", new JSONArray());
            JSONArray devices = s.state.getJSONArray("devices");
            JSONArray out = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                out.put(new JSONObject().put("name", device.getString("name")).put("date", device.optLong("date"))
                        .put("inside", device.optInt("inside")));
            }
            return StandInServer.success(session, out);
        });
        s.command("userconfig", (request, session) -> {
            JSONArray users = s.state.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!user.getString("name").equals(request.optString("user"))) continue;
                JSONObject data = new JSONObject();
                for (String key : new String[]{"enabled", "admin", "schedule", "push"}) {
                    if (request.has(key)) user.put(key, request.getBoolean(key));
                    data.put(key, user.optBoolean(key));
                }
                return StandInServer.success(session, data);
            }
            return StandInServer.fail("no such user");
        });
    }
}
