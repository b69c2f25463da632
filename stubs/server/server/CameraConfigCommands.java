/*
 * Stand-in camera server: a camera's settings (camconfig). Each key sent changes that camera's
 * "config" or its state (enable, pause, manrec the manual recording; reset clears its counters,
 * reboot is written to the log);
 * the reply is the camera's config as it now is.
 */
package server;

import org.json.JSONObject;

import java.util.Iterator;

class CameraConfigCommands {

    static void register(StandInServer s) {
        s.command("camconfig", (request, session) -> {
            JSONObject camera = CameraCommands.camera(s, request.optString("camera"));
            if (camera == null || !camera.has("config")) {
                return StandInServer.fail("no such camera");
            }
            JSONObject config = camera.getJSONObject("config");
            for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                switch (key) {
                    case "output": case "schedule": case "motion": case "ptzcycle": case "ptzevents":
                    case "alerts": case "record":
                        config.put(key, request.get(key));
                        break;
                    case "setmotion":
                        JSONObject motion = request.getJSONObject(key);
                        for (Iterator<String> m = motion.keys(); m.hasNext(); ) {
                            String name = m.next();
                            config.getJSONObject("setmotion").put(name, motion.get(name));
                        }
                        break;
                    case "enable":
                        camera.put("isEnabled", request.getBoolean(key));
                        break;
                    case "manrec":
                        config.put("manrec", request.getBoolean(key));
                        camera.put("isRecording", request.getBoolean(key));
                        break;
                    case "pause":
                        config.put("pause", request.getInt(key));
                        camera.put("isPaused", request.getInt(key) != 0);
                        break;
                    case "reset":
                        if (request.getBoolean(key)) {
                            camera.put("nClips", "0").put("nAlerts", "0").put("nTriggers", "0").put("nNoSignal", "0");
                        }
                        break;
                    case "reboot":
                        if (request.getBoolean(key)) {
                            s.state.getJSONArray("log").put(new JSONObject().put("date", System.currentTimeMillis() / 1000)
                                    .put("level", 0).put("obj", camera.getString("optionDisplay")).put("msg", "Reboot"));
                        }
                        break;
                    default:
                        break;
                }
            }
            return StandInServer.success(session, config);
        });
    }
}
