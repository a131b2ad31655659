/*
 * Stand-in for the routing service and the Parse analytics backend: answers a routing request from
 * the routes in DATAFILE (from | to | route name | segmentId:crossTime ...) that match its from and
 * to, and prints each event. Run: java stubs/StandIn.java PORT DATAFILE
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StandIn {

    public static void main(String[] args) throws IOException {
        List<String[]> routes = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                routes.add(line.trim().split("\\s*\\|\\s*"));
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/il-RoutingManager/routingRequest", exchange -> {
            String query = "&" + URLDecoder.decode(exchange.getRequestURI().getRawQuery(), UTF_8) + "&";
            List<String> found = new ArrayList<>();
            for (String[] route : routes) {
                // Only exact decoded from and to strings from DATAFILE match, and any other pair
                // gets 404 here, whereas the real routing service computes routes for arbitrary
                // points.
                if (query.contains("&from=" + route[0] + "&") && query.contains("&to=" + route[1] + "&")) {
                    List<String> results = new ArrayList<>();
                    for (String segment : route[3].split("\\s+")) {
                        String[] idTime = segment.split(":");
                        results.add("{\"segmentId\":" + idTime[0] + ",\"crossTime\":" + idTime[1] + "}");
                    }
                    found.add("{\"response\":{\"routeName\":\"" + route[2] + "\",\"results\":["
                            + String.join(",", results) + "]}}");
                }
            }
            answer(exchange, found.isEmpty() ? 404 : 200, found.isEmpty() ? "{\"error\":\"No route\"}"
                    : found.size() == 1 ? found.get(0) : "{\"alternatives\":[" + String.join(",", found) + "]}");
        });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + new String(exchange
                    .getRequestBody().readAllBytes(), UTF_8).replaceAll(".*\"dimensions\":(\\{[^}]*}).*", "$1"));
            answer(exchange, path.contains("/events/") ? 200 : 404, "{}");
        });
        server.start();
        System.out.println("stand-in on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
