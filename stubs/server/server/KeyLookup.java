/*
 * Stand-in for the web service the server edit screen looks a server key up at (GET /go/?KEY on a
 * host the app names, reached here through the app's ipFinderURL setting). It is not that
 * service: it answers from the "keys" map of data.json (key -> the server's addresses) with a
 * page of links, the LAN address first and the WAN addresses after it; an unknown key gets 404.
 */
package server;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;

class KeyLookup {

    static void register(StandInServer s) {
        s.path("/go/", ex -> {
            String key = ex.getRequestURI().getRawQuery();
            JSONArray links = key == null ? null : s.state.getJSONObject("keys").optJSONArray(key);
            if (links == null) {
                StandInServer.send(ex, 404, "text/html", "<html><body>Unknown key</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < links.length(); i++) {
                page.append("<a href='").append(links.getString(i)).append("'>").append(links.getString(i)).append("</a><br>");
            }
            StandInServer.send(ex, 200, "text/html", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
