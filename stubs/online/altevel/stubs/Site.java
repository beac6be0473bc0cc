// Stand-in for the game's site, which can't be had here: a loopback HTTP server that serves the
// files under stubs/site/, and a URL stream handler, installed once per JVM, that sends the
// code's https://game-site.example requests to it. Every other URL keeps the JDK's handler.
package online.altevel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Site {

    public static final String HOST = "game-site.example";

    private static URL local;

    private Site() {
    }

    /** Starts the server and routes the site's host to it; later calls find it running. */
    public static synchronized void install() throws IOException {
        if (local != null) {
            return;
        }
        Path root = Path.of("stubs", "site").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        local = new URL("http", "127.0.0.1", server.getAddress().getPort(), "/");
        // Made before the factory is set, so it holds the JDK's own https handler.
        URL https = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (HOST.equals(url.getHost())) {
                    return new URL(local, url.getFile()).openConnection();
                }
                return new URL(https, url.toExternalForm()).openConnection();
            }
        });
    }
}
