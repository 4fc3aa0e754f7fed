/*
 * Stand-in for the IPTV provider's HTTP server, which cannot be had here. JDK only: on 127.0.0.1,
 * at the port given, it serves the playlist (/android.m3u) and the guide (/android.epg) from the
 * files of a folder, whatever language is asked, and any other path (channel logos) from the same
 * folder. Run alone: java stubs/provider/provider/ProviderServer.java PORT [FOLDER].
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ProviderServer {

    private final HttpServer server;

    public ProviderServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProviderServer server = new ProviderServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/provider/files"));
        System.out.println("Provider stand-in at " + server.getBaseUrl());
    }
}
