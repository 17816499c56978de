/*
 * Tests OrdersActivity, which lists the signed-in user's orders as cards or shows an error layout.
 * Jobs.signIn creates a fresh user in each test, and placeOrder sends qid 16 straight through
 * JsonData, so each user sees only the orders placed in that test. The last test sends https
 * through tunnel, a local CONNECT proxy. It answers every request with one fixed reply under the
 * key store kept in the backend.dir folder. line reads the proxy's header lines one byte at a
 * time.
 */
package com.lanralia.adpil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The cart is a one-entry JSON array of pid and qty, and the trimmed reply must be exactly
     * "success".
     */
    private static void placeOrder(String mail, int pid, int qty) throws Exception {
        assertEquals("success", new JsonData(Jobs.app()).sendReceiveRegistrationData(new JSONObject().put("qid", "16")
                .put("uid", Jobs.app().getString(R.string.companyID)).put("email", mail).put("address", "4 Lake View, Udupi")
                .put("cart", new JSONArray().put(new JSONObject().put("pid", pid).put("qty", qty))).toString()).trim());
    }

    /** A proxy that answers each https request tunnelled through it with the reply, under the stand-in's certificate. */
    private static ServerSocket tunnel(String reply) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(new File(System.getProperty("backend.dir"), "register.example.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port on loopback; callers read it back with
        // getLocalPort.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread serve = new Thread(() -> {
            // Connections are served one at a time; closing the ServerSocket makes accept throw,
            // and the loop then sees isClosed and ends.
            while (!proxy.isClosed()) {
                try (Socket plain = proxy.accept()) {
                    // Any connection that does not start with CONNECT is dropped when the try
                    // block closes its socket.
                    if (!line(plain.getInputStream()).startsWith("CONNECT")) {
                        continue;
                    }
                    // Reads and drops the rest of the CONNECT headers, up to the blank line.
                    while (!line(plain.getInputStream()).isEmpty()) {
                    }
                    plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // TLS is layered over the open plain socket with autoClose false, so closing s
                    // leaves plain open until the try block closes it.
                    SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                    s.setUseClientMode(false);
                    int length = 0;
                    // Only Content-Length is kept: substring(15) skips the 15 characters of
                    // "content-length:", so "Content-Length: 42" gives 42, and without that header
                    // length stays 0.
                    for (String h; !(h = line(s.getInputStream())).isEmpty(); ) {
                        length = h.toLowerCase().startsWith("content-length:") ? Integer.parseInt(h.substring(15).trim()) : length;
                    }
                    // The request body is read and dropped so the client has finished sending
                    // before the reply goes out.
                    s.getInputStream().readNBytes(length);
                    // reply.length() counts characters, so it equals the byte count only for ASCII
                    // replies such as the one this test sends.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\nConnection: close\r\n\r\n" + reply).getBytes());
                    s.close();
                } catch (IOException e) {
                    // the next connection is served all the same
                }
            }
        });
        // As a daemon, the serving thread cannot keep the JVM running after the tests end.
        serve.setDaemon(true);
        serve.start();
        return proxy;
    }

    /**
     * Reads up to '\n' and drops every '\r', so "Host: x\r\n" gives "Host: x"; if the stream ends
     * before a newline, EOFException is thrown, which the serve loop catches.
     */
    private static String line(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new EOFException();
            }
            text.append(c == '\r' ? "" : (char) c);
        }
        return text.toString();
    }

    // My orders shows one card per order of qid 18's reply; refresh shows a newly placed order.
    @Test
    public void myOrdersShowsEachOrderAndRefreshes() throws Exception {
        String mail = Jobs.signIn("Tara");
        placeOrder(mail, 1, 2);
        OrdersActivity o = Jobs.follow(Jobs.drawer(R.id.navigation_item_orders), OrdersActivity.class);
        LinearLayout cards = o.findViewById(R.id.mainLyt);
        // One order placed, so exactly one card is expected once the background fetch has filled
        // the layout.
        Jobs.until(() -> cards.getChildCount() == 1);
        String card = Jobs.screen(cards);
        // Two of pid 1 at ₹180 each give the ₹360 line cost, and that is also the order total.
        assertTrue(card, card.startsWith("Order #") && card.contains("item\nKori Rotti\nquantity\n2\ncost\n₹360\n")
                && card.contains("total\n₹360\naddress\n4 Lake View, Udupi\n"));
        placeOrder(mail, 3, 1);
        // Refreshing from the options menu refetches, and the second order adds a second card.
        shadowOf(o).clickMenuItem(R.id.refresh_page);
        Jobs.until(() -> cards.getChildCount() == 2);
        assertTrue(Jobs.screen(cards).contains("Goli Baje"));
    }

    // A reply that is not JSON (server unreachable) shows the error layout, whose button refetches.
    @Test
    public void unreadableReplyShowsErrorLayoutWhoseButtonRefetches() throws Exception {
        String mail = Jobs.signIn("Uma");
        placeOrder(mail, 5, 1);
        MainActivity home = Jobs.drawer(R.id.navigation_item_orders);
        // The network goes off only after the drawer step, so just OrdersActivity's first fetch
        // fails; the finally block restores it even if the wait fails.
        Jobs.offline(true);
        OrdersActivity o;
        try {
            o = Jobs.follow(home, OrdersActivity.class);
            Jobs.until(() -> o.findViewById(R.id.error_layout).isShown());
        } finally {
            Jobs.offline(false);
        }
        LinearLayout cards = o.findViewById(R.id.mainLyt);
        // The failed fetch must leave no cards behind.
        assertEquals(0, cards.getChildCount());
        // The error layout's button refetches while online, and the single order's card replaces
        // the error layout.
        o.findViewById(R.id.refresh_btn).performClick();
        Jobs.until(() -> cards.getChildCount() == 1);
        assertTrue(Jobs.screen(cards).contains("Banana Halwa"));
        assertFalse(o.findViewById(R.id.error_layout).isShown());
    }

    // A reply with a key that holds no list of order lines shows the error layout.
    @Test
    public void replyWithoutOrderLinesShowsErrorLayout() throws Exception {
        Jobs.signIn("Vani");
        // The tunnel answers the orders request with JSON that has a key but no list of order
        // lines.
        ServerSocket other = tunnel("{\"status\":\"no orders\"}");
        MainActivity home = Jobs.drawer(R.id.navigation_item_orders);
        System.setProperty("https.proxyHost", "127.0.0.1"); // the orders request goes through the tunnel
        System.setProperty("https.proxyPort", String.valueOf(other.getLocalPort()));
        try {
            OrdersActivity o = Jobs.follow(home, OrdersActivity.class);
            Jobs.until(() -> o.findViewById(R.id.error_layout).isShown());
        } finally {
            // offline(false) also clears the https proxy set above, and closing the socket stops
            // the serving loop.
            Jobs.offline(false);
            other.close();
        }
    }
}
