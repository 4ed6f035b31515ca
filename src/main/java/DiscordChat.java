/*
 * Posts to and reads from text channels of one Discord server through the REST API, sending a bot
 * token with every request. The constructor starts a background thread that finds the server from
 * a fixed category channel, checks the global channel and fills channelIdCache with existing
 * per-server channels; ready or initError report the outcome. After that, channelUrl,
 * findServerChannel and getOrCreateServerChannel map a server ID to a Discord channel ID through
 * that cache. sendMessage posts with local rate limits, and getRecentMessages reads the latest
 * messages back. All JSON is built and scanned by hand with the string helpers at the end.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Discord REST API chat system.
 * Uses a global channel plus per-server channels under one category.
 */
public final class DiscordChat {

    /**
     * Sent as "Bot " plus the token in the Authorization header of every GET and POST.
     */
    private final String token;
    /** The REST API's base, from the discord.api setting. */
    private static final String API = System.getProperty("discord.api", "https://discord.com/api/v10");
    /**
     * Set only by the init thread; while it is null, channelUrl returns the invite fallback and
     * both channel lookups return null.
     */
    private volatile String guildId;
    String globalChannelId = "1215235890058625044";
    /**
     * Becomes true only after the guild and global channel are both resolved; a failed cache fill
     * does not stop it.
     */
    volatile boolean ready = false;
    /**
     * Holds the exception message when initialisation fails; stays null on success and while init
     * is still running.
     */
    volatile String initError = null;
    /**
     * Maps a server ID to its Discord channel ID. It also holds keys of "nf_" plus a server ID
     * whose value is the millisecond time of the last failed findServerChannel lookup. The init
     * thread fills it while callers read it, so it is synchronized.
     */
    private final Map<String, String> channelIdCache = Collections.synchronizedMap(new HashMap<>());

    // Rate limiting
    private long lastSendTime = 0;
    /**
     * The last trimmed text sent successfully, compared case-insensitively to reject an immediate
     * repeat.
     */
    private String lastMessage = "";
    /**
     * With windowStart this forms a 60-second window allowing at most eight sends; windowStart
     * starting at 0 makes the first send open a new window.
     */
    private int sentCount = 0;
    private long windowStart = 0;

    public DiscordChat(String token) {
        this.token = token;
        // Initialisation runs off the caller's thread so the constructor returns at once; callers
        // must check ready before relying on guildId or the cache.
        new Thread(() -> {
            try {
                System.out.println("[DiscordChat] Initializing...");
                // Get guild from category channel
                String catJson = httpGet("/channels/" + "1215235651536945163");
                // The category's guild_id identifies the server every later call uses; a failed
                // request leaves guildId null and aborts init.
                if (catJson != null) guildId = jsonString(catJson, "guild_id");
                if (guildId == null) throw new Exception("Cannot resolve guild from category");
                System.out.println("[DiscordChat] Guild: " + guildId);

                // Verify global channel
                String ch = httpGet("/channels/" + globalChannelId);
                if (ch == null) throw new Exception("Cannot access global-chat channel");
                System.out.println("[DiscordChat] Global channel OK: " + jsonString(ch, "name"));

                // Populate channel cache from existing server-* channels (instant lookups later)
                try {
                    // Failures here are caught separately, so a missing cache only costs extra
                    // lookups later, not readiness.
                    String allChannels = httpGet("/guilds/" + guildId + "/channels");
                    if (allChannels != null) {
                        for (Map<String, String> channel : parseObjects(allChannels)) {
                            String chName = channel.get("name");
                            String parentId = channel.get("parent_id");
                            if (chName != null && chName.startsWith("server-") && 
                                "1215235651536945163".equals(parentId)) {
                                // Extract server ID from channel name: server-{id}-{name}
                                String[] parts = chName.split("-", 3);
                                // The split limit of 3 keeps dashes in the name part together.
                                // Example: "server-42-my-server" splits into "server", "42" and
                                // "my-server", caching 42 against that channel's id.
                                if (parts.length >= 2) {
                                    channelIdCache.put(parts[1], channel.get("id"));
                                    System.out.println("[DiscordChat] Cached: #" + chName + " = " + channel.get("id"));
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("[DiscordChat] Cache error: " + ex.getMessage());
                }

                // Set last, after every required check, so ready being true means guildId is
                // known.
                ready = true;
                System.out.println("[DiscordChat] Ready!");
            } catch (Exception e) {
                initError = e.getMessage();
                System.out.println("[DiscordChat] Init FAILED: " + e.getMessage());
            }
        }, "DiscordChat-Init").start();
    }

    /**
     * Builds a Discord web link without making any request. With no guild it returns the fixed
     * invite; a null or empty ID, or one not yet cached, links the global channel; only a cached
     * server ID gets its own channel.
     */
    public final String channelUrl(String channelId) {
        if (guildId == null) return "https://discord.gg/exampleInvite";
        if (channelId == null || channelId.isEmpty())
            return "https://discord.com/channels/" + guildId + "/" + globalChannelId;
        String discordId = channelIdCache.get(channelId);
        if (discordId != null)
            return "https://discord.com/channels/" + guildId + "/" + discordId;
        return "https://discord.com/channels/" + guildId + "/" + globalChannelId;
    }

    /**
     * error carries a short reason or an exception message and is null on success.
     */
    public static final class SendResult {
        public final boolean success;
        public final String error;
        public SendResult(boolean s, String e) { success = s; error = e; }
    }

    /**
     * Send a message with the author's name as a bold prefix. One send at a time, so the limits
     * below also hold for sends from several threads.
     */
    final synchronized SendResult sendMessage(String channelId, String author, String content) {
        long now = System.currentTimeMillis();
        if (now - lastSendTime < 3000) {
            // Whole seconds left, rounded down, plus one. Example: 1200 ms after the last send,
            // 1800 / 1000 = 1, so the reply is "Wait 2s".
            long wait = (3000 - (now - lastSendTime)) / 1000 + 1;
            return new SendResult(false, "Wait " + wait + "s");
        }
        String trimmed = content == null ? "" : content.trim();
        if (trimmed.isEmpty()) return new SendResult(false, "Empty");
        // Truncation comes before the repeat check, so two long texts that share their first 300
        // characters count as the same message.
        if (trimmed.length() > 300) trimmed = trimmed.substring(0, 300);
        if (trimmed.equalsIgnoreCase(lastMessage))
            return new SendResult(false, "Duplicate message");
        // The window resets only once more than 60 seconds have passed since it opened, not per
        // message.
        if (now - windowStart > 60_000) { sentCount = 0; windowStart = now; }
        if (sentCount >= 8) return new SendResult(false, "Too many messages, wait a minute");
        // Always show author name as bold prefix
        String formatted = "**" + sanitizeMention(author) + "**: " + sanitizeMention(trimmed);
        try {
            String json = "{\"content\":" + "\"" + escapeJson(formatted) + "\"}";
            String r = httpPost("/channels/" + channelId + "/messages", json);
            if (r != null) { lastSendTime = System.currentTimeMillis(); lastMessage = trimmed; sentCount++; return new SendResult(true, null); }
            return new SendResult(false, "Send failed");
        } catch (Exception e) { return new SendResult(false, e.getMessage()); }
    }

    /** Fetch recent messages. Bold-prefixed = sent through this client, plain text = Discord user. */
    public final List<ChatMessage> getRecentMessages(String channelId) {
        List<ChatMessage> msgs = new ArrayList<>();
        try {
            int limit = 20;
            String json = httpGet("/channels/" + channelId + "/messages?limit=" + limit);
            // A null or very short body, such as an empty array, means there is nothing to show.
            if (json == null || json.length() < 5) return msgs;
            int idx = 0;
            while (idx < json.length()) {
                int braceStart = json.indexOf("{", idx);
                if (braceStart < 0) break;
                int braceEnd = findClosingBrace(json, braceStart);
                if (braceEnd < 0) break;
                String obj = json.substring(braceStart, braceEnd + 1);
                String content = jsonString(obj, "content");
                String ts = jsonString(obj, "timestamp");
                String discordAuthor = null;
                int authorIdx = obj.indexOf("\"author\"");
                if (authorIdx >= 0) {
                    // 8 is the length of the quoted key "author", so the search for the author
                    // object's opening brace starts right after it.
                    int as = obj.indexOf('{', authorIdx + 8);
                    if (as >= 0) {
                        int ae = findClosingBrace(obj, as);
                        if (ae > 0) discordAuthor = jsonString(obj.substring(as, ae + 1), "username");
                    }
                }
                if (content != null && !content.isEmpty()) {
                    String author;
                    String text;
                    boolean isUser;
                    // Example: "**Bob**: hi" has the separator at index 5, giving author "Bob"
                    // (indexes 2 to 5) and text "hi" (from index 9), flagged isUser false. Other
                    // messages keep their full content with the Discord username, or "?" when none
                    // was found.
                    if (content.startsWith("**") && content.contains("**: ")) {
                        // Bold-prefixed = message sent through this client
                        int sep = content.indexOf("**: ");
                        author = content.substring(2, sep); // strip ** wrappers
                        text = content.substring(sep + 4);
                        isUser = false;
                    } else {
                        // Non-prefixed = normal user message
                        author = discordAuthor != null ? discordAuthor : "?";
                        text = content;
                        isUser = true;
                    }
                    // Discord timestamps are UTC — show HH:mm as-is
                    String timeStr = ts != null && ts.length() >= 16 ? ts.substring(11, 16) : "";
                    msgs.add(new ChatMessage(author, text, timeStr, isUser));
                }
                idx = braceEnd + 1;
            }
            // The API lists messages newest first, so reversing leaves the oldest at the top.
            Collections.reverse(msgs);
        } catch (Exception e) {
            System.out.println("[DiscordChat] Read error: " + e.getMessage());
        }
        return msgs;
    }

    public static final class ChatMessage {
        public final String author;
        public final String content;
        /** Time of day as "HH:mm" (UTC), or empty if unknown. */
        public final String timestamp;
        public final boolean isUser;
        public ChatMessage(String author, String content, String timestamp, boolean isUser) {
            this.author = author; this.content = content; this.timestamp = timestamp; this.isUser = isUser;
        }
    }

    /** Find an existing per-server channel by matching the server ID (no creation). */
    final String findServerChannel(String serverId) {
        if (serverId == null || guildId == null) return null;
        String cached = channelIdCache.get(serverId);
        if (cached != null) return cached;
        // Skip re-querying if we recently found nothing for this server (30s cooldown)
        String cacheKey = "nf_" + serverId;
        String notFoundAt = channelIdCache.get(cacheKey);
        if (notFoundAt != null) {
            // Example: a miss stored 10000 ms ago is under 30000, so null comes back at once;
            // after 30 seconds the guild is queried again.
            long ago = System.currentTimeMillis() - Long.parseLong(notFoundAt);
            if (ago < 30000) return null; // checked < 30s ago, don't hammer Discord
        }
        try {
            String allChannels = httpGet("/guilds/" + guildId + "/channels");
            if (allChannels != null) {
                for (Map<String, String> channel : parseObjects(allChannels)) {
                    String chName = channel.get("name");
                    String parentId = channel.get("parent_id");
                    // Accepts "server-42" exactly or a name starting "server-42-", so ID 42 never
                    // matches a channel for ID 420.
                    if (chName != null && parentId != null
                        && "1215235651536945163".equals(parentId)
                        && (chName.equals("server-" + serverId) || chName.startsWith("server-" + serverId + "-"))) {
                        channelIdCache.put(serverId, channel.get("id"));
                        return channel.get("id");
                    }
                }
            }
        } catch (Exception ex) { /* silent */ }
        channelIdCache.put(cacheKey, String.valueOf(System.currentTimeMillis())); // remember miss
        return null;
    }

    /** Get or create a per-server channel. serverId is required, serverName is used for the name. */
    final String getOrCreateServerChannel(String serverId, String serverName) {
        if (serverId == null || guildId == null) return null;
        String cached = channelIdCache.get(serverId);
        if (cached != null) return cached;
        // Sanitize name: lowercase, no spaces, special chars to dash
        String safeName = serverName == null ? "" : serverName.toLowerCase()
            .replaceAll("[^a-z0-9]", "-")
            .replaceAll("-+", "-");
        // Example: "My Server!" becomes "my-server-" after replacing and collapsing, then
        // "my-server" once trailing dashes go, giving "server-42-my-server" for ID 42. Truncation
        // comes before stripping, so a cut that ends in a dash is tidied too.
        if (safeName.length() > 30) safeName = safeName.substring(0, 30);
        while (safeName.endsWith("-")) safeName = safeName.substring(0, safeName.length() - 1);
        // Channel name: server-{id}, with the name appended when there is one
        String channelName = "server-" + serverId + (safeName.isEmpty() ? "" : "-" + safeName);
        try {
            // Check if channel already exists
            String allChannels = httpGet("/guilds/" + guildId + "/channels");
            if (allChannels != null) {
                for (Map<String, String> channel : parseObjects(allChannels)) {
                    // Matching needs the exact full name, so a channel for the same ID under a
                    // different name suffix is not found here and a new one is created.
                    if (channelName.equals(channel.get("name")) &&
                        "1215235651536945163".equals(channel.get("parent_id"))) {
                        channelIdCache.put(serverId, channel.get("id"));
                        return channel.get("id");
                    }
                }
            }
            // Create new channel under the category
            String topic = escapeJson("Chat for " + (serverName != null ? serverName : "Server #" + serverId) + " players");
            // Type 0 asks Discord for a text channel. The name is escaped here, and the topic was
            // already escaped above, so it is inserted unchanged.
            String json = "{\"name\":\"" + escapeJson(channelName) + "\",\"type\":0,\"parent_id\":\"1215235651536945163\",\"topic\":\"" + topic + "\"}";
            String response = httpPost("/guilds/" + guildId + "/channels", json);
            if (response == null) return null;
            String newId = jsonString(response, "id");
            if (newId == null) return null;
            channelIdCache.put(serverId, newId);
            return newId;
        } catch (Exception e) {
            System.out.println("[DiscordChat] Channel error: " + e.getMessage());
            return null;
        }
    }

    // ═══════════════════════════════════════════════════
    // HTTP + JSON helpers
    // ═══════════════════════════════════════════════════

    private String httpGet(String path) throws Exception {
        // Returns the body only for HTTP 200; any other status is logged and gives null, while
        // network errors are thrown to the caller. Both HTTP helpers use 10-second connect and
        // read timeouts.
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty("Authorization", "Bot " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setConnectTimeout(10000); c.setReadTimeout(10000);
        int code = c.getResponseCode();
        if (code == 200) return readStream(c.getInputStream());
        System.out.println("[DiscordChat] GET " + path + " -> " + code);
        return null;
    }

    /**
     * Like httpGet, but writes the JSON body as UTF-8 and also accepts 201; for other statuses the
     * error body is read only for the log line.
     */
    private String httpPost(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bot " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true); c.setConnectTimeout(10000); c.setReadTimeout(10000);
        try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
        int code = c.getResponseCode();
        if (code == 200 || code == 201) return readStream(c.getInputStream());
        String err = readStream(c.getErrorStream());
        System.out.println("[DiscordChat] POST " + path + " -> " + code + ": " + err);
        return null;
    }

    /**
     * Lines are joined without their line breaks, which does not change the JSON's meaning; a null
     * stream, as getErrorStream can return, gives null.
     */
    private static String readStream(InputStream is) throws IOException {
        if (is == null) return null;
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Turns each top-level object into a map holding only id, name and parent_id, any of which may
     * be null; other fields are dropped.
     */
    private static List<Map<String, String>> parseObjects(String json) {
        List<Map<String, String>> out = new ArrayList<>();
        int idx = 0;
        while (idx < json.length()) {
            int s = json.indexOf("{", idx); if (s < 0) break;
            int e = findClosingBrace(json, s); if (e < 0) break;
            String obj = json.substring(s, e + 1);
            Map<String, String> m = new HashMap<>();
            m.put("id", jsonString(obj, "id"));
            m.put("name", jsonString(obj, "name"));
            m.put("parent_id", jsonString(obj, "parent_id"));
            out.add(m);
            idx = e + 1;
        }
        return out;
    }

    // Minimal JSON helpers (hand-rolled — no external JSON dependency)

    private static String jsonString(String json, String key) {
        // Finds the first quoted key followed by a colon anywhere in the text, nested objects
        // included, and skips spaces after it. A quoted value runs to the next quote that is not
        // escaped (a backslash escapes the character after it) and is unescaped; a value starting
        // with n gives null; anything else runs to the next comma, brace or bracket and is
        // trimmed, so "position": 3, gives "3".
        String p = "\"" + key + "\":";
        int i = json.indexOf(p); if (i < 0) return null;
        i += p.length();
        while (i < json.length() && json.charAt(i) == ' ') i++;
        if (i >= json.length()) return null;
        if (json.charAt(i) == '"') {
            int s = i + 1, e = s;
            while (e < json.length() && json.charAt(e) != '"') e += json.charAt(e) == '\\' ? 2 : 1;
            return unescapeJson(json.substring(s, Math.min(e, json.length())));
        }
        if (json.charAt(i) == 'n') return null;
        int e = i;
        while (e < json.length() && ",}]".indexOf(json.charAt(e)) < 0) e++;
        return json.substring(i, e).trim();
    }

    /**
     * Returns the index of the brace that closes the one at start, or -1 if start isn't an opening
     * brace or the text ends first. Braces inside strings are ignored by toggling inStr on every
     * quote; inside a string a backslash skips the character after it.
     */
    private static int findClosingBrace(String s, int start) {
        if (start < 0 || start >= s.length() || s.charAt(start) != '{') return -1;
        int depth = 0; boolean inStr = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr && c == '\\') { i++; continue; }
            if (c == '"') inStr = !inStr;
            // depth counts the brace at start itself, so returning to 0 means its partner was
            // reached.
            if (!inStr) { if (c == '{') depth++; if (c == '}') if (--depth == 0) return i; }
        }
        return -1;
    }

    private static String sanitizeMention(String s) {
        // Dropping the @ stops mass pings; removing backticks and "**" keeps user text from
        // opening code spans or faking the bold author prefix.
        return s.replace("@everyone", "everyone").replace("@here", "here").replace("`", "").replace("**", "");
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled first so the ones added for quotes and newlines aren't doubled
        // again; carriage returns are dropped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private static String unescapeJson(String s) {
        // Null and strings without a backslash are returned as they are.
        if (s == null || !s.contains("\\")) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                switch (next) {
                    case '"': sb.append('"'); i++; break;
                    case '\\': sb.append('\\'); i++; break;
                    case '/': sb.append('/'); i++; break;
                    case 'n': sb.append('\n'); i++; break;
                    case 'r': sb.append('\r'); i++; break;
                    case 't': sb.append('\t'); i++; break;
                    case 'u':
                        if (i + 5 < s.length()) {
                            try {
                                int code = Integer.parseInt(s.substring(i + 2, i + 6), 16);
                                sb.append((char) code); i += 5;
                            } catch (NumberFormatException ex) {
                                sb.append(c); // invalid unicode, keep backslash
                            }
                        } else {
                            sb.append(c); // incomplete unicode, keep backslash
                        }
                        break;
                    default:
                        sb.append(c); // unknown escape, keep backslash and char
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
