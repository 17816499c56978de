/*
 * Each request runs on a backend thread. handle parses the query and body, then calls route while
 * holding the class lock, so the in-memory maps and the order counter are changed by one request
 * at a time. handle then picks the status and content type from the reply: null gives 404, bytes
 * give image/png, and text starting with a brace or bracket is sent as JSON. route dispatches by
 * method and path, sending receive.php bodies to receive, which answers by qid and hands carts to
 * order for pricing. Codes sent back by newCode and by the vstatus answer are encrypted with
 * SecretMF and written as hex. start must run before any request; a failure while loading the seed
 * or key store ends in IllegalStateException.
 */
package backend;

import com.lanralia.adpil.SecretMF;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's remote server, which is not available: a small working replacement
 * used by the tests and the start command. It answers every GET and POST the app makes (see
 * BACKEND.md) on 127.0.0.1:80 (http, every host name of the app) and 127.0.0.1:443 (https for
 * register.example, certificate from register.example.p12). Seed content comes from
 * server/data.json and images from server/img/ under the directory named by the system property
 * backend.dir (default "stubs"); users, codes, tokens, reviews, addresses, orders, pictures,
 * messages and contest entries live in memory while it runs. Mails it would send are printed.
 */
public class BackendServer {
    static final String COMPANY = "101";
    static final String DELETE_REVIEW = "deletemfdelete";
    static File dir;
    static JSONObject seed;
    static boolean started;
    static final SecureRandom random = new SecureRandom();

    static class User {
        String pass, name, phone, code;
        boolean verified;
    }

    static final Map<String, User> users = new HashMap<>();
    static final Set<String> tokens = new LinkedHashSet<>();
    static final Map<String, JSONObject> reviews = new LinkedHashMap<>(); // oldest first
    static final Map<String, JSONObject> addresses = new HashMap<>();
    static final Map<String, JSONObject> orders = new HashMap<>(); // mail -> {heading: [lines]}
    static final Map<String, byte[]> pictures = new HashMap<>();
    static final List<JSONObject> messages = new ArrayList<>(), entries = new ArrayList<>();
    static int orderCount;

    /** Starts both servers once per JVM, on daemon threads. */
    public static synchronized void start() {
        if (started) return;
        try {
            dir = new File(System.getProperty("backend.dir", "stubs"));
            seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "server/data.json").toPath()), StandardCharsets.UTF_8));
            JSONArray r = seed.getJSONArray("reviews");
            for (int i = 0; i < r.length(); i++) reviews.put(r.getJSONObject(i).getString("email"), r.getJSONObject(i));

            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(dir, "register.example.p12"))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // JSSE sets up its key-exchange groups once per JVM; done here, before a Robolectric
            // sandbox puts Conscrypt first among the providers, where that setup fails and every
            // later https handshake hangs.
            tls.createSSLEngine();

            InetAddress lo = InetAddress.getByName("127.0.0.1");
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", BackendServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread t = new Thread(task, "backend");
                    t.setDaemon(true);
                    return t;
                }));
            }
            // The dispatcher threads inherit daemon status from the thread that starts them.
            Thread starter = new Thread(() -> { http.start(); https.start(); });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
            System.out.println("backend stand-in on 127.0.0.1:80 and :443, data from " + dir.getAbsolutePath());
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), type = "text/html; charset=utf-8";
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object reply;
            synchronized (BackendServer.class) {
                reply = route(x.getRequestMethod(), path, q, body);
            }
            if (reply instanceof byte[]) type = "image/png";
            else if (reply != null && (reply.toString().startsWith("{") || reply.toString().startsWith("[")))
                type = "application/json; charset=utf-8";
            byte[] out = reply == null ? "not found".getBytes() : reply instanceof byte[] ? (byte[]) reply
                    : reply.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : type);
            x.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        } catch (Exception e) { // a malformed request gets 400, anything else 500
            e.printStackTrace();
            try {
                x.sendResponseHeaders(e instanceof IllegalArgumentException || e instanceof org.json.JSONException ? 400 : 500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            x.close();
        }
    }

    /** The reply: a String, PNG bytes, or null for 404. */
    static Object route(String method, String path, Map<String, String> q, String body) throws Exception {
        if (method.equals("POST") && path.equals("/app/receive.php")) return receive(new JSONObject(body));
        if (method.equals("POST") && path.equals("/app/upload_image.php")) {
            Map<String, String> f = form(body);
            String mail = f.getOrDefault("email", "").trim();
            if (mail.isEmpty() || !f.containsKey("image")) throw new IllegalArgumentException("email and image required");
            pictures.put(mail, Base64.getMimeDecoder().decode(f.get("image")));
            return "uploaded";
        }
        if (path.equals("/app/data.php")) return data(q.getOrDefault("id", ""), COMPANY.equals(q.get("uid")));
        if (path.matches("/app/[^/]+/sliders\\.json"))
            return new JSONObject().put("items", path.equals("/app/" + COMPANY + "/sliders.json") ? seed.getJSONArray("slides") : new JSONArray()).toString();
        if (path.startsWith("/app/users/profile_img/") && path.endsWith(".png"))
            return pictures.get(path.substring(23, path.length() - 4));
        if (path.equals("/app/adpilregister.php")) {
            String name = q.getOrDefault("name", "").trim(), phone = q.getOrDefault("phone", "").trim();
            if (name.isEmpty() || phone.isEmpty()) return "fail";
            JSONObject e = new JSONObject().put("name", name).put("phone", phone).put("email", q.getOrDefault("email", ""));
            entries.add(e);
            mail(company("email"), "Contest entry", e.toString());
            return "success";
        }
        if (path.startsWith("/app/img/")) {
            File f = new File(dir, "server/img/" + path.substring(9));
            if (!path.substring(9).contains("/") && f.isFile()) return Files.readAllBytes(f.toPath());
        }
        return null;
    }

    /** GET data.php?id=N&uid=U: the seed content (live reviews for 8), empty for another uid. */
    static String data(String id, boolean ours) throws Exception {
        if (id.equals("6")) return (ours ? seed.getJSONArray("company") : new JSONArray()).toString();
        String[] keys = id.equals("1") ? new String[]{"posts"} : id.equals("3") ? new String[]{"album"}
                : id.equals("4") ? new String[]{"categories", "products"} : id.equals("7") ? new String[]{"contact_info"}
                : id.equals("8") ? new String[]{"reviews"} : null;
        if (keys == null) return null;
        JSONObject o = new JSONObject();
        for (String k : keys)
            o.put(k, !ours ? new JSONArray() : k.equals("reviews") ? new JSONArray(reviews.values()) : seed.getJSONArray(k));
        return o.toString();
    }

    /** POST receive.php: one JSON query, answered by its qid. */
    static String receive(JSONObject j) throws Exception {
        String mail = j.optString("email").trim(), msg = j.optString("message");
        User u = users.get(mail);
        switch (j.optString("qid")) {
            case "1": // register
                if (u != null) return "email1";
                if (mail.isEmpty() || j.optString("passwd").isEmpty()) return "fail";
                u = new User();
                u.name = j.optString("fname");
                u.pass = j.optString("passwd");
                u.phone = j.optString("phone");
                users.put(mail, u);
                return "regsuccess" + newCode(u, mail, "Verify your account");
            case "2":
                return u != null ? "email1" : "email2";
            case "3":
                return u == null ? "fail" : u.verified ? "vstatus1" : "vstatus0" + enc(u.code);
            case "5": // the app compares the code itself and then reports it verified
                if (u == null) return "fail";
                u.verified = true;
                return "successful";
            case "6":
                return u != null && u.pass.equals(j.optString("passwd")) ? "success" + u.name : "fail";
            case "7":
                return u == null ? "email2" : "reset" + newCode(u, mail, "Password reset code");
            case "8":
                if (u == null || j.optString("pass").isEmpty()) return "fail";
                u.pass = j.optString("pass");
                return "rsuccess";
            case "10":
                return u == null ? "fail" : "resent" + newCode(u, mail, "Your new verification code");
            case "11":
                String token = j.optString("apptoken").trim();
                if (token.isEmpty()) return "tokenfailure";
                tokens.add(token);
                return "tokensuccess";
            case "12":
                return pictures.remove(mail) != null ? "profdeleted" : "profdelfail";
            case "13":
                if (mail.isEmpty() || msg.trim().isEmpty()) return "fail";
                JSONObject m = new JSONObject().put("name", j.optString("name")).put("email", mail).put("message", msg);
                messages.add(m);
                mail(company("email"), "Message from " + j.optString("name") + " <" + mail + ">", msg);
                return "sent";
            case "14":
                if (DELETE_REVIEW.equals(msg)) return reviews.remove(mail) != null ? "rdeleted" : "rnotdeleted";
                String stars = j.optString("stars");
                if (mail.isEmpty() || stars.isEmpty()) return "rnotsent";
                reviews.remove(mail); // an update moves the review to the newest place
                reviews.put(mail, new JSONObject().put("email", mail).put("stars", stars).put("message", msg)
                        .put("name", j.optString("name", u == null ? "" : u.name)));
                return "rsent";
            case "16":
                return order(mail, j);
            case "17":
                if (mail.isEmpty()) return "fail";
                if (j.optString("action").equals("3")) {
                    addresses.put(mail, new JSONObject().put("address1", j.optString("ad1"))
                            .put("address2", j.optString("ad2")).put("address3", j.optString("ad3")));
                    return "success";
                }
                if (!j.optString("action").equals("1")) return "fail";
                JSONObject a = addresses.get(mail);
                return new JSONObject().put("address", a != null ? a
                        : new JSONObject().put("address1", "").put("address2", "").put("address3", "")).toString();
            case "18":
                return orders.getOrDefault(mail, new JSONObject()).toString();
            default:
                return "fail";
        }
    }

    /**
     * qid 16: {"qid":"16","uid","email","address","cart":[{"pid","qty"},...]} (cart may also be a
     * JSON string). Each line is priced from the seed products; the order is kept under a heading
     * as a list of {"item","quantity","cost"} lines and a last {"total","address"} object.
     */
    static String order(String mail, JSONObject j) throws Exception {
        Object c = j.opt("cart");
        JSONArray cart = c instanceof JSONArray ? (JSONArray) c : c instanceof String ? new JSONArray((String) c) : null;
        String address = j.optString("address").trim();
        if (mail.isEmpty() || address.isEmpty() || cart == null || cart.length() == 0) return "fail";
        JSONArray lines = new JSONArray(), products = seed.getJSONArray("products");
        int total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i), p = null;
            int qty = line.optInt("qty", 0);
            for (int k = 0; k < products.length(); k++)
                if (products.getJSONObject(k).optString("pid").equals(line.optString("pid").trim())) p = products.getJSONObject(k);
            if (p == null || qty <= 0 || p.optInt("price", -1) < 0) return "fail";
            total += qty * p.optInt("price");
            lines.put(new JSONObject().put("item", p.getString("pname")).put("quantity", qty).put("cost", "\u20b9" + qty * p.optInt("price")));
        }
        lines.put(new JSONObject().put("total", "\u20b9" + total).put("address", address));
        String heading = "Order #" + ++orderCount + ", " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        JSONObject mine = orders.computeIfAbsent(mail, k -> new JSONObject());
        mine.put(heading, lines);
        mail(mail, heading + " placed", lines.toString());
        return "success";
    }

    static String newCode(User u, String mail, String subject) throws Exception {
        u.code = String.format("%04d", random.nextInt(10000));
        mail(mail, subject, "Your code is " + u.code);
        return enc(u.code);
    }

    static String enc(String s) throws Exception {
        return SecretMF.bytesToHex(new SecretMF().encrypt(s));
    }

    static String company(String field) throws Exception {
        return seed.getJSONArray("contact_info").getJSONObject(0).optString(field);
    }

    static void mail(String to, String subject, String text) {
        System.out.println("[backend mail] to: " + to + " | subject: " + subject + "\n" + text);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int e = pair.indexOf('=');
                m.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), StandardCharsets.UTF_8),
                        e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
        return m;
    }
}
