/*
 * Starts one HttpServer on a free loopback port, whose single handler answers every path by how it
 * ends. It also opens a bare ServerSocket on another free port that no code accepts from. Tests
 * build addresses with url() and silent(), and close() frees both ports.
 */
package br.com.obdetec.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Media over http on 127.0.0.1: any *.mp4 is a 2 s clip, *.m3u8 a finished HLS playlist of one
 * 2 s segment, /live/*.ts that segment; anything else is 404. silent() is an address that takes
 * the connection and never answers.
 */
class Server implements AutoCloseable {

    private static final byte[] PLAYLIST = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\nseg.ts\n#EXT-X-ENDLIST\n")
        .getBytes(StandardCharsets.UTF_8);

    private final HttpServer http;
    private final ServerSocket silent;

    Server() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        // Backlog 50: the kernel completes connections into the backlog although accept() is never
        // called, so clients connect and then wait forever.
        silent = new ServerSocket(0, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                byte[] body = p.endsWith(".m3u8") ? PLAYLIST
                    : p.endsWith(".mp4") ? clip("clip.mp4")
                    : p.startsWith("/live/") && p.endsWith(".ts") ? clip("clip.ts") : null;
                // A length of -1 sends the 404 with no body.
                x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) try (OutputStream o = x.getResponseBody()) { o.write(body); }
                x.close();
            }
        });
        http.start();
    }

    private static byte[] clip(String name) throws IOException {
        // Clips come from the test classpath under /media and are read afresh for each request.
        try (InputStream in = Server.class.getResourceAsStream("/media/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The port is the one the system chose when the server was created.
     */
    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    String silent() {
        return "http://127.0.0.1:" + silent.getLocalPort() + "/clip.mp4";
    }

    @Override
    public void close() throws IOException {
        // stop(0) shuts down without waiting for exchanges still open.
        http.stop(0);
        silent.close();
    }
}
