package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Stand-in for the network path to the app's outside HTTP(S) hosts (not a server itself). Installed
 * by a test or the start, it sends every http/https request for a routed host to a local stand-in
 * (for example {@code https://services.swpc.noaa.gov/text/wwv.txt} to
 * {@code http://127.0.0.1:PORT/text/wwv.txt}), lets loopback requests through and refuses every
 * other host, so no run or test reaches a real one. The app's code is not changed: its
 * {@code URL(...).openConnection() as HttpURLConnection} and {@code URL.readText()} get the local
 * connection.
 *
 * <p>{@link URL#setURLStreamHandlerFactory} can be set once per JVM, and Robolectric loads this class
 * again in each sandbox class loader, so the routes are kept in system properties
 * ({@code stubs.route.<host>}), which every copy of the class sees.
 */
public final class UrlRedirect {
    private static final String PREFIX = "stubs.route.";
    private static final String INSTALLED = "stubs.route";

    private UrlRedirect() { }

    /** Installs the URL handlers once per JVM; later calls (from any class loader) do nothing. */
    public static synchronized void install() throws IOException {
        if (System.getProperty(INSTALLED) != null) return;
        // URLs made before the factory is set keep the JDK's own handlers; they serve as contexts.
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol ->
                protocol.equals("http") ? new Handler(http, http)
                : protocol.equals("https") ? new Handler(https, http) : null);
        System.setProperty(INSTALLED, "installed");
    }

    /** Sends requests for {@code host} to {@code baseUrl} + the request's path and query, e.g. {@code http://127.0.0.1:8080}. */
    public static void route(String host, String baseUrl) {
        System.setProperty(PREFIX + host.toLowerCase(Locale.ROOT), baseUrl);
    }

    /** Removes the route of {@code host}; its requests are refused again. */
    public static void unroute(String host) {
        System.clearProperty(PREFIX + host.toLowerCase(Locale.ROOT));
    }

    private static final class Handler extends URLStreamHandler {
        final URL plain;  // the JDK's handler for this protocol
        final URL http;   // the JDK's http handler, for the routed request

        Handler(URL plain, URL http) { this.plain = plain; this.http = http; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            String to = System.getProperty(PREFIX + u.getHost().toLowerCase(Locale.ROOT));
            if (to != null) return new URL(http, to + u.getFile()).openConnection();
            String host = u.getHost();
            if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"))
                return new URL(plain, u.toExternalForm()).openConnection();
            throw new UnknownHostException(u.getHost() + " (not routed to a stand-in)");
        }

        @Override protected int getDefaultPort() { return plain.getDefaultPort(); }
    }
}
