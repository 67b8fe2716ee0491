/*
 * Stand-in for the FlyingFile File ID server (FlyingFileConst.URL_SSL_DOMAIN) and for its relay host
 * (the "host" it hands out), run on this machine: plain JDK HttpServer + json-simple.
 * Protocol as the client code uses it (fileid/task/*, fileid/fragment/DownloadHelper, FileIDUploadFragment):
 * every call is a POST to <base>/<name>[/<id>], form fields url-encoded, JSON answers {"Result":"Success",...}
 * or {"Result":"Fail","Message":...}; an unknown ID gets "Invalid FileID." (FileListTask.changeString).
 *   fileid_realtime         filename, filesize (ParamFileInfo listing: a JSON array, or values joined by '|'),
 *                           email, device_type, address, port, version, issecure, isappend -> fileid
 *   touch/<id>              Success + host once a receiver asked the relay for the files (multifiledownload),
 *                           {"Result":"Wait"} before (a receiver on the direct TCP path never makes it Success)
 *   skiplist/<id>           info [{index, filepointer}]: what the receiver said it already has
 *   cancel/<id>             drops the ID and aborts its transfers; fileiddel_realtime/<id> drops the ID
 *   filelist/<id>           info [{name,size,date_fmt,url}], issecure, isappend, isrealtime, host,
 *                           sender_device_type, address, port (a string)
 *   send/<id>               multipart, one part "file" per file the sender did not skip (SendTask)
 *   multifiledownload/<id>  offset, existfiles "idx:ptr|..." -> the remaining bodies back to back, served as
 *                           they arrive; Content-Length is the total the client counts (MultidownloadTask counts
 *                           the existfiles pointers as received), so when pointers are skipped the body goes
 *                           chunked with that Content-Length header beside it.
 * Run: java -cp json-simple-1.1.1.jar:<classes> standin.FileIdServer [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class FileIdServer implements HttpHandler {

    private static final String INVALID_ID = "Invalid FileID.";
    /**
     * Longest time, in milliseconds, that a download waits for upload bytes that do not come;
     * after it, next throws and the receiver's connection is dropped.
     */
    private static final long WAIT_LIMIT = 120000;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService pool;
    private volatile boolean stopped;
    private volatile String lastId;
    /**
     * Every File ID lives only in this in-memory map: nothing is written to disk, and an ID is
     * dropped only by cancel, fileiddel_realtime or the end of the process, never by age.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    private final Random random = new Random();

    /** What the server holds for one File ID. Guarded by its own monitor. */
    private static class Entry {
        String id, email, address, port, issecure, isappend, date;
        long deviceType;
        List<String> names = new ArrayList<String>();
        List<Long> sizes = new ArrayList<Long>();
        boolean downloadAsked, uploadEnded, gone;
        Map<Integer, Long> receiverHas = new TreeMap<Integer, Long>();
        Map<Integer, Long> handedSkip;     // the skip list given to the sender, if it asked
        long[] start;                      // per file: where the uploaded bytes begin (set by send/<id>)
        byte[][] data;
        int[] filled;
    }

    public FileIdServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        // Listens on the loopback interface only; port 0 takes a free port, which getPort then
        // reports.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        stopped = true;
        for (Entry e : entries.values()) {
            synchronized (e) { e.notifyAll(); }
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + host() + "/";
    }

    public boolean hasId(String id) {
        return entries.containsKey(id);
    }

    public String getLastId() {
        return lastId;
    }

    private String host() {
        return "127.0.0.1:" + getPort();
    }

    public static void main(String[] args) throws IOException {
        FileIdServer s = new FileIdServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.getBaseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // an IOException thrown out of here makes HttpServer drop the connection (an aborted transfer)
        serve(ex);
        ex.close();
    }

    private void serve(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        String name = p.length > 1 ? p[1] : "";
        String id = p.length > 2 ? URLDecoder.decode(p[2], "UTF-8") : null;
        if (name.equals("fileid_realtime")) {
            register(ex, form(ex));
            return;
        }
        Entry e = id == null ? null : entries.get(id);
        if (e == null) {
            drain(ex.getRequestBody());
            // Only multifiledownload answers an unknown ID with HTTP 404; every other call gets
            // 200 with the failure JSON.
            int code = name.equals("multifiledownload") ? 404 : 200;
            json(ex, code, fail(id == null ? "Unknown request." : INVALID_ID));
        } else if (name.equals("touch")) {
            // Any form fields sent to touch are read and ignored; the answer depends only on
            // whether multifiledownload has been called for the ID.
            form(ex);
            boolean asked;
            synchronized (e) {
                asked = e.downloadAsked;
            }
            JSONObject o = new JSONObject();
            o.put("Result", asked ? "Success" : "Wait");
            if (asked) o.put("host", host());
            json(ex, 200, o);
        } else if (name.equals("skiplist")) {
            form(ex);
            JSONArray info = new JSONArray();
            synchronized (e) {
                // A snapshot of what the latest multifiledownload reported; upload starts each
                // file from this snapshot, so later downloads do not move it.
                e.handedSkip = new TreeMap<Integer, Long>(e.receiverHas);
                for (Map.Entry<Integer, Long> s : e.handedSkip.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("index", (long) s.getKey());
                    item.put("filepointer", s.getValue());
                    info.add(item);
                }
            }
            JSONObject o = success();
            o.put("info", info);
            json(ex, 200, o);
        } else if (name.equals("cancel") || name.equals("fileiddel_realtime")) {
            form(ex);
            entries.remove(id);
            synchronized (e) {
                // cancel aborts everything; a delete leaves a started relay transfer to finish
                if (name.equals("cancel") || e.data == null) e.gone = true;
                e.notifyAll();
            }
            json(ex, 200, success());
        } else if (name.equals("filelist")) {
            form(ex);
            fileList(ex, e);
        } else if (name.equals("send")) {
            upload(ex, e);
        } else if (name.equals("multifiledownload")) {
            download(ex, e, form(ex));
        } else {
            json(ex, 404, fail("Unknown request."));
        }
    }

    private void register(HttpExchange ex, Map<String, String> f) throws IOException {
        Entry e = new Entry();
        try {
            for (Object n : listing(f.get("filename"))) e.names.add(n.toString());
            for (Object s : listing(f.get("filesize"))) e.sizes.add(Long.parseLong(s.toString().trim()));
        } catch (Exception ex1) {
            e.names.clear();
        }
        if (e.names.isEmpty() || e.names.size() != e.sizes.size()) {
            json(ex, 200, fail("Invalid file list."));
            return;
        }
        // These values are stored as given and returned by filelist; the email is never matched
        // against any account.
        e.email = f.get("email");
        e.address = f.get("address");
        e.port = f.get("port");
        e.issecure = "T".equals(f.get("issecure")) ? "T" : "F";
        e.isappend = "T".equals(f.get("isappend")) ? "T" : "F";
        // A missing device_type is taken as 2.
        e.deviceType = f.get("device_type") == null ? 2 : Long.parseLong(f.get("device_type"));
        e.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        synchronized (entries) {
            do {
                // IDs are random eight-digit decimal strings, 10000000 to 99999999, drawn again
                // while one is already taken.
                e.id = String.valueOf(10000000 + random.nextInt(90000000));
            } while (entries.containsKey(e.id));
            entries.put(e.id, e);
        }
        lastId = e.id;
        JSONObject o = success();
        o.put("fileid", e.id);
        json(ex, 200, o);
    }

    private static List<Object> listing(String s) throws Exception {
        if (s == null || s.trim().isEmpty()) return new ArrayList<Object>();
        if (s.trim().startsWith("[")) return (JSONArray) new JSONParser().parse(s);
        return new ArrayList<Object>(Arrays.asList((Object[]) s.split("\\|")));
    }

    private void fileList(HttpExchange ex, Entry e) throws IOException {
        JSONArray info = new JSONArray();
        for (int i = 0; i < e.names.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("name", e.names.get(i));
            item.put("size", e.sizes.get(i));
            item.put("date_fmt", e.date);
            item.put("url", "http://" + host() + "/multifiledownload/" + e.id);
            info.add(item);
        }
        JSONObject o = success();
        o.put("info", info);
        o.put("issecure", e.issecure);
        o.put("isappend", e.isappend);
        // Always "T", because fileid_realtime is the only registration call this server has.
        o.put("isrealtime", "T");
        o.put("host", host());
        o.put("sender_device_type", e.deviceType);
        o.put("address", e.address);
        o.put("port", e.port);
        json(ex, 200, o);
    }

    /** send/<id>: parts "file" in file order, each from the pointer the sender got from skiplist. */
    private void upload(HttpExchange ex, final Entry e) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            drain(ex.getRequestBody());
            json(ex, 200, fail("Not a multipart upload."));
            return;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        final List<Integer> order = new ArrayList<Integer>();
        synchronized (e) {
            int n = e.names.size();
            e.start = new long[n];
            e.data = new byte[n][];
            e.filled = new int[n];
            e.uploadEnded = false;
            for (int i = 0; i < n; i++) {
                Long ptr = e.handedSkip == null ? null : e.handedSkip.get(i);
                e.start[i] = Math.min(ptr == null ? 0 : ptr, e.sizes.get(i));
                // Each file's outstanding bytes are held in memory until the process ends or the
                // ID is dropped.
                e.data[i] = new byte[(int) (e.sizes.get(i) - e.start[i])];
                if (e.start[i] < e.sizes.get(i)) order.add(i);
            }
            e.notifyAll();
        }
        String error = null;
        try {
            Reader r = new Reader(ex.getRequestBody());
            byte[] delim = ("\r\n--" + boundary).getBytes("ISO-8859-1");
            if (!r.until(delim, null)) throw new IOException("no boundary");
            int part = 0;
            while (true) {
                if (!r.fill(2)) throw new IOException("truncated");
                if (r.buf[r.pos] == '-' && r.buf[r.pos + 1] == '-') break;
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                if (!r.until("\r\n".getBytes("ISO-8859-1"), null) || !r.until("\r\n\r\n".getBytes("ISO-8859-1"), head))
                    throw new IOException("truncated");
                OutputStream sink = null;
                // Parts not named "file" are read and discarded; "file" parts go to the
                // not-skipped files by position, and their filename headers are not read.
                if (head.toString("UTF-8").contains("name=\"file\"")) {
                    if (part >= order.size()) throw new IOException("more parts than files");
                    sink = new PartSink(e, order.get(part++));
                }
                if (!r.until(delim, sink)) throw new IOException("truncated");
            }
            drain(ex.getRequestBody());
            synchronized (e) {
                for (int i : order) {
                    if (e.filled[i] != e.data[i].length) error = "Upload incomplete.";
                }
            }
        } catch (IOException ioe) {
            error = ioe.getMessage() == null ? "Upload failed." : ioe.getMessage();
        } finally {
            synchronized (e) {
                e.uploadEnded = true;
                e.notifyAll();
            }
        }
        json(ex, 200, error == null ? success() : fail(error));
    }

    private class PartSink extends OutputStream {
        private final Entry e;
        private final int idx;

        PartSink(Entry e, int idx) {
            this.e = e;
            this.idx = idx;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (e) {
                if (e.gone || stopped) throw new IOException("cancelled");
                if (e.filled[idx] + len > e.data[idx].length) throw new IOException("part longer than the file");
                System.arraycopy(b, off, e.data[idx], e.filled[idx], len);
                e.filled[idx] += len;
                e.notifyAll();
            }
        }
    }

    /** multifiledownload/<id>: the bodies from where the receiver stands, served as the upload brings them. */
    private void download(HttpExchange ex, Entry e, Map<String, String> f) throws IOException {
        int n = e.names.size();
        Map<Integer, Long> exist = new HashMap<Integer, Long>();
        String ef = f.get("existfiles");
        if (ef != null && ef.length() > 0) {
            for (String item : ef.split("\\|")) {
                String[] kv = item.split(":");
                exist.put(Integer.parseInt(kv[0].trim()), Long.parseLong(kv[1].trim()));
            }
        }
        // as MultidownloadTask: whole files inside offset are done, the rest of offset is in the next file
        long rem = f.get("offset") == null ? 0 : Long.parseLong(f.get("offset"));
        long[] from = new long[n];
        int first = 0;
        while (first < n && e.sizes.get(first) <= rem) {
            rem -= e.sizes.get(first);
            from[first] = e.sizes.get(first);
            first++;
        }
        long counted = -rem, wire = 0;
        for (int i = first; i < n; i++) {
            long size = e.sizes.get(i);
            Long ptr = exist.get(i);
            from[i] = Math.min(size, (ptr == null ? 0 : ptr) + (i == first ? rem : 0));
            counted += size;
            wire += size - from[i];
        }
        synchronized (e) {
            e.receiverHas.clear();
            for (int i = 0; i < n; i++) {
                if (from[i] > 0) e.receiverHas.put(i, from[i]);
            }
            e.downloadAsked = true;
            e.notifyAll();
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (counted == wire) {
            ex.sendResponseHeaders(200, wire == 0 ? -1 : wire);
        } else {
            ex.getResponseHeaders().set("Content-Length", Long.toString(counted));
            ex.sendResponseHeaders(200, 0);
        }
        OutputStream out = ex.getResponseBody();
        for (int i = first; i < n; i++) {
            long pos = from[i];
            while (pos < e.sizes.get(i)) {
                byte[] chunk = next(e, i, pos);
                out.write(chunk);
                pos += chunk.length;
            }
        }
        out.flush();
    }

    /** Waits until bytes of file idx at pos are there; throws (the connection is dropped) if they never come. */
    private byte[] next(Entry e, int idx, long pos) throws IOException {
        long deadline = System.currentTimeMillis() + WAIT_LIMIT;
        synchronized (e) {
            while (true) {
                if (e.gone || stopped) throw new IOException("cancelled");
                if (e.data != null) {
                    if (e.start[idx] > pos) throw new IOException("not uploaded from " + pos);
                    long have = e.start[idx] + e.filled[idx];
                    if (have > pos) {
                        int len = (int) Math.min(have - pos, 65536);
                        int at = (int) (pos - e.start[idx]);
                        return Arrays.copyOfRange(e.data[idx], at, at + len);
                    }
                    if (e.uploadEnded) throw new IOException("upload ended short");
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IOException("timed out");
                try {
                    e.wait(Math.min(left, 1000));
                } catch (InterruptedException ie) {
                    throw new IOException("interrupted");
                }
            }
        }
    }

    /** Buffered scanning of a request body for multipart delimiters. */
    private static class Reader {
        final InputStream in;
        byte[] buf = new byte[65536];
        int pos, lim;

        Reader(InputStream in) {
            this.in = in;
            buf[0] = '\r';          // so that the first boundary matches the same "\r\n--boundary" delimiter
            buf[1] = '\n';
            lim = 2;
        }

        boolean fill(int need) throws IOException {
            while (lim - pos < need) {
                if (pos > 0) {
                    System.arraycopy(buf, pos, buf, 0, lim - pos);
                    lim -= pos;
                    pos = 0;
                }
                if (lim == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                int r = in.read(buf, lim, buf.length - lim);
                if (r < 0) return false;
                lim += r;
            }
            return true;
        }

        /** Copies the bytes before delim to sink (null: drop them) and consumes delim; false at end of stream. */
        boolean until(byte[] delim, OutputStream sink) throws IOException {
            while (true) {
                int found = -1;
                for (int i = pos; i + delim.length <= lim && found < 0; i++) {
                    int k = 0;
                    while (k < delim.length && buf[i + k] == delim[k]) k++;
                    if (k == delim.length) found = i;
                }
                int end = found >= 0 ? found : Math.max(pos, lim - delim.length + 1);
                if (sink != null && end > pos) sink.write(buf, pos, end - pos);
                pos = end;
                if (found >= 0) {
                    pos += delim.length;
                    return true;
                }
                if (!fill(lim - pos + 1)) return false;
            }
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int r; (r = in.read(b)) >= 0; ) body.write(b, 0, r);
        String q = ex.getRequestURI().getRawQuery();
        String all = body.toString("UTF-8") + (q == null ? "" : "&" + q);
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return f;
    }

    private static void drain(InputStream in) throws IOException {
        byte[] b = new byte[8192];
        while (in.read(b) >= 0) { }
    }

    private static JSONObject success() {
        JSONObject o = new JSONObject();
        o.put("Result", "Success");
        return o;
    }

    private static JSONObject fail(String msg) {
        JSONObject o = new JSONObject();
        o.put("Result", "Fail");
        o.put("Message", msg);
        return o;
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        byte[] b = o.toJSONString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
