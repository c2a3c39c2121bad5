/*
 * Stand-in for the app store's web site, which can't be had here. It serves on loopback, from a
 * folder of <package>.png files, the details page of each package it holds: the page carries the
 * div.xSyT2c whose img src is the icon's address, and that address answers the PNG (a size
 * suffix such as =s1000-rw is accepted and ignored). Any other package answers 404.
 * Not part of the app. Start: java -cp target/classes store.StoreSite <folder> [port]
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StoreSite {

    private final HttpServer server;
    private final File folder;

    public StoreSite(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/store/apps/details", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String packageName = query != null && query.startsWith("id=")
                        ? URLDecoder.decode(query.substring(3), "UTF-8") : "";
                if (iconOf(packageName) == null) {
                    answer(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String page = "<html><body><div class=\"xSyT2c\"><img src=\"" + address()
                        + "/icon/" + packageName + "=s180\"></div></body></html>";
                answer(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/icon/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring("/icon/".length()).split("=")[0];
                File icon = iconOf(name);
                if (icon == null) {
                    answer(exchange, 404, "text/plain", new byte[0]);
                } else {
                    answer(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
                }
            }
        });
        server.start();
    }

    private File iconOf(String packageName) {
        File icon = new File(folder, packageName + ".png");
        return icon.isFile() ? icon : null;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for the app's store.detailsUrl setting. */
    public String detailsUrl() {
        return address() + "/store/apps/details?id=";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreSite site = new StoreSite(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dstore.detailsUrl=" + site.detailsUrl());
    }
}
