package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's outside hosts, which cannot be had here: its own server "API6.0" on
 * api / api-alpha / api-dev / api-test .service.example, the cafe24 auth service
 * (login2.cafe24ssl.com), the shop site and its login forms (store.example, mall.shop.example) and
 * the image CDN (cdn1.appbuilder.example, placeholder PNG/GIF drawn here). One JDK HTTPS server on
 * 127.0.0.1:443 answers for all of them by Host header; the JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts it through
 * -Djavax.net.ssl.trustStore=stubs/stub-keystore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 * Answers come from stubs/stub-data.json and from the state kept here (per device, per member),
 * which tests read through {@link #received(String)} and {@link #state()}.
 *
 * The key store was made with: keytool -genkeypair -alias stub -keyalg RSA -keysize 2048
 * -validity 3650 -storetype PKCS12 -keystore stubs/stub-keystore.p12 -storepass changeit
 * -ext SAN=dns:HOST1,dns:HOST2,... naming every host of stubs/hosts; the same certificate is also
 * imported as a trusted entry (-exportcert, then -importcert -alias stub-ca).
 */
public final class StubServer {

    public static final String PASSWORD = "changeit";
    private static final Object lock = new Object();
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;
    private static ExecutorService pool;
    private static Map<String, Object> data;
    private static volatile State state = new State();

    /** What the server has been told; every collection is guarded by the server's lock. */
    public static final class State {
        /** Every request: its form/query parameters plus _method, _host, _path. */
        public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
        /** Session cookie (PHPSESSID on the API hosts, ECSESSID on the shop) to app_uid / mem_id. */
        public final Map<String, String> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
        /** app_uid to the parameters of its last app_log.php. */
        public final Map<String, Map<String, String>> devices = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, String> pushTokens = Collections.synchronizedMap(new LinkedHashMap<>());
        /** app_uid to "1" / "0", as set by push_state.php or reported by app_log.php. */
        public final Map<String, String> pushAgree = Collections.synchronizedMap(new LinkedHashMap<>());
        /** app_uid to category to "1" / "0". */
        public final Map<String, Map<String, String>> pushCategories = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Popup idx to the number of click_pop reports. */
        public final Map<String, Integer> popupClicks = Collections.synchronizedMap(new LinkedHashMap<>());
        /** push_checker.php receipts: app_op rvc (push received) and retarget_push (reminder shown). */
        public final List<Map<String, String>> pushReceipts = Collections.synchronizedList(new ArrayList<>());
        /** push_checker.php openings: a push opened (msg_idx) or a retarget link clicked. */
        public final List<Map<String, String>> pushOpenings = Collections.synchronizedList(new ArrayList<>());
        /** app_retarget_check_new.php calls: op fetch (alarm) and page visits (app_op). */
        public final List<Map<String, String>> retargetChecks = Collections.synchronizedList(new ArrayList<>());
        public final Map<String, Map<String, String>> testers = Collections.synchronizedMap(new LinkedHashMap<>());
        public final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<>());
        /** mem_id to password, name, points, login_day. */
        public final Map<String, Map<String, String>> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Rewards already given, e.g. "push:501:tester", so each is paid once. */
        public final Set<String> awarded = Collections.synchronizedSet(new HashSet<>());
        /** Tokens issued by the cafe24 auth service to {member_id, password}. */
        public final Map<String, String[]> authTokens = Collections.synchronizedMap(new LinkedHashMap<>());
        /** Members signed in through one of the shop's login forms. */
        public final Set<String> shopLogins = Collections.synchronizedSet(new HashSet<>());
    }

    private StubServer() {
    }

    /** Starts the server, or, when it already runs, reloads the data file and clears the state. */
    public static void start() throws Exception {
        synchronized (lock) {
            System.setProperty("java.awt.headless", "true");
            File dir = new File(System.getProperty("stubs.dir", "stubs"));
            data = map(Json.parse(new String(Files.readAllBytes(new File(dir, "stub-data.json").toPath()), StandardCharsets.UTF_8)));
            state = new State();
            for (Object account : list(get("login.accounts"))) {
                Map<String, String> copy = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : map(account).entrySet()) copy.put(e.getKey(), String.valueOf(e.getValue()));
                state.accounts.put(copy.get("mem_id"), copy);
            }
            if (server != null) return;
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dir, "stub-keystore.p12"))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", StubServer::handle);
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.start();
        }
    }

    public static void stop() {
        synchronized (lock) {
            if (server == null) return;
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public static State state() {
        return state;
    }

    /** The requests whose path ends with pathEnd (e.g. "app_log.php"), oldest first. */
    public static List<Map<String, String>> received(String pathEnd) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (lock) {
            for (Map<String, String> r : state.requests) if (r.get("_path").endsWith(pathEnd)) found.add(r);
        }
        return found;
    }

    /** A value of the data file by dotted path, e.g. get("settings.app_landing"). */
    public static Object get(String path) {
        synchronized (lock) {
            Object node = data;
            for (String key : path.split("\\.")) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            return node;
        }
    }

    /** Changes the data the server answers from, e.g. set("live.live_status", "E"). */
    public static void set(String path, Object value) {
        synchronized (lock) {
            int dot = path.lastIndexOf('.');
            Map<String, Object> parent = dot < 0 ? data : map(get(path.substring(0, dot)));
            parent.put(path.substring(dot + 1), value);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server listening on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    // ---- plumbing

    private static final class Reply {
        int status = 200;
        String type = "text/html; charset=UTF-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // A request without a Host header gets the host "null" and ends in the 404 answer,
            // where HTTP/1.1 calls for a 400.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            readForm(ex.getRequestURI().getRawQuery(), p);
            try (InputStream in = ex.getRequestBody()) {
                // The body is read as URL-encoded form data whatever its Content-Type, after the
                // query, so a body field replaces a query field of the same name.
                readForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
            Map<String, String> cookies = new LinkedHashMap<>();
            for (String c : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
            synchronized (lock) {
                Map<String, String> record = new LinkedHashMap<>(p);
                record.put("_method", ex.getRequestMethod());
                record.put("_host", host);
                record.put("_path", path);
                state.requests.add(record);
                reply = route(host, path, p, cookies, ex.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Exception e) {
            reply = new Reply("stub server error: " + e);
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        ex.close();
    }

    private static void readForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!key.isEmpty()) into.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Reply route(String host, String path, Map<String, String> p, Map<String, String> cookies, String remote) throws IOException {
        if (host.endsWith(".service.example") && path.startsWith("/API6.0/")) return api(path.substring(8), p, cookies, remote);
        if (host.equals("login2.cafe24ssl.com") && path.equals("/crypt/AuthSSLManagerV2.php")) return cafe24Auth(p);
        if (host.equals("cdn1.appbuilder.example") && path.matches(".*\\.(png|gif|jpe?g)")) return image(path);
        if (host.equals("store.example") || host.equals("mall.shop.example") || host.equals("shop.example")) return shop(host, path, p, cookies);
        Reply notFound = new Reply("no stand-in for https://" + host + path);
        notFound.status = 404;
        return notFound;
    }

    private static Reply api(String file, Map<String, String> p, Map<String, String> cookies, String remote) {
        String uid = p.getOrDefault("app_uid", "");
        // PHPSESSID session: a new one is handed out, an unknown one (server restarted) is
        // replaced and, on app_log.php, answered with "init" so the app sends its log again.
        String sid = cookies.get("PHPSESSID");
        boolean stale = sid != null && !state.sessions.containsKey(sid);
        String newSid = null;
        if (sid == null || stale) {
            newSid = token(12);
            state.sessions.put(newSid, uid);
            if (stale) state.sessions.put(sid, uid);
        } else if (!uid.isEmpty()) {
            state.sessions.put(sid, uid);
        }
        Reply reply;
        if (file.equals("app_log.php")) reply = stale ? json(result(mapOf("code", "0", "init", "Y", "msg", ""))) : appLog(p, remote);
        else if (file.matches("app_script(_custom)?(\\.[A-Z0-9]+)?\\.php")) reply = script(file, p);
        else if (file.equals("push_token.php")) reply = pushToken(p);
        else if (file.equals("push_state.php")) reply = pushState(p);
        else if (file.equals("push_checker.php")) reply = pushChecker(p);
        else if (file.equals("app_debug.php")) reply = crash(p);
        else if (file.equals("app_landing.php")) reply = landing(p);
        else if (file.equals("app_retarget_check_new.php")) reply = retargetCheck(p);
        else if (file.equals("login_cert.php")) reply = loginCert();
        else if (file.equals("login_cert_self.php")) reply = loginCertSelf(p);
        else if (file.equals("app_live.php")) reply = json(mapOf("code", "200", "data", get("live")));
        else if (file.equals("register_tester.php")) reply = registerTester(p);
        else if (file.equals("app_popup.php")) reply = popup("start", p);
        else if (file.equals("app_finish_popup.php")) reply = popup("finish", p);
        else {
            reply = new Reply("no stand-in for /API6.0/" + file);
            reply.status = 404;
        }
        if (newSid != null) reply.headers.put("Set-Cookie", "PHPSESSID=" + newSid + "; path=/");
        return reply;
    }

    // ---- the app server, API6.0

    /** app_log.php: records the device and answers the app's settings (MainActivity.handleInitResponse). */
    private static Reply appLog(Map<String, String> p, String remote) {
        String uid = p.getOrDefault("app_uid", "");
        boolean firstVisit = !state.devices.containsKey(uid);
        state.devices.put(uid, p);
        if (p.containsKey("push_agree")) state.pushAgree.put(uid, p.get("push_agree"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", "1");
        r.putAll(map(get("settings")));
        // "update" is the settings version: sent when the app's copy differs, else "" (no change).
        String version = str(get("settings.update"));
        r.put("update", version.equals(p.get("update")) ? "" : version);
        r.putAll(map(get("badges")));
        String newPush = "";
        for (Object push : list(get("pushes"))) newPush = str(map(push).get("msg_idx"));
        r.put("newpush", newPush);
        r.put("point", points(p.get("mem_id")));
        r.put("public_ip", remote);
        Map<String, Object> start = map(get("popups.start")), finish = map(get("popups.finish"));
        boolean startOn = "Y".equals(start.get("active")), finishOn = "Y".equals(finish.get("active"));
        r.put("spop_idx", startOn ? start.get("idx") : "");
        r.put("spop_img", startOn ? String.join("|", strings(start.get("img"))) : "");
        r.put("spop_url", startOn ? String.join("|", strings(start.get("url"))) : "");
        r.put("epop_idx", finishOn ? finish.get("idx") : "");
        r.put("epop_img", finishOn ? String.join("|", strings(finish.get("img"))) : "");
        r.put("epop_url", finishOn ? String.join("|", strings(finish.get("url"))) : "");
        r.put("epop_title", finishOn ? finish.get("title") : "");
        r.put("epop_reminder", finishOn ? finish.get("reminder") : "");
        r.put("msg", firstVisit ? message("welcome") : "");
        return json(result(r));
    }

    /** app_script.php and its ALPHA / DEV / _custom variants: the inject script for this device. */
    private static Reply script(String file, Map<String, String> p) {
        String text = str(get(file.startsWith("app_script_custom") ? "script_custom" : "script"));
        for (String key : new String[]{"app_uid", "app_lang", "app_ver"}) {
            text = text.replace("{" + key + "}", p.getOrDefault(key, "").replace("'", ""));
        }
        Reply reply = new Reply(text);
        reply.type = "application/javascript; charset=UTF-8";
        return reply;
    }

    private static Reply pushToken(Map<String, String> p) {
        String uid = p.getOrDefault("app_uid", ""), token = p.getOrDefault("device_id", "");
        if (uid.isEmpty() || token.isEmpty()) return json(result(mapOf("code", "0", "msg", "app_uid and device_id are required")));
        String old = state.pushTokens.put(uid, token);
        return json(result(mapOf("code", "1", "msg", old == null ? "registered" : old.equals(token) ? "unchanged" : "updated")));
    }

    /** push_state.php: op "state" lists the categories; "" / "push" / a category sets agreement. */
    private static Reply pushState(Map<String, String> p) {
        String uid = p.getOrDefault("app_uid", ""), op = p.getOrDefault("op", ""), agree = p.getOrDefault("push_agree", "0");
        Map<String, Object> categories = map(get("push_categories"));
        Map<String, String> mine = state.pushCategories.computeIfAbsent(uid, k -> {
            Map<String, String> m = Collections.synchronizedMap(new LinkedHashMap<>());
            for (Map.Entry<String, Object> c : categories.entrySet()) m.put(c.getKey(), str(map(c.getValue()).get("on")));
            return m;
        });
        if (op.equals("state")) {
            state.pushAgree.put(uid, agree);
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> c : categories.entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>(map(c.getValue()));
                row.put("on", mine.get(c.getKey()));
                out.put(c.getKey(), row);
            }
            return json(out);
        }
        String msg;
        if (op.isEmpty() || op.equals("push")) {
            state.pushAgree.put(uid, agree);
            msg = message(agree.equals("1") ? "push_on" : "push_off");
        } else if (categories.containsKey(op)) {
            mine.put(op, agree);
            msg = message(agree.equals("1") ? "category_on" : "category_off").replace("{title}", str(map(categories.get(op)).get("title")));
        } else {
            return new Reply("");
        }
        return new Reply(URLEncoder.encode(msg.replace("{date}", LocalDate.now().toString()), StandardCharsets.UTF_8));
    }

    /** push_checker.php: receipts (app_op rvc / retarget_push), retarget clicks and push openings. */
    private static Reply pushChecker(Map<String, String> p) {
        String op = p.getOrDefault("app_op", ""), memId = p.getOrDefault("mem_id", "");
        if (op.equals("rvc") || op.equals("retarget_push")) {
            state.pushReceipts.add(p);
            return new Reply("ok");
        }
        state.pushOpenings.add(p);
        if (op.equals("retarget_click")) return retargetReward(p);
        if (!state.accounts.containsKey(memId)) return new Reply("ok");
        String idx = p.getOrDefault("msg_idx", ""), msg = "";
        int point = 0;
        for (Object push : list(get("pushes"))) if (idx.equals(map(push).get("msg_idx"))) point = num(map(push).get("point"));
        if (point > 0 && state.awarded.add("push:" + idx + ":" + memId)) {
            addPoints(memId, point);
            msg = message("push_point").replace("{point}", "" + point);
        }
        return json(result(mapOf("code", "1", "point", points(memId), "msg", msg, "msg_pop", "0")));
    }

    /** Points for coming back through a retarget link, once per link and member. */
    private static Reply retargetReward(Map<String, String> p) {
        String memId = p.getOrDefault("mem_id", "");
        if (!state.accounts.containsKey(memId)) return new Reply("ok");
        int point = num(get("retarget.click_point"));
        String msg = "", link = p.getOrDefault("retarget_idx", "").isEmpty() ? p.getOrDefault("retarget_url", "") : p.get("retarget_idx");
        if (point > 0 && state.awarded.add("retarget:" + link + ":" + memId)) {
            addPoints(memId, point);
            msg = message("retarget_point").replace("{point}", "" + point);
        }
        return json(mapOf("point", points(memId), "msg", msg, "msg_pop", "0"));
    }

    private static Reply crash(Map<String, String> p) {
        state.crashReports.add(p);
        int count = 0;
        for (Map<String, String> c : state.crashReports) if (String.valueOf(c.get("app_uid")).equals(p.get("app_uid"))) count++;
        return json(result(mapOf("code", "1", "count", "" + count)));
    }

    /** app_landing.php: banners, navi and one page of products; "next" is "0" after the last. */
    private static Reply landing(Map<String, String> p) {
        Map<String, Object> landing = new LinkedHashMap<>(map(get("landing")));
        List<Object> products = list(landing.remove("products"));
        int size = num(landing.remove("page_size")), page = Math.max(1, num(p.get("next")));
        int from = Math.min(products.size(), (page - 1) * size), to = Math.min(products.size(), from + size);
        landing.put("products", new ArrayList<>(products.subList(from, to)));
        landing.put("next", to < products.size() ? "" + (page + 1) : "0");
        return json(landing);
    }

    /** app_retarget_check_new.php: op fetch answers the reminder for a product; other calls are page visits. */
    private static Reply retargetCheck(Map<String, String> p) {
        state.retargetChecks.add(p);
        if (!p.getOrDefault("op", "").equals("fetch")) return retargetReward(p);
        String status = str(map(get("retarget.products")).get(p.getOrDefault("send_code", "")));
        List<String> messages = strings(get("retarget.messages")), next = strings(get("retarget.next_retarget_time"));
        int step = Math.max(1, num(p.get("send_no")));
        int nextTime = num(next.get(Math.min(step, next.size()) - 1));
        if (status.equals("sale")) {
            return json(mapOf("result", 1, "retarget_msg", messages.get(Math.min(step, messages.size()) - 1), "next_retarget_time", nextTime));
        }
        if (status.equals("soldout")) return json(mapOf("result", 2, "next_retarget_time", nextTime, "message", "sold out"));
        return json(mapOf("result", 0, "next_retarget_time", 0, "message", "unknown product " + p.get("send_code")));
    }

    /** login_cert.php: how this shop signs in (the active entry of login.hosts). */
    private static Reply loginCert() {
        Object host = get("login.hosts." + get("login.host"));
        if (host == null) return json(result(mapOf("code", "0", "msg", message("login_unavailable"), "msg_pop", "1")));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", "1");
        r.putAll(map(host));
        return json(result(r));
    }

    /** login_cert_self.php: after a shop sign-in, the member's points and the daily login bonus. */
    private static Reply loginCertSelf(Map<String, String> p) {
        String memId = p.getOrDefault("mem_id", "");
        Map<String, String> account = state.accounts.get(memId);
        if (account == null || !state.shopLogins.contains(memId)) {
            return json(result(mapOf("code", "0", "app_point", "0", "msg", message("login_required"), "msg_pop", "1")));
        }
        String today = LocalDate.now().toString(), msg = "";
        int bonus = num(get("login.login_point"));
        if (bonus > 0 && !today.equals(account.get("login_day"))) {
            account.put("login_day", today);
            addPoints(memId, bonus);
            msg = message("login_point").replace("{point}", "" + bonus);
        }
        return json(result(mapOf("code", "1", "app_point", points(memId), "mem_name", account.get("name"), "msg", msg, "msg_pop", "0")));
    }

    private static Reply registerTester(Map<String, String> p) {
        String uid = p.getOrDefault("app_uid", "");
        if (state.testers.containsKey(uid)) return json(result(mapOf("code", "2", "msg", message("tester_again"))));
        state.testers.put(uid, p);
        return json(result(mapOf("code", "1", "msg", message("tester_ok"))));
    }

    /** app_popup.php / app_finish_popup.php: op click_pop counts a click, else the popup page. */
    private static Reply popup(String which, Map<String, String> p) {
        if (p.getOrDefault("op", "").equals("click_pop")) {
            String idx = p.getOrDefault("idx", "");
            int clicks = state.popupClicks.merge(idx, 1, Integer::sum);
            return json(result(mapOf("code", "1", "idx", idx, "clicks", "" + clicks)));
        }
        Map<String, Object> pop = map(get("popups." + which));
        StringBuilder html = new StringBuilder("<html><body>");
        List<String> images = strings(pop.get("img")), urls = strings(pop.get("url"));
        for (int i = 0; i < images.size(); i++) {
            html.append("<a href=\"").append(urls.get(i)).append("\"><img src=\"").append(images.get(i)).append("\" width=\"100%\"></a>");
        }
        return new Reply(html.append("</body></html>").toString());
    }

    // ---- cafe24 auth service, the shop's login forms and pages

    /** AuthSSLManagerV2.php: turns the auth_string into an opaque token ("" when it has no id/password). */
    private static Reply cafe24Auth(Map<String, String> p) {
        if (!"encrypt".equals(p.get("auth_mode"))) return new Reply("");
        Map<String, Object> auth;
        try {
            auth = map(Json.parse(p.getOrDefault("auth_string", "")));
        } catch (RuntimeException e) {
            return new Reply("");
        }
        String id = str(auth.get("adminLoginForm::member_id")), password = str(auth.get("adminLoginForm::member_passwd"));
        if (id.isEmpty() || password.isEmpty()) return new Reply("");
        String token = token(24);
        state.authTokens.put(token, new String[]{id, password});
        return new Reply(token);
    }

    private static Reply shop(String host, String path, Map<String, String> p, Map<String, String> cookies) {
        for (Object entry : map(get("login.hosts")).values()) {
            Map<String, Object> login = map(entry);
            URI exe = URI.create(str(login.get("login_exe")));
            if (!host.equals(exe.getHost()) || !path.equals(exe.getPath())) continue;
            boolean cafe24 = "cafe24".equals(login.get("login_host"));
            String id, password;
            if (cafe24) {
                String[] credentials = state.authTokens.get(p.getOrDefault("encrypted_str", ""));
                if (credentials == null || !str(login.get("client_id")).equals(p.get("client_id"))) {
                    return json(mapOf("meta", mapOf("code", "401", "errorType", "invalid_request", "errorDetail", "unknown encrypted_str or client_id")));
                }
                id = credentials[0];
                password = credentials[1];
            } else {
                String[] names = str(login.get("login_param")).split("\\|");
                id = p.getOrDefault(names[0], "");
                password = p.getOrDefault(names[1], "");
            }
            Map<String, String> account = state.accounts.get(id);
            boolean ok = account != null && account.get("password").equals(password);
            Reply reply;
            if (cafe24) {
                reply = json(mapOf("meta", mapOf("code", "200"), "response", mapOf("result", ok
                        ? mapOf("rtn_code", "1100", "rtn_msg", "OK", "member_id", id)
                        : mapOf("rtn_code", "2001", "rtn_msg", message("login_failed")))));
            } else {
                reply = new Reply(ok ? "<html><script>location.replace('/exec/front/Member/return_byapps_api.html?member_id=" + id + "');</script></html>"
                        : "<html><script>alert('" + message("login_failed") + "');history.back();</script></html>");
            }
            if (ok) {
                String sid = token(12);
                state.shopLogins.add(id);
                state.sessions.put(sid, id);
                reply.headers.put("Set-Cookie", str(login.get("login_cookie")) + "=" + sid + "; path=/");
            }
            return reply;
        }
        // Any other shop page: a plain page naming the path and who is signed in.
        String member = "";
        for (String value : cookies.values()) if (state.shopLogins.contains(state.sessions.get(value))) member = state.sessions.get(value);
        return new Reply("<html><head><title>Sample shop</title></head><body><h1>Sample shop</h1><p>" + host + path
                + "</p><p>" + (member.isEmpty() ? "Not signed in" : "Signed in as " + member) + "</p></body></html>");
    }

    // ---- placeholder images for the CDN

    /** A solid placeholder: size from "_WxH" in the name (else 64x64), colour from the name; tab icons are a dark or, for "_w", white disc. */
    private static Reply image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Matcher size = Pattern.compile("_(\\d{1,4})x(\\d{1,4})").matcher(name);
        int w = 64, h = 64;
        if (size.find()) {
            w = Math.max(1, Integer.parseInt(size.group(1)));
            h = Math.max(1, Integer.parseInt(size.group(2)));
        }
        boolean gif = name.endsWith(".gif"), icon = path.startsWith("/tabmenu/");
        BufferedImage img = new BufferedImage(w, h, icon ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (icon) {
            g.setColor(name.matches(".*_w\\.\\w+") ? Color.WHITE : new Color(0x333333));
            g.fillOval(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        } else {
            g.setColor(Color.getHSBColor((name.replaceAll("\\.\\w+$", "").hashCode() & 0xff) / 255f, 0.45f, 0.85f));
            g.fillRect(0, 0, w, h);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, gif ? "gif" : "png", out);
        Reply reply = new Reply("");
        reply.body = out.toByteArray();
        reply.type = gif ? "image/gif" : "image/png";
        return reply;
    }

    // ---- helpers

    private static String points(String memId) {
        Map<String, String> account = memId == null ? null : state.accounts.get(memId);
        return account == null ? "0" : account.get("points");
    }

    private static void addPoints(String memId, int point) {
        Map<String, String> account = state.accounts.get(memId);
        account.put("points", "" + (num(account.get("points")) + point));
    }

    private static String message(String key) {
        return str(get("messages." + key));
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Reply json(Object value) {
        Reply reply = new Reply(Json.write(value));
        reply.type = "application/json; charset=UTF-8";
        return reply;
    }

    private static Map<String, Object> result(Map<String, Object> row) {
        return mapOf("result", Collections.singletonList(row));
    }

    private static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object item : list(o)) out.add(str(item));
        return out;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static int num(Object o) {
        try {
            return Integer.parseInt(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
