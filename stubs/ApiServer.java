/*
 * A stand-in for the app's API server (that server is the app's own, not this library's).
 * Run: java stubs/ApiServer.java <port>   (bound to 127.0.0.1)
 * Every request gets {"header":{"statusCode":"000","message":"OK"},"body":{…}}, whose body reports
 * what the server received; a request that carries no cookie gets a new session cookie.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {

    private static final AtomicInteger sessions = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::answer);
        server.start();
        System.out.println("ApiServer on http://127.0.0.1:" + port + "/");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        StringBuilder report = new StringBuilder("{\"method\":").append(quote(exchange.getRequestMethod()))
                .append(",\"path\":").append(quote(exchange.getRequestURI().getPath()))
                .append(",\"query\":").append(quote(exchange.getRequestURI().getRawQuery()));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            report.append(",\"form\":{");
            for (String pair : body.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    report.append(report.charAt(report.length() - 1) == '{' ? "" : ",")
                            .append(quote(decode(keyValue[0]))).append(':').append(quote(decode(keyValue[1])));
            }
            report.append('}');
        } else if (type.contains("json")) {
            report.append(",\"json\":").append(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            report.append(",\"parts\":[");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(boundary)) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0)
                    continue;
                String headers = part.substring(0, headerEnd);
                report.append(report.charAt(report.length() - 1) == '[' ? "{" : ",{")
                        .append("\"name\":").append(quote(attribute(headers, "name")));
                String fileName = attribute(headers, "filename");
                if (fileName != null)
                    report.append(",\"fileName\":").append(quote(fileName))
                            .append(",\"size\":").append(part.length() - headerEnd - 6);
                report.append('}');
            }
            report.append(']');
        }
        report.append(",\"userAgent\":").append(quote(exchange.getRequestHeaders().getFirst("User-Agent")))
                .append(",\"cookie\":").append(quote(cookie)).append('}');

        if (cookie == null)
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + sessions.incrementAndGet() + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        byte[] answer = ("{\"header\":{\"statusCode\":\"000\",\"message\":\"OK\"},\"body\":" + report + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static String attribute(String headers, String name) {
        int start = headers.indexOf("; " + name + "=\"");
        return start < 0 ? null : headers.substring(start + name.length() + 4, headers.indexOf('"', start + name.length() + 4));
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        if (text == null)
            return "null";
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return quoted.append('"').toString();
    }
}
