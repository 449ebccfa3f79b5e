// Small working replacement for the BI server, which can't be had here; not the real server.
// Run as: java stubs/BiServer.java PORT
// Listens on 127.0.0.1 only. For each POST, on any path, it prints the path, the X-R2-Developer
// token and the JSON body on one line, and answers 200.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BiServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("X-R2-Developer") + " " + body);
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("BI server on http://127.0.0.1:" + args[0] + "/");
    }
}
