/*
 * Stand-in for the game's pay server, the backend that Sanpay.purchase talks to through its
 * baseUrl and notifyUrl. Plain HTTP (com.sun.net.httpserver) on 127.0.0.1 at an ephemeral port,
 * started once per JVM. Every answer is worked out from the request: /trade/detect makes an order
 * (pivot from the addon, payments from the accepts, setting.note), /trade/detect/ re-detects a
 * known order, /waypay/order/ makes the app order of a detected one, /trade/pay/ipnqrc draws a PNG
 * for the order and sends it as a data URI, /trade/pay/ipnaph5 and /trade/pay/ipnwxh5 give a page
 * URL on this server, /trade/status tells the order's status. Unknown orders get reason + message.
 * No money moves: orders stay unpaid (status 1) unless a test calls markPaid (status 2).
 */
package stub.pay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PayBackend {
    private static HttpServer server;
    /** order (detect or app order) → its pivot, payments and setting. */
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** route → {status, body} that a test set for the route's next reply. */
    private static final Map<String, Object[]> nextReply = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger(1000);
    private static volatile boolean wxRetry;

    private PayBackend() {
    }

    /** Starts the server on the first call; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", PayBackend::handle);
            server.start();
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The order's status becomes 2 (paid). */
    public static void markPaid(String order) {
        paid.add(order);
    }

    /** The next /trade/pay/ipnwxh5 reply says result retry. */
    public static void retryNextWx() {
        wxRetry = true;
    }

    /** The route's next reply is a failure: reason + this message. */
    public static void failNext(String route, String message) {
        nextReply.put(route, new Object[] {200, json("reason", "refused", "message", message).toString()});
    }

    /** The route's next reply has this non-200 status and body. */
    public static void errorNext(String route, int status, String body) {
        nextReply.put(route, new Object[] {status, body});
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object[] reply = nextReply.remove(path);
        if (reply == null) {
            try {
                String json = answer(path, body);
                reply = json == null ? new Object[] {404, "no route " + path} : new Object[] {200, json};
            } catch (Exception e) {
                reply = new Object[] {400, "bad request: " + e};
            }
        }
        byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path, String body) throws Exception {
        if (path.equals("/waypay/order/")) {
            String order = form(body).get("order");
            if (!orders.containsKey(order)) {
                return missing(order);
            }
            String appOrder = "A" + ids.incrementAndGet();
            orders.put(appOrder, orders.get(order));
            return json("app_order_id", appOrder).toString();
        }
        JSONObject request = new JSONObject(body);
        String order = request.optString("order");
        if (path.equals("/trade/detect")) {
            JSONArray payments = new JSONArray();
            JSONArray accepts = request.getJSONArray("accepts");
            for (int i = 0; i < accepts.length(); i++) {
                if (!accepts.getString(i).trim().isEmpty()) {
                    payments.put(accepts.getString(i).trim());
                }
            }
            String note = "请扫码支付 " + request.getString("title") + "，共"
                    + request.getInt("price") / 100.0 + "元";
            order = "D" + ids.incrementAndGet();
            orders.put(order, json("pivot", request.getString("addon"), "payments", payments,
                    "setting", json("note", note)));
        }
        JSONObject known = orders.get(order);
        if (known == null) {
            return missing(order);
        }
        switch (path) {
            case "/trade/detect":
            case "/trade/detect/":
                JSONObject detected = new JSONObject(known.toString());
                return detected.put("order", order).toString();
            case "/trade/pay/ipnqrc":
                return context("data:image/png;base64," + Base64.getEncoder().encodeToString(png(order)));
            case "/trade/pay/ipnaph5":
                return context(url() + "/h5/alipay?order=" + order);
            case "/trade/pay/ipnwxh5":
                if (wxRetry) {
                    wxRetry = false;
                    return json("result", "retry").toString();
                }
                return context(url() + "/h5/wxpay?order=" + order);
            case "/trade/status":
                return json("order", order, "status", paid.contains(order) ? 2 : 1).toString();
            default:
                return null;
        }
    }

    private static String missing(String order) {
        return json("reason", "order_missing", "message", "订单不存在: " + order).toString();
    }

    private static String context(String tn) {
        return json("result", "ok", "context", json("tn", tn)).toString();
    }

    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /** A 25x25 grid of 8-pixel modules, black or white from the order's hash, with a white edge. */
    private static byte[] png(String order) throws IOException {
        BufferedImage image = new BufferedImage(216, 216, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 216; y++) {
            for (int x = 0; x < 216; x++) {
                int mx = x / 8 - 1;
                int my = y / 8 - 1;
                boolean inside = mx >= 0 && my >= 0 && mx < 25 && my < 25;
                boolean dark = inside && ((order + mx + "," + my).hashCode() & 4) != 0;
                image.setRGB(x, y, dark ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
