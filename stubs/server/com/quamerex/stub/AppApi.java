/*
 * Answers the app's backend calls from in-memory state behind one server context. handle decodes
 * each POST, either as plain JSON or as multipart, where the params field is the JSON and the file
 * part is the upload. answer then dispatches on the path while holding this object's lock. A Fail
 * thrown inside becomes a fail header with an empty body, any other runtime error becomes a 500,
 * and an unknown path becomes a 404. Tests reach the same state through user, tokenFor and order,
 * which synchronize on the same object.
 */
package com.quamerex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app backend (cw.server, context /api/): every path the app posts to, with the
 * request envelope {"header":{..},"body":{..}} and the response envelope
 * {"header":{respCode,errorCode,errorMsg},"body":{..}}. State (users, tokens, SMS codes,
 * coupons, points, orders, records) lives in memory, seeded from seed.json's key "app". 502 answers
 * a business refusal, 503 a missing or unknown token. GET serves the upgrade APK, uploaded icons
 * (files) and generated placeholder images (img/...).
 */
public class AppApi {
    static final List<String> LEVELS = Arrays.asList("DEFAULT", "GOLD", "DIAMOND");
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The code last "sent" to each phone number by send/sm. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Users by phone; tokens map to phones. */
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Files served by GET under /api/ (the upgrade APK, uploaded icons), by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** What upgrade answers; a test may change them. apkPath is served from files. */
    public boolean upgrade, forceUpgrade;
    public final String apkPath;
    public final String api;

    final JsonObject seed;
    final JsonArray apps, flows, tiers, goods;
    final Random random = new Random();
    int nextOrder = 2000, nextIcon;

    public static class User {
        public String phone, nickname, level = "DEFAULT", validateTime = "", iconUrl = "", token;
        public int points;
        public List<Coupon> coupons = new ArrayList<>();
        public List<Order> orders = new ArrayList<>();
        public List<Record> inRecords = new ArrayList<>(), outRecords = new ArrayList<>();
    }

    /** Sent as CouponsInfo; kind is "flow" or "member". */
    public static class Coupon {
        public String id, kind, name, status, remark, effectiveTime;
        public double price;

        Coupon(String id, String kind, String name, double price, String status, String remark, String effectiveTime) {
            this.id = id; this.kind = kind; this.name = name; this.price = price;
            this.status = status; this.remark = remark; this.effectiveTime = effectiveTime;
        }
    }

    /** Sent as PointRecordsInfo. */
    static class Record {
        String changeValue, detail, time;

        Record(String changeValue, String detail, String time) {
            this.changeValue = changeValue; this.detail = detail; this.time = time;
        }
    }

    /** kind "flow" (productId = flow id, apps = bound package names) or "member" (productId = plan id). */
    public static class Order {
        public String orderNo, kind, productId, couponId, payChannel, createTime, paidTime = "";
        public double price;
        public boolean paid;
        public List<String> apps = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    AppApi(StubServer server) {
        seed = server.seed.getAsJsonObject("app");
        api = server.base + "api/";
        apps = seed.getAsJsonArray("apps");
        flows = seed.getAsJsonArray("flows");
        tiers = seed.getAsJsonArray("tiers");
        goods = seed.getAsJsonArray("goods");
        for (JsonElement t : tiers) {
            for (JsonElement p : t.getAsJsonObject().getAsJsonArray("privileges")) {
                p.getAsJsonObject().addProperty("iconUrl", api + p.getAsJsonObject().get("iconUrl").getAsString());
            }
        }
        JsonObject up = seed.getAsJsonObject("upgrade");
        upgrade = up.get("upgrade").getAsBoolean();
        forceUpgrade = up.get("forceUpgrade").getAsBoolean();
        apkPath = up.get("file").getAsString();
        // The upgrade package: bytes that name its version.
        files.put(apkPath, ("cwacer " + up.get("version").getAsString()).getBytes(StandardCharsets.UTF_8));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            users.put(u.phone, u);
            LocalDateTime t = LocalDateTime.now().minusDays(30);
            for (int i = 0; i < 12; i++) {
                u.inRecords.add(new Record("+10", "每日签到", TIME.format(t.minusDays(i))));
                if (i < 11) {
                    u.outRecords.add(new Record("-20", "兑换 20M流量", TIME.format(t.minusDays(i).plusHours(1))));
                }
                if (i < 8) {
                    u.coupons.add(new Coupon("X" + i, "flow", "1元流量券", 1, "已过期", "仅限流量包", "2026-0" + (i + 1) + "-28"));
                }
            }
        }
        server.http.createContext("/api/", this::handle);
    }

    /** The state of the user with this phone number, or null. */
    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** Logs the number in without an SMS code, as login does: finds or makes the user, returns a new token. */
    public synchronized String tokenFor(String phone) {
        User u = users.get(phone);
        if (u == null) {
            u = new User();
            u.phone = phone;
            u.nickname = "用户" + phone.substring(phone.length() - 4);
            users.put(phone, u);
        }
        u.token = "t" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, phone);
        return u.token;
    }

    /** The order with this number, or null. */
    public synchronized Order order(String orderNo) {
        for (User u : users.values()) {
            for (Order o : u.orders) {
                if (o.orderNo.equals(orderNo)) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Marks an order paid, as the payment gateway's notice would: uses its coupon and grants what it bought. */
    private void settle(User u, Order o) {
        o.paid = true;
        o.paidTime = now();
        for (Coupon c : u.coupons) {
            if (c.id.equals(o.couponId)) {
                c.status = "已使用";
            }
        }
        if (o.kind.equals("member")) {
            JsonObject tier = tierOfPlan(o.productId);
            String level = tier.get("level").getAsString();
            if (LEVELS.indexOf(level) >= LEVELS.indexOf(u.level)) {
                LocalDate from = level.equals(u.level) && u.validateTime.compareTo(LocalDate.now().toString()) > 0
                        ? LocalDate.parse(u.validateTime) : LocalDate.now();
                u.level = level;
                u.validateTime = from.plusDays(plan(o.productId).get("days").getAsInt()).toString();
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        if (ex.getRequestMethod().equals("GET")) {
            byte[] file = path.startsWith("img/") ? png(path) : files.get(path);
            if (file == null) {
                StubServer.reply(ex, 404, "text/plain", new byte[0]);
            } else {
                StubServer.reply(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", file);
            }
            return;
        }
        byte[] raw = StubServer.read(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject out = obj("respCode", "success", "errorCode", "200", "errorMsg", "");
        JsonElement result;
        try {
            byte[][] file = new byte[1][];
            String text = type != null && type.startsWith("multipart/") ? multipart(raw, type, file) : new String(raw, StandardCharsets.UTF_8);
            JsonObject req = GSON.fromJson(text, JsonObject.class);
            synchronized (this) {
                result = answer(path, req.has("body") ? req.getAsJsonObject("body") : new JsonObject(), file[0]);
            }
        } catch (Fail f) {
            out.addProperty("respCode", "fail");
            out.addProperty("errorCode", f.code);
            out.addProperty("errorMsg", f.getMessage());
            result = new JsonObject();
        } catch (RuntimeException e) {
            e.printStackTrace();
            StubServer.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (result == null) {
            StubServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject resp = new JsonObject();
        resp.add("header", out);
        resp.add("body", result);
        StubServer.replyJson(ex, resp);
    }

    private JsonElement answer(String path, JsonObject b, byte[] file) {
        User u;
        switch (path) {
            case "upgrade":
                return obj("loadUrl", api + apkPath, "upgrade", upgrade, "forceUpgrade", forceUpgrade);
            case "init":
                Set<String> installed = new HashSet<>(Arrays.asList(str(b, "appPackages").split("\\|")));
                JsonArray pinfos = new JsonArray();
                for (JsonElement a : apps) {
                    JsonObject app = a.getAsJsonObject();
                    if (installed.contains(app.get("pname").getAsString())) {
                        pinfos.add(obj("pid", app.get("pid"), "pname", app.get("pname"), "id", app.get("id")));
                    }
                }
                return obj("pinfos", pinfos, "baiduDownload", seed.get("baiduDownload"), "sendUDP", seed.get("sendUDP"));
            case "send/sm":
                String phone = phone(b);
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                System.out.println("[SMS to " + phone + "] 验证码 " + code + "，请勿告诉他人。");
                return new JsonObject();
            case "login":
                phone = phone(b);
                if (!str(b, "validateCode").equals(smsCodes.get(phone))) {
                    throw new Fail("502", "验证码错误");
                }
                smsCodes.remove(phone);
                boolean fresh = !users.containsKey(phone);
                String token = tokenFor(phone);
                return obj("token", token, "currentVipLevel", users.get(phone).level, "showBox", fresh);
            case "index/init":
                u = guest(b);
                JsonArray infos = new JsonArray();
                for (JsonElement t : tiers) {
                    infos.add(obj("privileges", t.getAsJsonObject().get("privileges"), "flows", flows));
                }
                return obj("hasEffectiveOrder", u != null && paidThisMonth(u), "currentVipLevel", u == null ? "DEFAULT" : u.level,
                        "noEffectiveOrderInfo", obj("couponSize", unused(u, "flow").size(), "indexInfos", infos));
            case "index/flows":
                return obj("couponSize", unused(guest(b), "flow").size(), "flows", flows);
            case "index/members":
                JsonArray vips = new JsonArray();
                for (JsonElement t : tiers) {
                    JsonObject tier = t.getAsJsonObject();
                    if (tier.getAsJsonArray("plans").size() > 0) {
                        vips.add(obj("memberName", tier.get("name"), "memberInfos", tier.get("plans"),
                                "memberPrivileges", tier.get("privileges")));
                    }
                }
                return obj("couponSize", unused(guest(b), "member").size(), "vipInfos", vips);
            case "apps/init/match":
                guest(b);
                return obj("packageResult", match(str(b, "appPackages")));
            case "buy/check":
                u = me(b);
                return obj("maxSelectApps", tier(u.level).get("maxApps"), "packageResult", match(str(b, "appPackages")));
            case "buy/flows":
                u = me(b);
                JsonObject flow = byId(flows, str(b, "id"));
                if (flow == null) {
                    throw new Fail("502", "该流量包已下架");
                }
                List<String> bound = new ArrayList<>();
                for (String id : str(b, "appPackages").split("\\|")) {
                    JsonObject app = byId(apps, id);
                    if (app == null) {
                        continue;
                    }
                    String appLevel = app.get("level").getAsString();
                    if (LEVELS.indexOf(appLevel) > LEVELS.indexOf(u.level)) {
                        throw new Fail("502", "成为" + tier(appLevel).get("name").getAsString() + "才可以定制该应用");
                    }
                    bound.add(app.get("pname").getAsString());
                }
                int max = tier(u.level).get("maxApps").getAsInt();
                if (bound.isEmpty() || bound.size() > max) {
                    throw new Fail("502", "请选择1到" + max + "个要免流的应用");
                }
                Order o = order(u, "flow", flow, b);
                o.apps = bound;
                return obj("orderNo", o.orderNo);
            case "buy/member":
                u = me(b);
                JsonObject plan = plan(str(b, "id"));
                if (plan == null) {
                    throw new Fail("502", "该会员套餐已下架");
                }
                return obj("orderNo", order(u, "member", plan, b).orderNo);
            case "executePayment":
                u = me(b);
                o = mine(u, str(b, "paymentId"));
                if (o.paid) {
                    throw new Fail("502", "订单已支付");
                }
                boolean couponLeft = o.couponId == null;
                for (Coupon c : unused(u, o.kind)) {
                    couponLeft |= c.id.equals(o.couponId);
                }
                if (!couponLeft) {
                    throw new Fail("502", "该优惠券已使用");
                }
                o.payChannel = str(b, "payChannel");
                // In this stub, settle is called from here only, so an order is paid only when its
                // coupon brings the price to zero. The Alipay and WeChat answers below are built
                // locally and signed with a plain MD5 of their own text. No payment notice ever
                // comes back, so a priced order stays unpaid.
                if (o.price <= 0) {
                    settle(u, o);
                    return obj("isNoNeedPay", true);
                } else if (o.payChannel.equals("ALI_PAY")) {
                    String order = "out_trade_no=" + o.orderNo + "&subject=" + productName(o) + "&total_amount=" + money(o.price);
                    return obj("isNoNeedPay", false, "alipayInfo", order + "&sign=" + md5(order));
                } else if (o.payChannel.equals("WECHAT_PAY")) {
                    JsonObject wx = obj("appId", seed.get("weChatAppId"), "partnerId", seed.get("weChatPartnerId"),
                            "prepayId", "wx" + o.orderNo, "exPackage", "Sign=WXPay",
                            "nonceStr", UUID.randomUUID().toString().replace("-", ""),
                            "timestamp", "" + System.currentTimeMillis() / 1000);
                    wx.addProperty("sign", md5(wx.toString()).toUpperCase());
                    return obj("isNoNeedPay", false, "weChatInfo", wx);
                }
                throw new Fail("502", "不支持的支付方式");
            case "coupons":
                return obj("coupons", page(me(b).coupons, b));
            case "coupons/flow":
                return obj("coupons", unused(me(b), "flow"));
            case "coupons/member":
                return obj("coupons", unused(me(b), "member"));
            case "user/order/info":
                u = me(b);
                o = mine(u, str(b, "orderId"));
                return obj("phoneNumber", u.phone, "orderCode", o.orderNo, "price", money(o.price) + "元",
                        "productName", productName(o), "standard", o.kind.equals("flow")
                                ? byId(flows, o.productId).get("trafficPackage").getAsInt() + "M"
                                : plan(o.productId).get("days").getAsInt() + "天",
                        "createTime", o.createTime,
                        "title", o.kind.equals("flow") ? "定制流量包" : tierOfPlan(o.productId).get("name").getAsString());
            case "user/points/info":
                u = me(b);
                return obj("points", u.points, "exchangeGoods", goods);
            case "user/exchangePointGoods":
                u = me(b);
                JsonObject g = byId(goods, str(b, "pointGoodsId"));
                if (g == null) {
                    throw new Fail("502", "该商品已下架");
                }
                int cost = g.get("points").getAsInt();
                if (u.points < cost) {
                    throw new Fail("502", "积分不足");
                }
                u.points -= cost;
                u.outRecords.add(0, new Record("-" + cost, "兑换 " + g.get("name").getAsString(), now()));
                return new JsonObject();
            case "user/in/points/records":
                return obj("inRecords", page(me(b).inRecords, b));
            case "user/out/points/records":
                return obj("outRecords", page(me(b).outRecords, b));
            case "user/buy/flow/records":
                return obj("flowRecords", page(records(me(b), "flow"), b));
            case "user/buy/member/records":
                return obj("memberRecords", page(records(me(b), "member"), b));
            case "user/up/icon":
                u = me(b);
                if (file == null || file.length == 0) {
                    throw new Fail("502", "请选择头像图片");
                }
                String iconPath = "icon/" + u.phone + "-" + ++nextIcon + ".png";
                files.put(iconPath, file);
                u.iconUrl = api + iconPath;
                return new JsonObject();
            case "user/up/nickname":
                u = me(b);
                String nick = str(b, "nickName").trim();
                if (nick.isEmpty() || nick.length() > 12) {
                    throw new Fail("502", "昵称应为1到12个字");
                }
                u.nickname = nick;
                return new JsonObject();
            case "user/vip/privileges":
                u = me(b);
                JsonArray tiersOut = new JsonArray();
                for (JsonElement t : tiers) {
                    tiersOut.add(obj("memberPrivileges", t.getAsJsonObject().get("privileges")));
                }
                return obj("memberName", name(u.level), "privileges", tiersOut, "validateTime", u.validateTime);
            case "user/info":
                u = me(b);
                return obj("mobileNo", u.phone, "memberName", name(u.level), "iconUrl", u.iconUrl, "nickName", u.nickname,
                        "points", "" + u.points, "couponSize", unused(u, null).size());
            default:
                return null;
        }
    }

    /** The user of the body's token: 503 when there is none or it is unknown. */
    private User me(JsonObject b) {
        User u = guest(b);
        if (u == null) {
            throw new Fail("503", "请先登录");
        }
        return u;
    }

    /** Like me, but no token at all means a guest (null). */
    private User guest(JsonObject b) {
        String token = str(b, "token");
        if (token.isEmpty()) {
            return null;
        }
        if (!tokens.containsKey(token)) {
            throw new Fail("503", "登录已失效，请重新登录");
        }
        return users.get(tokens.get(token));
    }

    private static String phone(JsonObject b) {
        String phone = str(b, "mobileNo");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail("502", "请输入正确的手机号码");
        }
        return phone;
    }

    /** A new unpaid order for the product (flow or plan), priced less the body's coupon. */
    private Order order(User u, String kind, JsonObject product, JsonObject b) {
        Order o = new Order();
        o.orderNo = "CW" + ++nextOrder;
        o.kind = kind;
        o.productId = product.get("id").getAsString();
        o.price = product.get("price").getAsDouble();
        o.createTime = now();
        String couponId = str(b, "couponId");
        if (!couponId.isEmpty()) {
            Coupon c = null;
            for (Coupon k : unused(u, kind)) {
                if (k.id.equals(couponId)) {
                    c = k;
                }
            }
            if (c == null) {
                throw new Fail("502", "该优惠券不可用");
            }
            o.couponId = couponId;
            o.price = Math.max(0, Math.round((o.price - c.price) * 100) / 100.0);
        }
        u.orders.add(o);
        return o;
    }

    private Order mine(User u, String orderNo) {
        for (Order o : u.orders) {
            if (o.orderNo.equals(orderNo)) {
                return o;
            }
        }
        throw new Fail("502", "订单不存在");
    }

    /** Whether a flow order was paid this month. */
    private static boolean paidThisMonth(User u) {
        for (Order o : u.orders) {
            if (o.paid && o.kind.equals("flow") && o.paidTime.startsWith(LocalDate.now().toString().substring(0, 7))) {
                return true;
            }
        }
        return false;
    }

    /** Paid orders of a kind as PayRecordsInfo, newest first. */
    private List<JsonObject> records(User u, String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (Order o : u.orders) {
            if (o.paid && o.kind.equals(kind)) {
                list.add(0, obj("status", "支付成功", "price", money(o.price) + "元", "purchaseTime", o.paidTime,
                        "title", productName(o)));
            }
        }
        return list;
    }

    private String productName(Order o) {
        return o.kind.equals("flow") ? byId(flows, o.productId).get("trafficName").getAsString()
                : tierOfPlan(o.productId).get("name").getAsString() + plan(o.productId).get("name").getAsString();
    }

    /** The user's unused coupons of a kind (any kind for null); none for a guest. */
    private static List<Coupon> unused(User u, String kind) {
        List<Coupon> list = new ArrayList<>();
        for (Coupon c : u == null ? new ArrayList<Coupon>() : u.coupons) {
            if (c.status.equals("未使用") && (kind == null || c.kind.equals(kind))) {
                list.add(c);
            }
        }
        return list;
    }

    /** The catalogue apps among the package names (joined by |), as AppMatchResult. */
    private JsonArray match(String packages) {
        Set<String> names = new HashSet<>(Arrays.asList(packages.split("\\|")));
        JsonArray out = new JsonArray();
        for (JsonElement a : apps) {
            JsonObject app = a.getAsJsonObject();
            if (names.contains(app.get("pname").getAsString())) {
                out.add(obj("level", app.get("level"), "pname", app.get("pname")));
            }
        }
        return out;
    }

    /** Page startPage (0-based, a number or a string) of the list, 10 per page. */
    private static JsonElement page(List<?> list, JsonObject b) {
        String p = str(b, "startPage");
        int from = Math.min(list.size(), (p.isEmpty() ? 0 : Integer.parseInt(p)) * 10);
        return GSON.toJsonTree(new ArrayList<>(list.subList(from, Math.min(list.size(), from + 10))));
    }

    private JsonObject tier(String level) {
        return tiers.get(Math.max(0, LEVELS.indexOf(level))).getAsJsonObject();
    }

    private String name(String level) {
        return tier(level).get("name").getAsString();
    }

    private JsonObject plan(String id) {
        JsonObject tier = tierOfPlan(id);
        return tier == null ? null : byId(tier.getAsJsonArray("plans"), id);
    }

    private JsonObject tierOfPlan(String id) {
        for (JsonElement t : tiers) {
            if (byId(t.getAsJsonObject().getAsJsonArray("plans"), id) != null) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject b, String key) {
        return b.has(key) && !b.get(key).isJsonNull() ? b.get(key).getAsString() : "";
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    private static String now() {
        return TIME.format(LocalDateTime.now());
    }

    private static String money(double price) {
        return String.format("%.2f", price);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON of the field "params"; the file part goes to file[0]. */
    private static String multipart(byte[] raw, String type, byte[][] file) {
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String json = null;
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            byte[] bytes = (data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                file[0] = bytes;
            } else {
                json = new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return json;
    }

    /** A small solid placeholder image whose colour comes from its path. */
    private static byte[] png(String path) {
        try {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[48 * 48];
            Arrays.fill(pixels, path.hashCode() | 0x404040);
            image.setRGB(0, 0, 48, 48, pixels, 0, 48);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
