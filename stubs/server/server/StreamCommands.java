/*
 * Stand-in camera server: live view. GET /video/<camera>/2.0?session=...&audio=A streams the
 * camera in the container the app parses: "blue", the stream count, the header length and a
 * header (BITMAPINFOHEADER with the camera's size, then a u-law WAVEFORMATEX when audio=1 is asked
 * of a camera with audio), then "blue"-marked packets: 0 a JPEG of the camera's picture with a
 * frame counter, 1 u-law audio of a tone, 2 the camera's status bytes; ten frames a second until
 * the client closes. Commands: ptz (without a button the state query; moves held with updown 1
 * and let go with updown 0, where a lone updown 0 is one step; stop, brightness, contrast, IR,
 * focus, go to and rename a preset) and trigger (a new alert for the camera). POST
 * /talk?camera=...&session=... takes the u-law the app sends from its microphone and keeps the count
 * of bytes received for each camera in the state's "talk".
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

class StreamCommands {

    static final int FRAME_MS = 100;
    static final int AUDIO_RATE = 8000;
    static final int EXTERNAL_ALERT = 0x100000;
    /** Pan, tilt and zoom steps of the move buttons: left, right, up, down, zoom in/out, diagonals. */
    static final int[][] MOVES = {{0, -1, 0, 0}, {1, 1, 0, 0}, {2, 0, 1, 0}, {3, 0, -1, 0}, {5, 0, 0, 1},
            {6, 0, 0, -1}, {59, -1, 1, 0}, {60, 1, 1, 0}, {61, -1, -1, 0}, {62, 1, -1, 0}};

    static void register(StandInServer s) {
        s.path("/video/", ex -> stream(s, ex));
        s.path("/talk", ex -> talk(s, ex));
        s.command("ptz", (request, session) -> {
            JSONObject camera = CameraCommands.camera(s, request.optString("camera"));
            if (camera == null) return StandInServer.fail("no such camera");
            JSONObject ptz = s.state.getJSONObject("ptz").optJSONObject(camera.getString("optionValue"));
            if (ptz == null) {
                return request.has("button") ? StandInServer.fail("no ptz") : StandInServer.success(session, new JSONObject());
            }
            if (request.has("button") && !press(ptz, request)) return StandInServer.fail("unknown button");
            JSONObject data = new JSONObject();
            for (String key : new String[]{"talksamplerate", "irmode", "contrast", "presetnum", "powermode", "brightness"}) {
                data.put(key, ptz.getInt(key));
            }
            return StandInServer.success(session, data.put("presets", ptz.getJSONArray("presets").toString()));
        });
        s.command("trigger", (request, session) -> {
            JSONObject camera = CameraCommands.camera(s, request.optString("camera"));
            if (camera == null || camera.has("group")) return StandInServer.fail("no such camera");
            int last = 100000;
            for (String key : new String[]{"alerts", "clips"}) {
                JSONArray items = s.state.getJSONArray(key);
                for (int i = 0; i < items.length(); i++) {
                    String path = items.getJSONObject(i).getString("path");
                    if (path.matches("@\\d+\\..*")) last = Math.max(last, Integer.parseInt(path.substring(1, path.indexOf('.'))));
                }
            }
            String path = "@" + (last + 1) + ".bvr";
            s.state.getJSONArray("alerts").put(new JSONObject().put("camera", camera.getString("optionValue"))
                    .put("path", path).put("clip", path).put("offset", 0).put("date", System.currentTimeMillis() / 1000)
                    .put("filesize", "0s").put("flags", EXTERNAL_ALERT));
            camera.put("isTriggered", true).put("lastalert", path);
            for (String key : new String[]{"newalerts", "nAlerts", "nTriggers"}) {
                camera.put(key, String.valueOf(camera.optInt(key) + 1));
            }
            return StandInServer.success(session, null);
        });
    }

    /** Applies one ptz button; false for a button the server does not know. */
    private static boolean press(JSONObject ptz, JSONObject request) throws Exception {
        int button = request.getInt("button");
        for (int[] move : MOVES) {
            if (move[0] == button) {
                if (request.optInt("updown") == 1) {
                    ptz.put("moving", button);
                } else if (ptz.getInt("moving") == button) {
                    ptz.put("moving", -1);
                    return true;
                }
                ptz.put("pan", ptz.getInt("pan") + move[1]).put("tilt", ptz.getInt("tilt") + move[2])
                        .put("zoom", ptz.getInt("zoom") + move[3]);
                return true;
            }
        }
        JSONArray presets = ptz.getJSONArray("presets");
        if (button == 64) {
            ptz.put("moving", -1);
        } else if (button >= 11 && button <= 26) {
            ptz.put("brightness", button - 11);
        } else if (button >= 27 && button <= 33) {
            ptz.put("contrast", button - 27);
        } else if (button >= 34 && button <= 36) {
            ptz.put("irmode", button - 34);
        } else if (button == -1 || button == -2) {
            ptz.put("focus", ptz.getInt("focus") + (button == -1 ? -1 : 1));
        } else if (button >= 101 && button - 101 < presets.length()) {
            if (request.has("description")) presets.put(button - 101, request.getString("description"));
            ptz.put("presetnum", button - 101);
        } else {
            return false;
        }
        return true;
    }

    private static void stream(StandInServer s, HttpExchange ex) throws Exception {
        String name = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/video/".length()).split("/")[0],
                StandardCharsets.UTF_8.name());
        JSONObject camera;
        synchronized (s) {
            camera = CameraCommands.camera(s, name.startsWith("@") ? name.substring(1) : name);
        }
        if (s.sessionOf(ex) == null || camera == null) {
            StandInServer.send(ex, camera == null ? 404 : 401, "text/plain", new byte[0]);
            return;
        }
        boolean audio = CameraCommands.intParam(ex.getRequestURI().getRawQuery(), "audio", 0) == 1 && camera.optBoolean("audio");
        int w = camera.optInt("width", 320), h = camera.optInt("height", 240);
        try (DataOutputStream out = open(ex, w, h, audio)) {
            long start = System.currentTimeMillis();
            for (int frame = 0; ; frame++) {
                JSONObject now;
                synchronized (s) {
                    now = new JSONObject(camera.toString());
                }
                String label = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " #" + frame;
                byte[] jpeg = Pictures.jpeg(Pictures.picture(now, w, h, label));
                out.writeBytes("blue");
                out.write(0);
                out.writeShort(0);
                out.writeInt(frame * FRAME_MS);
                out.writeInt(jpeg.length);
                out.write(jpeg);
                if (audio) tone(out, frame);
                if (frame % 10 == 0) {
                    byte[] status = new byte[23];
                    status[1] = flag(now.optBoolean("isRecording"));
                    status[2] = flag(now.optBoolean("isMotion"));
                    status[4] = flag(now.optBoolean("isTriggered"));
                    status[5] = flag(now.optBoolean("isNoSignal"));
                    status[8] = flag(now.has("config") && now.getJSONObject("config").optBoolean("manrec"));
                    status[20] = flag(now.optBoolean("isPaused"));
                    out.writeBytes("blue");
                    out.write(2);
                    out.write(status);
                }
                out.flush();
                Thread.sleep(Math.max(0, start + (frame + 1) * FRAME_MS - System.currentTimeMillis()));
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    /** The audio packet of a frame: FRAME_MS of u-law of a 440 Hz tone. */
    static void tone(DataOutputStream out, int frame) throws IOException {
        byte[] tone = new byte[AUDIO_RATE * FRAME_MS / 1000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = ulaw((int) (8000 * Math.sin(2 * Math.PI * 440 * (frame * tone.length + i) / AUDIO_RATE)));
        }
        out.writeBytes("blue");
        out.write(1);
        out.writeInt(tone.length);
        out.write(tone);
    }

    private static void talk(StandInServer s, HttpExchange ex) throws Exception {
        String name = null;
        for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
            if (pair.startsWith("camera=")) name = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8.name());
        }
        JSONObject camera;
        synchronized (s) {
            camera = name == null ? null : CameraCommands.camera(s, name);
        }
        if (s.sessionOf(ex) == null || camera == null || !ex.getRequestMethod().equals("POST")) {
            StandInServer.send(ex, camera == null ? 404 : s.sessionOf(ex) == null ? 401 : 405, "text/plain", new byte[0]);
            return;
        }
        byte[] buf = new byte[4096];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (s) {
                    if (!s.state.has("talk")) s.state.put("talk", new JSONObject());
                    JSONObject talk = s.state.getJSONObject("talk");
                    talk.put(name, talk.optLong(name) + n);
                }
            }
            StandInServer.send(ex, 200, "text/plain", new byte[0]);
        } catch (IOException closed) {
            // the app stopped talking
        }
    }

    /**
     * Starts a stream reply: "blue", the stream count, the header length and the header (a
     * BITMAPINFOHEADER of the picture size, then a u-law WAVEFORMATEX when there is audio).
     */
    static DataOutputStream open(HttpExchange ex, int w, int h, boolean audio) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(audio ? 58 : 40).order(ByteOrder.LITTLE_ENDIAN);
        head.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24)
                .put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(w * h * 3);
        if (audio) {
            head.position(40);
            head.putShort((short) 7).putShort((short) 1).putInt(AUDIO_RATE).putInt(AUDIO_RATE)
                    .putShort((short) 1).putShort((short) 8).putShort((short) 0);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ex.getResponseBody()));
        out.writeBytes("blue");
        out.write(audio ? 2 : 1);
        out.write(head.capacity());
        out.write(head.array());
        return out;
    }

    private static byte flag(boolean on) {
        return (byte) (on ? 1 : 0);
    }

    /** G.711 u-law of a 16-bit sample. */
    static byte ulaw(int pcm) {
        int sign = pcm < 0 ? 0x80 : 0;
        pcm = Math.min(Math.abs(pcm), 32635) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        return (byte) ~(sign | exp << 4 | (pcm >> (exp + 3)) & 0x0F);
    }
}
