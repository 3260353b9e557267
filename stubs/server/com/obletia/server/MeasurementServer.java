// Stand-in for the measurement server, which can't be had here. It serves the profile from a file
// that its user writes (GET /profile, 404 while there is none) and keeps every upload (POST
// /upload, a JSON array of reports) as one line of another file.
// Run: java stubs/server/com/obletia/server/MeasurementServer.java PORT PROFILE_FILE UPLOADS_FILE
package com.obletia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class MeasurementServer {
    private final HttpServer server;
    private final Path profile;
    private final Path uploads;

    public MeasurementServer(int port, Path profile, Path uploads) throws IOException {
        this.profile = profile;
        this.uploads = uploads;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/profile", this::profile);
        server.createContext("/upload", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void profile(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET") || !Files.exists(profile)) {
            answer(exchange, 404, "no profile");
        } else {
            answer(exchange, 200, Files.readString(profile));
        }
    }

    private synchronized void upload(HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestMethod().equals("POST") || !body.startsWith("[")) {
            answer(exchange, 400, "a JSON array of reports is expected");
            return;
        }
        Files.writeString(uploads, body.replace("\n", " ") + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, "stored");
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        final MeasurementServer server = new MeasurementServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("measurement server on http://127.0.0.1:" + server.port());
    }
}
