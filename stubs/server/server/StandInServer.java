/*
 * Stand-in for the camera server the app is a client of (a program on another machine that
 * commands cameras). It is not that server: it keeps cameras, users, alerts, clips and the rest
 * from stubs/server/data.json in memory and answers the app's JSON API (POST /json) and its
 * picture and stream paths from that state, so the app's code can run against it on this machine.
 *
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.StandInServer \
 *       -Dexec.arguments=127.0.0.1,8081[,--https]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** A JSON command: the request, the session's user (null before login) and the state. */
    public interface Command {
        JSONObject run(JSONObject request, Session session) throws Exception;
    }

    /** A GET or POST path the app reads pictures, streams or files from. */
    public interface PathHandler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** A client session: the user once step 2 of the login has passed. */
    public static class Session {
        public final String id;
        public JSONObject user;

        Session(String id) {
            this.id = id;
        }
    }

    /** The whole server state: the data file, changed by the commands. */
    public final JSONObject state;
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, PathHandler> paths = new LinkedHashMap<>();
    private final HttpServer http;

    public StandInServer(String host, int port, boolean https) throws Exception {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("standin.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
        LoginCommands.register(this);
        CameraCommands.register(this);
        ClipCommands.register(this);
        PushPictures.register(this);
        ConfigCommands.register(this);
        UserCommands.register(this);
        KeyLookup.register(this);
        StreamCommands.register(this);
        GeofenceCommands.register(this);
        CameraConfigCommands.register(this);
        ClipStream.register(this);
        if (https) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(host, port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSigned(host)));
            http = s;
        } else {
            http = HttpServer.create(new InetSocketAddress(host, port), 0);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void command(String name, Command command) {
        commands.put(name, command);
    }

    /** Serves GET/POST requests whose path starts with the prefix. */
    public void path(String prefix, PathHandler handler) {
        paths.put(prefix, handler);
    }

    public static JSONObject success(Session session, Object data) throws Exception {
        JSONObject reply = new JSONObject().put("result", "success");
        if (session != null) reply.put("session", session.id);
        if (data != null) reply.put("data", data);
        return reply;
    }

    public static JSONObject fail(String reason) throws Exception {
        return new JSONObject().put("result", "fail").put("data", new JSONObject().put("reason", reason));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/json")) {
                JSONObject request = new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1));
                JSONObject reply = json(request);
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Map.Entry<String, PathHandler> e : paths.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    e.getValue().handle(ex);
                    return;
                }
            }
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    synchronized JSONObject json(JSONObject request) throws Exception {
        String cmd = request.optString("cmd");
        Command command = commands.get(cmd);
        if (command == null) {
            return fail("unknown command " + cmd);
        }
        Session session = session(request.optString("session"));
        if (!LoginCommands.NO_SESSION.contains(cmd) && (session == null || session.user == null)) {
            return fail("invalid session");
        }
        return command.run(request, session);
    }

    /**
     * A session by its id. An id not handed out by the login is a session of its own when it is
     * md5(user:session:password) of a logged-in session: the widget's code sends that hash and
     * keeps it as the server's saved session.
     */
    synchronized Session session(String id) {
        Session known = sessions.get(id);
        if (known != null) return known;
        try {
            for (Session s : new ArrayList<>(sessions.values())) {
                if (s.user != null && id.equals(LoginCommands.md5(
                        s.user.getString("name") + ":" + s.id + ":" + s.user.getString("password")))) {
                    Session derived = new Session(id);
                    derived.user = s.user;
                    sessions.put(id, derived);
                    return derived;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** The logged-in session of a request to one of the picture or stream paths, or null. */
    public Session sessionOf(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("session=")) {
                    Session s = session(pair.substring(8));
                    return s != null && s.user != null ? s : null;
                }
            }
        }
        return null;
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A key and self-signed certificate made now with the JDK's keytool. */
    private static SSLContext selfSigned(String host) throws Exception {
        File ks = File.createTempFile("standin", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "standin", "-dname", "CN=" + host,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "standin".toCharArray());
        }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        boolean https = args.length > 2 && args[2].equals("--https");
        StandInServer s = new StandInServer(host, port, https);
        System.out.println("stand-in camera server on " + (https ? "https" : "http") + "://" + host + ":" + s.port());
    }
}
