/*
 * Stand-in for the servers the launcher talks to, for machines without internet. One small HTTP
 * server on 127.0.0.1, run as `java stubs/StandIns.java PORT`, serving from the files beside it:
 *
 *   - the server-list API (GET /api/getServers?page=N, POST /api/vote?id=ID): the servers of
 *     servers.jsonl, one JSON object a line in the API's own field names, ten to a page with
 *     last_page; a vote adds one to that server's votes. Both want "Bearer " + serverlist.token.
 *   - the patch host (GET /patches/ID.zip): a zip made on each request from the folder
 *     patches/ID/; a patch_link that starts with "/" is served as this server's own address.
 *   - the Discord REST API under /api/v10 (channel, guild channels, create channel, read and post
 *     messages), kept in memory, starting with one guild holding the category and the global
 *     channel that DiscordChat names. Wants "Bot " + discord.token.
 *   - the Kick channel lookup (GET /api/v1/channels/NAME): 200 for the names in kick.txt, 404 else.
 *
 * The tokens are read from the same settings as the launcher's: -Dserverlist.token, -Ddiscord.token.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandIns {

    static final Path HERE = Path.of(System.getProperty("standins.dir", "stubs"));
    static final String LIST_TOKEN = System.getProperty("serverlist.token", "");
    static final String BOT_TOKEN = System.getProperty("discord.token", "");
    static final String GUILD = "1215235000000000001";
    static final String CATEGORY = "1215235651536945163";
    static final String GLOBAL = "1215235890058625044";

    static List<String> servers;
    static String base;
    /** Discord channels by id (id, name, parent_id as JSON fields) and their messages, oldest first. */
    static final Map<String, String> channels = new LinkedHashMap<>();
    static final Map<String, List<String>> messages = new LinkedHashMap<>();
    static long nextId = 1215236000000000000L;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        base = "http://127.0.0.1:" + port;
        servers = Files.readAllLines(HERE.resolve("servers.jsonl")).stream()
                .filter(l -> l.startsWith("{")).collect(Collectors.toCollection(ArrayList::new));
        channels.put(CATEGORY, "\"id\":\"" + CATEGORY + "\",\"name\":\"servers\",\"type\":4,\"guild_id\":\"" + GUILD + "\"");
        addChannel(GLOBAL, "global-chat", null);
        messages.get(GLOBAL).add(message("Welcome to the global chat!", "Moderator"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/getServers", StandIns::serverList);
        http.createContext("/api/vote", StandIns::vote);
        http.createContext("/patches/", StandIns::patch);
        http.createContext("/api/v10/", StandIns::discord);
        http.createContext("/api/v1/channels/", StandIns::kick);
        http.start();
        System.out.println("[StandIns] listening on " + base);
    }

    static synchronized void serverList(HttpExchange ex) throws IOException {
        if (!("Bearer " + LIST_TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "{\"message\":\"Unauthenticated.\"}"); return; }
        int page = Integer.parseInt(query(ex, "page", "1"));
        int last = Math.max(1, (servers.size() + 9) / 10);
        String data = servers.stream().skip((page - 1) * 10L).limit(10)
                .map(s -> s.replace("\"patch_link\":\"/", "\"patch_link\":\"" + base + "/"))
                .collect(Collectors.joining(","));
        send(ex, 200, "{\"data\":[" + data + "],\"current_page\":" + page + ",\"per_page\":10,\"total\":" + servers.size() + ",\"last_page\":" + last + "}");
    }

    static synchronized void vote(HttpExchange ex) throws IOException {
        if (!("Bearer " + LIST_TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "{\"message\":\"Unauthenticated.\"}"); return; }
        String id = query(ex, "id", "");
        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).startsWith("{\"id\":" + id + ",")) {
                Matcher m = Pattern.compile("\"votes\":(\\d+)").matcher(servers.get(i));
                if (!m.find()) break;
                int votes = Integer.parseInt(m.group(1)) + 1;
                servers.set(i, m.replaceFirst("\"votes\":" + votes));
                send(ex, 200, "{\"id\":" + id + ",\"votes\":" + votes + "}");
                return;
            }
        }
        send(ex, 404, "{\"message\":\"No such server.\"}");
    }

    static void patch(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/patches/".length());
        Path dir = HERE.resolve("patches").resolve(name.replaceAll("\\.zip$", ""));
        if (!name.endsWith(".zip") || name.contains("..") || !Files.isDirectory(dir)) { send(ex, 404, "Not found"); return; }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(dir)) {
            out.setLevel(0);
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        byte[] body = zip.toByteArray();
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static synchronized void discord(HttpExchange ex) throws IOException {
        if (!("Bot " + BOT_TOKEN).equals(ex.getRequestHeaders().getFirst("Authorization"))) { send(ex, 401, "{\"message\":\"401: Unauthorized\",\"code\":0}"); return; }
        String[] path = ex.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        boolean post = "POST".equals(ex.getRequestMethod());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.length == 2 && path[0].equals("channels") && channels.containsKey(path[1]) && !post) {
            send(ex, 200, "{" + channels.get(path[1]) + "}");
        } else if (path.length == 3 && path[0].equals("guilds") && path[1].equals(GUILD) && path[2].equals("channels")) {
            if (!post) { send(ex, 200, channels.values().stream().map(c -> "{" + c + "}").collect(Collectors.joining(",", "[", "]"))); return; }
            String id = String.valueOf(nextId++);
            addChannel(id, field(body, "name"), field(body, "parent_id"));
            send(ex, 201, "{" + channels.get(id) + "}");
        } else if (path.length == 3 && path[0].equals("channels") && messages.containsKey(path[1]) && path[2].equals("messages")) {
            List<String> list = messages.get(path[1]);
            if (post) {
                list.add(message(field(body, "content"), "Launcher Bot"));
                send(ex, 200, "{" + list.get(list.size() - 1) + "}");
                return;
            }
            int limit = Integer.parseInt(query(ex, "limit", "50"));
            List<String> newestFirst = new ArrayList<>();
            for (int i = list.size() - 1; i >= 0 && newestFirst.size() < limit; i--) newestFirst.add("{" + list.get(i) + "}");
            send(ex, 200, "[" + String.join(",", newestFirst) + "]");
        } else {
            send(ex, 404, "{\"message\":\"Unknown Channel\",\"code\":10003}");
        }
    }

    static void kick(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/v1/channels/".length());
        boolean known = Files.readAllLines(HERE.resolve("kick.txt")).stream().anyMatch(n -> n.trim().equalsIgnoreCase(name));
        if (known) send(ex, 200, "{\"slug\":\"" + name.toLowerCase() + "\",\"user\":{\"username\":\"" + name + "\"}}");
        else send(ex, 404, "{\"message\":\"Not found\"}");
    }

    static void addChannel(String id, String name, String parent) {
        channels.put(id, "\"id\":\"" + id + "\",\"type\":0,\"guild_id\":\"" + GUILD + "\",\"name\":\"" + name + "\",\"parent_id\":"
                + (parent == null ? "null" : "\"" + parent + "\""));
        messages.put(id, new ArrayList<>());
    }

    /** A message as JSON fields; content stays JSON-escaped as it came. */
    static String message(String content, String author) {
        return "\"id\":\"" + (nextId++) + "\",\"content\":\"" + content + "\",\"timestamp\":\"" + Instant.now()
                + "\",\"author\":{\"username\":\"" + author + "\"}";
    }

    /** A string field of a flat JSON object, still escaped. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String query(HttpExchange ex, String key, String fallback) {
        String q = ex.getRequestURI().getQuery();
        if (q != null) for (String pair : q.split("&")) if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        return fallback;
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
