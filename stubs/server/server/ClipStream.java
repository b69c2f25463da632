/*
 * Stand-in camera server: playback of a recorded alert or clip. GET /file/clips/<path>?session=...
 * &pos=P[&kbseek=K]&speed=S plays the alert or clip with that path from its state in the live
 * view's container, each frame the camera's picture labelled with the time in the clip: pos is the
 * start on a 0..10000 scale of the clip's length (msec, else the "Ns" of its filesize), kbseek an
 * offset in KB into the clip (the stand-in's clips hold KB_PER_SECOND a second), speed the rate
 * times 100 (negative plays backwards), audio=1 adds the live view's tone for a camera with audio.
 * Video packets carry the slider position, the stream time and the frame's UTC time; past either
 * end of the clip an end packet (type 3) closes the stream.
 * Speed 0 answers one JPEG at that position with its slider position and UTC time in the headers
 * X-SliderPos and X-UTC.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class ClipStream {

    static final int KB_PER_SECOND = 100;
    static final int END = 3;

    static void register(StandInServer s) {
        s.path("/file/clips/", ex -> play(s, ex));
    }

    private static void play(StandInServer s, HttpExchange ex) throws Exception {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/file/clips/".length()),
                StandardCharsets.UTF_8.name());
        JSONObject item = null, camera = null;
        synchronized (s) {
            for (String key : new String[]{"alerts", "clips"}) {
                JSONArray items = s.state.getJSONArray(key);
                for (int i = 0; i < items.length() && item == null; i++) {
                    if (items.getJSONObject(i).getString("path").equals(path)) item = new JSONObject(items.getJSONObject(i).toString());
                }
            }
            if (item != null) {
                camera = CameraCommands.camera(s, item.getString("camera"));
                if (camera != null) camera = new JSONObject(camera.toString());
            }
        }
        if (s.sessionOf(ex) == null || camera == null) {
            StandInServer.send(ex, camera == null ? 404 : 401, "text/plain", new byte[0]);
            return;
        }
        String query = ex.getRequestURI().getRawQuery();
        String filesize = item.optString("filesize");
        long length = item.has("msec") ? item.getLong("msec")
                : filesize.matches("\\d+s") ? 1000L * Long.parseLong(filesize.substring(0, filesize.length() - 1)) : 0;
        int speed = CameraCommands.intParam(query, "speed", 100);
        long at = length * CameraCommands.intParam(query, "pos", 0) / 10000
                + 1000L * CameraCommands.intParam(query, "kbseek", 0) / KB_PER_SECOND;
        int w = camera.optInt("width", 320), h = camera.optInt("height", 240);
        if (speed == 0) {
            ex.getResponseHeaders().set("X-SliderPos", String.valueOf(slider(at, length)));
            ex.getResponseHeaders().set("X-UTC", String.valueOf(item.getLong("date") * 1000 + at));
            StandInServer.send(ex, 200, "image/jpeg", frame(camera, item, w, h, at));
            return;
        }
        boolean audio = CameraCommands.intParam(query, "audio", 0) == 1 && camera.optBoolean("audio");
        try (DataOutputStream out = StreamCommands.open(ex, w, h, audio)) {
            long start = System.currentTimeMillis();
            for (int n = 0; at >= 0 && at < length; n++, at += (long) StreamCommands.FRAME_MS * speed / 100) {
                byte[] jpeg = frame(camera, item, w, h, at);
                out.writeBytes("blue");
                out.write(0);
                out.writeShort(slider(at, length));
                out.writeInt(n * StreamCommands.FRAME_MS);
                out.writeLong(Long.reverseBytes(item.getLong("date") * 1000 + at));
                out.writeInt(jpeg.length);
                out.write(jpeg);
                if (audio) StreamCommands.tone(out, n);
                out.flush();
                Thread.sleep(Math.max(0, start + (n + 1) * StreamCommands.FRAME_MS - System.currentTimeMillis()));
            }
            out.writeBytes("blue");
            out.write(END);
        } catch (IOException closed) {
            // the client went away
        }
    }

    private static int slider(long at, long length) {
        return length <= 0 ? 0 : (int) Math.min(10000, Math.max(0, at * 10000 / length));
    }

    private static byte[] frame(JSONObject camera, JSONObject item, int w, int h, long at) throws Exception {
        return Pictures.jpeg(Pictures.picture(camera, w, h, String.format("%s %d.%ds", item.getString("path"), at / 1000, at % 1000 / 100)));
    }
}
