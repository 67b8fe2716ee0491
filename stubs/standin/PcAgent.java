// Stand-in for the FlyingFile PC agent (the desktop program the phone's pctransfer part talks to):
// signs in to the web server stand-in with an account, binds UDP (and a TCP listener per transfer) on
// 127.0.0.1, serves one real folder as drive "C:", answers the phone's requests in the frames the
// phone's parser reads, and on a test's call sends the PC-side requests and reads the phone's answers.
// Through the relay stand-in when the phone comes that way.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PcAgent {
    /** The served folder is this drive; PC paths look like "C:\dir\file". */
    public static final String DRIVE = "C:";
    public static final int BUFFSIZE = 1024 * 256;
    private static final byte[] EMPTY = new byte[0];

    /** A phone file as the phone lists it (121): path|size|type|date. */
    public static class PhoneFile {
        public final String path;
        public final long size;
        public final String type;
        public final String date;
        public final boolean folder;

        PhoneFile(String path, long size, String type, String date) {
            this.path = path;
            this.size = size;
            this.type = type;
            this.date = date;
            this.folder = "Folder".equals(type);
        }

        @Override
        public String toString() {
            return path + "|" + size + "|" + type + "|" + date;
        }
    }

    /** The phone's answer to a PC request: its type (request + 1) and body. */
    public static class Answer {
        public final int type;
        public final byte[] body;

        Answer(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** First body byte (26/28: result, 40: flag), -1 when the body is empty. */
        public int result() {
            return body.length > 0 ? body[0] & 0xff : -1;
        }

        /** After the first byte: a 4-byte big-endian length and UTF-8 text; null when absent or empty. */
        public String text() {
            if (body.length < 5) return null;
            int n = ByteBuffer.wrap(body, 1, 4).getInt();
            if (n <= 0 || 5 + n > body.length) return null;
            return new String(body, 5, n, StandardCharsets.UTF_8);
        }

        /** A big-endian long at this body offset (40: internal free at 1, external free at 9). */
        public long longAt(int offset) {
            return ByteBuffer.wrap(body, offset, 8).getLong();
        }
    }

    /** DeleteJob's answer: status (1 all deleted, 0 some failed, 2 permission) and the failed indexes. */
    public static class DeleteResult {
        public final int status;
        public final List<Integer> failed;

        DeleteResult(int status, List<Integer> failed) {
            this.status = status;
            this.failed = failed;
        }
    }

    private static class Frame {
        int seq;
        int type;
        byte[] body;
        boolean relay;
        String sender;
        SocketAddress from;
    }

    private static class Phone {
        final SocketAddress addr;
        final String uuid;
        final String email;
        final boolean relay;

        Phone(SocketAddress addr, String uuid, String email, boolean relay) {
            this.addr = addr;
            this.uuid = uuid;
            this.email = email;
            this.relay = relay;
        }
    }

    private final String name;
    private final File root;
    private final String uuid;
    /**
     * Every address this agent reports, including the sign-in ip, the gateway and 38's ip, is this
     * fixed loopback value, and no setter changes it.
     */
    private String lanAddress = "127.0.0.1";
    private DatagramSocket udp;
    private Timer timer;
    private String webBase;
    private String email;
    private String password;
    private String relayHost;
    private int relayPort;

    private volatile boolean answering = true;
    private volatile Phone phone;
    private final Map<String, Object> phoneInfo = new ConcurrentHashMap<>();
    private final List<Integer> receivedTypes = new ArrayList<>();
    private final Set<Integer> handled = ConcurrentHashMap.newKeySet();
    private final Set<Closeable> transfers = ConcurrentHashMap.newKeySet();
    private final Map<Integer, CompletableFuture<Frame>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger sequence = new AtomicInteger();

    private volatile String receivedPath = DRIVE;
    private volatile int udpVersion = 2;
    /**
     * 38's isExplorer byte is always 1; nothing in the agent changes it.
     */
    private volatile int explorer = 1;
    private volatile int autoSending = 0;
    private volatile int throttle = 0;
    private volatile int uploadResume = 0;

    public PcAgent(String name, File folder) {
        this.name = name;
        this.root = folder.getAbsoluteFile();
        // Sent as the "mac" at sign-in and used as this agent's name at the relay; the nanosecond
        // clock and random number in it give a new value on every run.
        this.uuid = sha256(name + "|" + root + "|" + System.nanoTime() + "|" + Math.random());
    }

    // ============================================================================ life cycle

    /** Binds the UDP socket on 127.0.0.1 (a free port) and starts answering. */
    public synchronized void start() throws IOException {
        if (udp != null) return;
        root.mkdirs();
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        timer = new Timer("pcagent-" + name, true);
        daemon("pcagent-udp", this::udpLoop);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                registerWithRelay();
            }
        }, 0L, 2000L);
    }

    /** Signs in to the web server (its base URL) with an account; serverinfo_android.php then lists this agent. */
    public void signIn(String webBaseUrl, String email, String password) throws IOException {
        start();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("service_id", email);
        p.put("service_pw", password);
        p.put("mac", uuid);
        p.put("name", name);
        p.put("ip", lanAddress);
        p.put("port", String.valueOf(getUdpPort()));
        // A fixed subnet; the gateway sent is the loopback address again.
        p.put("subnet", "255.255.255.0");
        p.put("gateway", lanAddress);
        p.put("host", relayHost == null ? "" : relayHost);
        String res = post(webBaseUrl + WebServer.AGENT_LOGIN_PAGE, p);
        if (!"Success".equals(result(res))) throw new IOException("sign-in refused: " + res);
        this.webBase = webBaseUrl;
        this.email = email;
        this.password = password;
    }

    /** Leaves the web server's list of agents. */
    public void signOut() throws IOException {
        if (webBase == null) return;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("service_id", email);
        p.put("mac", uuid);
        post(webBase + WebServer.AGENT_LOGOUT_PAGE, p);
        webBase = null;
    }

    public synchronized void stop() {
        try {
            signOut();
        } catch (IOException e) {
        }
        cancelTransfers();
        if (timer != null) timer.cancel();
        if (udp != null) udp.close();
        udp = null;
    }

    // ============================================================================ settings and views

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public File getFolder() {
        return root;
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public String getEmail() {
        return email;
    }

    /** The relay it makes itself known to (every 2 s) and opens TCP sessions on. Call before signIn. */
    public void setRelay(String host, int port) {
        this.relayHost = host;
        this.relayPort = port;
    }

    /** false: the phone's requests are recorded but not answered (nor served). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The PC folder (e.g. "C:" or "C:\in") that phone uploads go to and 38 reports. */
    public void setReceivedPath(String pcPath) {
        this.receivedPath = pcPath;
    }

    public String getReceivedPath() {
        return receivedPath;
    }

    /** 38's udpVersion (>= 2 adds isExplorer and autoSending, and the resume index exchanges). */
    public void setUdpVersion(int v) {
        this.udpVersion = v;
    }

    public void setAutoSending(boolean on) {
        this.autoSending = on ? 1 : 0;
    }

    /** Limits file data it sends and takes to this many bytes a second (0 = no limit). */
    public void setThrottle(int bytesPerSecond) {
        this.throttle = bytesPerSecond;
    }

    /** Message types received from the phone, in order (answers to PC requests included). */
    public List<Integer> getReceivedTypes() {
        synchronized (receivedTypes) {
            return new ArrayList<>(receivedTypes);
        }
    }

    /** Waits until a message of this type has come from the phone. */
    public boolean awaitReceived(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (receivedTypes) {
            while (!receivedTypes.contains(type)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                receivedTypes.wait(left);
            }
            return true;
        }
    }

    /** What 37 said: email, model, ip, receivedPath, sameNetwork, networkType, sdk, wifiOnly, udpVersion; and relay. */
    public Map<String, Object> getPhoneInfo() {
        return new LinkedHashMap<>(phoneInfo);
    }

    /** The local file of a PC path ("C:\a\b", '/' also taken); null outside the folder. */
    public File toLocal(String pcPath) {
        if (pcPath == null) return null;
        String p = pcPath;
        // Only the one drive "C:" is served; a path on any other drive, or a relative one, gives
        // null.
        if (p.regionMatches(true, 0, DRIVE, 0, DRIVE.length())) p = p.substring(DRIVE.length());
        else return null;
        return resolve(root, p);
    }

    public String toPcPath(File f) {
        String rel = root.toPath().relativize(f.getAbsoluteFile().toPath()).toString();
        return rel.isEmpty() ? DRIVE : DRIVE + "\\" + rel.replace(File.separatorChar, '\\');
    }

    // ============================================================================ UDP

    private void udpLoop() {
        DatagramSocket sock = udp;
        byte[] buf = new byte[65536];
        while (!sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                break;
            }
            Frame f = parse(buf, p.getLength(), p.getSocketAddress());
            if (f == null) continue;
            synchronized (receivedTypes) {
                receivedTypes.add(f.type);
                receivedTypes.notifyAll();
            }
            CompletableFuture<Frame> w = pending.remove(key(f.seq, f.type));
            if (w != null) {
                w.complete(f);
                continue;
            }
            if (!answering) continue;
            try {
                dispatch(f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dispatch(final Frame f) throws IOException {
        switch (f.type) {
            case 11:
                onConnect(f);
                break;
            case 37:
                onMobileInformation(f);
                reply(f, 38, pcInformation());
                break;
            case 23:
                reply(f, 24, EMPTY);
                break;
            case 60:
                reply(f, 61, EMPTY);
                phone = null;
                break;
            case 131:
                cancelTransfers();
                reply(f, 132, EMPTY);
                break;
            // Each of these requests gets only the empty acknowledgement; the agent's state stays
            // the same.
            case 29: // mount, unmount, mobile received path, PC shutdown, Wi-Fi only setting: noted
            case 31:
            case 35:
            case 41:
            case 43:
                reply(f, f.type + 1, EMPTY);
                break;
            case 123:
            case 105:
            case 107:
                if (!handled.add(key(f.seq, f.type))) break; // a resent request
                daemon("pcagent-" + f.type, () -> {
                    try {
                        if (f.type == 123) serveFileList(f);
                        else if (f.type == 105) serveDownload(f);
                        else serveUpload(f);
                    } catch (IOException e) {
                    }
                });
                break;
            default:
                break;
        }
    }

    /** 11: [emailLen][email][the phone's key]; 12 when the email is this agent's account, else 10. */
    private void onConnect(Frame f) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(f.body);
        String phoneEmail = str(b, b.get() & 0xff);
        String key = str(b, b.remaining());
        // The key the phone sends is not checked; only the email must equal the signed-in account,
        // with case ignored. On the relay path the sender's relay name replaces the key as the
        // phone's identity.
        if (email != null && phoneEmail.equalsIgnoreCase(email)) {
            handled.clear();
            phone = new Phone(f.from, f.relay ? f.sender : key, phoneEmail, f.relay);
            phoneInfo.put("relay", f.relay);
            reply(f, 12, EMPTY);
        } else {
            reply(f, 10, EMPTY);
        }
    }

    private void onMobileInformation(Frame f) {
        try {
            ByteBuffer b = ByteBuffer.wrap(f.body);
            phoneInfo.put("email", str(b, b.get() & 0xff));
            phoneInfo.put("model", str(b, b.getShort() & 0xffff));
            phoneInfo.put("ip", str(b, b.getShort() & 0xffff));
            phoneInfo.put("phoneNumber", str(b, b.get() & 0xff));
            phoneInfo.put("receivedPath", str(b, b.getInt()));
            phoneInfo.put("sameNetwork", b.get() == 1);
            phoneInfo.put("networkType", b.get() & 0xff);
            phoneInfo.put("sdk", b.get() & 0xff);
            // The mount state is read and discarded, and secondary storage paths are read only to
            // get past them.
            b.get(); // mount state, then [len][path] of the secondary storage, if any
            while (b.remaining() > 2) str(b, b.getInt());
            phoneInfo.put("wifiOnly", b.get() == 0x54);
            phoneInfo.put("udpVersion", b.get() & 0xff);
        } catch (RuntimeException e) {
        }
    }

    /** 38: [nameLen][name][ipLen 2 BE][ip][pathLen 4 LE][received path][udpVersion][isExplorer][autoSending] */
    private byte[] pcInformation() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = utf8(name);
        b.write(n.length);
        b.writeBytes(n);
        byte[] ip = utf8(lanAddress);
        b.writeBytes(be16(ip.length));
        b.writeBytes(ip);
        byte[] path = utf8(receivedPath);
        b.writeBytes(le32(path.length));
        b.writeBytes(path);
        b.write(udpVersion);
        if (udpVersion >= 2) {
            b.write(explorer);
            b.write(autoSending);
        }
        return b.toByteArray();
    }

    private static Frame parse(byte[] b, int len, SocketAddress from) {
        if (len < 12 || !Relay.crcOk(b, len)) return null;
        Frame f = new Frame();
        f.from = from;
        int off;
        if ((b[8] & 0xff) == 0) { // CRC | 0x00 | seq | type | body
            off = 9;
        } else if ((b[8] & 0xff) == Relay.TYPE_DATA && len >= 9 + 128 + 3) { // CRC | 1 | to | from | seq | type | body
            f.relay = true;
            f.sender = new String(b, 9 + 64, 64, StandardCharsets.UTF_8);
            off = 9 + 128;
        } else {
            return null;
        }
        f.seq = ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
        f.type = b[off + 2] & 0xff;
        f.body = Arrays.copyOfRange(b, off + 3, len);
        return f;
    }

    private void reply(Frame f, int type, byte[] body) throws IOException {
        sendFrame(f.from, f.relay, f.sender, f.seq, type, body);
    }

    /** PC -> phone: CRC | seq | type | body, or through the relay CRC | 1 | phone | me | seq | type | body. */
    private void sendFrame(SocketAddress to, boolean relay, String target, int seq, int type, byte[] body) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        if (relay) {
            p.write(Relay.TYPE_DATA);
            p.writeBytes(utf8(target));
            p.writeBytes(utf8(uuid));
        }
        p.write(seq >> 8);
        p.write(seq);
        p.write(type);
        p.writeBytes(body);
        byte[] frame = withCrc(p.toByteArray());
        udp.send(new DatagramPacket(frame, frame.length, to));
    }

    private void registerWithRelay() {
        if (relayHost == null || udp == null) return;
        try {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(Relay.TYPE_DUMMY);
            p.writeBytes(utf8(uuid));
            byte[] frame = withCrc(p.toByteArray());
            udp.send(new DatagramPacket(frame, frame.length, new InetSocketAddress(relayHost, relayPort)));
        } catch (IOException e) {
        }
    }

    // ============================================================================ TCP channels

    /** A TCP listener on 127.0.0.1 (its port goes in the answer) or a relay session (its 16-byte name goes). */
    private class Channel implements Closeable {
        private ServerSocket server;
        private Socket relaySocket;
        private byte[] session;

        Channel(boolean relay) throws IOException {
            if (relay) {
                relaySocket = new Socket();
                relaySocket.connect(new InetSocketAddress(relayHost, relayPort), 10000);
                relaySocket.getOutputStream().write(Relay.TCP_GET_SESSIONNAME);
                relaySocket.getOutputStream().flush();
                session = Relay.readFully(relaySocket.getInputStream(), Relay.SESSION_SIZE);
                transfers.add(relaySocket);
            } else {
                // A direct channel accepts one connection on loopback; accept waits at most 30 s,
                // and the listener is closed after the first connection.
                server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                server.setSoTimeout(30000);
                transfers.add(server);
            }
        }

        byte[] locator() {
            return session != null ? session : be16(server.getLocalPort());
        }

        Socket accept() throws IOException {
            Socket s;
            if (relaySocket != null) {
                relaySocket.setSoTimeout(60000);
                int r = relaySocket.getInputStream().read();
                if (r != Relay.RELAY_READY) throw new IOException("relay answered " + r);
                s = relaySocket;
            } else {
                s = server.accept();
                server.close();
                transfers.add(s);
            }
            s.setSoTimeout(120000);
            return s;
        }

        @Override
        public void close() {
            if (server != null) {
                transfers.remove(server);
                try {
                    server.close();
                } catch (IOException e) {
                }
            }
            if (relaySocket != null) closeSocket(relaySocket);
        }
    }

    private void closeSocket(Socket s) {
        transfers.remove(s);
        Relay.closeQuietly(s);
    }

    /** Closes every running transfer socket. */
    public void cancelTransfers() {
        for (Closeable c : transfers) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        transfers.clear();
    }

    // ============================================================================ the phone's requests

    /** 123 [email][pathLen 4 BE][path] -> 124 [port 2 BE | session 16]; the list over TCP: 0x99 frames, 0x9a. */
    private void serveFileList(Frame f) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(f.body);
        // The email in 123 is skipped unread; any account's request is served.
        str(b, b.get() & 0xff);
        String path = str(b, b.getInt());
        try (Channel ch = new Channel(f.relay)) {
            reply(f, 124, ch.locator());
            Socket s = ch.accept();
            try {
                OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
                writeFileList(out, path);
                out.flush();
                s.shutdownOutput();
            } finally {
                closeSocket(s);
            }
        }
    }

    /** [0x99][len 4 LE]["start|end|path\n" + "path|size|Folder or File|yyyy-MM-dd HH:mm\n"...] per 100 lines, then [0x9a]. */
    private void writeFileList(OutputStream out, String path) throws IOException {
        List<String> lines = new ArrayList<>();
        if ("root".equals(path)) {
            lines.add("Local Disk (" + DRIVE + ")|0|Folder|NULL");
        } else {
            File dir = toLocal(path);
            File[] kids = dir == null ? null : dir.listFiles();
            if (kids != null) {
                Arrays.sort(kids);
                for (File k : kids) {
                    lines.add(toPcPath(k) + "|" + (k.isDirectory() ? 0 : k.length()) + "|"
                            + (k.isDirectory() ? "Folder" : "File") + "|" + date(k));
                }
            }
        }
        int start = 0;
        do {
            int end = Math.min(start + 100, lines.size());
            StringBuilder sb = new StringBuilder().append(start).append('|').append(end).append('|').append(path).append('\n');
            for (int i = start; i < end; i++) sb.append(lines.get(i)).append('\n');
            byte[] data = utf8(sb.toString());
            out.write(0x99);
            out.write(le32(data.length));
            out.write(data);
            start = end;
        } while (start < lines.size());
        out.write(0x9a);
    }

    /**
     * 105 [email] -> 106 [port 2 BE | session 16]['F']. Over TCP: PC [crypt 0]; then the phone asks
     * [0x8F][len 4 BE][folder] -> [0x90][count 4 BE][size 8 BE] + pages [len 4 BE]["rel|size\n" or "rel\n"],
     * or [0xC8][status][pointer 8 BE][len 4 BE][path] -> the file from the pointer in 0xFA/0xFD frames.
     */
    private void serveDownload(Frame f) throws IOException {
        try (Channel ch = new Channel(f.relay)) {
            reply(f, 106, concat(ch.locator(), new byte[] {'F'}));
            Socket s = ch.accept();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                OutputStream out = new BufferedOutputStream(s.getOutputStream(), BUFFSIZE + 16);
                // The crypt byte is always 0: file data is sent as plain bytes.
                out.write(0);
                out.flush();
                int t;
                while ((t = in.read()) >= 0) {
                    if (t == 0x8F) {
                        writeFolderInformation(out, str(in, in.readInt()));
                    } else if (t == 0xC8) {
                        if (in.read() != 1) continue;
                        long pointer = in.readLong();
                        sendData(out, toLocal(str(in, in.readInt())), pointer);
                    } else {
                        break;
                    }
                }
            } finally {
                closeSocket(s);
            }
        }
    }

    private void writeFolderInformation(OutputStream out, String pcPath) throws IOException {
        File dir = toLocal(pcPath);
        List<File> items = new ArrayList<>();
        if (dir != null && dir.isDirectory()) collect(dir, items);
        int count = 0;
        long total = 0;
        for (File i : items) {
            if (i.isFile()) {
                count++;
                total += i.length();
            }
        }
        out.write(0x90);
        out.write(be32(count));
        out.write(be64(total));
        int rounds = (Math.max(count, 1) + 99) / 100;
        int idx = 0;
        for (int r = 0; r < rounds; r++) {
            StringBuilder sb = new StringBuilder();
            for (int n = 0; idx < items.size() && n < 100; idx++) {
                File i = items.get(idx);
                String rel = dir.getParentFile().toPath().relativize(i.toPath()).toString().replace(File.separatorChar, '\\');
                sb.append(rel);
                if (i.isFile()) {
                    n++;
                    sb.append('|').append(i.length());
                }
                sb.append('\n');
            }
            byte[] data = utf8(sb.toString());
            out.write(be32(data.length));
            out.write(data);
        }
        out.flush();
    }

    /** Like FileManager.searchRecursiveAllPath: non-empty files, and folders that hold none. */
    private static void collect(File dir, List<File> items) {
        File[] kids = dir.listFiles(k -> k.isDirectory() || k.length() != 0);
        if (kids == null) return;
        Arrays.sort(kids);
        if (kids.length == 0) items.add(dir);
        for (File k : kids) {
            if (k.isDirectory()) collect(k, items);
            else items.add(k);
        }
    }

    /**
     * 107 [email] -> 108 [port 2 BE | session 16]['F'][pathLen 4 LE][received path]. Over TCP the phone
     * sends [crypt] (udpVersion >= 2: [autoSend] -> PC [resume index 4 BE]), [count 4 BE], then per item
     * [0x98 file | 0xBE folder][len 4 BE][name][size 8 BE, files]; folder -> [0xBF][1]; file -> PC
     * [0x99][existing size 8 BE][skip], phone [0x9A][pointer 8 BE], PC [0x9B][1], then 0xFA/0xFD/0xFF frames.
     */
    private void serveUpload(Frame f) throws IOException {
        byte[] path = utf8(receivedPath);
        try (Channel ch = new Channel(f.relay)) {
            reply(f, 108, concat(ch.locator(), new byte[] {'F'}, le32(path.length), path));
            Socket s = ch.accept();
            try {
                receiveUpload(s);
            } finally {
                closeSocket(s);
            }
        }
    }

    private void receiveUpload(Socket s) throws IOException {
        File dest = toLocal(receivedPath);
        if (dest == null) dest = root;
        dest.mkdirs();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), BUFFSIZE + 16));
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        int i = 0;
        try {
            // The phone's crypt byte is read and ignored; received bytes are written to disk
            // unchanged.
            in.readUnsignedByte(); // crypt
            if (udpVersion >= 2) {
                i = in.readUnsignedByte() == 1 ? uploadResume : 0;
                out.write(be32(i));
                out.flush();
            }
            int total = in.readInt();
            for (; i < total; i++) {
                int t = in.readUnsignedByte();
                File target = resolve(dest, str(in, in.readInt()));
                if (target == null) throw new IOException("bad name");
                if (t == 0xBE) {
                    target.mkdirs();
                    out.write(0xBF);
                    out.write(target.isDirectory() ? 1 : 0);
                    out.flush();
                    continue;
                }
                long size = in.readLong();
                target.getParentFile().mkdirs();
                if (size == 0) { // the phone sends nothing more for an empty file
                    new FileOutputStream(target).close();
                    continue;
                }
                out.write(0x99);
                out.write(be64(target.isFile() ? target.length() : 0));
                out.write(1); // skip byte: 1, not EDuplication.JUMP (0)
                out.flush();
                if (in.readUnsignedByte() != 0x9A) throw new IOException("no append request");
                long pointer = in.readLong();
                out.write(0x9B);
                out.write(1);
                out.flush();
                receiveData(in, target, pointer);
            }
            // The resume index lives only in this field, so it is lost when the process ends, and
            // it is shared by every upload to this agent.
            uploadResume = 0;
        } catch (IOException e) {
            uploadResume = i;
        }
    }

    // ============================================================================ file data frames

    /** [0xFA][262144 bytes]... [0xFD][len 4 LE][bytes] from the pointer on; [0xFF] when it cannot be read. */
    private void sendData(OutputStream out, File file, long pointer) throws IOException {
        if (file == null || !file.isFile()) {
            out.write(0xFF);
            out.flush();
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long remaining = Math.max(0, raf.length() - pointer);
            raf.seek(Math.min(pointer, raf.length()));
            byte[] buf = new byte[BUFFSIZE];
            while (remaining > BUFFSIZE) {
                raf.readFully(buf);
                out.write(0xFA);
                writeThrottled(out, buf, BUFFSIZE);
                remaining -= BUFFSIZE;
            }
            int n = (int) remaining;
            raf.readFully(buf, 0, n);
            out.write(0xFD);
            out.write(le32(n));
            writeThrottled(out, buf, n);
            out.flush();
        }
    }

    /** The phone's sendFile frames: 0xFA + 262144 bytes, 0xFD + len 4 BE + bytes (end), 0xFF (phone read error). */
    private boolean receiveData(DataInputStream in, File file, long pointer) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(Math.min(pointer, raf.length()));
            raf.seek(raf.length());
            byte[] buf = new byte[BUFFSIZE];
            while (true) {
                int t = in.read();
                if (t < 0) throw new EOFException();
                if (t == 0xFA) {
                    readThrottled(in, buf, BUFFSIZE);
                    raf.write(buf, 0, BUFFSIZE);
                } else if (t == 0xFD) {
                    int n = in.readInt();
                    if (n < 0 || n > BUFFSIZE) throw new IOException("bad length " + n);
                    readThrottled(in, buf, n);
                    raf.write(buf, 0, n);
                    return true;
                } else if (t == 0xFF) {
                    return false;
                }
            }
        }
    }

    private void writeThrottled(OutputStream out, byte[] buf, int n) throws IOException {
        // Throttled data moves in 16 KiB steps, each followed by a sleep of bytes × 1000 /
        // throttle ms; for example, 16384 bytes at 8192 B/s sleeps 2000 ms, and at least 1 ms is
        // slept.
        int step = throttle > 0 ? 16384 : n;
        for (int off = 0; off < n; off += step) {
            int len = Math.min(step, n - off);
            out.write(buf, off, len);
            if (throttle > 0) {
                out.flush();
                pause(len);
            }
        }
    }

    private void readThrottled(DataInputStream in, byte[] buf, int n) throws IOException {
        int step = throttle > 0 ? 16384 : n;
        for (int off = 0; off < n; off += step) {
            int len = Math.min(step, n - off);
            in.readFully(buf, off, len);
            if (throttle > 0) pause(len);
        }
    }

    private void pause(int bytes) throws IOException {
        try {
            Thread.sleep(Math.max(1, bytes * 1000L / throttle));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    // ============================================================================ the PC's requests

    private Phone requirePhone() throws IOException {
        Phone p = phone;
        if (p == null) throw new IOException("no phone connected");
        return p;
    }

    private CompletableFuture<Frame> send(Phone p, int type, byte[] body) throws IOException {
        // Sequence numbers wrap at 16 bits; the future is filed under the answer's type (request +
        // 1), and udpLoop completes it when a frame with that sequence and type comes.
        int seq = sequence.incrementAndGet() & 0xffff;
        CompletableFuture<Frame> f = new CompletableFuture<>();
        pending.put(key(seq, type + 1), f);
        sendFrame(p.relay ? new InetSocketAddress(relayHost, relayPort) : p.addr, p.relay, p.uuid, seq, type, body);
        return f;
    }

    private Answer await(CompletableFuture<Frame> f, long ms) {
        try {
            Frame fr = f.get(ms, TimeUnit.MILLISECONDS);
            return new Answer(fr.type, fr.body);
        } catch (Exception e) {
            // On a timeout the future is removed, so a late answer is then handled as a fresh
            // phone message.
            pending.values().remove(f);
            return null;
        }
    }

    private Answer request(int type, byte[] body, long ms) throws IOException {
        return await(send(requirePhone(), type, body), ms);
    }

    private static ByteArrayOutputStream withEmail(Phone p) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] e = utf8(p.email);
        b.write(e.length);
        b.writeBytes(e);
        return b;
    }

    private byte[] emailOnly() throws IOException {
        return withEmail(requirePhone()).toByteArray();
    }

    /** 121 by category (10 received, 20 pictures, 30 movies, 40 music, 50 documents, 60 recent). */
    public List<PhoneFile> listPhoneFiles(int listType) throws IOException {
        return listPhone(listType, null, false);
    }

    /** 121 with list type 70: one phone folder ("root" = the storage root); expand lists each level of the path. */
    public List<PhoneFile> listPhoneFolder(String phonePath, boolean expand) throws IOException {
        return listPhone(70, phonePath, expand);
    }

    /** 121 [email][port 2 BE | session 16][listType]([pathLen 4 LE][path][expand]) ; TCP [100][listType 4 BE][len 4 BE][data].. [103]. */
    private List<PhoneFile> listPhone(int listType, String path, boolean expand) throws IOException {
        Phone p = requirePhone();
        List<PhoneFile> files = new ArrayList<>();
        try (Channel ch = new Channel(p.relay)) {
            ByteArrayOutputStream b = withEmail(p);
            b.writeBytes(ch.locator());
            b.write(listType);
            if (listType == 70) {
                byte[] pb = utf8(path);
                b.writeBytes(le32(pb.length));
                b.writeBytes(pb);
                b.write(expand ? 1 : 0);
            }
            CompletableFuture<Frame> answer = send(p, 121, b.toByteArray());
            Socket s = ch.accept();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                int t;
                // Each 100 frame's list-type field is read and discarded; any byte other than 100
                // or a line break ends the listing.
                while ((t = in.read()) == 100 || t == '\n') { // Common.isSocketClosed probes with a line break
                    if (t == '\n') continue;
                    in.readInt();
                    parseList(str(in, in.readInt()), files);
                }
            } finally {
                closeSocket(s);
            }
            await(answer, 2000);
        }
        return files;
    }

    private static void parseList(String data, List<PhoneFile> files) {
        String[] lines = data.split("\n");
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split("\\|", -1);
            if (f.length < 4 || f[0].isEmpty()) continue;
            long size;
            try {
                size = Long.parseLong(f[1]);
            } catch (NumberFormatException e) {
                size = 0;
            }
            files.add(new PhoneFile(f[0], size, f[2], f[3]));
        }
    }

    /** 133: the PC stops a running phone list; answer 134. */
    public Answer cancelPhoneFileList() throws IOException {
        return request(133, EMPTY, 5000);
    }

    /**
     * 141 [email][port | session]; TCP: PC [count 1][len 4 LE][path]..., phone per picture/movie
     * [0xA1][len 4 BE][path][len 4 BE][jpeg]; PC [0] ends. Returns path -> JPEG bytes.
     */
    public Map<String, byte[]> getThumbnails(List<String> phonePaths) throws IOException {
        Phone p = requirePhone();
        Map<String, byte[]> res = new LinkedHashMap<>();
        try (Channel ch = new Channel(p.relay)) {
            ByteArrayOutputStream b = withEmail(p);
            b.writeBytes(ch.locator());
            CompletableFuture<Frame> answer = send(p, 141, b.toByteArray());
            Socket s = ch.accept();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                boolean open = true;
                for (int from = 0; open && from < phonePaths.size(); from += 255) {
                    List<String> batch = phonePaths.subList(from, Math.min(from + 255, phonePaths.size()));
                    out.write(batch.size());
                    for (String path : batch) {
                        byte[] pb = utf8(path);
                        out.write(le32(pb.length));
                        out.write(pb);
                    }
                    out.flush();
                    for (int got = 0; got < batch.size(); got++) {
                        if (in.read() != 0xA1) {
                            open = false; // the phone skipped one (not a picture) and closed
                            break;
                        }
                        String path = str(in, in.readInt());
                        res.put(path, Relay.readFully(in, in.readInt()));
                    }
                }
                if (open) {
                    out.write(0);
                    out.flush();
                }
            } catch (IOException e) {
            } finally {
                closeSocket(s);
            }
            await(answer, 2000);
        }
        return res;
    }

    /**
     * 103 [email][port | session]['F']: pushes files and folders (folders with what they hold) into the
     * phone's received folder. TCP: phone ['x'][flag]; PC [crypt 0] (udpVersion >= 2: [autoSend 0] ->
     * phone [index 4 BE]), [file count 4 BE]; per folder [0xBE][len 4 BE][phone path] -> [0xBF][status];
     * per file [101][len 4 LE][name][size 8 BE] -> (['i'][existing 8 BE] -> PC ['n'][pointer 8 BE])
     * ['s'][status](status 1: [len 4 BE]["path|size|type|date|End"]) -> data frames. Returns those
     * result strings of the files the phone took (fewer when cancelled or refused).
     */
    public List<String> pushToPhone(File... files) throws IOException {
        Phone p = requirePhone();
        List<Object[]> items = new ArrayList<>();
        for (File f : files) addPushItems(f, f.getName(), items);
        int fileCount = 0;
        for (Object[] it : items) if (!((File) it[0]).isDirectory()) fileCount++;
        String phoneReceived = String.valueOf(phoneInfo.get("receivedPath"));
        List<String> results = new ArrayList<>();
        try (Channel ch = new Channel(p.relay)) {
            ByteArrayOutputStream b = withEmail(p);
            b.writeBytes(ch.locator());
            b.write('F');
            CompletableFuture<Frame> answer = send(p, 103, b.toByteArray());
            Socket s = ch.accept();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
                OutputStream out = new BufferedOutputStream(s.getOutputStream(), BUFFSIZE + 16);
                in.readUnsignedByte(); // 'x'
                if (in.readUnsignedByte() == 'T') return results; // the phone is busy with File ID
                // The PC always sends crypt 0 and, for udpVersion 2 and up, autoSend 0.
                out.write(0);
                out.flush();
                int skip = 0;
                if (udpVersion >= 2) {
                    out.write(0);
                    out.flush();
                    skip = in.readInt();
                }
                out.write(be32(fileCount));
                out.flush();
                int fileIndex = 0;
                for (Object[] it : items) {
                    File f = (File) it[0];
                    String rel = (String) it[1];
                    if (f.isDirectory()) {
                        byte[] pb = utf8(phoneReceived + "/" + rel);
                        out.write(0xBE);
                        out.write(be32(pb.length));
                        out.write(pb);
                        out.flush();
                        in.readUnsignedByte();
                        in.readUnsignedByte();
                        continue;
                    }
                    if (fileIndex++ < skip) continue;
                    byte[] nb = utf8(rel);
                    long size = f.length();
                    out.write(101);
                    out.write(le32(nb.length));
                    out.write(nb);
                    out.write(be64(size));
                    out.flush();
                    long pointer = 0;
                    int t = in.readUnsignedByte();
                    if (t == 'i') {
                        long existing = in.readLong();
                        // The phone's existing size is used as the resume pointer only when it is
                        // above 0 and no larger than the local file; any other value restarts the
                        // file from 0.
                        pointer = existing > 0 && existing <= size ? existing : 0;
                        out.write('n');
                        out.write(be64(pointer));
                        out.flush();
                        t = in.readUnsignedByte();
                    }
                    if (t != 's') throw new IOException("unexpected " + t);
                    if (in.readUnsignedByte() != 1) continue;
                    String info = str(in, in.readInt());
                    sendData(out, f, pointer);
                    results.add(info);
                }
            } catch (IOException e) {
            } finally {
                closeSocket(s);
            }
            await(answer, 2000);
        }
        return results;
    }

    private static void addPushItems(File f, String rel, List<Object[]> items) {
        items.add(new Object[] {f, rel});
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids == null) return;
            Arrays.sort(kids);
            for (File k : kids) addPushItems(k, rel + "/" + k.getName(), items);
        }
    }

    /**
     * 101 [email][port | session]['F']: pulls phone files (a path ending in '/' is a folder, pulled whole)
     * into destDir. TCP: phone ['x'][flag][crypt]; folder: PC [143][len 4 BE][path] -> [144][count 4 BE]
     * [size 8 BE] + pages [len 4 BE][lines]; file: PC [150][1][len 4 LE][path][pointer 8 BE] -> data frames.
     * Returns the files saved.
     */
    public List<File> pullFromPhone(File destDir, String... phonePaths) throws IOException {
        Phone p = requirePhone();
        List<File> got = new ArrayList<>();
        try (Channel ch = new Channel(p.relay)) {
            ByteArrayOutputStream b = withEmail(p);
            b.writeBytes(ch.locator());
            b.write('F');
            CompletableFuture<Frame> answer = send(p, 101, b.toByteArray());
            Socket s = ch.accept();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), BUFFSIZE + 16));
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                in.readUnsignedByte(); // 'x'
                int flag = in.readUnsignedByte();
                in.readUnsignedByte(); // crypt
                if (flag == 'T') return got;
                for (String path : phonePaths) {
                    if (!path.endsWith("/")) {
                        File local = new File(destDir, path.substring(path.lastIndexOf('/') + 1));
                        if (pullOne(in, out, path, local)) got.add(local);
                        continue;
                    }
                    String folder = path.substring(0, path.length() - 1);
                    byte[] fb = utf8(folder);
                    out.write(143);
                    out.write(be32(fb.length));
                    out.write(fb);
                    out.flush();
                    in.readUnsignedByte(); // 144
                    int count = in.readInt();
                    in.readLong();
                    StringBuilder sb = new StringBuilder();
                    for (int r = (Math.max(count, 1) + 99) / 100; r > 0; r--) sb.append(str(in, in.readInt()));
                    String parent = folder.substring(0, Math.max(0, folder.lastIndexOf('/')));
                    for (String line : sb.toString().split("\n")) {
                        if (line.isEmpty()) continue;
                        String[] f = line.split("\\|");
                        String rel = f[0].replace('\\', '/');
                        File local = resolve(destDir, rel);
                        if (local == null) continue;
                        if (f.length == 1) local.mkdirs();
                        else if (pullOne(in, out, parent + "/" + rel, local)) got.add(local);
                    }
                }
            } catch (IOException e) {
            } finally {
                closeSocket(s);
            }
            await(answer, 2000);
        }
        return got;
    }

    private boolean pullOne(DataInputStream in, OutputStream out, String phonePath, File local) throws IOException {
        byte[] pb = utf8(phonePath);
        out.write(150);
        out.write(1);
        out.write(le32(pb.length));
        out.write(pb);
        // Pulls always start at pointer 0: a partial local copy is overwritten, never resumed.
        out.write(be64(0));
        out.flush();
        local.getAbsoluteFile().getParentFile().mkdirs();
        if (receiveData(in, local, 0)) return true;
        local.delete(); // a file the phone cannot open comes as 0xFF
        return false;
    }

    /** 151 [email][port | session]; TCP: PC [len 4 LE][paths joined by \n] -> [status](status != 1: [len 4 BE][indexes]). */
    public DeleteResult deleteOnPhone(String... phonePaths) throws IOException {
        Phone p = requirePhone();
        try (Channel ch = new Channel(p.relay)) {
            ByteArrayOutputStream b = withEmail(p);
            b.writeBytes(ch.locator());
            CompletableFuture<Frame> answer = send(p, 151, b.toByteArray());
            Socket s = ch.accept();
            int status;
            List<Integer> failed = new ArrayList<>();
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                OutputStream out = new BufferedOutputStream(s.getOutputStream());
                byte[] data = utf8(String.join("\n", phonePaths));
                out.write(le32(data.length));
                out.write(data);
                out.flush();
                status = in.read();
                // Status -1 (the phone closed the socket) and status 1 both come back with an
                // empty failed list.
                if (status >= 0 && status != 1) {
                    for (String idx : str(in, in.readInt()).split("\n")) {
                        if (!idx.isEmpty()) failed.add(Integer.parseInt(idx.trim()));
                    }
                }
            } finally {
                closeSocket(s);
            }
            await(answer, 2000);
            return new DeleteResult(status, failed);
        }
    }

    /** 25 [email][len 4 LE][phone path] -> 26 (result 0 fail, 1 made, 2 exists, 3 no permission). */
    public Answer createFolderOnPhone(String phonePath) throws IOException {
        ByteArrayOutputStream b = withEmail(requirePhone());
        byte[] pb = utf8(phonePath);
        b.writeBytes(le32(pb.length));
        b.writeBytes(pb);
        return request(25, b.toByteArray(), 5000);
    }

    /** 27 [email][len 4 LE][from][len 4 LE][to] -> 28 (result 1 done, 2 file exists, 3 folder exists, 4 no permission, 0/5 failed). */
    public Answer renameOnPhone(String fromPath, String toPath) throws IOException {
        ByteArrayOutputStream b = withEmail(requirePhone());
        for (String s : new String[] {fromPath, toPath}) {
            byte[] pb = utf8(s);
            b.writeBytes(le32(pb.length));
            b.writeBytes(pb);
        }
        return request(27, b.toByteArray(), 5000);
    }

    /** 39 [email] -> 40 (flag, internal free, external free). */
    public Answer requestStorageInfo() throws IOException {
        return request(39, emailOnly(), 5000);
    }

    /** 33 [email][len 4 LE][PC path]: the PC's received folder changed -> 34. */
    public Answer sendReceivedPathChange(String pcPath) throws IOException {
        setReceivedPath(pcPath);
        ByteArrayOutputStream b = withEmail(requirePhone());
        byte[] pb = utf8(pcPath);
        b.writeBytes(le32(pb.length));
        b.writeBytes(pb);
        return request(33, b.toByteArray(), 5000);
    }

    /** 131: the PC cancels the running transfer (closes its sockets) -> 132. */
    public Answer cancelTransfer() throws IOException {
        cancelTransfers();
        return request(131, EMPTY, 5000);
    }

    /** 13: the agent quits (signs out of the web server first); 14 may not come (the phone closes its socket). */
    public Answer sendQuit() throws IOException {
        signOut();
        return endSession(13, emailOnly());
    }

    /** 15: the agent logs out (signs out of the web server first). */
    public Answer sendLogout() throws IOException {
        signOut();
        return endSession(15, emailOnly());
    }

    /** 17: the account's password changed. */
    public Answer sendPasswordChange() throws IOException {
        return endSession(17, emailOnly());
    }

    /** 19: the account's email changed. */
    public Answer sendEmailChange() throws IOException {
        return endSession(19, emailOnly());
    }

    /** 21: the account was dropped. */
    public Answer sendDropAccount() throws IOException {
        return endSession(21, EMPTY);
    }

    private Answer endSession(int type, byte[] body) throws IOException {
        Answer a = request(type, body, 2000);
        phone = null;
        return a;
    }

    // ============================================================================ helpers

    private static int key(int seq, int type) {
        // Packs the 16-bit sequence above the 8-bit type, so one request's answer cannot collide
        // with another type sent under the same sequence.
        return (seq << 8) | type;
    }

    private static File resolve(File base, String rel) {
        File f = base;
        for (String part : rel.split("[\\\\/]+")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) return null;
            f = new File(f, part);
        }
        return f;
    }

    private static String date(File f) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(f.lastModified()));
    }

    private static String str(ByteBuffer b, int n) {
        byte[] x = new byte[n];
        b.get(x);
        return new String(x, StandardCharsets.UTF_8);
    }

    private static String str(DataInputStream in, int n) throws IOException {
        // Lengths above 16 MiB or below 0 are refused before any bytes are read.
        if (n < 0 || n > 16 * 1024 * 1024) throw new IOException("bad length " + n);
        byte[] x = new byte[n];
        in.readFully(x);
        return new String(x, StandardCharsets.UTF_8);
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] be16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    private static byte[] be32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] be64(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        return b.toByteArray();
    }

    /** The CRC32 of the rest as an 8-byte big-endian long, then the rest. */
    static byte[] withCrc(byte[] payload) {
        CRC32 crc = new CRC32();
        crc.update(payload, 0, payload.length);
        return concat(be64(crc.getValue()), payload);
    }

    static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(utf8(s))) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String post(String url, Map<String, String> params) throws IOException {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (q.length() > 0) q.append('&');
            q.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        // The sign-in and sign-out posts give up after 5 s to connect or 10 s to read.
        c.setReadTimeout(10000);
        try (OutputStream os = c.getOutputStream()) {
            os.write(utf8(q.toString()));
        }
        try {
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    private static String result(String json) {
        try {
            return (String) ((JSONObject) new JSONParser().parse(json)).get("Result");
        } catch (Exception e) {
            return null;
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * java standin.PcAgent webBaseUrl email password folder [name] [relayHost:port], then commands on
     * stdin: list TYPE | folder PATH | thumbs PATH.. | push FILE.. | pull DIR PATH.. | delete PATH.. |
     * mkdir PATH | rename FROM TO | storage | recvpath PCPATH | cancel | listcancel | quit | logout |
     * pwchange | emailchange | drop | types | exit
     */
    public static void main(String[] args) throws Exception {
        PcAgent a = new PcAgent(args.length > 4 ? args[4] : "PC", new File(args[3]));
        if (args.length > 5) {
            String[] hp = args[5].split(":");
            a.setRelay(hp[0], Integer.parseInt(hp[1]));
        }
        a.signIn(args[0], args[1], args[2]);
        System.out.println("agent " + a.getName() + " " + a.getUuid() + " on UDP 127.0.0.1:" + a.getUdpPort());
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String[] c = line.trim().split("\\s+");
            // When the line holds only a command word, rest is empty.
            String[] rest = Arrays.copyOfRange(c, Math.min(1, c.length), c.length);
            try {
                Object res;
                switch (c[0]) {
                    case "list": res = a.listPhoneFiles(Integer.parseInt(c[1])); break;
                    case "folder": res = a.listPhoneFolder(c[1], false); break;
                    case "thumbs": res = a.getThumbnails(Arrays.asList(rest)).keySet(); break;
                    case "push": {
                        File[] fs = new File[rest.length];
                        for (int i = 0; i < rest.length; i++) fs[i] = new File(rest[i]);
                        res = a.pushToPhone(fs);
                        break;
                    }
                    case "pull": res = a.pullFromPhone(new File(c[1]), Arrays.copyOfRange(c, 2, c.length)); break;
                    case "delete": {
                        DeleteResult d = a.deleteOnPhone(rest);
                        res = d.status + " " + d.failed;
                        break;
                    }
                    case "mkdir": res = show(a.createFolderOnPhone(c[1])); break;
                    case "rename": res = show(a.renameOnPhone(c[1], c[2])); break;
                    case "storage": res = show(a.requestStorageInfo()); break;
                    case "recvpath": res = show(a.sendReceivedPathChange(c[1])); break;
                    case "cancel": res = show(a.cancelTransfer()); break;
                    case "listcancel": res = show(a.cancelPhoneFileList()); break;
                    case "quit": res = show(a.sendQuit()); break;
                    case "logout": res = show(a.sendLogout()); break;
                    case "pwchange": res = show(a.sendPasswordChange()); break;
                    case "emailchange": res = show(a.sendEmailChange()); break;
                    case "drop": res = show(a.sendDropAccount()); break;
                    case "types": res = a.getReceivedTypes(); break;
                    // exit stops the agent and signs it out of the web server; end of input does
                    // the same after the loop.
                    case "exit": a.stop(); return;
                    default: res = "?";
                }
                System.out.println(res);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        a.stop();
    }

    private static String show(Answer a) {
        return a == null ? "no answer" : a.type + " result=" + a.result() + " text=" + a.text() + " body=" + Arrays.toString(a.body);
    }
}
