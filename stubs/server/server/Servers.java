// Local replacements for the servers the app talks to (traffic gateway and tiles, points of interest,
// member and banner services, business search): one HTTP server on 127.0.0.1:80 and one HTTPS server
// on 127.0.0.1:443, reached through stubs/hosts. Every request is recorded for tests to read back.
package server;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servers {

    /** One request as the server received it. */
    public static class Request {
        public final String host, method, path, query, body;

        Request(String host, String method, String path, String query, String body) {
            this.host = host; this.method = method; this.path = path; this.query = query; this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private static HttpServer http;
    private static HttpsServer https;

    private static final Filter RECORDER = new Filter() {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    new String(body, StandardCharsets.UTF_8)));
            exchange.setStreams(new ByteArrayInputStream(body), null);
            chain.doFilter(exchange);
        }

        @Override
        public String description() {
            return "records each request";
        }
    };

    /** Creates a context whose requests are recorded. */
    public static HttpContext context(HttpServer server, String path, HttpHandler handler) {
        HttpContext context = server.createContext(path, handler);
        context.getFilters().add(RECORDER);
        return context;
    }

    /** Requests received so far whose path starts with the given prefix. */
    public static List<Request> received(String pathPrefix) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) found.add(request);
            }
        }
        return found;
    }

    /** Starts both servers once; the key store is the one the build makes (target/stubs.jks). */
    public static synchronized void start() throws Exception {
        if (http != null) return;
        // listen where stubs/hosts sends the placeholder hosts (127.0.0.1)
        InetAddress address = InetAddress.getByName("api.traffic.example");
        http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        TrafficServer.register(http);
        PoiServer.register(http);
        MemberServer.register(https);
        BannerServer.register(http, https);
        YelpServer.register(http);
        http.setExecutor(Executors.newCachedThreadPool());
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
    }
}
