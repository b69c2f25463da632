/*
 * Stand-in camera server: the server's own settings (sysconfig: global schedule and web archive)
 * and the remote-control changes a status request carries: play one of the server's sounds (kept in
 * the "played" list), force or pulse a digital output (status "dio": negative forced on, positive on,
 * 0 off).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ConfigCommands {

    private static final ScheduledExecutorService PULSES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in dio pulses");
        t.setDaemon(true);
        return t;
    });

    static void register(StandInServer s) {
        s.command("sysconfig", (request, session) -> {
            JSONObject config = s.state.getJSONObject("sysconfig");
            if (request.has("schedule")) config.put("schedule", request.getBoolean("schedule"));
            if (request.has("archive")) config.put("archive", request.getBoolean("archive"));
            return StandInServer.success(session, new JSONObject(config.toString()));
        });
    }

    /** Applies a status request's play and dio changes; the reason when one cannot be done, else null. */
    static String status(StandInServer s, JSONObject request, JSONObject status) throws Exception {
        if (request.has("play")) {
            String sound = request.getString("play");
            JSONArray sounds = s.state.getJSONArray("sounds");
            int i = 0;
            while (i < sounds.length() && !sounds.getString(i).equals(sound)) i++;
            if (i == sounds.length()) return "no sound " + sound;
            s.state.getJSONArray("played").put(sound);
        }
        if (request.has("dio")) {
            JSONObject dio = request.getJSONObject("dio");
            JSONArray outputs = status.optJSONArray("dio");
            int output = dio.getInt("output");
            if (outputs == null || output < 0 || output >= outputs.length()) return "no output " + output;
            if (dio.has("force")) {
                outputs.put(output, dio.getBoolean("force") ? -1 : 0);
            } else if (outputs.getInt(output) >= 0) {
                // on for msec, then off again unless forced meanwhile
                outputs.put(output, 1);
                PULSES.schedule(() -> {
                    synchronized (s) {
                        if (outputs.getInt(output) > 0) outputs.put(output, 0);
                    }
                    return null;
                }, dio.getLong("msec"), TimeUnit.MILLISECONDS);
            }
        }
        return null;
    }
}
