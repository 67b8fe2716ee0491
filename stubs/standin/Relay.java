// Stand-in for the FlyingFile relay server (UDP.VALUE_OF_RELAYSERVER_HOST, UDP and TCP port 8080 in
// the phone's code): UDP forwards each relay frame to the party whose UUID it names, TCP pairs two
// connections that name one session and pipes them. Loopback only; port 0 = a free port.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public class Relay {
    /** UDP frame kinds (UDP.TYPE_SERVERRELAY_*) */
    public static final int TYPE_DATA = 1;
    public static final int TYPE_DUMMY = 2;
    /** TCP requests (TcpConnectUtil) and answers (UDP.VALUE_OF_RELAY_*) */
    public static final int TCP_GET_SESSIONNAME = 1;
    public static final int TCP_FIND_SESSION = 2;
    public static final int RELAY_READY = 14;
    public static final int RELAY_UNKNOWN_SESSION = 15;
    public static final int UUID_SIZE = 64;
    public static final int SESSION_SIZE = 16;

    private static class Session {
        final byte[] name;
        final Socket creator;
        volatile Socket partner;
        final Set<String> owners = ConcurrentHashMap.newKeySet();
        final AtomicLong bytes = new AtomicLong();

        Session(byte[] name, Socket creator) {
            this.name = name;
            this.creator = creator;
        }
    }

    private final int requestedPort;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile boolean running;
    private final Map<String, SocketAddress> parties = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong tcpBytes = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final Timer timer = new Timer("relay-timeouts", true);

    public Relay(int port) {
        this.requestedPort = port;
    }

    /** Binds TCP and UDP on the same port of 127.0.0.1 (a free one when the port is 0). */
    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        IOException last = null;
        for (int i = 0; i < 20 && udp == null; i++) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(lo, requestedPort));
            try {
                udp = new DatagramSocket(new InetSocketAddress(lo, s.getLocalPort()));
                tcp = s;
            } catch (IOException e) {
                s.close();
                last = e;
                if (requestedPort != 0) throw e;
            }
        }
        if (udp == null) throw last;
        running = true;
        daemon("relay-udp", this::udpLoop);
        daemon("relay-tcp", this::tcpLoop);
    }

    public synchronized void stop() {
        running = false;
        timer.cancel();
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException e) {
        }
        for (Session s : sessions.values()) {
            closeQuietly(s.creator);
            closeQuietly(s.partner);
        }
        sessions.clear();
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    /** Bytes piped through all TCP sessions (both directions). */
    public long getRelayedBytes() {
        return tcpBytes.get();
    }

    /** Bytes piped through the TCP sessions that the party with this UUID took part in. */
    public long getRelayedBytes(String uuid) {
        long n = 0;
        for (Session s : sessions.values()) {
            if (s.owners.contains(uuid)) n += s.bytes.get();
        }
        return n;
    }

    // ---------------------------------------------------------------- UDP

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                break;
            }
            int len = p.getLength();
            if (len < 9 || !crcOk(buf, len)) continue;
            int kind = buf[8] & 0xff;
            if (kind == TYPE_DUMMY && len >= 9 + UUID_SIZE) {
                parties.put(uuid(buf, 9), p.getSocketAddress());
            } else if (kind == TYPE_DATA && len >= 9 + 2 * UUID_SIZE + 2) {
                // CRC | 1 | receiver UUID | sender UUID | seq | data  (both directions)
                String target = uuid(buf, 9);
                String sender = uuid(buf, 9 + UUID_SIZE);
                parties.put(sender, p.getSocketAddress());
                byte[] frame = new byte[len];
                System.arraycopy(buf, 0, frame, 0, len);
                claimSessions(frame, target, sender);
                SocketAddress to = parties.get(target);
                if (to == null) continue;
                try {
                    udp.send(new DatagramPacket(frame, len, to));
                } catch (IOException e) {
                }
            }
        }
    }

    /** A session named in a relayed frame belongs to the two parties of that frame. */
    private void claimSessions(byte[] frame, String target, String sender) {
        for (Session s : sessions.values()) {
            if (s.owners.isEmpty() && indexOf(frame, s.name) >= 0) {
                s.owners.add(target);
                s.owners.add(sender);
            }
        }
    }

    // ---------------------------------------------------------------- TCP

    private void tcpLoop() {
        while (running) {
            final Socket s;
            try {
                s = tcp.accept();
            } catch (IOException e) {
                break;
            }
            daemon("relay-conn", () -> handle(s));
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int type = in.read();
            if (type == TCP_GET_SESSIONNAME) {
                byte[] name = new byte[SESSION_SIZE];
                random.nextBytes(name);
                final Session session = new Session(name, s);
                sessions.put(hex(name), session);
                out.write(name);
                out.flush();
                // the creator waits for its partner; give up after two minutes
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (session.partner == null) {
                            sessions.remove(hex(session.name));
                            closeQuietly(session.creator);
                        }
                    }
                }, 120000L);
            } else if (type == TCP_FIND_SESSION) {
                byte[] name = readFully(in, SESSION_SIZE);
                Session session = sessions.get(hex(name));
                synchronized (this) {
                    if (session == null || session.partner != null || session.creator.isClosed()) {
                        out.write(RELAY_UNKNOWN_SESSION);
                        out.flush();
                        s.close();
                        return;
                    }
                    session.partner = s;
                }
                out.write(RELAY_READY);
                out.flush();
                session.creator.getOutputStream().write(RELAY_READY);
                session.creator.getOutputStream().flush();
                pipe(session, session.creator, s);
                pipe(session, s, session.creator);
            } else {
                s.close();
            }
        } catch (IOException e) {
            closeQuietly(s);
        }
    }

    private void pipe(final Session session, final Socket from, final Socket to) {
        daemon("relay-pipe", () -> {
            byte[] buf = new byte[65536];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                    session.bytes.addAndGet(n);
                    tcpBytes.addAndGet(n);
                }
                to.shutdownOutput();
                if (from.isOutputShutdown() || to.isInputShutdown()) {
                    closeQuietly(from);
                    closeQuietly(to);
                }
            } catch (IOException e) {
                closeQuietly(from);
                closeQuietly(to);
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    static boolean crcOk(byte[] b, int len) {
        long want = 0;
        for (int i = 0; i < 8; i++) want = (want << 8) | (b[i] & 0xff);
        CRC32 crc = new CRC32();
        crc.update(b, 8, len - 8);
        return crc.getValue() == want;
    }

    private static String uuid(byte[] b, int off) {
        return new String(b, off, UUID_SIZE, StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static int indexOf(byte[] hay, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("EOF");
            off += r;
        }
        return b;
    }

    static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException e) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** java standin.Relay [port]  (default 8080) */
    public static void main(String[] args) throws Exception {
        Relay relay = new Relay(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        relay.start();
        System.out.println("relay on 127.0.0.1:" + relay.getPort() + " (UDP and TCP)");
        Thread.currentThread().join();
    }
}
