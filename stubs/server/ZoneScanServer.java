/*
 * Stand-in for the app's server (its backend is not part of this project), written for this
 * project: a loopback HTTP server that takes POST /api/scans/zone, answers 401 unless the Bearer
 * token is the one it was started with, and keeps every accepted body.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ZoneScanServer {
    public final List<String> posted = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    /** Starts on a free loopback port; onPost sees each accepted body. */
    public ZoneScanServer(String token, Consumer<String> onPost) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/scans/zone", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!"POST".equals(ex.getRequestMethod())) status = 405;
            else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) status = 401;
            else {
                posted.add(body);
                onPost.accept(body);
                status = 201;
            }
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }
}
