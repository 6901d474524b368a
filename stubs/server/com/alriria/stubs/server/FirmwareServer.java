package com.alriria.stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the firmware server, which these machines cannot reach. It serves, on the loopback
 * address only, the firmware list (firmwares.json) and the firmware files lying directly in one
 * folder (stubs/server/firmware by default); anything else gets 404. The app reads the list from
 * the string resource firmware_list_url, which the preference "firmware_list_url" overrides: set
 * it to url("firmwares.json") to point the app here.
 *
 * Run: java com.alriria.stubs.server.FirmwareServer [port [folder]]  (port 0 picks a free one)
 */
public class FirmwareServer implements AutoCloseable {
    private final HttpServer server;

    public FirmwareServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, name);
            boolean found = "GET".equals(exchange.getRequestMethod()) && !name.contains("/") && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Address of a file served here, e.g. url("firmwares.json"). */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : "stubs/server/firmware");
        System.out.println("Firmware list at " + new FirmwareServer(port, folder).url("firmwares.json"));
    }
}
