/*
 * Stand-in camera server: the alert pictures its push messages link to, GET /thumbs/<alert path>
 * (the link travels in the push, so no session): the picture of the alert's camera, labelled with
 * the alert's time, as a JPEG of height h (default the camera's).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

class PushPictures {

    static void register(StandInServer s) {
        s.path("/thumbs/", ex -> {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/thumbs/".length()),
                    StandardCharsets.UTF_8.name());
            JSONObject camera = null;
            String label = null;
            JSONArray alerts = s.state.getJSONArray("alerts");
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                if (alert.getString("path").equals(path)) {
                    camera = CameraCommands.camera(s, alert.getString("camera"));
                    label = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(alert.getLong("date") * 1000));
                }
            }
            if (camera == null) {
                StandInServer.send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            int h = CameraCommands.intParam(ex.getRequestURI().getRawQuery(), "h", camera.optInt("height", 240));
            StandInServer.send(ex, 200, "image/jpeg",
                    Pictures.jpeg(Pictures.picture(camera, Pictures.widthFor(camera, h), h, label)));
        });
    }
}
