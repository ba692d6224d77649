/*
 * Stand-in for the game's SDK server: the real one can't be had here. One small HTTPS server on
 * 127.0.0.1 (the JDK's own, with the JVM's default TLS context: the build makes its certificate for
 * 127.0.0.1 and the tests' JVM trusts it), at the port it is given or one it picks (0), which the SDK key's
 * domain D names. It answers each SDK URL that the SDK posts to as the SDK reads it: Base64 JSON,
 * signed with the key's 32-character secret where the SDK checks a signature. It keeps accounts,
 * tokens, points, orders and tracked events in memory; item prices and each new account's credit
 * points are what it is given when it is created.
 */
package com.rendanex.sdk.server;

import com.rendanex.sdk.util.MD5Wrapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKServer {

    private static class User {
        final String uid;
        final String type;
        String email;
        String pwd;
        int points;

        User(String uid, String type, int points) {
            this.uid = uid;
            this.type = type;
            this.points = points;
        }
    }

    private static class Order {
        final String orderID;
        final String uid;
        final String serverID;
        final String productID;
        final int price;
        final String payload;

        Order(String orderID, String uid, String serverID, String productID, int price, String payload) {
            this.orderID = orderID;
            this.uid = uid;
            this.serverID = serverID;
            this.productID = productID;
            this.price = price;
            this.payload = payload;
        }
    }

    private final String _secret;
    private final Map<String, Integer> _prices;
    private final int _creditPoints;
    private final String _publishKey;
    private final HttpServer _server;

    private final Map<String, User> _users = new HashMap<>();
    private final Map<String, String> _emailUIDs = new HashMap<>();
    private final Map<String, String> _guestUIDs = new HashMap<>();
    private final Map<String, String> _fbUIDs = new HashMap<>();
    private final Map<String, String> _tokenUIDs = new HashMap<>();
    private final Map<String, Order> _orders = new LinkedHashMap<>();
    private final Map<String, Order> _myCardAuths = new HashMap<>();
    private final List<Map<String, String>> _events = new ArrayList<>();
    private int _serial = 0;

    public SDKServer(String secret, int port, Map<String, Integer> prices, int creditPoints) throws IOException {
        _secret = secret;
        _prices = new HashMap<>(prices);
        _creditPoints = creditPoints;
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            _publishKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        _server = server;
        _server.createContext("/", this::handle);
        _server.start();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /** Each LOG_TRACK event, with the parameters it was sent with. */
    public synchronized List<Map<String, String>> getEvents() {
        return new ArrayList<>(_events);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            // The SDK puts Base64 (with '+', '/' and '=') in the query as it is: no decoding there.
            String query = exchange.getRequestURI().getRawQuery();
            addPairs(p, query == null ? "" : query, false);
            addPairs(p, read(exchange.getRequestBody()), true);
            JSONObject api = new JSONObject(decode(p.get("action")));
            String action = api.getString("action");
            JSONObject answer;
            synchronized (this) {
                answer = answer(action, api, p);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("FB_SIGNIN".equals(action)) {
                // The sign-in page hands its result back to the SDK's WebView by a redirect.
                String page = "1".equals(answer.getString("code")) ? "/fbauth-success?data=" + encode(answer.toString()) : "/fbauth-fail";
                exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host") + page);
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = encode(answer.toString()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (JSONException | RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(String action, JSONObject api, Map<String, String> p) throws JSONException {
        switch (action) {
            case "TOKEN_VERIFY":
                return _tokenUIDs.containsKey(p.get("token")) ? result("1", "") : result("0", "Token 已失效");
            case "ACC_SIGNUP":
                if (!signed(p, "pack", "acc", "pwd")) return badHash();
                if (_emailUIDs.containsKey(p.get("acc"))) return result("0", "此Email已被註冊");
                User account = newUser("ACCOUNT");
                bindEmail(account, p.get("acc"), p.get("pwd"));
                return signIn(account, true);
            case "ACC_SIGNIN": {
                if (!signed(p, "pack", "acc", "pwd")) return badHash();
                User user = _users.get(_emailUIDs.get(p.get("acc")));
                if (user == null || !user.pwd.equals(p.get("pwd"))) return result("0", "Email或密碼錯誤");
                return signIn(user, false);
            }
            case "GUEST_SIGNIN":
                if (!signed(p, "pack", "deviceID", "guestID")) return badHash();
                return signInBy(_guestUIDs, p.get("guestID"), "GUEST");
            case "FB_SIGNIN":
                if (!signed(p, "pack", "fbuid")) return badHash();
                return signInBy(_fbUIDs, p.get("fbuid"), "FACEBOOK");
            case "SET_ALIAS": {
                if (!signed(p, "pack", "uid", "acc", "pwd")) return badHash();
                User user = _users.get(p.get("uid"));
                if (user == null) return result("0", "查無此帳號");
                if (_emailUIDs.containsKey(p.get("acc"))) return result("0", "此Email已被註冊");
                bindEmail(user, p.get("acc"), p.get("pwd"));
                return signIn(user, false);
            }
            case "CHECK_ITEM_INFO": {
                User user = _users.get(p.get("uid"));
                Integer price = _prices.get(p.get("itemID"));
                JSONObject r = !signed(p, "pack", "uid", "serverID", "itemID") ? badHash()
                        : user == null || price == null ? result("0", "查無商品") : result("1", "");
                r.put("packID", p.get("pack")).put("uid", p.get("uid"))
                        .put("creditPoints", user == null ? "0" : String.valueOf(user.points)).put("isLocked", "0")
                        .put("itemID", p.get("itemID")).put("price", price == null ? "0" : String.valueOf(price)).put("time", now());
                return sign(r, "hash", "code", "packID", "uid", "creditPoints", "isLocked", "itemID", "price", "time");
            }
            case "SDK_PURCHASE": {
                User user = _users.get(p.get("uid"));
                Integer price = _prices.get(p.get("itemID"));
                JSONObject r = !signed(p, "pack", "uid", "serverID", "itemID", "payload") ? badHash()
                        : user == null || price == null ? result("0", "查無商品")
                        : user.points < price ? result("-99", "點數不足，請先儲值") : result("1", "購買成功");
                r.put("uid", p.get("uid")).put("packID", p.get("pack")).put("itemID", p.get("itemID"))
                        .put("price", price == null ? "0" : String.valueOf(price)).put("time", now());
                if (!"1".equals(r.getString("code"))) {
                    return sign(r, "hash", "code", "uid", "packID", "itemID", "price", "time");
                }
                user.points -= price;
                Order order = addOrder(null, user.uid, p.get("serverID"), p.get("itemID"), price, p.get("payload"));
                r.put("orderID", order.orderID).put("productId", order.productID).put("purchaseState", "0")
                        .put("clientPayload", order.payload);
                sign(r, "signature", "orderID", "productId", "clientPayload");
                return sign(r, "hash", "code", "uid", "packID", "itemID", "price", "time", "orderID", "productId",
                        "purchaseState", "clientPayload", "signature");
            }
            case "GP_PURCHASE_VERIFY": {
                String purchaseInfo = decode(p.get("purchaseInfo"));
                p.put("purchaseInfo", purchaseInfo);
                if (!signed(p, "pack", "uid", "serverID", "purchaseInfo", "signature")) return badHash().put("isValid", "0");
                JSONObject purchase = new JSONObject(purchaseInfo);
                Integer price = _prices.get(purchase.getString("productId"));
                if (price == null || !_users.containsKey(p.get("uid"))) return result("0", "查無商品").put("isValid", "0");
                Order order = addOrder(purchase.getString("orderId"), p.get("uid"), p.get("serverID"),
                        purchase.getString("productId"), price, purchase.getString("developerPayload"));
                JSONObject r = result("1", "").put("isValid", "1").put("packID", p.get("pack"))
                        .put("uid", order.uid).put("orderId", order.orderID).put("productId", order.productID)
                        .put("quantity", "1").put("price", String.valueOf(price))
                        .put("purchaseTime", purchase.getString("purchaseTime"))
                        .put("purchaseState", purchase.getString("purchaseState"))
                        .put("developerPayload", order.payload).put("purchaseToken", purchase.getString("purchaseToken"));
                sign(r, "sdkSignature", "uid", "orderId", "productId", "quantity", "price", "purchaseTime", "developerPayload");
                r.remove("uid");
                return r;
            }
            case "MYCARD_AUTH": {
                if (!signed(p, "pack", "suid", "serverID", "itemID", "payload")) return badHash().put("sandBoxMode", "").put("authCode", "");
                Integer price = _prices.get(p.get("itemID"));
                if (price == null || !_users.containsKey(p.get("suid"))) {
                    return result("0", "查無商品").put("sandBoxMode", "").put("authCode", "");
                }
                String authCode = UUID.randomUUID().toString().replace("-", "");
                _myCardAuths.put(authCode, new Order(null, p.get("suid"), p.get("serverID"), p.get("itemID"), price, p.get("payload")));
                return result("1", "").put("sandBoxMode", "T").put("authCode", authCode);
            }
            case "MYCARD_VERIFY": {
                if (!signed(p, "pack", "suid", "serverID", "itemID", "payload", "auth")) return badHash().put("data", "");
                Order auth = _myCardAuths.get(p.get("auth"));
                if (auth == null || !auth.uid.equals(p.get("suid"))) return result("0", "交易驗證失敗").put("data", "");
                _myCardAuths.remove(p.get("auth"));
                Order order = addOrder(null, auth.uid, auth.serverID, auth.productID, auth.price, auth.payload);
                JSONObject data = new JSONObject().put("uid", order.uid).put("orderId", order.orderID)
                        .put("product_id", order.productID).put("quantity", "1").put("price", String.valueOf(order.price))
                        .put("purchaseTime", now()).put("payload", order.payload);
                sign(data, "sdkSignature", "uid", "orderId", "product_id", "quantity", "price", "purchaseTime", "payload");
                data.remove("uid");
                return result("1", "").put("data", encode(data.toString()));
            }
            case "QUERY_INVENTORY": {
                if (!signed(p, "pack", "suid", "serverID", "guid")) return badHash().put("orderList", new JSONArray());
                JSONArray orderList = new JSONArray();
                for (Order order : _orders.values()) {
                    if (order.uid.equals(p.get("suid"))) {
                        orderList.put(new JSONObject().put("orderID", order.orderID).put("serverID", order.serverID)
                                .put("gameUID", order.uid).put("productID", order.productID)
                                .put("price", String.valueOf(order.price)).put("payload", order.payload));
                    }
                }
                return result("1", "").put("orderList", orderList);
            }
            case "CONSUME_PURCHASE": {
                JSONObject r;
                Order order = _orders.get(p.get("orderID"));
                if (!signed(p, "pack", "suid", "orderID")) {
                    r = badHash();
                } else if (order == null || !order.uid.equals(p.get("suid"))) {
                    r = result("0", "查無此訂單");
                } else {
                    _orders.remove(order.orderID);
                    r = result("1", "");
                }
                return r.put("sdkUID", p.get("suid")).put("gameCode", api.getString("gameCode")).put("orderID", p.get("orderID"));
            }
            case "LOG_TRACK":
                Map<String, String> event = new HashMap<>(p);
                event.remove("action");
                _events.add(event);
                return result("1", "");
            default:
                return null;
        }
    }

    private User newUser(String type) {
        User user = new User(String.valueOf(1000000 + ++_serial), type, _creditPoints);
        _users.put(user.uid, user);
        return user;
    }

    private void bindEmail(User user, String email, String pwd) {
        user.email = email;
        user.pwd = pwd;
        _emailUIDs.put(email, user.uid);
    }

    private JSONObject signInBy(Map<String, String> uids, String id, String type) throws JSONException {
        boolean isNew = !uids.containsKey(id);
        if (isNew) {
            uids.put(id, newUser(type).uid);
        }
        return signIn(_users.get(uids.get(id)), isNew);
    }

    /** Issues a new token; the uid's earlier token is no longer held. */
    private JSONObject signIn(User user, boolean isNew) throws JSONException {
        _tokenUIDs.values().remove(user.uid);
        String token = UUID.randomUUID().toString();
        _tokenUIDs.put(token, user.uid);
        return result("1", "登入成功").put("SDKToken", token).put("UID", user.uid).put("UIDType", user.type)
                .put("hasAlias", user.email != null ? "T" : "F").put("isNewUID", isNew ? "T" : "F")
                .put("pk", encode(_publishKey));
    }

    private Order addOrder(String orderID, String uid, String serverID, String productID, int price, String payload) {
        Order order = new Order(orderID != null ? orderID : String.format("SDK%08d", ++_serial), uid, serverID, productID, price, payload);
        _orders.put(order.orderID, order);
        return order;
    }

    /** Whether the request's hash is the MD5 of the named parameters and the secret. */
    private boolean signed(Map<String, String> p, String... names) {
        StringBuilder raw = new StringBuilder();
        for (String name : names) {
            raw.append(p.get(name));
        }
        return MD5Wrapper.getHash(raw + _secret).equals(p.get("hash"));
    }

    /** Puts into field the MD5 of the named fields and the secret. */
    private JSONObject sign(JSONObject r, String field, String... names) throws JSONException {
        StringBuilder raw = new StringBuilder();
        for (String name : names) {
            raw.append(r.getString(name));
        }
        return r.put(field, MD5Wrapper.getHash(raw + _secret));
    }

    private static JSONObject result(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static JSONObject badHash() throws JSONException {
        return result("0", "驗證失敗");
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void addPairs(Map<String, String> p, String pairs, boolean formEncoded) throws IOException {
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                p.put(formEncoded ? URLDecoder.decode(name, "UTF-8") : name, formEncoded ? URLDecoder.decode(value, "UTF-8") : value);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }
}
