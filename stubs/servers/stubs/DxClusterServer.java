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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a DX cluster node such as dxfun.com:8000 (no cluster server is packaged here). A
 * small TCP server on 127.0.0.1 that speaks the telnet-style line protocol of DX Spider: it sends
 * {@code login: }, takes the first line as the user's callsign and greets it with a prompt, records
 * every later command line ({@code set/dx}, ...) and answers it with the prompt, and passes each
 * spot line fed to it ({@code DX de N0CALL:    14025.0  K1ABC        CW up   1234Z}) on to every
 * logged-in client. Run alone with {@code java stubs/DxClusterServer.java [port]}; spot lines are
 * then read from standard input.
 */
public final class DxClusterServer implements AutoCloseable {
    public static final String NAME = "STUB-DX";

    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<String> logins = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public DxClusterServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "dx-cluster-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The callsigns that logged in so far, oldest first. */
    public List<String> logins() { return logins; }

    /** The command lines logged-in clients sent so far, oldest first. */
    public List<String> commands() { return commands; }

    /** Sends a spot line to every logged-in client. */
    public void spot(String line) {
        for (Client c : clients) if (c.callsign != null) c.send(line);
    }

    private void acceptLoop() {
        while (running) {
            try {
                Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(c, "dx-cluster-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!running) return;
            }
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

        synchronized void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) { close(); }
        }

        void send(String line) { write(line + "\r\n"); }

        void close() {
            clients.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }

        @Override public void run() {
            write("login: ");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (callsign == null) {
                        send("Hello " + line + ", this is " + NAME);
                        logins.add(line);
                        callsign = line;
                    } else {
                        commands.add(line);
                    }
                    send(callsign + " de " + NAME + " >");
                }
            } catch (IOException ignored) {
            } finally { close(); }
        }
    }

    @Override public void close() throws IOException {
        running = false;
        for (Client c : clients) c.close();
        server.close();
    }

    public static void main(String[] args) throws Exception {
        DxClusterServer s = new DxClusterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("DX cluster stand-in listening on 127.0.0.1:" + s.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) s.spot(line);
        Thread.currentThread().join();
    }
}
