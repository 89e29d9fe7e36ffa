package com.Prisanix.SheikhNabilAlAwadi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * The tests' track server, on 127.0.0.1 at a free port: /missing… answers 404, a .html page is
 * text/html, a /slow… track goes on for 5 s (or until the client hangs up), and any other path is
 * a short audio/mpeg track.
 */
final class TrackServer {

    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final HttpServer server;
    /** The server's address, ending in "/". */
    final String base;

    TrackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                long end = System.currentTimeMillis() + 5000;
                while (path.startsWith("/slow") && System.currentTimeMillis() < end) {
                    out.flush();
                    Thread.sleep(20);
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    void stop() {
        server.stop(0);
    }
}
