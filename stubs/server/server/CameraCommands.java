/*
 * Stand-in camera server: the camera list (groups and cameras from its state), each camera's
 * picture at GET /image/<camera>?session=...&h=<height> (the login page without a valid session),
 * and an alert's or clip's thumbnail (its camera's picture with its time) at
 * GET /alerts/<path, with or without extension>?session=...&h=.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

class CameraCommands {

    static void register(StandInServer s) {
        s.command("camlist", (request, session) -> {
            JSONArray list = new JSONArray();
            JSONArray groups = s.state.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) list.put(groups.getJSONObject(i));
            JSONArray cameras = s.state.getJSONArray("cameras");
            for (int i = 0; i < cameras.length(); i++) {
                JSONObject camera = cameras.getJSONObject(i);
                if (request.optBoolean("reset")) {
                    camera.put("nClips", "0").put("nAlerts", "0").put("nTriggers", "0").put("nNoSignal", "0");
                }
                JSONObject entry = new JSONObject(camera.toString());
                entry.remove("config");
                list.put(entry);
            }
            return StandInServer.success(session, list);
        });
        s.path("/image/", ex -> {
            JSONObject camera = camera(s, URLDecoder.decode(
                    ex.getRequestURI().getRawPath().substring("/image/".length()), StandardCharsets.UTF_8.name()));
            if (camera == null) {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            if (s.sessionOf(ex) == null) {
                // no valid session: the server's login page
                StandInServer.send(ex, 200, "text/html",
                        "<html><body>Login</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int h = intParam(ex.getRequestURI().getRawQuery(), "h", camera.optInt("height", 240));
            String clock = new SimpleDateFormat("HH:mm:ss").format(new Date());
            StandInServer.send(ex, 200, "image/jpeg",
                    Pictures.jpeg(Pictures.picture(camera, Pictures.widthFor(camera, h), h, clock)));
        });
        s.path("/alerts/", ex -> {
            JSONObject item = item(s, URLDecoder.decode(
                    ex.getRequestURI().getRawPath().substring("/alerts/".length()), StandardCharsets.UTF_8.name()));
            JSONObject camera = item == null ? null : camera(s, item.getString("camera"));
            if (s.sessionOf(ex) == null || camera == null) {
                StandInServer.send(ex, camera == null ? 404 : 401, "text/plain", new byte[0]);
                return;
            }
            int h = intParam(ex.getRequestURI().getRawQuery(), "h", camera.optInt("height", 240));
            String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(item.getLong("date") * 1000));
            StandInServer.send(ex, 200, "image/jpeg",
                    Pictures.jpeg(Pictures.picture(camera, Pictures.widthFor(camera, h), h, when)));
        });
    }

    /** A camera or group by its short name (optionValue), or null. */
    static JSONObject camera(StandInServer s, String name) throws Exception {
        for (String key : new String[]{"cameras", "groups"}) {
            JSONArray list = s.state.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("optionValue").equals(name)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** An alert or clip by its path, with or without its extension, or null. */
    static JSONObject item(StandInServer s, String path) throws Exception {
        for (String key : new String[]{"alerts", "clips"}) {
            JSONArray list = s.state.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                String p = list.getJSONObject(i).getString("path");
                if (p.equals(path) || p.substring(0, p.lastIndexOf('.')).equals(path)) return list.getJSONObject(i);
            }
        }
        return null;
    }

    static int intParam(String query, String name, int fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    try {
                        return Integer.parseInt(pair.substring(name.length() + 1));
                    } catch (NumberFormatException e) {
                        return fallback;
                    }
                }
            }
        }
        return fallback;
    }
}
