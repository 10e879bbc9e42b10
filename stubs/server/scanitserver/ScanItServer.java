// Stand-in for the app's backend server (a small working replacement, not the real server). It keeps
// its data in memory, loaded at start from seed.json, and answers the form POSTs the app sends to
// <server>/api and the image downloads under <server>/images/<type>/<file>. It does not check "c".
package scanitserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class ScanItServer {

    static final String OK = "\u00d7OK";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Boolean fields the app unboxes without a null check; every article reply carries them. */
    static final String[] FLAGS = {"multipleProducts", "isForceRefresh", "isVerified", "isSloveneOrigin", "variableNutrition"};
    static final int LIST_LIMIT = 20;

    static class User { String user; String password; }
    static class Store { int storeID; String storeName; String storeKeyName; int frequency; int disabled; int countryID = 204; String modified; }
    static class MemberCard { int memberCardID; String memberCardName; String memberCardKeyName; int cardType; int disabled; String modified; }
    static class Price { int id; String barcode; int storeID; int countryID = 204; double price; int discount; String date; String discountDateValidity = ""; String storeName; String user; }
    static class Comment { String barcode; String who; String user; int grade; String date; String comment; }
    static class Report { String barcode; String text; String type; String who; String date; }
    static class Seed { List<User> users; List<Store> stores; List<MemberCard> memberCards; List<JsonObject> articles; List<Price> prices; List<Comment> comments; String catalogueDate; }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final TreeMap<Integer, Store> stores = new TreeMap<>();
    private final TreeMap<Integer, MemberCard> memberCards = new TreeMap<>();
    private final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final List<Price> prices = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final Set<String> ignores = new HashSet<>();
    private int lastPriceId;
    /** When each device last asked for a system update; before that, the date of the catalogue the app ships. */
    private final Map<String, String> systemUpdated = new HashMap<>();
    private final String catalogueDate;
    private final Map<String, Integer> served = new HashMap<>();

    private ScanItServer(int port, Path seedFile) throws IOException {
        Seed seed;
        try (Reader r = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, Seed.class);
        }
        catalogueDate = seed.catalogueDate;
        for (User u : seed.users) passwords.put(u.user, u.password);
        for (Store s : seed.stores) stores.put(s.storeID, s);
        for (MemberCard m : seed.memberCards) memberCards.put(m.memberCardID, m);
        for (JsonObject a : seed.articles) articles.put(a.get("barcode").getAsString(), normalize(a));
        for (Price p : seed.prices) {
            p.id = ++lastPriceId;
            prices.add(p);
        }
        for (Comment c : seed.comments) {
            c.who = "user:" + c.user;
            comments.add(c);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static ScanItServer start(int port, Path seed) throws IOException {
        return new ScanItServer(port, seed);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** How many requests of a kind (the form key that names it) were answered. */
    public synchronized int served(String kind) {
        return served.getOrDefault(kind, 0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        ScanItServer server = start(port, seed);
        System.out.println("ScanIt server stand-in listening on http://localhost:" + server.port() + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/api") || path.equals("/api/")) {
                if (!ex.getRequestMethod().equals("POST")) {
                    reply(ex, 405, "text/plain; charset=UTF-8", "Error".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String answer;
                synchronized (this) {
                    answer = dispatch(form);
                }
                reply(ex, 200, "text/plain; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] parts = path.split("/");
            if (ex.getRequestMethod().equals("GET") && parts.length == 4 && parts[1].equals("images")
                    && parts[2].matches("[A-Za-z_]+") && !parts[3].isEmpty()) {
                reply(ex, 200, "image/png", image(parts[2]));
                return;
            }
            reply(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.putIfAbsent(key, value);
        }
        return form;
    }

    /** A small solid-colour PNG; the colour tells the image type. */
    private static byte[] image(String type) throws IOException {
        Map<String, Color> colours = Map.of("article", new Color(0x4CAF50), "store", new Color(0x2196F3),
                "country", new Color(0xF44336), "allergen", new Color(0xFF9800), "symbol", new Color(0x9C27B0),
                "hazard", new Color(0xFFEB3B), "laundry", new Color(0x00BCD4), "recycling", new Color(0x8BC34A),
                "memberCard", new Color(0x3F51B5));
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colours.getOrDefault(type, Color.GRAY));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- requests

    /** Every request's first form field names it; stat, sn, b and c are read only where needed. */
    String dispatch(Map<String, String> f) {
        String token = f.get("auth");
        String user = token == null ? null : tokens.get(token);
        boolean unknownToken = token != null && !token.isEmpty() && user == null;
        String who = user != null ? "user:" + user : "device:" + f.getOrDefault("sn", "");
        for (String key : f.keySet()) {
            served.merge(key, 1, Integer::sum);
            switch (key) {
                case "system_update": return systemUpdate(num(f.get("store"), 0), num(f.get("member_card"), 0), f.getOrDefault("sn", ""));
                case "login": return login(f.get("login"), f.get("pass"));
                case "logout":
                    if (token != null) tokens.remove(token);
                    return OK;
                case "check": return OK + GSON.toJson(check(f.get("check"), who, "1".equals(f.get("prices"))));
                case "search": return OK + GSON.toJson(search(f.get("search"), "1".equals(f.get("wprices"))));
                case "discounts": return OK + GSON.toJson(discounts(num(f.get("discounts"), 0), who));
                default: break;
            }
            if (Set.of("send", "report", "comment", "ignore", "last_articles", "last_prices", "multi").contains(key)) {
                if (unknownToken) return "Unauthorized";
                switch (key) {
                    case "send": return send(f, who);
                    case "report": return report(f, who);
                    case "comment": return comment(f.get("comment"), f.getOrDefault("note", ""), num(f.get("grade"), 0), who, user);
                    case "ignore": return ignore(f.get("ignore"), f.get("status"), who);
                    case "last_articles": return OK + GSON.toJson(lastArticles());
                    case "last_prices": return OK + GSON.toJson(lastPrices());
                    default: return OK + GSON.toJson(multi(f.get("multi"), "1".equals(f.get("prices"))));
                }
            }
        }
        return "Error";
    }

    private String login(String name, String pass) {
        if (name == null || pass == null || !pass.equals(passwords.get(name))) return "Error";
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, name);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Token", token);
        r.put("User", name);
        return OK + GSON.toJson(r);
    }

    /** Stores and member cards newer than the ids sent, or changed since the device last asked. */
    private String systemUpdate(int lastStore, int lastMemberCard, String sn) {
        String since = systemUpdated.getOrDefault(sn, catalogueDate);
        systemUpdated.put(sn, now());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("stores", stores.headMap(10000).values().stream()
                .filter(s -> s.storeID > lastStore || s.modified.compareTo(since) > 0).collect(Collectors.toList()));
        r.put("memberCards", memberCards.values().stream()
                .filter(m -> m.memberCardID > lastMemberCard || m.modified.compareTo(since) > 0).collect(Collectors.toList()));
        return OK + GSON.toJson(r);
    }

    private JsonObject check(String barcode, String who, boolean allPrices) {
        String key = articleKey(barcode);
        JsonObject r;
        if (key == null) {
            r = new JsonObject();
            r.addProperty("isUnknownArticle", true);
            for (String flag : FLAGS) r.addProperty(flag, false);
            r.addProperty("isUserIgnored", ignores.contains(who + "\n" + barcode));
            r.addProperty("barcode", barcode);
            return r;
        }
        r = articles.get(key).deepCopy();
        r.remove("created");
        r.addProperty("isUnknownArticle", false);
        r.addProperty("isUserIgnored", ignores.contains(who + "\n" + key));
        // The app stores the reply under this barcode and reads it back under the one it sent.
        r.addProperty("barcode", barcode);
        r.add("prices", GSON.toJsonTree(currentPrices(key, allPrices).stream().map(this::priceJson).collect(Collectors.toList())));
        r.add("priceHistory", GSON.toJsonTree(priceHistory(key)));
        if (r.has("relatedArticles")) {
            for (JsonElement e : r.getAsJsonArray("relatedArticles")) {
                JsonObject rel = e.getAsJsonObject();
                JsonObject other = articles.get(articleKey(rel.get("barcode").getAsString()));
                if (!rel.has("name") && other != null) rel.add("name", other.get("name"));
            }
        }
        List<Map<String, Object>> userComments = new ArrayList<>();
        comments.stream().filter(c -> c.barcode.equals(key)).sorted(Comparator.comparing((Comment c) -> c.date).reversed()).forEach(c -> {
            userComments.add(commentJson(c));
            if (c.who.equals(who)) r.add("myComment", GSON.toJsonTree(commentJson(c)));
        });
        r.add("userComments", GSON.toJsonTree(userComments));
        return r;
    }

    private Map<String, Object> search(String text, boolean withPrices) {
        String s = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        String[] words = s.split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        boolean inexact = false;
        if (!s.isEmpty()) {
            for (JsonObject a : articles.values()) {
                String name = a.get("name").getAsString().toLowerCase(Locale.ROOT);
                if (a.get("barcode").getAsString().contains(s) || Arrays.stream(words).allMatch(name::contains)) found.add(a);
            }
            // No article holds every word: fall back to articles holding any of them.
            if (found.isEmpty() && words.length > 1) {
                for (JsonObject a : articles.values()) {
                    String name = a.get("name").getAsString().toLowerCase(Locale.ROOT);
                    if (Arrays.stream(words).anyMatch(name::contains)) found.add(a);
                }
                inexact = !found.isEmpty();
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject a : found) {
            String bc = a.get("barcode").getAsString();
            List<Price> current = currentPrices(bc, false);
            if (withPrices && current.isEmpty()) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", a.get("name").getAsString());
            row.put("barcode", bc);
            row.put("isVerified", a.get("isVerified").getAsBoolean());
            row.put("isDiscount", current.stream().anyMatch(p -> p.discount > 0));
            rows.add(row);
        }
        rows.sort(Comparator.comparing(m -> ((String) m.get("name")).toLowerCase(Locale.ROOT)));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("inexact_search", inexact);
        r.put("articles", rows);
        return r;
    }

    private Map<String, Object> discounts(int lastId, String who) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Price p : prices) {
            JsonObject a = articles.get(p.barcode);
            if (p.id <= lastId || p.discount <= 0 || a == null || !isShown(p)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("barcode", p.barcode);
            row.put("name", a.get("name").getAsString());
            row.put("price", p.price);
            row.put("date", p.date);
            row.put("storeID", p.storeID);
            row.put("storeName", stores.get(p.storeID).storeName);
            row.put("countryID", p.countryID);
            row.put("discount", p.discount);
            row.put("discountDateValidity", p.discountDateValidity);
            row.put("updateType", 0);
            row.put("isVerified", a.get("isVerified").getAsBoolean());
            row.put("isUserIgnored", ignores.contains(who + "\n" + p.barcode));
            rows.add(row);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("articles", rows);
        r.put("latestPriceID", Math.max(lastId, lastPriceId));
        return r;
    }

    private String send(Map<String, String> f, String who) {
        String barcode = f.get("send");
        double value;
        try {
            value = Double.parseDouble(f.getOrDefault("price", "").trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return "Error";
        }
        int store = num(f.get("store"), 0);
        if (store < 0 || store >= 10000) store = 0;
        if (barcode == null || barcode.isEmpty() || value <= 0 || (store > 0 && !stores.containsKey(store))) return "Error";
        String key = articleKey(barcode);
        String note = f.getOrDefault("note", "0");
        if (key == null && !note.isEmpty() && !note.equals("0")) {
            // A price for an unknown article carries the name the user typed: the article is added, unverified.
            JsonObject a = new JsonObject();
            a.addProperty("barcode", barcode);
            a.addProperty("name", note);
            a.addProperty("created", now());
            articles.put(barcode, normalize(a));
            key = barcode;
        }
        Price p = new Price();
        p.id = ++lastPriceId;
        p.barcode = key != null ? key : barcode;
        p.storeID = store;
        p.countryID = num(f.get("country"), 204);
        p.price = value;
        p.discount = num(f.get("discount"), 0);
        String validity = f.getOrDefault("discount_date_validity", "0");
        p.discountDateValidity = validity.equals("0") ? "" : validity;
        String date = f.getOrDefault("current_date", "0");
        p.date = date.equals("0") || date.isEmpty() ? now() : date;
        String storeName = f.getOrDefault("store_name", "0");
        p.storeName = storeName.equals("0") ? null : storeName;
        p.user = who;
        prices.add(p);
        return OK;
    }

    private String report(Map<String, String> f, String who) {
        String barcode = f.get("report");
        if (barcode == null || barcode.isEmpty()) return "Error";
        Report r = new Report();
        r.barcode = barcode;
        r.text = f.getOrDefault("text", "");
        r.type = f.getOrDefault("type", "");
        r.who = who;
        r.date = now();
        reports.add(r);
        return OK;
    }

    private String comment(String barcode, String note, int grade, String who, String user) {
        if (barcode == null || barcode.isEmpty() || grade < 0 || grade > 5) return "Error";
        String key = Optional.ofNullable(articleKey(barcode)).orElse(barcode);
        comments.removeIf(c -> c.barcode.equals(key) && c.who.equals(who));
        // An empty note with grade 0 deletes the comment.
        if (!note.trim().isEmpty() || grade > 0) {
            Comment c = new Comment();
            c.barcode = key;
            c.who = who;
            c.user = user != null ? user : "anonymous";
            c.grade = grade;
            c.comment = note.trim();
            c.date = now();
            comments.add(c);
        }
        return OK;
    }

    private String ignore(String barcode, String status, String who) {
        if (barcode == null || barcode.isEmpty() || !("0".equals(status) || "1".equals(status))) return "Error";
        String key = Optional.ofNullable(articleKey(barcode)).orElse(barcode);
        if (status.equals("1")) ignores.add(who + "\n" + key);
        else ignores.remove(who + "\n" + key);
        return OK;
    }

    private Map<String, Object> lastArticles() {
        List<Map<String, Object>> rows = new ArrayList<>();
        articles.values().stream().sorted(Comparator.comparing((JsonObject a) -> a.get("created").getAsString()).reversed())
                .limit(LIST_LIMIT).forEach(a -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("barcode", a.get("barcode").getAsString());
                    row.put("isVerified", a.get("isVerified").getAsBoolean());
                    row.put("name", a.get("name").getAsString());
                    rows.add(row);
                });
        return Map.of("articles", rows);
    }

    private Map<String, Object> lastPrices() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = prices.size() - 1; i >= 0 && rows.size() < LIST_LIMIT; i--) {
            Price p = prices.get(i);
            JsonObject a = articles.get(p.barcode);
            if (a == null || !stores.containsKey(p.storeID)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("barcode", p.barcode);
            row.put("name", a.get("name").getAsString());
            row.put("date", p.date);
            row.put("price", p.price);
            row.put("discount", p.discount);
            row.put("storeID", p.storeID);
            row.put("storeName", stores.get(p.storeID).storeName);
            row.put("storeKeyName", stores.get(p.storeID).storeKeyName);
            row.put("isVerified", a.get("isVerified").getAsBoolean());
            rows.add(row);
        }
        return Map.of("articles", rows);
    }

    private Map<String, Object> multi(String barcodes, boolean allPrices) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String barcode : (barcodes == null ? "" : barcodes).split(",")) {
            String bc = barcode.trim();
            String key = articleKey(bc);
            if (key == null || !seen.add(bc)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("barcode", bc);
            row.put("name", articles.get(key).get("name").getAsString());
            row.put("prices", currentPrices(key, allPrices).stream().map(this::priceJson).collect(Collectors.toList()));
            row.put("updateType", 0);
            rows.add(row);
        }
        return Map.of("articles", rows);
    }

    // ---------------------------------------------------------------- data helpers

    /** The stored barcode for the one sent, which may have lost its leading zeros. */
    private String articleKey(String barcode) {
        if (barcode == null || barcode.isEmpty()) return null;
        if (articles.containsKey(barcode)) return barcode;
        String stripped = barcode.replaceFirst("^0+", "");
        for (String key : articles.keySet()) {
            if (key.replaceFirst("^0+", "").equals(stripped)) return key;
        }
        return null;
    }

    /** A price is shown when its store is known and it is no expired discount. */
    private boolean isShown(Price p) {
        return stores.containsKey(p.storeID) && (p.discountDateValidity == null || p.discountDateValidity.isEmpty()
                || p.discountDateValidity.compareTo(now()) > 0);
    }

    /** The newest shown price per store and discount type, or every shown price when all is asked for. */
    private List<Price> currentPrices(String key, boolean all) {
        List<Price> result = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        for (int i = prices.size() - 1; i >= 0; i--) {
            Price p = prices.get(i);
            if (p.barcode.equals(key) && isShown(p) && (all || taken.add(p.storeID + "/" + p.discount))) result.add(p);
        }
        result.sort(Comparator.comparingInt((Price p) -> p.storeID).thenComparingInt(p -> p.discount));
        return result;
    }

    private Map<String, Object> priceJson(Price p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("storeName", stores.get(p.storeID).storeName);
        m.put("storeID", p.storeID);
        m.put("countryID", p.countryID);
        m.put("price", p.price);
        m.put("discount", p.discount);
        m.put("date", p.date);
        m.put("discountDateValidity", p.discountDateValidity);
        return m;
    }

    /** Lowest, highest and average regular price per store over all prices ever sent, with the lowest discount. */
    private List<Map<String, Object>> priceHistory(String key) {
        Map<Integer, List<Price>> byStore = new TreeMap<>();
        for (Price p : prices) {
            if (p.barcode.equals(key) && stores.containsKey(p.storeID)) byStore.computeIfAbsent(p.storeID, k -> new ArrayList<>()).add(p);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (byStore.isEmpty()) return rows;
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("isHeader", true);
        header.put("storeName", "");
        header.put("storeKeyName", "");
        header.put("priceDiscount", "");
        rows.add(header);
        byStore.forEach((storeId, list) -> {
            List<Double> regular = list.stream().filter(p -> p.discount == 0).map(p -> p.price).collect(Collectors.toList());
            if (regular.isEmpty()) regular = list.stream().map(p -> p.price).collect(Collectors.toList());
            OptionalDouble lowestDiscount = list.stream().filter(p -> p.discount > 0).mapToDouble(p -> p.price).min();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("isHeader", false);
            row.put("storeName", stores.get(storeId).storeName);
            row.put("storeKeyName", stores.get(storeId).storeKeyName);
            row.put("priceMin", euro(Collections.min(regular)));
            row.put("priceMax", euro(Collections.max(regular)));
            row.put("priceAverage", euro(regular.stream().mapToDouble(Double::doubleValue).average().orElse(0)));
            row.put("priceDiscount", lowestDiscount.isPresent() ? euro(lowestDiscount.getAsDouble()) : "-");
            rows.add(row);
        });
        return rows;
    }

    private static Map<String, Object> commentJson(Comment c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", c.user);
        m.put("grade", c.grade);
        m.put("date", c.date);
        m.put("comment", c.comment);
        return m;
    }

    /** Fills the Boolean fields the app unboxes, in the article and in its lists, where the seed leaves them out. */
    private static JsonObject normalize(JsonObject a) {
        for (String flag : FLAGS) if (!a.has(flag)) a.addProperty(flag, false);
        if (!a.has("bio")) a.addProperty("bio", 0);
        if (!a.has("created")) a.addProperty("created", "");
        Map<String, String[]> listFlags = Map.of("ingredients", new String[]{"isHeader", "isHeaderArticle"},
                "nutrition", new String[]{"isHeader", "isHeaderArticle"}, "allergens", new String[]{"isHeaderArticle"},
                "symbols", new String[]{"isHeaderArticle"}, "relatedArticles", new String[]{"isHeader", "hasSeen"});
        listFlags.forEach((list, flags) -> {
            if (!a.has(list)) return;
            for (JsonElement e : a.getAsJsonArray(list)) {
                for (String flag : flags) if (!e.getAsJsonObject().has(flag)) e.getAsJsonObject().addProperty(flag, false);
            }
        });
        return a;
    }

    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String euro(double v) {
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',') + " \u20ac";
    }

    private static String now() {
        return LocalDateTime.now().format(SQL);
    }
}
