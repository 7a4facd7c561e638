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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app backend (cw.server, context /api/): every path the app posts to, with the
 * request envelope {"header":{faceCode,..},"body":{..}} and the response envelope
 * {"header":{faceCode,respCode,errorCode,errorMsg},"body":{..}}. State (users, tokens, SMS codes,
 * coupons, points, orders, records) lives in memory, seeded from seed.json's key "app". 502 answers
 * a business refusal, 503 a missing or unknown token. GET serves the upgrade APK, uploaded icons
 * (files) and generated placeholder images (img/...).
 */
public class AppApi {
    public static final List<String> LEVELS = Arrays.asList("DEFAULT", "GOLD", "DIAMOND");
    public static final List<String> LEVEL_NAMES = Arrays.asList("普通会员", "黄金会员", "钻石会员");
    static final String UNUSED = "未使用";
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The code last "sent" to each phone number by send/sm. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Users by phone; tokens map to phones. */
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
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
        public transient byte[] icon;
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
    public static class Record {
        public String status, changeValue, detail, time;

        Record(String status, String changeValue, String detail, String time) {
            this.status = status; this.changeValue = changeValue; this.detail = detail; this.time = time;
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

    public AppApi(StubServer server) {
        seed = server.seed.getAsJsonObject("app");
        api = server.base + "api/";
        apps = seed.getAsJsonArray("apps");
        flows = seed.getAsJsonArray("flows");
        tiers = seed.getAsJsonArray("tiers");
        goods = seed.getAsJsonArray("goods");
        for (JsonElement t : tiers) {
            for (JsonElement p : t.getAsJsonObject().getAsJsonArray("privileges")) {
                absolute(p.getAsJsonObject(), "iconUrl");
            }
        }
        for (JsonElement b : seed.getAsJsonArray("banners")) {
            absolute(b.getAsJsonObject(), "imgUrl");
        }
        JsonObject up = seed.getAsJsonObject("upgrade");
        upgrade = up.get("upgrade").getAsBoolean();
        forceUpgrade = up.get("forceUpgrade").getAsBoolean();
        apkPath = up.get("file").getAsString();
        files.put(apkPath, apk(up.get("version").getAsString()));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = GSON.fromJson(e, User.class);
            users.put(u.phone, u);
            tokens.put(u.token, u.phone);
            LocalDateTime t = LocalDateTime.now().minusDays(30);
            for (int i = 0; i < 12; i++) {
                u.inRecords.add(new Record("已到账", "+10", "每日签到", TIME.format(t.minusDays(i))));
                if (i < 11) {
                    u.outRecords.add(new Record("兑换成功", "-20", "兑换 20M流量", TIME.format(t.minusDays(i).plusHours(1))));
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
    public synchronized void settle(String orderNo) {
        Order o = order(orderNo);
        User u = users.get(ownerOf(o));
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
        if (path.endsWith("executePayment")) {
            path = "executePayment";
        }
        byte[] raw = StubServer.read(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonObject out = obj("faceCode", path, "respCode", "success", "errorCode", "200", "errorMsg", "");
        JsonElement result;
        try {
            byte[][] file = new byte[1][];
            String text = type != null && type.startsWith("multipart/") ? multipart(raw, type, file) : new String(raw, StandardCharsets.UTF_8);
            JsonObject req = text == null ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
            JsonObject header = req.has("header") ? req.getAsJsonObject("header") : new JsonObject();
            out.addProperty("faceCode", header.has("faceCode") ? header.get("faceCode").getAsString() : path);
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
                JsonObject up = seed.getAsJsonObject("upgrade");
                return obj("upgradeMessage", up.get("upgradeMessage"), "loadUrl", api + apkPath,
                        "upgrade", upgrade, "forceUpgrade", forceUpgrade);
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
                return obj("token", token, "mobileSupplier", supplier(phone),
                        "currentVipLevel", users.get(phone).level, "showBox", fresh);
            case "index/init":
                u = guest(b);
                JsonArray infos = new JsonArray();
                for (JsonElement t : tiers) {
                    JsonObject tier = t.getAsJsonObject();
                    infos.add(obj("privileges", tier.get("privileges"), "vipLevel", tier.get("level"),
                            "vipLevelName", tier.get("name"), "flows", flows, "instructions", tier.get("instructions")));
                }
                Order effective = u == null ? null : effective(u);
                JsonObject info = new JsonObject();
                if (effective != null) {
                    int mb = monthMb(u);
                    info = obj("cwOrderId", effective.orderNo, "lastBuyedTime", effective.paidTime,
                            "packageId", effective.productId, "restOfThisMonth", "" + mb, "thisMonthBuyed", "" + mb,
                            "todayUsedFlows", "0", "thisMonthBuyed4KB", "" + mb * 256, "restOfThisMonth4KB", "" + mb * 256,
                            "todayUsedFlows4KB", "0", "telecomAccessToken", "TA" + effective.orderNo,
                            "telecomOrderId", effective.orderNo);
                }
                return obj("hasEffectiveOrder", effective != null, "currentVipLevel", u == null ? "DEFAULT" : u.level,
                        "banners", seed.get("banners"), "effectiveOrderInfo", info,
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
                u = guest(b);
                String level = u == null ? "DEFAULT" : u.level;
                return obj("customizeAmount", tier(level).get("maxApps"), "packageResult", match(str(b, "appPackages")),
                        "vipLevel", level);
            case "buy/check":
                u = me(b);
                return obj("maxSelectApps", tier(u.level).get("maxApps"), "vipLevel", u.level,
                        "packageResult", match(str(b, "appPackages")));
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
                if (o.price <= 0) {
                    settle(o.orderNo);
                    return obj("isNoNeedPay", true);
                } else if (o.payChannel.equals("ALI_PAY")) {
                    String order = "out_trade_no=" + o.orderNo + "&subject=" + productName(o) + "&total_amount=" + money(o.price);
                    return obj("isNoNeedPay", false, "alipayInfo", order + "&sign=" + md5(order));
                } else if (o.payChannel.equals("WECHAT_PAY")) {
                    JsonObject wx = obj("appId", seed.get("weChatAppId"), "partnerId", seed.get("weChatPartnerId"),
                            "prepayId", "wx" + o.orderNo, "exPackage", "Sign=WXPay",
                            "nonceStr", UUID.randomUUID().toString().replace("-", ""),
                            "timestamp", "" + System.currentTimeMillis() / 1000);
                    StringBuilder sign = new StringBuilder();
                    for (String k : new String[] {"appId", "nonceStr", "exPackage", "partnerId", "prepayId", "timestamp"}) {
                        sign.append(k).append('=').append(wx.get(k).getAsString()).append('&');
                    }
                    wx.addProperty("sign", md5(sign.toString()).toUpperCase());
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
                        "paidSuccess", "" + o.paid, "createTime", o.createTime,
                        "title", o.kind.equals("flow") ? "定制流量包" : tierOfPlan(o.productId).get("name").getAsString());
            case "user/points/info":
                u = me(b);
                return obj("memberIcon", "", "memberName", name(u.level), "points", u.points, "exchangeGoods", goods);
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
                u.outRecords.add(0, new Record("兑换成功", "-" + cost, "兑换 " + g.get("name").getAsString(), now()));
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
                if (!u.iconUrl.isEmpty()) {
                    files.remove(u.iconUrl.substring(api.length()));
                }
                String iconPath = "icon/" + u.phone + "-" + ++nextIcon + ".png";
                files.put(iconPath, file);
                u.icon = file;
                u.iconUrl = api + iconPath;
                return obj("iconUrl", u.iconUrl);
            case "user/up/nickname":
                u = me(b);
                String nick = str(b, "nickName").trim();
                if (nick.isEmpty() || nick.length() > 12) {
                    throw new Fail("502", "昵称应为1到12个字");
                }
                u.nickname = nick;
                return obj("nickName", nick);
            case "user/vip/privileges":
                u = me(b);
                JsonArray tiersOut = new JsonArray();
                for (JsonElement t : tiers) {
                    JsonObject tier = t.getAsJsonObject();
                    tiersOut.add(obj("memberPrivileges", tier.get("privileges"), "memberName", tier.get("name"),
                            "currentVip", "" + tier.get("level").getAsString().equals(u.level)));
                }
                return obj("iconUrl", u.iconUrl, "nickName", u.nickname, "memberIcon", "", "memberName", name(u.level),
                        "privileges", tiersOut, "validateTime", u.validateTime);
            case "user/info":
                u = me(b);
                String mb = monthMb(u) + "M";
                return obj("mobileNo", u.phone, "memberName", name(u.level), "iconUrl", u.iconUrl, "nickName", u.nickname,
                        "points", "" + u.points, "couponSize", unused(u, null).size(),
                        "totalThisMonth", mb, "restOfThisMonth", mb);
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

    private static String supplier(String phone) {
        String p = phone.substring(0, 3);
        return "133 149 153 173 177 180 181 189 199".contains(p) ? "中国电信"
                : "130 131 132 145 155 156 166 175 176 185 186".contains(p) ? "中国联通" : "中国移动";
    }

    /** A new unpaid order for the product (flow or plan), priced less the body's coupon. */
    private Order order(User u, String kind, JsonObject product, JsonObject b) {
        Order o = new Order();
        o.orderNo = "CW" + ++nextOrder;
        o.kind = kind;
        o.productId = product.get("id").getAsString();
        o.price = product.get("price").getAsDouble();
        o.payChannel = str(b, "payChannel");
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

    private String ownerOf(Order o) {
        for (User u : users.values()) {
            if (u.orders.contains(o)) {
                return u.phone;
            }
        }
        return null;
    }

    /** The latest flow order paid this month, or null. */
    private static Order effective(User u) {
        Order last = null;
        for (Order o : u.orders) {
            if (o.paid && o.kind.equals("flow") && o.paidTime.startsWith(LocalDate.now().toString().substring(0, 7))) {
                last = o;
            }
        }
        return last;
    }

    private int monthMb(User u) {
        int mb = 0;
        for (Order o : u.orders) {
            if (o.paid && o.kind.equals("flow") && o.paidTime.startsWith(LocalDate.now().toString().substring(0, 7))) {
                mb += byId(flows, o.productId).get("trafficPackage").getAsInt();
            }
        }
        return mb;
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
            if (c.status.equals(UNUSED) && (kind == null || c.kind.equals(kind))) {
                list.add(c);
            }
        }
        return list;
    }

    /** The catalogue apps named in the text by id, pid or package name, as AppMatchResult. */
    private JsonArray match(String packages) {
        Set<String> ids = new HashSet<>(Arrays.asList(packages.split("[^\\w.]+")));
        JsonArray out = new JsonArray();
        for (JsonElement a : apps) {
            JsonObject app = a.getAsJsonObject();
            if (ids.contains(app.get("id").getAsString()) || ids.contains(app.get("pid").getAsString())
                    || ids.contains(app.get("pname").getAsString())) {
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

    private static String name(String level) {
        return LEVEL_NAMES.get(Math.max(0, LEVELS.indexOf(level)));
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

    private void absolute(JsonObject o, String key) {
        o.addProperty(key, api + o.get(key).getAsString());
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
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON of the first non-file field that holds an object; the file part "icon" (or else any file) goes to file[0]. */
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
                if (file[0] == null || head.contains("name=\"icon\"")) {
                    file[0] = bytes;
                }
            } else if (json == null && data.trim().startsWith("{")) {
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

    /** The upgrade package: a zip that names its version. */
    private static byte[] apk(String version) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(("Manifest-Version: 1.0\nVersion-Name: " + version + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
