// Stand-in for the app's server, on this machine: the JDK's HTTP server answering ApiRequestTask's
// form-encoded POSTs. CALL_TYPE 1001 gets the latest app version; 1003 registers an MPID (push
// token), kept in order and answered; any other call is refused with 400.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppServer {

    private final HttpServer server;
    private final String latestVersion;
    private final List<String> mpids = new CopyOnWriteArrayList<>();

    private AppServer(int port, String latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static AppServer start(int port, String latestVersion) throws IOException {
        final AppServer appServer = new AppServer(port, latestVersion);
        appServer.server.start();
        return appServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The MPIDs registered by CALL_TYPE 1003, in the order they came. */
    public List<String> registeredMpids() {
        return mpids;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        final String callType = String.valueOf(params.get("CALL_TYPE"));
        int status = 200;
        String reply;
        if (callType.equals("1001")) {
            reply = latestVersion;
        } else if (callType.equals("1003") && params.containsKey("MPID")) {
            mpids.add(params.get("MPID"));
            reply = "{\"result\":\"OK\"}";
        } else {
            status = 400;
            reply = "unknown CALL_TYPE " + callType;
        }
        final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        final Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
