package com.quamerex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers that the app talks to: the app backend (AppApi), the report
 * SDK's server (ReportApi) and the order-key API with the mobile gateway (FlowconApi). One
 * loopback HTTP server on an ephemeral port; state lives in memory, seeded from seed.json.
 * start() points the app's settings (system properties) at it.
 */
public class StubServer {
    final HttpServer http;
    public final String base;
    final JsonObject seed;
    public final AppApi app;
    public final ReportApi report;
    public final FlowconApi flowcon;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        app = new AppApi(this);
        report = new ReportApi(this);
        flowcon = new FlowconApi(this);
    }

    /** Starts the server and points every setting of the app at it. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        s.http.start();
        System.setProperty("cw.server", s.base + "api/");
        System.setProperty("cw.report.server", s.base + "report/");
        System.setProperty("cw.flowcon.server", s.base + "flowcon/");
        return s;
    }

    public void stop() {
        http.stop(0);
        flowcon.stop();
    }

    static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void replyJson(HttpExchange ex, Object json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
