/*
 * Serves one /issues handler on loopback, started by main on port 2480 unless given another.
 * REPORTS is a synchronized list open to callers of start, so the listing locks it while
 * iterating; any method but POST gets that list with 200.
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's report server, which can't be had: it takes the form that Report posts
 * to /issues, keeps each report with its fields as sent, prints it and answers 201. A GET of
 * /issues lists the kept reports, one a line. Run: java stubs/reportserver/ReportServer.java [port]
 */
public class ReportServer {
    public static final List<Map<String, String>> REPORTS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/issues", ReportServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> report = new LinkedHashMap<>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2)
                    report.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            REPORTS.add(report);
            System.out.println("report " + REPORTS.size() + ": " + report);
            answer = "{\"id\":" + REPORTS.size() + "}";
            status = 201;
        } else {
            StringBuilder list = new StringBuilder();
            synchronized (REPORTS) {
                for (Map<String, String> report : REPORTS)
                    list.append(report).append('\n');
            }
            answer = list.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2480;
        start(port);
        System.out.println("Report server on http://127.0.0.1:" + port + "/issues");
    }
}
