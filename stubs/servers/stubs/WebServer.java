package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's outside HTTP(S) hosts (no such servers are packaged here): NOAA's wwv.txt,
 * hamqsl.com's solar XML, the CelesTrak/ARISS ISS TLE text, OpenStreetMap tiles (PNG), the repeater
 * directory (JSON) and Nominatim address search. A small HTTP server on 127.0.0.1 that answers each
 * path with the bytes a test or the start gives it (404 otherwise), and {@code /search?q=...&limit=N}
 * with Nominatim's JSON ({@code [{"place_id":..,"lat":"..","lon":"..","display_name":".."}]}) for the
 * places it is given whose name contains q. {@link #routeHere} points the app's requests for those
 * hosts here through {@link UrlRedirect}. Run alone after {@code mvn test-compile} with
 * {@code java -cp target/test-classes stubs.WebServer [port] [/path=file ...]}.
 */
public final class WebServer implements AutoCloseable {
    /** The hosts the app's code fetches from over HTTPS (data-service.md §3.9). */
    public static final String[] HOSTS = {
        "services.swpc.noaa.gov", "www.hamqsl.com", "celestrak.org", "live.ariss.org",
        "nominatim.openstreetmap.org", "tile.openstreetmap.org",
    };

    private final HttpServer server;
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final List<Object[]> places = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /**
     * Answers {@code path} (with its query, if the request has one; {@code *} matches any text, e.g.
     * {@code /*.png} for every tile) with {@code body}.
     */
    public void serve(String path, byte[] body, String contentType) { files.put(path, new Object[] {body, contentType}); }

    public void serve(String path, String body, String contentType) { serve(path, body.getBytes(StandardCharsets.UTF_8), contentType); }

    /** Adds a place that address searches can find. */
    public void place(String displayName, double lat, double lon) { places.add(new Object[] {displayName, lat, lon}); }

    /** The requests received so far ("path?query"), oldest first. */
    public List<String> requests() { return requests; }

    /** Installs {@link UrlRedirect} and routes each host (default {@link #HOSTS}) to this server. */
    public void routeHere(String... hosts) throws IOException {
        UrlRedirect.install();
        for (String h : hosts.length > 0 ? hosts : HOSTS) UrlRedirect.route(h, baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String full = query == null ? path : path + "?" + query;
        requests.add(full);
        Object[] file = files.get(full);
        if (file == null) file = files.get(path);
        if (file == null) {
            for (Map.Entry<String, Object[]> e : files.entrySet()) {
                String glob = e.getKey();
                if (glob.contains("*") && Pattern.matches(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q"), full)) file = e.getValue();
            }
        }
        if (file == null && path.equals("/search")) file = new Object[] {search(query).getBytes(StandardCharsets.UTF_8), "application/json"};
        try (OutputStream out = ex.getResponseBody()) {
            if (file == null) { ex.sendResponseHeaders(404, -1); return; }
            byte[] body = (byte[]) file[0];
            ex.getResponseHeaders().set("Content-Type", (String) file[1]);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            out.write(body);
        }
    }

    private String search(String query) {
        String q = "";
        int limit = 10;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            String v = p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "";
            if (p[0].equals("q")) q = v.trim().toLowerCase(Locale.ROOT);
            if (p[0].equals("limit")) limit = Integer.parseInt(v);
        }
        StringBuilder json = new StringBuilder("[");
        int n = 0;
        for (Object[] pl : places) {
            String name = (String) pl[0];
            if (n >= limit || q.isEmpty() || !name.toLowerCase(Locale.ROOT).contains(q)) continue;
            if (n++ > 0) json.append(',');
            json.append("{\"place_id\":").append(n).append(",\"lat\":\"").append(pl[1])
                .append("\",\"lon\":\"").append(pl[2]).append("\",\"display_name\":\"")
                .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
        }
        return json.append(']').toString();
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        WebServer s = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) {
            String[] p = args[i].split("=", 2);
            String type = URLConnection.guessContentTypeFromName(p[1]);
            s.serve(p[0], Files.readAllBytes(Paths.get(p[1])), type != null ? type : "text/plain");
        }
        System.out.println("HTTP stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
