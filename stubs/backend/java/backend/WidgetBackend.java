package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Replacement for the article backend that the widgets POST to, which no machine here can reach.
 * It answers POST /Resources/widget on 127.0.0.1: 401 without a token header, otherwise the
 * articles of its data file whose id_cat is among the form field categories (sent as a list's
 * toString, "[1, 2]"), newest parsed first, at most 20, with their covers made absolute to this
 * server, which serves those image files on GET.
 */
public class WidgetBackend {
    public final List<JsonObject> articles = new ArrayList<>();
    public final AtomicInteger requests = new AtomicInteger();
    public volatile String lastCategories;
    public volatile String lastToken;
    private final Path dataDir;
    private HttpServer server;

    public WidgetBackend(Path dataDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        String json = new String(Files.readAllBytes(this.dataDir.resolve("articles.json")), StandardCharsets.UTF_8);
        for (JsonElement article : JsonParser.parseString(json).getAsJsonArray()) {
            articles.add(article.getAsJsonObject());
        }
    }

    /** Starts the server on a free loopback port and returns its base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Resources/widget", this::widget);
        server.createContext("/", this::file);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void widget(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String categories = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("categories=")) {
                categories = URLDecoder.decode(field.substring("categories=".length()), "UTF-8");
            }
        }
        lastToken = token;
        lastCategories = categories;
        if (token == null || token.isEmpty()) {
            reply(exchange, 401, "text/plain", "no token".getBytes(StandardCharsets.UTF_8));
            requests.incrementAndGet();
            return;
        }
        List<String> ids = Arrays.asList(categories.replaceAll("[\\[\\] ]", "").split(","));
        List<JsonObject> found = new ArrayList<>();
        synchronized (articles) {
            for (JsonObject article : articles) {
                if (ids.contains(article.get("id_cat").getAsString())) {
                    JsonObject copy = article.deepCopy();
                    String cover = copy.get("cover").getAsString();
                    if (!cover.isEmpty() && !cover.startsWith("http")) {
                        copy.addProperty("cover", url() + "/" + cover);
                    }
                    found.add(copy);
                }
            }
        }
        found.sort(Comparator.comparing((JsonObject article) -> article.get("parsed").getAsString()).reversed());
        JsonArray answer = new JsonArray();
        found.stream().limit(20).forEach(answer::add);
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        requests.incrementAndGet();
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
