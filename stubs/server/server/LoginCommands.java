/*
 * Stand-in camera server: login (two steps, the answer being the MD5 of user:session:password),
 * logout and status, with the status changes the app sends (profile, signal, schedule; play and dio
 * in ConfigCommands). A login counts on the user and dates the user and its device.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

class LoginCommands {

    /** Commands that are answered without a logged-in session. */
    static final List<String> NO_SESSION = Arrays.asList("login", "safecam", "voipnet", "mxseries", "PBNJ");

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        for (String name : NO_SESSION) {
            s.command(name, (request, session) -> login(s, request, session));
        }
        s.command("logout", (request, session) -> {
            s.sessions.remove(session.id);
            return StandInServer.success(null, null);
        });
        s.command("status", (request, session) -> status(s, request, session));
    }

    private static JSONObject login(StandInServer s, JSONObject request, StandInServer.Session session) throws Exception {
        if (session == null || !request.has("response")) {
            StandInServer.Session fresh = new StandInServer.Session(String.format("%032x", new BigInteger(128, RANDOM)));
            s.sessions.put(fresh.id, fresh);
            return new JSONObject().put("result", "fail").put("session", fresh.id)
                    .put("data", new JSONObject().put("reason", "missing response"));
        }
        JSONArray users = s.state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String expected = md5(user.getString("name") + ":" + session.id + ":" + user.getString("password"));
            if (expected.equals(request.getString("response")) && user.optBoolean("enabled", true)) {
                session.user = user;
                user.put("logins", user.optInt("logins") + 1).put("date", System.currentTimeMillis() / 1000);
                recordDevice(s, request, session);
                JSONObject data = new JSONObject()
                        .put("version", s.state.getString("version"))
                        .put("admin", user.getBoolean("admin"))
                        .put("system name", s.state.getString("system name"))
                        .put("sounds", s.state.getJSONArray("sounds"))
                        .put("streams", s.state.getJSONArray("streams"))
                        .put("schedules", s.state.getJSONArray("schedules"))
                        .put("profiles", s.state.getJSONArray("profiles"))
                        .put("dio", s.state.getJSONObject("status").has("dio"))
                        .put("latitude", s.state.getString("latitude"))
                        .put("longitude", s.state.getString("longitude"));
                return StandInServer.success(session, data);
            }
        }
        return StandInServer.fail("Authorization failed");
    }

    /** The phone that logged in is kept in the device list, by its uuid, with its session. */
    private static void recordDevice(StandInServer s, JSONObject request, StandInServer.Session session) throws Exception {
        if (!request.has("uuid")) return;
        JSONArray devices = s.state.getJSONArray("devices");
        JSONObject device = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString("uuid").equals(request.getString("uuid"))) device = devices.getJSONObject(i);
        }
        if (device == null) {
            device = new JSONObject().put("uuid", request.getString("uuid"));
            devices.put(device);
        }
        device.put("name", request.optString("devicename")).put("type", request.optString("devicetype"))
                .put("token", request.optString("token")).put("user", session.user.getString("name"))
                .put("date", System.currentTimeMillis() / 1000).put("session", session.id);
    }

    private static JSONObject status(StandInServer s, JSONObject request, StandInServer.Session session) throws Exception {
        JSONObject status = s.state.getJSONObject("status");
        if (request.has("profile")) {
            int profile = request.getInt("profile");
            if (profile < 0) {
                // the run/hold button: back to the schedule, or hold the current profile
                status.put("lock", status.getInt("lock") == 0 ? 1 : 0);
            } else {
                status.put("profile", profile).put("lock", 1);
            }
        }
        if (request.has("signal")) status.put("signal", request.getInt("signal"));
        if (request.has("schedule")) status.put("schedule", request.getString("schedule"));
        String refused = ConfigCommands.status(s, request, status);
        if (refused != null) return StandInServer.fail(refused);
        JSONObject data = new JSONObject(status.toString());
        data.put("alerts", s.state.getJSONArray("alerts").length());
        data.put("clips", newClips(s) + ";" + s.state.getJSONArray("clips").length());
        return StandInServer.success(session, data);
    }

    private static int newClips(StandInServer s) throws Exception {
        JSONArray clips = s.state.getJSONArray("clips");
        int n = 0;
        for (int i = 0; i < clips.length(); i++) {
            if (clips.getJSONObject(i).optBoolean("new")) n++;
        }
        return n;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
