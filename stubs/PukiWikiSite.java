// Stand-in for the PukiWiki site that PukiWikiImpl writes to. Keeps pages in memory: a POST of
// cmd=edit without "write" answers the edit form carrying the page's digest; a "write" whose digest
// matches stores msg under the page and answers 302, any other digest is refused with 409; a GET of
// ?PageName returns the stored text. Forms and pages are EUC-JP, as PukiWiki's are.
// Listens on 127.0.0.1 only.  Start: java stubs/PukiWikiSite.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PukiWikiSite {

    static final String CHARSET = "EUC-JP";

    static final Map<String, String> pages = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getRawQuery();
                String text = query == null ? null : pages.get(URLDecoder.decode(query, CHARSET));
                answer(exchange, text == null ? 404 : 200, text == null ? "no such page" : text);
                return;
            }
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            String page = form.get("page");
            if (!"edit".equals(form.get("cmd")) || page == null || page.isEmpty()) {
                answer(exchange, 400, "bad request");
            } else if (!form.containsKey("write")) {
                answer(exchange, 200, "<html><body><form method=\"post\">"
                        + "<input type=\"hidden\" name=\"page\" value=\"" + page + "\" />"
                        + "<input type=\"hidden\" name=\"digest\" value=\"" + digest(page) + "\" />"
                        + "<textarea name=\"msg\">" + pages.getOrDefault(page, "") + "</textarea>"
                        + "</form></body></html>");
            } else if (!digest(page).equals(form.get("digest"))) {
                answer(exchange, 409, "the page was changed by somebody else");
            } else {
                pages.put(page, form.getOrDefault("msg", ""));
                exchange.getResponseHeaders().set("Location", "?" + java.net.URLEncoder.encode(page, CHARSET));
                answer(exchange, 302, "");
            }
        });
        server.start();
        System.out.println("PukiWikiSite listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static String digest(String page) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pages.getOrDefault(page, "").getBytes(CHARSET));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(CHARSET);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=EUC-JP");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String body) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), CHARSET), URLDecoder.decode(pair.substring(eq + 1), CHARSET));
            }
        }
        return form;
    }
}
