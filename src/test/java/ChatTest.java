/*
 * Drives the chat first through a launcher window and then through DiscordChat directly, with
 * every Discord call answered by answer from in-memory channel and message lists. serve sets the
 * chat's API base, token and player name, and the server-list address, through system properties
 * once for the class. reset empties the shared lists before each test and seeds the global channel
 * with one welcome message. Tests then read posts and the request counts of discord to check
 * channel creation, sending, caching and the refusal rules.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;

/**
 * The chat through the window, then DiscordChat's rules against a local Discord API.
 */
class ChatTest {

    /**
     * The chat must send this as "Bot " plus the token; answer refuses any other Authorization
     * header with 401, which the wrong-token init check relies on.
     */
    static final String TOKEN = "test-bot-token";
    static final String GUILD = "900";
    /**
     * Channel ids that answer recognizes by exact path; CATEGORY answers as a category, type 4, of
     * GUILD, so the guild is found through it.
     */
    static final String CATEGORY = "1215235651536945163";
    static final String GLOBAL = "1215235890058625044";
    static Ui.Http discord;
    /** The guild's channels as JSON objects, and each channel's messages as JSON objects, newest first. */
    static final List<String> channels = new CopyOnWriteArrayList<>();
    static final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    /**
     * Request bodies of every POST, channel creations and messages alike, in arrival order; its
     * size also sets the id of each created channel.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();
    /**
     * Never reset between tests, so message ids keep rising across the whole class.
     */
    static int nextId;

    @BeforeAll
    static void serve() throws IOException {
        discord = new Ui.Http().on("/api/v10/", ChatTest::answer);
        // The player name read from player.name is what the window test expects in front of each
        // sent message.
        System.setProperty("discord.api", discord.base + "/api/v10");
        System.setProperty("discord.token", TOKEN);
        System.setProperty("player.name", "Tester");
        System.setProperty("serverlist.url", "http://127.0.0.1:9/api/getServers");
    }

    @BeforeEach
    void reset() {
        channels.clear();
        messages.clear();
        posts.clear();
        // Request counts are compared as exact numbers, so requests from earlier tests must not
        // carry over.
        discord.requests.clear();
        // Every test starts with the global channel holding exactly this one message, which the
        // window test waits to see.
        messages.put(GLOBAL, new CopyOnWriteArrayList<>(List.of(message("Welcome to the global chat!", "Moderator", "2026-12-16T18:00:00+00:00"))));
    }

    static String message(String content, String author, String time) {
        // Each call takes the next id from the class-wide counter, so two messages never share an
        // id.
        return "{\"id\":\"" + (++nextId) + "\",\"content\":\"" + content + "\",\"timestamp\":\"" + time + "\",\"author\":{\"username\":\"" + author + "\"}}";
    }

    static String channel(String id, String name, String parent) {
        return "{\"id\":\"" + id + "\",\"type\":0,\"guild_id\":\"" + GUILD + "\",\"name\":\"" + name + "\",\"parent_id\":\"" + parent + "\"}";
    }

    /**
     * Being static synchronized, it holds the ChatTest class lock: requests are answered one at a
     * time, and the concurrent send test stalls the API by holding the same lock.
     */
    static synchronized void answer(HttpExchange exchange, String body) throws IOException {
        // Paths are matched after the /api/v10 prefix is cut off, e.g.
        // /api/v10/channels/77/messages becomes /channels/77/messages.
        String path = exchange.getRequestURI().getPath().substring("/api/v10".length());
        boolean post = exchange.getRequestMethod().equals("POST");
        // Authorization is checked before any path, so a wrong token gets 401 even for the
        // category lookup.
        if (!("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Ui.Http.reply(exchange, 401, "{\"code\":0}");
        } else if (path.equals("/channels/" + CATEGORY)) {
            Ui.Http.reply(exchange, 200, "{\"id\":\"" + CATEGORY + "\",\"type\":4,\"guild_id\":\"" + GUILD + "\",\"name\":\"servers\"}");
        } else if (path.equals("/channels/" + GLOBAL)) {
            Ui.Http.reply(exchange, 200, channel(GLOBAL, "global-chat", "0"));
        } else if (path.equals("/guilds/" + GUILD + "/channels")) {
            if (post) {
                posts.add(body);
                // The id is 5000 plus the number of posts so far, message posts included: a first
                // creation with posts empty gives 5001, and its message list starts empty so sends
                // to it succeed.
                String id = String.valueOf(5000 + posts.size());
                messages.put(id, new CopyOnWriteArrayList<>());
                Ui.Http.reply(exchange, 201, "{\"id\":\"" + id + "\"}");
            } else {
                Ui.Http.reply(exchange, 200, "[" + String.join(",", channels) + "]");
            }
        } else if (path.endsWith("/messages") && messages.containsKey(path.split("/")[2])) {
            List<String> list = messages.get(path.split("/")[2]);
            if (post) {
                posts.add(body);
                // Takes the content back out of the {"content":"..."} body and stores it at the
                // front as the newest message, so a send shows up on the next read.
                String content = body.replaceAll("^\\{\"content\":\"(.*)\"}$", "$1");
                list.add(0, message(content, "LauncherBot", "2026-12-16T18:30:00+00:00"));
            }
            // A POST answers with the stored message, a GET with the whole list, newest first.
            Ui.Http.reply(exchange, 200, post ? list.get(0) : "[" + String.join(",", list) + "]");
        } else {
            // Unknown targets get 404 for a read and 500 for a post, which the send test expects
            // to surface as Send failed.
            Ui.Http.reply(exchange, post ? 500 : 404, "{\"code\":10003}");
        }
    }

    /**
     * Returns only once the chat's init has set ready.
     */
    static DiscordChat readyChat() {
        DiscordChat chat = new DiscordChat(TOKEN);
        Ui.waitFor("the chat", () -> chat.ready);
        return chat;
    }

    @Test
    void theWindowShowsTheChannelsAndSendsThroughItsSendButton() throws Exception {
        Ui.newHome();
        LauncherWindow w = Ui.openLauncher().window;
        AtomicReference<String> opened = new AtomicReference<>();
        // Captures the link the history button would open instead of opening it.
        w.linkListener = opened::set;
        Ui.waitFor("the global channel", () -> w.chatText.getText().contains("Moderator: Welcome to the global chat!"));

        // Server mode shows a prompt until a server is chosen; choosing server 5, whose channel
        // does not exist yet, creates it with no messages.
        Ui.onEdt(() -> Ui.find(w, ChatModeButton.class, b -> b.getText().equals("Server")).doClick());
        Ui.waitFor("the server note", () -> w.chatText.getText().contains("Choose a server to chat with its players."));
        Ui.onEdt(() -> w.choose(new StreamInfo("5", "Aurora")));
        Ui.waitFor("the empty server channel", () -> w.chatText.getText().contains("No messages for Aurora yet."));

        Ui.onEdt(() -> {
            w.messageField.setText("hi there");
            Ui.find(w, SendButton.class, b -> true).doClick();
        });
        Ui.waitFor("the sent message", () -> w.chatText.getText().contains("Tester: hi there") && w.messageField.getText().isEmpty());
        // posts.get(0) is the channel creation for server 5 and posts.get(1) the message, prefixed
        // with the bold player name.
        assertTrue(posts.get(0).contains("\"name\":\"server-5-aurora\""), posts.get(0));
        assertEquals("{\"content\":\"**Tester**: hi there\"}", posts.get(1));
        // The created channel got id 5001, being the first post of this test.
        assertTrue(discord.count("POST /api/v10/channels/5001/messages") == 1);

        Ui.onEdt(() -> {
            w.messageField.setText("again");
            Ui.find(w, SendButton.class, b -> true).doClick();
        });
        // A second send right after the first is refused by the three-second wait, and the text
        // stays in the field for another try.
        Ui.waitFor("the refusal", () -> w.chatText.getText().contains("Wait 3s"));
        assertEquals("again", w.messageField.getText());

        Ui.onEdt(() -> Ui.find(w, HistoryButton.class, b -> true).doClick());
        // The history link is built from the guild id resolved at init and the server's channel id
        // 5001.
        assertEquals("https://discord.com/channels/" + GUILD + "/5001", opened.get());
    }

    @Test
    void initResolvesTheGuildAndCachesOnlyTheCategorysServerChannels() {
        // Only the first channel has CATEGORY as parent; the second follows the name pattern but
        // sits under another parent.
        channels.add(channel("4201", "server-42-alpha", CATEGORY));
        channels.add(channel("701", "server-7", "other"));
        DiscordChat chat = readyChat();
        assertEquals("4201", chat.findServerChannel("42"));
        // A single guild listing, made during init, so the lookup of 42 came from what init
        // cached.
        assertEquals(1, discord.count("GET /api/v10/guilds/" + GUILD + "/channels"), "42 came from the cache");
        // Server 7's channel is not under the category, so it was never cached.
        assertNull(chat.findServerChannel("7"));

        // With a wrong token every call gets 401, so the category cannot be read and the guild
        // stays unknown.
        DiscordChat refused = new DiscordChat("wrong-token");
        Ui.waitFor("the failed init", () -> refused.initError != null);
        assertEquals("Cannot resolve guild from category", refused.initError);
        assertFalse(refused.ready);
    }

    @Test
    void sendRefusesEmptyTooSoonDuplicateTooManyAndFailedMessages() throws Exception {
        DiscordChat chat = readyChat();
        // The send cooldown is kept in this private field; setting it to 0 below lets the next
        // send skip the three-second wait without sleeping.
        Field lastSend = DiscordChat.class.getDeclaredField("lastSendTime");
        lastSend.setAccessible(true);

        assertEquals("Empty", chat.sendMessage(GLOBAL, "Bob", "   ").error);
        // Succeeds: the asterisks are stripped from the author, and the @ and backticks from the
        // text, as the posted body shows.
        assertTrue(chat.sendMessage(GLOBAL, "B**ob", "hello @everyone `x`").success);
        assertEquals("{\"content\":\"**Bob**: hello everyone x\"}", posts.get(0));
        Thread.sleep(10);
        assertEquals("Wait 3s", chat.sendMessage(GLOBAL, "Bob", "next").error);
        lastSend.setLong(chat, 0);
        // The duplicate check ignores case: HELLO matches the earlier hello after the same
        // stripping.
        assertEquals("Duplicate message", chat.sendMessage(GLOBAL, "Bob", "HELLO @everyone `x`").error);
        // With the first send these make eight successful sends, after which the next one is
        // refused inside the same minute.
        for (int i = 2; i <= 8; i++) {
            lastSend.setLong(chat, 0);
            assertTrue(chat.sendMessage(GLOBAL, "Bob", "message " + i).success);
        }
        lastSend.setLong(chat, 0);
        assertEquals("Too many messages, wait a minute", chat.sendMessage(GLOBAL, "Bob", "ninth").error);

        DiscordChat other = readyChat();
        // Channel 404 has no message list, so the post gets 500 and the send fails.
        assertEquals("Send failed", other.sendMessage("404", "Bob", "nobody hears this").error);

        // Two sends at once, while the API holds the first: the limits still let one through.
        DiscordChat both = readyChat();
        posts.clear();
        List<Thread> senders = new ArrayList<>();
        // Holding the class lock blocks answer, so both sends reach the API while the first is
        // still unanswered, and only one post may arrive.
        synchronized (ChatTest.class) {
            for (String text : List.of("one", "two")) {
                senders.add(new Thread(() -> both.sendMessage(GLOBAL, "Bob", text)));
                senders.get(senders.size() - 1).start();
            }
            Thread.sleep(300);
        }
        for (Thread sender : senders) sender.join();
        // Exactly one of the two texts was posted; the other was refused.
        assertEquals(1, posts.size(), posts.toString());
    }

    @Test
    void recentMessagesAreReadOldestFirstWithTheirAuthorAndTime() {
        // Stored newest first: a bot message carrying a bold author prefix, a message with empty
        // content, and a plain user message.
        messages.put("77", new CopyOnWriteArrayList<>(List.of(
                message("**Ann**: sent from the launcher", "LauncherBot", "2026-12-16T18:05:09.000000+00:00"),
                message("", "Ghost", "2026-12-16T18:04:30+00:00"),
                message("plain hello", "Zed", "2026-12-16T18:04:00+00:00"))));
        List<String> read = new ArrayList<>();
        for (DiscordChat.ChatMessage m : readyChat().getRecentMessages("77")) {
            read.add(m.timestamp + " " + m.author + " " + m.content + " " + m.isUser);
        }
        // Read oldest first; the empty message is dropped, the bold prefix becomes the author Ann
        // with isUser false, and times show as hours and minutes even with fractional seconds.
        assertEquals(List.of("18:04 Zed plain hello true", "18:05 Ann sent from the launcher false"), read);
        // One read asks for the last 20 messages.
        assertTrue(discord.count("GET /api/v10/channels/77/messages?limit=20") == 1);
    }

    @Test
    void serverChannelsAreNamedFromTheServerAndFoundByTheirExactId() {
        DiscordChat chat = readyChat();
        // The name is lowercased and each run of spaces and symbols becomes one hyphen, none left
        // at the end: "My  Server!" gives server-42-my-server, created under the category.
        assertEquals("5001", chat.getOrCreateServerChannel("42", "My  Server!"));
        assertTrue(posts.get(0).startsWith("{\"name\":\"server-42-my-server\",\"type\":0,\"parent_id\":\"" + CATEGORY + "\""), posts.get(0));
        // The second call for 42 returns the known channel 5001 although the name differs, and
        // creates nothing.
        assertEquals("5001", chat.getOrCreateServerChannel("42", "My Server!"));
        chat.getOrCreateServerChannel("43", null);
        chat.getOrCreateServerChannel("44", "A Very Long Server Name That Goes On");
        assertTrue(posts.get(1).contains("\"name\":\"server-43\""), posts.get(1));
        // A null name leaves only the id; a long name is cut to 30 characters, here ending in
        // "that-g".
        assertTrue(posts.get(2).contains("\"name\":\"server-44-a-very-long-server-name-that-g\""), posts.get(2));
        channels.add(channel("4501", "server-45-zeta", CATEGORY));
        // A channel already listed under the category is found and reused, so posts stays at
        // three.
        assertEquals("4501", chat.getOrCreateServerChannel("45", "Zeta"));
        assertEquals(3, posts.size(), "an existing channel is not created again");

        channels.add(channel("4200", "server-420", CATEGORY));
        // Lookup is by exact id: 4 does not match server-420.
        assertNull(chat.findServerChannel("4"));
        long lookups = discord.count("GET /api/v10/guilds/" + GUILD + "/channels");
        assertNull(chat.findServerChannel("4"));
        // The second miss makes no new guild listing; the assertion message gives the 30 s window.
        assertEquals(lookups, discord.count("GET /api/v10/guilds/" + GUILD + "/channels"), "a miss is remembered for 30 s");
        // The remembered miss for 4 does not hide 420.
        assertEquals("4200", chat.findServerChannel("420"));
    }
}
