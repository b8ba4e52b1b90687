package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an APRS-IS server (no such server is packaged here). A small TCP server on
 * 127.0.0.1 that speaks the APRS-IS line protocol: it answers a login line
 * {@code user CALL pass N vers ...} with {@code # logresp CALL verified, server NAME} when N is the
 * callsign's passcode (unverified otherwise), sends a {@code #} comment line now and then, and passes
 * every packet line a client sends on to the other connected clients, so a second client can play
 * the rest of the network. Run alone with {@code java stubs/AprsIsServer.java [port]}.
 */
public final class AprsIsServer implements AutoCloseable {
    public static final String NAME = "STUB-IS";

    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final long commentEveryMs;
    private volatile boolean running = true;

    public AprsIsServer(int port) throws IOException { this(port, 20_000); }

    public AprsIsServer(int port, long commentEveryMs) throws IOException {
        this.commentEveryMs = commentEveryMs;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "aprs-is-accept");
        accept.setDaemon(true);
        accept.start();
        Thread comments = new Thread(this::commentLoop, "aprs-is-comments");
        comments.setDaemon(true);
        comments.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The login lines received so far, oldest first. */
    public List<String> logins() { return logins; }

    /** Number of clients connected now. */
    public int clientCount() { return clients.size(); }

    /** Drops every client connection (as a server restart would); the server keeps listening. */
    public void dropClients() { for (Client c : clients) c.close(); }

    /** The APRS-IS passcode of a callsign (SSID ignored). */
    public static int passcode(String callsign) {
        String call = callsign.toUpperCase(Locale.ROOT).split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(c, "aprs-is-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void commentLoop() {
        while (running) {
            try { Thread.sleep(commentEveryMs); } catch (InterruptedException e) { return; }
            for (Client c : clients) c.send("# " + NAME + " " + new java.util.Date() + " 127.0.0.1:" + port());
        }
    }

    private final class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        volatile String callsign;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) { close(); }
        }

        void close() {
            clients.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            send("# " + NAME + " APRS-IS stand-in");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    if (callsign == null && line.startsWith("user ")) { login(line); continue; }
                    if (line.startsWith("#")) continue;
                    for (Client c : clients) if (c != this) c.send(line);
                }
            } catch (IOException ignored) {
            } finally { close(); }
        }

        private void login(String line) {
            logins.add(line);
            String[] f = line.trim().split("\\s+");
            callsign = f.length > 1 ? f[1] : "";
            String pass = "";
            for (int i = 2; i + 1 < f.length; i++) if (f[i].equals("pass")) pass = f[i + 1];
            boolean verified = pass.equals(String.valueOf(passcode(callsign)));
            send("# logresp " + callsign + (verified ? " verified" : " unverified") + ", server " + NAME);
        }
    }

    @Override public void close() throws IOException {
        running = false;
        dropClients();
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        AprsIsServer s = new AprsIsServer(port);
        System.out.println("APRS-IS stand-in listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }
}
