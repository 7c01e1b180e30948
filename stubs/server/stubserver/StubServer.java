/*
 * Stand-in for the servers the app calls over HTTP, all on this machine (the hosts file beside this class points
 * their names at 127.0.0.1):
 * - http://api.example/cgi/api.ashx/: member/register and update_memberBalance over in-memory members, each
 *   request's sign (md5 of the query before "&sign=") checked;
 * - http://update-a.example and http://update-b.example:8090: files from the folder given to start() (404 if missing);
 * - https://api.weixin.qq.com/sns/: WeChat sign-in (oauth2/access_token, userinfo) for one WeChat user on this phone.
 * Binds ports 80, 8090 and 443, so it runs as root. HTTPS uses server.p12 beside this class.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {

    /** A member of the red packet group. */
    public static final class Member {
        public final int uid;
        public final String openid;
        public BigDecimal balance = BigDecimal.ZERO;

        Member(int uid, String openid) {
            this.uid = uid;
            this.openid = openid;
        }
    }

    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final File www;
    /** The range of the member's delay in the register answer. */
    public volatile String time = "3,8";
    private HttpServer http;
    private HttpServer files;
    private HttpsServer https;

    public StubServer(File www) {
        this.www = www;
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> handle(exchange, exchange.getRequestURI().getPath().startsWith("/cgi/")
                ? this::api : this::file));
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        files.createContext("/", exchange -> handle(exchange, this::file));
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/sns/", exchange -> handle(exchange, this::weixin));
        for (HttpServer server : new HttpServer[]{http, files, https}) {
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : new HttpServer[]{http, files, https}) {
            server.stop(0);
        }
    }

    /** Forgets all members and sign-ins, and sets the delay range back. */
    public void reset() {
        members.clear();
        tokens.clear();
        time = "3,8";
    }

    public Member member(String openid) {
        return members.get(openid);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // Robolectric installs Conscrypt; a SunJSSE context resets the app's connections.
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private interface Route {
        void serve(HttpExchange exchange) throws Exception;
    }

    private static void handle(HttpExchange exchange, Route route) throws IOException {
        try {
            route.serve(exchange);
        } catch (Exception e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static boolean signed(String raw) throws Exception {
        int at = raw == null ? -1 : raw.lastIndexOf("&sign=");
        if (at < 0) {
            return false;
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(raw.substring(0, at).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5)).equals(raw.substring(at + 6));
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private void api(HttpExchange exchange) throws Exception {
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> q = query(raw);
        String path = exchange.getRequestURI().getPath();
        if (!signed(raw)) {
            json(exchange, error(-1, "签名错误"));
        } else if (path.equals("/cgi/api.ashx/member/register") && !q.getOrDefault("openid", "").isEmpty()) {
            boolean known = members.containsKey(q.get("openid"));
            Member member = members.computeIfAbsent(q.get("openid"), id -> new Member(members.size() + 1, id));
            json(exchange, new JSONObject().put("code", known ? 0 : 1).put("time", time).put("content",
                    new JSONObject().put("uid", member.uid).put("balance", member.balance)));
        } else if (path.equals("/cgi/api.ashx/update_memberBalance")) {
            Member member = null;
            for (Member m : members.values()) {
                if (String.valueOf(m.uid).equals(q.get("uid"))) {
                    member = m;
                }
            }
            if (member == null) {
                json(exchange, error(-2, "会员不存在"));
                return;
            }
            synchronized (member) {
                member.balance = member.balance.add(new BigDecimal(q.get("money")));
            }
            json(exchange, new JSONObject().put("code", 1).put("content",
                    new JSONObject().put("balance", member.balance)));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(www, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(www.getCanonicalPath())) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void weixin(HttpExchange exchange) throws Exception {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/sns/oauth2/access_token") && !q.getOrDefault("appid", "").isEmpty()
                && !q.getOrDefault("secret", "").isEmpty() && !q.getOrDefault("code", "").isEmpty()
                && "authorization_code".equals(q.get("grant_type")) && !tokens.containsKey("code:" + q.get("code"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            String openid = "o" + Integer.toHexString(q.get("appid").hashCode());
            tokens.put("code:" + q.get("code"), token);
            tokens.put(token, openid);
            // WeChat's access_token answer also carries a refresh_token; this one omits it.
            json(exchange, new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("openid", openid).put("scope", "snsapi_userinfo"));
        } else if (path.equals("/sns/userinfo") && q.getOrDefault("openid", "").equals(tokens.get(q.get("access_token")))) {
            // WeChat's userinfo also returns fields such as province, city, country and privilege;
            // this answer has only openid, nickname, headimgurl and sex.
            json(exchange, new JSONObject().put("openid", q.get("openid")).put("nickname", "微信用户")
                    .put("headimgurl", "").put("sex", 0));
        } else {
            // Every refused request gets errcode 40029 here, whereas WeChat returns a different
            // error code for each kind of failure.
            json(exchange, new JSONObject().put("errcode", 40029).put("errmsg", "invalid request"));
        }
    }
}
