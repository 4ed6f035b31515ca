/*
 * Builds the launcher's main panel on a null layout, placing every part by pixel bounds inside a
 * 1000×640 area: a 40-pixel header, a 180-pixel sidebar the panel paints itself, and a dark body
 * beside it. The sidebar's link rectangles are recomputed on every paint, so hit tests on them
 * match the last frame drawn. Shared state (chosen server, update state, vote cooldown, chat mode)
 * sits in fields that ApiConfig, the buttons and background tasks read and write. Network work
 * such as images and chat runs on ApiConfig.background, and results return through invokeLater,
 * which drops chat results made stale by a mode or server change. ApiConfig must set the action
 * fields before choose runs, since choose calls checkUpdateAction.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The launcher's main window. A sidebar of drawn links (Play, the chosen server, Vote, Update, Go
 * Live, Accounts, Server Browser, the streaming channels and the server's social links) sits
 * beside a body holding the stream entries, the chat, and the server stats with the Vote, Check for
 * Update and main buttons. Its parts (StatsPanel, MainButton, LinkPressListener and the rest)
 * are classes of their own; ApiConfig gives it its actions.
 */
final class LauncherWindow extends JPanel implements GameUpdater.UpdateCallback {

    /**
     * One stream entry, read from a line of streams.txt: name|url|live|game|viewers|thumbnail.
     */
    static final class Entry {
        final String name, url, game, viewers, thumbnail;
        final boolean live;

        /**
         * Needs at least six fields; readStreams passes only lines that split into exactly six.
         * For example "Ann|u|TRUE|L2||" gives live true, because parseBoolean ignores case, plus
         * empty viewers and thumbnail.
         */
        Entry(String[] fields) {
            name = fields[0];
            url = fields[1];
            live = Boolean.parseBoolean(fields[2]);
            game = fields[3];
            viewers = fields[4];
            thumbnail = fields[5];
        }
    }

    /**
     * A link drawn on the window. Its bounds are set when the sidebar is painted; a zero width
     * hides it.
     */
    static final class Link extends Rectangle {
        /**
         * Not final because choose and refreshAccounts rename the fixed links in place.
         */
        String text;
        /**
         * Fixed links carry null here; only the social links built in choose carry a url.
         */
        final String url;
        /**
         * paintComponent reads this only for the vote and update links, ANDed with voteVisible and
         * updateVisible.
         */
        boolean visible = true;

        Link(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    /**
     * ApiConfig sets it to open the url in the desktop browser; the View History button calls it
     * too.
     */
    interface LinkListener {
        void onLinkClicked(String url);
    }

    private static final Color GOLD = new Color(195, 165, 85);
    private static final Color MUTED = new Color(130, 130, 135);
    /**
     * Author name for sent chat messages: the player.name property, else the OS user name.
     */
    private static final String PLAYER = System.getProperty("player.name", System.getProperty("user.name"));

    /**
     * Filled only by loadImage's background task; keyed by the exact url string.
     */
    private static final Map<String, Image> images = new ConcurrentHashMap<>();
    /**
     * Marks urls whose load has started, so each url is fetched at most once; a url that failed or
     * gave no image stays marked, and loadImage keeps returning null for it.
     */
    private static final Set<String> requested = ConcurrentHashMap.newKeySet();

    /**
     * Loads an image once, off the event thread, and keeps it. Returns null until it is ready, then
     * repaints the component that asked first.
     */
    static Image loadImage(String url, Component component) {
        if (url == null || url.isEmpty()) return null;
        // add returns true only for the first caller, so when several components ask at once one
        // load starts, and only that first component is repainted when it ends.
        if (requested.add(url)) {
            ApiConfig.background.execute(() -> {
                try {
                    Image image = ImageIO.read(new URL(url));
                    // ImageIO.read gives null when no reader understands the data; nothing is
                    // cached then, but the repaint still happens.
                    if (image != null) images.put(url, image);
                    component.repaint();
                } catch (IOException e) {
                    System.out.println("[Launcher] Cannot load image " + url + ": " + e.getMessage());
                }
            });
        }
        return images.get(url);
    }

    final ApiConfig frame;
    /**
     * refreshChat reads its initError and ready fields to choose which note to show.
     */
    final DiscordChat chat = new DiscordChat(System.getProperty("discord.token", ""));

    // ── Links ───────────────────────────────────────────────
    final List<Link> links = new ArrayList<>();
    LinkListener linkListener;
    /**
     * paintComponent compares by identity, drawing only this exact Link in gold.
     */
    Link hoveredLink;
    final Link playLink = new Link("Play", null);
    final Link serverLink = new Link("No server chosen", null);
    final Link voteLink = new Link("Vote", null);
    final Link updateLink = new Link("Update", null);
    final Link goLiveLink = new Link("Go Live", null);
    final Link accountsLink = new Link("Accounts", null);
    final Link browserLink = new Link("Server Browser", null);
    final Link twitchLink = new Link("Twitch", null);
    final Link kickLink = new Link("Kick", null);
    final Link twitchAltLink = new Link("Twitch", null);
    /**
     * voteVisible becomes true on the first choose; updateVisible is set by
     * ApiConfig.checkForUpdate and cleared by onUpdateComplete.
     */
    boolean playVisible = true, voteVisible, updateVisible;
    /**
     * 0 to 2, one per connected Twitch or Kick account, as counted in refreshAccounts.
     */
    int accountCount;
    /**
     * Null when that account is not connected, which hides its sidebar links.
     */
    private String twitchName, kickName;

    // ── Actions and state ───────────────────────────────────
    Runnable playAction, updateAction, checkUpdateAction, voteAction, goLiveAction, accountsAction, browserAction, serverAction;
    /** 0 Play Now, 1 Updating…, 2 Starting…, 3 Start Dual Box. */
    volatile int updateState;
    /**
     * Set by checkForUpdate, cleared by onUpdateComplete; while true the Check for Update button
     * is dimmed and ignores clicks.
     */
    volatile boolean updateAvailable;
    /** Seconds until the next vote. */
    volatile int cooldown;
    /**
     * True while a vote request runs; ApiConfig.vote refuses a second vote while it is set.
     */
    volatile boolean voteAnimating;
    /**
     * Starts true, so the first chat refresh shows the global channel; ChatModeButton reads it to
     * mark its selection.
     */
    volatile boolean globalMode = true;
    int totalVotes;
    final JLabel totalVotesLabel = new JLabel("-");
    /**
     * Null until choose; volatile because refreshChat and send read it from background threads.
     */
    volatile StreamInfo server;

    // ── Parts ───────────────────────────────────────────────
    final WindowHeaderPanel header;
    final JLabel statusLabel, progressLabel, statsLabel;
    final ChatPane chatText;
    final MessageField messageField;

    LauncherWindow(ApiConfig frame) {
        // No layout manager: every child below is placed with setBounds and never resized.
        super(null);
        this.frame = frame;
        setPreferredSize(new Dimension(1000, 640));
        addMouseMotionListener(new LinkHoverListener(this));
        addMouseListener(new LinkPressListener(this));

        header = new WindowHeaderPanel(this, new BorderLayout());
        header.setBounds(0, 0, 1000, 40);
        header.setBorder(BorderFactory.createEmptyBorder(8, 20, 8, 10));
        header.add(StreamPlatformDialog.createLabel("L 2   L A U N C H E R", Font.BOLD, 12, GOLD), BorderLayout.WEST);
        ExitButton close = flat(new ExitButton(this, "x"));
        close.setPreferredSize(new Dimension(30, 24));
        close.addActionListener(e -> {
            // Game clients started by the launcher are killed before the JVM exits.
            L2ProcessLauncher.killAll();
            System.exit(0);
        });
        header.add(close, BorderLayout.EAST);
        add(header);

        DarkPanel body = new DarkPanel(this, null);
        // Sits right of the 180-pixel sidebar and below the 40-pixel header, filling the rest of
        // the 1000×640 area.
        body.setBounds(180, 40, 820, 600);
        add(body);
        statusLabel = StreamPlatformDialog.createLabel(" ", Font.PLAIN, 12, Color.WHITE);
        statusLabel.setBounds(16, 8, 600, 20);
        body.add(statusLabel);
        progressLabel = StreamPlatformDialog.createLabel("", Font.BOLD, 12, GOLD);
        progressLabel.setBounds(628, 8, 80, 20);
        body.add(progressLabel);
        statsLabel = StreamPlatformDialog.createLabel("", Font.PLAIN, 11, MUTED);
        statsLabel.setBounds(16, 30, 600, 16);
        body.add(statsLabel);

        // Stream entries
        int y = 60;
        for (Entry entry : readStreams()) {
            StreamCard card = new StreamCard(this, entry);
            card.setLayout(null);
            card.setOpaque(false);
            card.setBounds(16, y, 250, 64);
            LiveDot dot = new LiveDot(this, entry);
            dot.setOpaque(false);
            dot.setBounds(10, 10, 10, 10);
            card.add(dot);
            JLabel name = StreamPlatformDialog.createLabel(entry.name, Font.BOLD, 13, Color.WHITE);
            name.setBounds(28, 6, 214, 18);
            card.add(name);
            // The viewers part is left out when that field is empty, giving "L2" rather than "L2 ·
            // 120 viewers".
            JLabel info = StreamPlatformDialog.createLabel(entry.game + (entry.viewers.isEmpty() ? "" : " · " + entry.viewers + " viewers"), Font.PLAIN, 10, MUTED);
            info.setBounds(10, 38, 136, 16);
            card.add(info);
            WatchButton watch = flat(new WatchButton(this, entry.live ? "Watch" : "Offline", entry));
            watch.setBounds(150, 34, 90, 24);
            // Opens the viewer for offline entries too, passing live so the viewer can tell them
            // apart.
            watch.addActionListener(e -> StreamViewer.show(entry.name, entry.url, entry.live, entry.game, entry.viewers, frame));
            card.add(watch);
            body.add(card);
            y += 72;
        }

        // Chat
        ChatModeButton global = flat(new ChatModeButton(this, "Global", 0));
        global.setBounds(282, 60, 90, 24);
        global.addActionListener(e -> switchChat(true));
        body.add(global);
        ChatModeButton local = flat(new ChatModeButton(this, "Server", 1));
        local.setBounds(376, 60, 90, 24);
        local.addActionListener(e -> switchChat(false));
        body.add(local);
        HistoryButton history = flat(new HistoryButton(this, "View History"));
        history.setBounds(508, 60, 104, 24);
        // channelUrl gets null in global mode or with no server chosen, and the server id
        // otherwise.
        history.addActionListener(e -> linkListener.onLinkClicked(chat.channelUrl(globalMode || server == null ? null : server.id)));
        body.add(history);
        chatText = new ChatPane(this);
        chatText.setEditable(false);
        chatText.setBackground(new Color(12, 10, 16));
        JScrollPane chatScroll = new JScrollPane(chatText);
        chatScroll.setBorder(BorderFactory.createLineBorder(new Color(45, 40, 58)));
        chatScroll.setBounds(282, 90, 330, 452);
        body.add(chatScroll);
        messageField = new MessageField(this);
        messageField.setForeground(Color.WHITE);
        messageField.setCaretColor(GOLD);
        messageField.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        // 292 wide plus a 6-pixel gap plus the 32-pixel send button spans the chat's 330-pixel
        // width.
        messageField.setBounds(282, 550, 292, 30);
        // Enter in the field and the send button both go through send.
        messageField.addActionListener(e -> send());
        body.add(messageField);
        SendButton sendButton = flat(new SendButton(this, ""));
        sendButton.setBounds(580, 550, 32, 30);
        sendButton.addActionListener(e -> send());
        body.add(sendButton);

        // Server stats with the Vote, Check for Update and main buttons in its free bottom part
        StatsPanel stats = new StatsPanel(this);
        stats.setOpaque(false);
        stats.setBounds(628, 60, 176, 300);
        VoteButton voteButton = new VoteButton(this);
        // The three buttons step by 34 pixels, 28 high with 6-pixel gaps, the last ending at 298
        // inside the panel's 300.
        voteButton.setBounds(12, 202, 152, 28);
        voteButton.addMouseListener(new VoteClickListener(this));
        stats.add(voteButton);
        CheckUpdateButton checkButton = new CheckUpdateButton(this);
        checkButton.setBounds(12, 236, 152, 28);
        checkButton.addMouseListener(new CheckUpdateClickListener(this));
        stats.add(checkButton);
        MainButton mainButton = new MainButton(this);
        mainButton.setBounds(12, 270, 152, 28);
        mainButton.addMouseListener(new MainClickListener(this));
        stats.add(mainButton);
        body.add(stats);
        GoldButton browse = flat(new GoldButton(this, "Servers"));
        browse.setBounds(640, 372, 152, 36);
        // browserAction is set by ApiConfig before the window is shown; a click before that would
        // find it null.
        browse.addActionListener(e -> browserAction.run());
        body.add(browse);

        // Fills the account link texts and count before the first paint.
        refreshAccounts();
        // Runs at once, then 5 seconds after each run ends, so slow fetches never overlap; if a
        // run throws, the executor suppresses all later runs.
        ApiConfig.background.scheduleWithFixedDelay(this::refreshChat, 0, 5, TimeUnit.SECONDS);
    }

    /**
     * Turns off the look-and-feel painting so each custom paintComponent draws the whole button;
     * returns the same button with its own type, so it can wrap a constructor call.
     */
    private static <T extends AbstractButton> T flat(T button) {
        button.setOpaque(false);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        return button;
    }

    private static List<Entry> readStreams() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LauncherWindow.class.getResourceAsStream("/streams.txt"), StandardCharsets.UTF_8))) {
            // Limit -1 keeps trailing empty fields, so "a|b|false|g||" still has six; lines with
            // any other count are dropped without notice.
            return in.lines().map(line -> line.split("\\|", -1)).filter(fields -> fields.length == 6)
                    .map(Entry::new).collect(Collectors.toList());
        } catch (IOException e) {
            System.out.println("[Launcher] Cannot read streams: " + e.getMessage());
            // An empty list simply leaves the body without stream cards.
            return new ArrayList<>();
        }
    }

    /**
     * Paints the sidebar and lays its links out from the top: the fixed links that are shown, then
     * the chosen server's social links.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(new Color(10, 8, 14));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setFont(new Font("Segoe UI", Font.BOLD, 13));
        FontMetrics fm = g2.getFontMetrics();
        // fixed and shown are parallel arrays: a link added to one needs its condition at the same
        // index in the other.
        Link[] fixed = { playLink, serverLink, voteLink, updateLink, goLiveLink, accountsLink, browserLink, twitchLink, kickLink, twitchAltLink };
        boolean[] shown = { playVisible, true, voteVisible && voteLink.visible, updateVisible && updateLink.visible, true, accountCount > 0,
                true, twitchName != null, kickName != null, twitchName != null && accountCount > 0 };
        // Links start at y 64, below the 40-pixel header.
        int y = 64;
        for (int i = 0; i < fixed.length; i++) y = place(g2, fm, fixed[i], shown[i], y);
        // A 16-pixel gap separates the fixed links from the social links.
        y += 16;
        for (Link link : links) y = place(g2, fm, link, true, y);
        g2.dispose();
    }

    /**
     * Hidden links get an empty rectangle so hit tests miss them, and y stays put; shown links
     * take their text width and font height, and the next one starts 12 pixels lower. With a font
     * height of 18, links land at 64, 94, 124.
     */
    private int place(Graphics2D g2, FontMetrics fm, Link link, boolean shown, int y) {
        if (!shown) {
            link.setBounds(0, 0, 0, 0);
            return y;
        }
        link.setBounds(20, y, fm.stringWidth(link.text), fm.getHeight());
        g2.setColor(link == hoveredLink ? GOLD : new Color(205, 200, 210));
        g2.drawString(link.text, 20, y + fm.getAscent());
        return y + fm.getHeight() + 12;
    }

    /**
     * Shows a message in a small undecorated dialog of the window that the player can drag.
     */
    void notice(String text) {
        // Not modal, so notice returns at once and never blocks its caller.
        JDialog dialog = new JDialog(frame, false);
        dialog.setUndecorated(true);
        DarkPanel body = new DarkPanel(this, new BorderLayout(0, 14));
        body.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(GOLD),
                BorderFactory.createEmptyBorder(16, 20, 14, 20)));
        body.add(StreamPlatformDialog.createLabel(text, Font.PLAIN, 12, Color.WHITE), BorderLayout.CENTER);
        GoldButton ok = flat(new GoldButton(this, "OK"));
        ok.setPreferredSize(new Dimension(80, 30));
        ok.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttons.setOpaque(false);
        buttons.add(ok);
        body.add(buttons, BorderLayout.SOUTH);
        // The same two-element array goes to PressPointListener and DialogDragListener; the drag
        // treats its entries as the pressed point.
        int[] offset = new int[2];
        body.addMouseListener(new PressPointListener(offset));
        body.addMouseMotionListener(new DialogDragListener(dialog, offset));
        dialog.setContentPane(body);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    // ── Servers ─────────────────────────────────────────────

    /**
     * Makes a server the chosen one: its name, votes and social links show, its patch token is
     * used, it is kept for the next start, and it is checked for an update.
     */
    void choose(StreamInfo s) {
        server = s;
        // GameUpdater sends this token to the patch host, so it must change together with the
        // server.
        ApiConfig.apiToken = s.apiToken;
        // Kept so restoreServer can choose it again on the next start.
        ApiConfig.saveSetting("server", s.id);
        // A server "Aden" with chronicle "Interlude" shows as "Aden (Interlude)".
        serverLink.text = s.name + (s.chronicle != null ? " (" + s.chronicle + ")" : "");
        voteVisible = true;
        // The previous server's social links are dropped; null or empty urls are skipped, and the
        // rest keep the order Discord to X.
        links.clear();
        String[] names = { "Discord", "Facebook", "YouTube", "Instagram", "Telegram", "X" };
        String[] urls = { s.discord, s.facebook, s.youtube, s.instagram, s.telegram, s.twitter };
        for (int i = 0; i < names.length; i++) {
            if (urls[i] != null && !urls[i].isEmpty()) links.add(new Link(names[i], urls[i]));
        }
        showVotes();
        // ApiConfig sets checkUpdateAction in its constructor, before any server list arrives.
        checkUpdateAction.run();
        // Only Server mode shows a server-dependent channel, so global chat needs no refresh.
        if (!globalMode) ApiConfig.background.execute(this::refreshChat);
    }

    /**
     * Chooses again the server kept from the last run, once the list holds it.
     */
    void restoreServer() {
        // Once a server is chosen, later list loads leave the player's pick alone.
        if (server != null) return;
        StreamInfo kept = ServerListManager.getInstance().getServer(ApiConfig.setting("server"));
        if (kept != null) choose(kept);
    }

    void showVotes() {
        // Needs a chosen server; choose and ApiConfig.vote call it only after one is set.
        totalVotes = server.votes;
        totalVotesLabel.setText(String.valueOf(totalVotes));
        repaint();
    }

    /**
     * With 120, 5, 3 and -1 the label reads "120 servers · 5 new · 3 upcoming".
     */
    void showStats(int all, int newOnes, int upcoming, int mostPlayed) {
        statsLabel.setText(all + " servers · " + newOnes + " new · " + upcoming + " upcoming"
                + (mostPlayed < 0 ? "" : " · " + mostPlayed + " most played"));
    }

    /**
     * Reads the stored streaming accounts again: their count and channel links.
     */
    void refreshAccounts() {
        twitchName = TwitchStreamer.hasAccessToken() ? TwitchStreamer.getUserName() : null;
        kickName = KickAccount.isConnected() ? KickAccount.getUsername() : null;
        accountCount = (twitchName != null ? 1 : 0) + (kickName != null ? 1 : 0);
        accountsLink.text = "Accounts (" + accountCount + ")";
        // With no Twitch account the text holds "null", but paintComponent hides that link
        // whenever twitchName is null.
        twitchLink.text = "Twitch: " + twitchName;
        kickLink.text = "Kick: " + kickName;
        twitchAltLink.text = "twitch.tv/" + twitchName;
        repaint();
    }

    // ── Update callback (on the event thread) ───────────────

    @Override
    public void onStatusChanged(String status) {
        statusLabel.setText(status);
    }

    @Override
    public void onProgressChanged(int percent) {
        // A negative percent means progress is unknown and shows "...".
        progressLabel.setText(percent < 0 ? "..." : percent + "%");
    }

    @Override
    public void onUpdateComplete(File extractedDir) {
        updateAvailable = false;
        updateVisible = false;
        // State 0 is Play Now, so play and update accept clicks again.
        updateState = 0;
        progressLabel.setText("");
        repaint();
    }

    @Override
    public void onUpdateError(String message) {
        // Resetting to 0 lifts ApiConfig's guard on states 1 and 2, letting the player retry or
        // play.
        updateState = 0;
        progressLabel.setText("");
        notice(message);
    }

    // ── Chat ────────────────────────────────────────────────

    private void switchChat(boolean global) {
        // Set before the refresh is queued, so refreshChat's snapshot sees the new mode; repaint
        // updates both mode buttons.
        globalMode = global;
        repaint();
        ApiConfig.background.execute(this::refreshChat);
    }

    /**
     * Reads the shown channel's recent messages, off the event thread, and shows them: the global
     * channel, or the chosen server's channel in Server mode.
     */
    private void refreshChat() {
        // Snapshots taken before the slow chat calls; the event-thread step compares them with the
        // live fields.
        boolean global = globalMode;
        StreamInfo s = server;
        List<DiscordChat.ChatMessage> messages = new ArrayList<>();
        String note = null;
        if (chat.initError != null) {
            note = "Chat unavailable: " + chat.initError;
        } else if (!chat.ready) {
            note = "Connecting to chat...";
        } else if (!global && s == null) {
            note = "Choose a server to chat with its players.";
        } else {
            String channel = global ? chat.globalChannelId : chat.findServerChannel(s.id);
            if (channel == null) note = "No messages for " + s.name + " yet.";
            else messages = chat.getRecentMessages(channel);
        }
        List<DiscordChat.ChatMessage> shown = messages;
        String shownNote = note;
        SwingUtilities.invokeLater(() -> {
            // The mode or server changed during the fetch, so this result is stale and a newer
            // refresh will show the current channel.
            if (global != globalMode || s != server) return;
            // Clears the pane and redraws the whole list each time rather than appending new
            // messages.
            chatText.setText("");
            StyledDocument doc = chatText.getStyledDocument();
            if (shownNote != null) append(doc, shownNote + "\n", MUTED);
            for (DiscordChat.ChatMessage m : shown) {
                append(doc, m.timestamp + "  ", MUTED);
                append(doc, m.author + ": ", m.isUser ? new Color(88, 101, 242) : GOLD);
                append(doc, m.content + "\n", Color.WHITE);
            }
        });
    }

    private static void append(StyledDocument doc, String text, Color color) {
        SimpleAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setForeground(style, color);
        try {
            // Always inserts at the document's end, so BadLocationException is not expected and is
            // rethrown unchecked.
            doc.insertString(doc.getLength(), text, style);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the typed message to the shown channel as the player. A refused one keeps its text and
     * shows the reason in the chat.
     */
    private void send() {
        // Read on the event thread before the task starts, so a later mode or server switch does
        // not redirect this message.
        String text = messageField.getText();
        boolean global = globalMode;
        StreamInfo s = server;
        ApiConfig.background.execute(() -> {
            // In Server mode the server's channel may be created here; with no server the channel
            // stays null.
            String channel = global ? chat.globalChannelId : s == null ? null : chat.getOrCreateServerChannel(s.id, s.name);
            DiscordChat.SendResult result = channel == null
                    ? new DiscordChat.SendResult(false, s == null ? "Choose a server first" : "No chat channel for " + s.name)
                    : chat.sendMessage(channel, PLAYER, text);
            // Runs on this background thread before the field is cleared, so the sent message
            // appears in the refreshed chat.
            if (result.success) refreshChat();
            SwingUtilities.invokeLater(() -> {
                // A failed send keeps the typed text so the player can send it again.
                if (result.success) messageField.setText("");
                else append(chatText.getStyledDocument(), result.error + "\n", new Color(220, 90, 80));
            });
        });
    }
}
