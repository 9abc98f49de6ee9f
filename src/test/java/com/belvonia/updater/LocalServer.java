/*
 * Binds an HTTP server to a free loopback port and answers each request path from the given map,
 * so tests can point URL properties at it.
 */
package com.belvonia.updater;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/** Test HTTP server on 127.0.0.1: serves the given paths, 404 for any other. */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    LocalServer(Map<String, String> files) throws IOException {
        // Port 0 lets the system pick a free port, which url later reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = files.get(x.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // A length of -1 sends the 404 with no body, and the write of the empty array then
            // adds nothing.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override public void close() {
        // stop(0) shuts the server down at once, without waiting for open exchanges.
        server.stop(0);
    }
}
