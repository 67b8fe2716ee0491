// Stand-in for the FlyingFile web server (FlyingFileConst.STRING_WEBSERVER_ADDRESS and
// STRING_CHECKOUT_ADDRESS): the mobile login, serverinfo_android.php, network_check.php,
// user_info.php (XML), logout_mobile.php and the push-key pages the phone calls, plus the pages the
// PC agent stand-in signs in and out with. Accounts and agents are what was registered with it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WebServer {
    /** The phone's login page (FlyingFileConst.STRING_WEBSERVER_ADDRESS_LOGIN). */
    public static final String LOGIN_PAGE = "login_mobile.php";
    /** The pages the PC agent stand-in signs in and out with. */
    public static final String AGENT_LOGIN_PAGE = "login_agent.php";
    public static final String AGENT_LOGOUT_PAGE = "logout_agent.php";
    public static final long DEFAULT_CAPACITY = 1073741824L;

    private static class Account {
        final String email;
        String password;
        long capacity = DEFAULT_CAPACITY;
        String pushKey;
        final Date joined = new Date();
        final Map<String, Map<String, String>> agents = new LinkedHashMap<>();
        final Set<String> macs = new LinkedHashSet<>();

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private final int requestedPort;
    private HttpServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> deviceKeys = new HashMap<>();
    private final Set<String> otherNetwork = new LinkedHashSet<>();
    private volatile Relay relay = null;

    public WebServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Ends in '/': STRING_WEBSERVER_ADDRESS (and STRING_CHECKOUT_ADDRESS) point here. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public synchronized void addAccount(String email, String password) {
        accounts.put(key(email), new Account(email, password));
    }

    public synchronized void setCapacity(String email, long bytes) {
        accounts.get(key(email)).capacity = bytes;
    }

    /** user_info.php adds what this relay piped for the account's agents to the used data. */
    public void setRelay(Relay relay) {
        this.relay = relay;
    }

    /**
     * Lists the agent with this UUID as behind a NAT of another network (a private LAN address and a
     * public address that is not the phone's), so the phone takes the relay. Those addresses are never
     * contacted: the phone goes to the relay.
     */
    public synchronized void setOtherNetwork(String mac, boolean other) {
        if (other) otherNetwork.add(mac);
        else otherNetwork.remove(mac);
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath();
        page = page.substring(page.lastIndexOf('/') + 1);
        Map<String, String> p = params(ex);
        String body;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            if (page.equals(LOGIN_PAGE)) body = mobileLogin(p);
            else if (page.equals("serverinfo_android.php")) body = serverInfo(p);
            else if (page.equals("network_check.php")) body = networkCheck(ex);
            else if (page.equals("user_info.php")) {
                body = userInfo(p);
                type = "text/xml; charset=utf-8";
            } else if (page.equals("logout_mobile.php")) body = logoutMobile(p);
            else if (page.equals("android_pushkey_input.php")) body = pushKeyInput(p.get("user_mac"), p.get("gcm_key"));
            else if (page.equals("request_pushkey_store.php")) body = pushKeyInput(p.get("user_mac"), p.get("gcm_key_japan"));
            else if (page.equals("gcm_input.php")) body = gcmInput(p);
            else if (page.equals("request_gcmkey.php")) body = requestGcmKey(p);
            else if (page.equals("request_gcmkey_delete.php")) body = deleteGcmKey(p);
            else if (page.equals(AGENT_LOGIN_PAGE)) body = agentLogin(p, ex);
            else if (page.equals(AGENT_LOGOUT_PAGE)) body = agentLogout(p);
            else body = null;
        }
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : out.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
        ex.close();
    }

    @SuppressWarnings("unchecked")
    private String mobileLogin(Map<String, String> p) {
        JSONObject res = new JSONObject();
        Account a = accounts.get(key(p.get("service_id")));
        if (a == null) {
            res.put("Result", "Fail");
            res.put("Message", "The account does not exist.");
        } else if (!a.password.equals(p.get("service_pw"))) {
            res.put("Result", "Fail");
            res.put("Message", "The password is wrong.");
        } else {
            res.put("Result", "Success");
            res.put("list", agentList(a));
        }
        return res.toJSONString();
    }

    @SuppressWarnings("unchecked")
    private String serverInfo(Map<String, String> p) {
        JSONObject res = new JSONObject();
        Account a = accounts.get(key(p.get("service_id")));
        if (a == null) {
            res.put("Result", "Fail");
        } else {
            res.put("Result", "Success");
            res.put("list", agentList(a));
        }
        return res.toJSONString();
    }

    /** The agents as ServerConnectUtil casts them: every value a String (port too). */
    @SuppressWarnings("unchecked")
    private JSONArray agentList(Account a) {
        JSONArray arr = new JSONArray();
        int n = 2;
        for (Map<String, String> agent : a.agents.values()) {
            JSONObject item = new JSONObject();
            item.putAll(agent);
            if (otherNetwork.contains(agent.get("mac"))) {
                item.put("ip", "10.0.0." + n);
                item.put("gateway", "10.0.0.1");
                item.put("real_ip", "198.51.100." + n);
            }
            n++;
            arr.add(item);
        }
        return arr;
    }

    @SuppressWarnings("unchecked")
    private String networkCheck(HttpExchange ex) {
        JSONArray arr = new JSONArray();
        arr.add(ex.getRemoteAddress().getAddress().getHostAddress());
        return arr.toJSONString();
    }

    private String userInfo(Map<String, String> p) {
        Account a = accounts.get(key(p.get("service_id")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user_info>\n");
        if (a == null || !a.password.equals(p.get("service_pw"))) {
            sb.append("<Result>Fail</Result>\n");
        } else {
            long used = 0;
            Relay r = relay;
            if (r != null) {
                for (String mac : a.macs) used += r.getRelayedBytes(mac);
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date end = new Date(a.joined.getTime() + 365L * 24 * 3600 * 1000);
            sb.append("<Result>Success</Result>\n");
            sb.append("<user_info_product>1</user_info_product>\n");
            sb.append("<user_info_currentdata>").append(used).append("</user_info_currentdata>\n");
            sb.append("<user_info_capacity>").append(a.capacity).append("</user_info_capacity>\n");
            sb.append("<user_info_term_start>").append(f.format(a.joined)).append("</user_info_term_start>\n");
            sb.append("<user_info_term_end>").append(f.format(end)).append("</user_info_term_end>\n");
            sb.append("<user_info_join_date>").append(f.format(a.joined)).append("</user_info_join_date>\n");
        }
        return sb.append("</user_info>\n").toString();
    }

    /** [1] when the push key was known (and is now dropped), else [0]. */
    private String logoutMobile(Map<String, String> p) {
        String gcm = p.get("gcm");
        boolean known = false;
        for (Account a : accounts.values()) {
            if (gcm != null && gcm.equals(a.pushKey)) {
                a.pushKey = null;
                known = true;
            }
        }
        if (gcm != null && deviceKeys.values().remove(gcm)) known = true;
        return known ? "[1]" : "[0]";
    }

    private String pushKeyInput(String device, String pushKey) {
        if (device == null || pushKey == null) return "{\"Result\":\"Fail\"}";
        deviceKeys.put(device, pushKey);
        return "{\"Result\":\"Success\"}";
    }

    private String gcmInput(Map<String, String> p) {
        Account a = accounts.get(key(p.get("a")));
        if (a == null || p.get("b") == null) return "[0]";
        a.pushKey = p.get("b");
        return "[1]";
    }

    @SuppressWarnings("unchecked")
    private String requestGcmKey(Map<String, String> p) {
        Account a = accounts.get(key(p.get("a")));
        JSONArray arr = new JSONArray();
        if (a == null || !a.password.equals(p.get("b")) || a.pushKey == null) {
            arr.add(0);
        } else {
            arr.add(1);
            arr.add(a.pushKey);
        }
        return arr.toJSONString();
    }

    private String deleteGcmKey(Map<String, String> p) {
        Account a = accounts.get(key(p.get("a")));
        if (a == null || a.pushKey == null) return "[0]";
        a.pushKey = null;
        return "[1]";
    }

    /** service_id, service_pw, mac, name, ip, port, subnet, gateway, host; real_ip is the caller's address. */
    private String agentLogin(Map<String, String> p, HttpExchange ex) {
        Account a = accounts.get(key(p.get("service_id")));
        if (a == null || !a.password.equals(p.get("service_pw")) || p.get("mac") == null) {
            return "{\"Result\":\"Fail\"}";
        }
        Map<String, String> agent = new LinkedHashMap<>();
        for (String k : new String[] {"mac", "name", "gateway", "subnet", "ip", "port", "host"}) {
            agent.put(k, p.get(k) == null ? "" : p.get(k));
        }
        agent.put("real_ip", ex.getRemoteAddress().getAddress().getHostAddress());
        a.agents.put(p.get("mac"), agent);
        a.macs.add(p.get("mac"));
        return "{\"Result\":\"Success\"}";
    }

    private String agentLogout(Map<String, String> p) {
        Account a = accounts.get(key(p.get("service_id")));
        if (a == null || a.agents.remove(p.get("mac")) == null) return "{\"Result\":\"Fail\"}";
        return "{\"Result\":\"Success\"}";
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ENGLISH);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        InputStream in = ex.getRequestBody();
        byte[] b = in.readAllBytes();
        parseForm(new String(b, StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** java standin.WebServer port [email password]... */
    public static void main(String[] args) throws Exception {
        WebServer web = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i + 1 < args.length; i += 2) web.addAccount(args[i], args[i + 1]);
        web.start();
        System.out.println("web server at " + web.getBaseUrl());
        Thread.currentThread().join();
    }
}
