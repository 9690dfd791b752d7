package stub.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's update server (plain HTTP on 127.0.0.1:80; stubs/hosts maps update.example here).
 * GET /update/?...&version=V answers JSON from the package it was given by serve(): a .zip → code 1, an .apk →
 * code -1, with upgrade (http://update.example/files/NAME), md5 (of the file when served) and targetVersion;
 * no package, or a target not newer than V → code 0. GET /files/NAME sends the package, honouring
 * "Range: bytes=N-" (206, or 416 past the end). Each request's URI (and Range) goes to log().
 * State lives in one JVM-wide map, so test classes in other class loaders share the one running server.
 * Run alone: java stub.update.UpdateServer [package targetVersion]
 */
public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("stub.update.UpdateServer", k -> {
            Map<String, Object> m = new ConcurrentHashMap<>();
            m.put("log", Collections.synchronizedList(new ArrayList<String>()));
            return m;
        });
    }

    /** Starts the server once per JVM; later calls reuse it. */
    public static void start() throws IOException {
        Map<String, Object> st = state();
        synchronized (st) {
            if (st.containsKey("server")) return;
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.createContext("/update/", UpdateServer::update);
            server.createContext("/files/", UpdateServer::file);
            server.start();
            st.put("server", server);
        }
    }

    public static void stop() {
        HttpServer server = (HttpServer) state().remove("server");
        if (server != null) server.stop(0);
    }

    /** Publishes pkg as targetVersion (md5 taken now) and clears the log. */
    public static void serve(File pkg, String targetVersion) throws Exception {
        Map<String, Object> st = state();
        st.remove("pkg");
        if (pkg != null) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pkg.toPath()));
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest) md5.append(String.format("%02x", b));
            st.put("md5", md5.toString());
            st.put("target", targetVersion);
            st.put("pkg", pkg);
        }
        log().clear();
    }

    public static void serveNothing() throws Exception {
        serve(null, null);
    }

    @SuppressWarnings("unchecked")
    public static List<String> log() {
        return (List<String>) state().get("log");
    }

    private static void update(HttpExchange ex) throws IOException {
        log().add(ex.getRequestURI().toString());
        Map<String, Object> st = state();
        File pkg = (File) st.get("pkg");
        Matcher m = Pattern.compile("[?&]version=([^&]*)").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
        String json = "{\"code\":0}";
        if (pkg != null && (!m.find() || newer((String) st.get("target"), m.group(1)))) {
            json = String.format("{\"code\":%d,\"upgrade\":\"http://update.example/files/%s\",\"md5\":\"%s\",\"targetVersion\":\"%s\"}",
                    pkg.getName().endsWith(".apk") ? -1 : 1, pkg.getName(), st.get("md5"), st.get("target"));
        }
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void file(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        log().add(ex.getRequestURI() + (range == null ? "" : " " + range));
        File pkg = (File) state().get("pkg");
        if (pkg == null || !pkg.isFile() || !ex.getRequestURI().getPath().equals("/files/" + pkg.getName())) {
            send(ex, 404, new byte[0], null);
            return;
        }
        byte[] data = Files.readAllBytes(pkg.toPath());
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            send(ex, 200, data, null);
        } else if (Long.parseLong(m.group(1)) >= data.length) {
            send(ex, 416, new byte[0], "bytes */" + data.length);
        } else {
            int from = Integer.parseInt(m.group(1));
            byte[] part = Arrays.copyOfRange(data, from, data.length);
            send(ex, 206, part, "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String contentRange) throws IOException {
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Dotted numeric versions, part by part. */
    private static boolean newer(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = (i < pa.length ? Integer.parseInt(pa[i]) : 0) - (i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (d != 0) return d > 0;
        }
        return false;
    }

    public static void main(String[] args) throws Exception {
        start();
        if (args.length > 1) serve(new File(args[0]), args[1]);
        else serveNothing();
    }
}
