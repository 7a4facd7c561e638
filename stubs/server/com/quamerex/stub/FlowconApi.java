package com.quamerex.stub;

import com.cn21.flowcon.utils.Md5Hex;
import com.cn21.flowcon.utils.ParamCipher;
import com.cn21.flowcon.utils.SignUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of StubServer (see there): stand-in for the directed-traffic platform under /flowcon/ (the
 * setting cw.flowcon.server). getOrderKey.do answers the orders of the access token's user (the
 * app backend's tokens) with their proxy address and key; a request naming an orderId renews that
 * order's key. gateway.do answers the number of the phone's line. Both decrypt paras with the
 * app's ParamCipher and check the sign. Orders come from seed.json's key "flowconOrders"; the
 * operator's proxy (UpstreamProxy) is started here and reads the same orders.
 */
public class FlowconApi {
    /** A key this close to its expiry gets status F8 at the proxy. */
    static final long KEY_WARN_MS = 60_000;

    /** One flow order; the fields getOrderKey.do sends, plus its owner, the key's expiry and the key it replaced. */
    public static class Order {
        public String phone, orderId, flowPackageId, bindApps, orderKey, prevKey;
        public int orderStatus, maxBindNum;
        public long flowBalance, dayUsedFlow, keyExpires;
    }

    final Map<String, Order> orders = new LinkedHashMap<>();
    public final UpstreamProxy proxy;

    final StubServer server;
    /** lineNumber: the number the gateway sees for this phone's line. */
    final String appId, appSecret, lineNumber;
    final long keyLife;

    FlowconApi(StubServer server) throws IOException {
        this.server = server;
        JsonObject seed = server.seed.getAsJsonObject("flowconOrders");
        appId = seed.get("appId").getAsString();
        appSecret = seed.get("appSecret").getAsString();
        lineNumber = seed.get("lineNumber").getAsString();
        keyLife = seed.get("keyLifeMinutes").getAsLong() * 60_000;
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            Order o = new Gson().fromJson(e, Order.class);
            renewKey(o);
            orders.put(o.orderId, o);
        }
        proxy = new UpstreamProxy(this);
        server.http.createContext("/flowcon/", this::handle);
    }

    /** The order with this id, or null. */
    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    /** Counts bytes relayed for an order: added to today's use, taken from the balance. */
    synchronized void use(Order o, long bytes) {
        o.dayUsedFlow += bytes;
        o.flowBalance = Math.max(0, o.flowBalance - bytes);
    }

    void stop() {
        proxy.close();
    }

    private void renewKey(Order o) {
        o.prevKey = o.orderKey;
        o.orderKey = UUID.randomUUID().toString().replace("-", "");
        o.keyExpires = System.currentTimeMillis() + keyLife;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = form(new String(StubServer.read(ex), StandardCharsets.UTF_8));
        String op = ex.getRequestURI().getPath().substring("/flowcon/".length());
        String paras = q.getOrDefault("paras", ""), clientType = q.getOrDefault("clientType", ""),
                format = q.getOrDefault("format", "");
        JsonObject out = new JsonObject();
        if (op.equals("gateway.do")) {
            // The gateway's secret is blank in the app, so is the cipher key (hex of "").
            String plain = new ParamCipher().decrypt(paras, "UTF-8", "");
            try {
                boolean ok = plain != null && plain.startsWith("timeStamp=")
                        && SignUtil.digest(SignUtil.sign(clientType + format + paras, "")).equals(q.get("sign"));
                out.addProperty("result", ok ? 0 : 1);
                if (ok) {
                    out.addProperty("mobile", new ParamCipher().encrypt(lineNumber, "UTF-8", ""));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else if (op.equals("getOrderKey.do")) {
            out = orderKeys(q, paras, clientType, format);
        } else {
            StubServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        StubServer.replyJson(ex, out);
    }

    private synchronized JsonObject orderKeys(Map<String, String> q, String paras, String clientType, String format) {
        String key = Md5Hex.toHex(appSecret.getBytes(StandardCharsets.UTF_8));
        String plain = new ParamCipher().decrypt(paras, "UTF-8", key);
        if (!appId.equals(q.get("appId")) || plain == null
                || !Md5Hex.md5(appId + clientType + format + paras + appSecret).equals(q.get("sign"))) {
            return result(10001, "签名错误");
        }
        Map<String, String> p = form(plain);
        String phone = server.app.tokens.get(p.getOrDefault("accessToken", ""));
        if (phone == null) {
            return result(10014, "会话已过期");
        }
        String orderId = p.get("orderId");
        JsonArray detail = new JsonArray();
        for (Order o : orders.values()) {
            if (o.phone.equals(phone) && (orderId == null || orderId.equals(o.orderId))) {
                if (orderId != null || o.keyExpires <= System.currentTimeMillis()) {
                    renewKey(o);
                }
                JsonObject d = new JsonObject();
                d.addProperty("orderId", o.orderId);
                d.addProperty("flowPackageId", o.flowPackageId);
                d.addProperty("orderStatus", o.orderStatus);
                d.addProperty("flowBalance", o.flowBalance);
                d.addProperty("dayUsedFlow", o.dayUsedFlow);
                if (o.orderStatus == 3) {
                    d.addProperty("bindApps", o.bindApps);
                    d.addProperty("domain", "127.0.0.1");
                    d.addProperty("port", proxy.port());
                    d.addProperty("orderKey", o.orderKey);
                    d.addProperty("maxBindNum", o.maxBindNum);
                }
                detail.add(d);
            }
        }
        JsonObject r = result(0, "成功");
        r.add("detail", detail);
        return r;
    }

    private static JsonObject result(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("resCode", code);
        r.addProperty("resMsg", msg);
        return r;
    }

    /** a=b&c=d, as the client sends it (not URL-encoded). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
        }
        return m;
    }
}
