/*
 * An undecorated, draggable dialog that lists servers by category and chronicle over an animated
 * ember background. Server lists reach setServers through a ServerListManager listener; it copies
 * them and runs rebuildChronicleFilters, then applyFilters. applyFilters picks the list for
 * selectedCategory, keeps the selectedChronicle matches and passes them to showServers, which
 * builds one ServerRow per server. Category buttons and chronicle chips change the two selection
 * fields and rerun the same steps. A 40 ms Swing timer moves the shared static particles and glow
 * phase until the dialog closes.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Server Browser — animated ember particles,
 * category + chronicle filter buttons.
 */
public final class ServerBrowser extends JDialog {

    // ── Colors ──────────────────────────────────────────────
    private static final Color GOLD       = new Color(195, 165, 85);
    /**
     * Colors the spaced-out title text in the title bar.
     */
    private static final Color GOLD_DARK  = new Color(140, 115, 55);
    /**
     * Fills the main panel, which shows through the translucent wash of the particle layer.
     */
    private static final Color BACKGROUND = new Color(10, 8, 12);

    /**
     * Package-visible so CloseButtonUI can use it as the unhovered stroke color; it also colors
     * the column headers, the status text and vote counts of zero.
     */
    static final Color MUTED_TEXT = new Color(130, 130, 135);

    // ── State ───────────────────────────────────────────────
    static final List<Particle> particles = new ArrayList<>();
    /**
     * Moves between 0 and 1 on each timer tick; HeaderPanel reads it to pulse the gold line along
     * the top edge. Being static, it is shared by every open browser.
     */
    static float glowPhase = 0;
    /**
     * Step added to glowPhase on each tick. Its sign flips at the 0 and 1 bounds, and after the
     * first rise its size is 0.014, so each half-cycle takes 72 ticks, about 2.9 seconds at 40 ms.
     */
    private static float glowDelta = 0.016f;
    private static long frameTick = 0;
    /**
     * Hosts the content and paints the particles; the timer reads its current size to place
     * respawned particles.
     */
    JPanel particlePanel;

    // ── Server data (by category) ───────────────────────────
    private List<StreamInfo> allServers = new ArrayList<>();
    /**
     * Like allServers, each list is replaced by a copy in setServers; mostPlayedServers keeps its
     * old contents when an update brings none.
     */
    private List<StreamInfo> newServers = new ArrayList<>();
    private List<StreamInfo> upcomingServers = new ArrayList<>();
    private List<StreamInfo> mostPlayedServers = new ArrayList<>();

    // ── Filter state ────────────────────────────────────────
    String selectedCategory = "top"; // "top", "new", "mostplayed", "upcoming"
    /**
     * "All" means no chronicle filter. Any other value must equal a server's chronicle exactly to
     * match.
     */
    String selectedChronicle = "All";

    // ── UI ──────────────────────────────────────────────────
    private JPanel serverListPanel;
    /**
     * Row of chronicle chips, emptied and refilled by rebuildChronicleFilters.
     */
    private JPanel chronicleFilterBar;
    /**
     * The four category buttons, repainted by refreshButtons.
     */
    private JButton allButton, newButton, mostPlayedButton, upcomingButton;
    private JComboBox<String> chronicleCombo;
    /**
     * Shows "Loading..." until an update has a non-zero combined count, then shows that count.
     */
    private JLabel statusLabel;

    // ── Public ──────────────────────────────────────────────
    public interface ServerSelectionListener {
        /**
         * Called by ServerRowMouseListener when a row is clicked; while a listener is set, the
         * dialog stays open after the click.
         */
        void onServerSelected(StreamInfo server);
    }
    /**
     * Set together with hasSelection by a row click, before the listener runs or the dialog is
     * disposed, so a caller can read the choice afterwards.
     */
    StreamInfo selectedServer;
    boolean hasSelection = false;
    /**
     * Pointer position inside the title bar at the last press; the drag handler moves the dialog
     * by the pointer's offset from it.
     */
    Point dragOrigin;
    /**
     * When null, a row click disposes the dialog instead of reporting the server.
     */
    ServerSelectionListener selectionListener;

    /**
     * parent becomes the owner of a modeless dialog with an empty title. A null initialCategory
     * falls back to "top", which, like any unrecognised value, selects allServers.
     */
    public ServerBrowser(ApiConfig parent, String initialCategory) {
        super(parent, "", false);
        // With no native frame, the custom title bar below supplies the close button and window
        // dragging.
        setUndecorated(true);
        selectedCategory = (initialCategory != null) ? initialCategory : "top";

        // ── Title bar ───────────────────────────────────────
        JPanel titleBar = new HeaderPanel(this, new BorderLayout());
        titleBar.setPreferredSize(new Dimension(1000, 32));
        // The title bar has a fixed 32-pixel height, and the empty border insets the title and
        // close button 12 pixels from the sides.
        titleBar.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        titleBar.setOpaque(false);

        JLabel title = new JLabel("S E R V E R   B R O W S E R");
        title.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        title.setForeground(GOLD_DARK);
        titleBar.add(title, BorderLayout.WEST);

        // A plain JButton whose painting is replaced by CloseButtonUI; the flags below stop Swing
        // from drawing its own background, border and focus ring.
        JButton closeBtn = new JButton();
        closeBtn.setPreferredSize(new Dimension(36, 24));
        closeBtn.setOpaque(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setFocusPainted(false);
        closeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeBtn.setUI(new CloseButtonUI(closeBtn));
        // dispose fires windowClosed, which stops the timer and unregisters the data listener.
        closeBtn.addActionListener(e -> dispose());
        titleBar.add(closeBtn, BorderLayout.EAST);

        titleBar.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { dragOrigin = e.getPoint(); }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                // The title bar moves with the dialog, so adding the pointer's offset from the
                // press point keeps that point under the cursor throughout the drag.
                Point loc = getLocation();
                setLocation(loc.x + e.getX() - dragOrigin.x, loc.y + e.getY() - dragOrigin.y);
            }
        });

        // ── Particle background ─────────────────────────────
        particlePanel = new JPanel() {
            // Paints a dark translucent wash first, then each living particle as a circle centred
            // on its position that fades as its life runs down.
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight();

                g2.setColor(new Color(4, 3, 6, 200));
                g2.fillRect(0, 0, w, h);

                for (Particle p : particles) {
                    // alpha is the fraction of life left: a particle at 50 of 200 draws at 0.25 ×
                    // 120 = 30. The max guards against life that has gone negative before the
                    // particle is respawned.
                    float alpha = Math.max(0, p.life / p.maxLife);
                    if (alpha <= 0) continue;
                    g2.setColor(new Color(p.r, p.g, p.b, (int)(alpha * 120)));
                    g2.fill(new Ellipse2D.Float(p.x - p.size/2, p.y - p.size/2, p.size, p.size));
                }
                g2.dispose();
            }
        };
        particlePanel.setLayout(new BorderLayout());
        // Non-opaque, so the main panel's BACKGROUND shows through the 200-alpha wash.
        particlePanel.setOpaque(false);

        // ── Content ─────────────────────────────────────────
        JPanel content = new JPanel(new BorderLayout(0, 0));
        content.setOpaque(false);
        content.setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));

        // Filter bar
        JPanel filterWrap = new JPanel(new BorderLayout(0, 6));
        filterWrap.setOpaque(false);
        filterWrap.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

        // Category filter buttons
        JPanel catBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        catBar.setOpaque(false);
        // Each button's second argument is the key stored in selectedCategory when it is clicked;
        // the first button's key is "top".
        allButton = createCategoryButton("All L2 Servers", "top");
        newButton = createCategoryButton("New Servers", "new");
        mostPlayedButton = createCategoryButton("Most Played", "mostplayed");
        upcomingButton = createCategoryButton("Upcoming", "upcoming");
        catBar.add(allButton);
        catBar.add(newButton);
        catBar.add(mostPlayedButton);
        catBar.add(upcomingButton);
        catBar.add(Box.createHorizontalStrut(10));

        statusLabel = new JLabel("Loading...");
        statusLabel.setFont(new Font("Segoe UI", Font.ITALIC, 10));
        statusLabel.setForeground(MUTED_TEXT);
        catBar.add(statusLabel);

        JLabel countLabel = new JLabel("  —  Every verified server will be listed here.");
        countLabel.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        countLabel.setForeground(new Color(148, 143, 160));
        catBar.add(countLabel);

        filterWrap.add(catBar, BorderLayout.NORTH);

        // Chronicle filter buttons
        chronicleFilterBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        chronicleFilterBar.setOpaque(false);
        chronicleCombo = new JComboBox<>(new String[]{"All"});
        chronicleCombo.setVisible(false);
        // Runs before any data arrives, so the lists are still empty and only the "All" chip is
        // built.
        rebuildChronicleFilters();
        filterWrap.add(chronicleFilterBar, BorderLayout.CENTER);

        // Column header
        ColumnHeaderPanel headerRow = new ColumnHeaderPanel(this);
        headerRow.setOpaque(false);
        headerRow.setPreferredSize(new Dimension(600, 24));
        Font colFont = new Font("Segoe UI", Font.BOLD, 9);
        // The header's children are placed by explicit bounds. These starting values hold only
        // until ColumnLayoutListener moves the chronicle, rates and votes labels on the first
        // resize.
        JLabel hName = new JLabel("RANK"); hName.setFont(colFont); hName.setForeground(MUTED_TEXT); hName.setBounds(14, 4, 60, 16);
        JLabel hStatus = new JLabel("SERVER INFORMATION"); hStatus.setFont(colFont); hStatus.setForeground(MUTED_TEXT); hStatus.setBounds(100, 4, 200, 16);
        JLabel hChronicle = new JLabel("CHRONICLE"); hChronicle.setFont(colFont); hChronicle.setForeground(MUTED_TEXT); hChronicle.setBounds(480, 4, 100, 16);
        JLabel hRates = new JLabel("RATES"); hRates.setFont(colFont); hRates.setForeground(MUTED_TEXT); hRates.setBounds(610, 4, 80, 16);
        JLabel hVotes = new JLabel("VOTES"); hVotes.setFont(colFont); hVotes.setForeground(MUTED_TEXT); hVotes.setBounds(858, 4, 50, 16);
        headerRow.add(hName); headerRow.add(hStatus); headerRow.add(hChronicle); headerRow.add(hRates); headerRow.add(hVotes);
        headerRow.addComponentListener(new ColumnLayoutListener(headerRow, hChronicle, hRates, hVotes));
        filterWrap.add(headerRow, BorderLayout.SOUTH);

        content.add(filterWrap, BorderLayout.NORTH);

        // Server list
        serverListPanel = new JPanel();
        // A vertical BoxLayout stacks the rows, and each ServerRow caps its maximum height, so
        // rows can stretch only horizontally.
        serverListPanel.setLayout(new BoxLayout(serverListPanel, BoxLayout.Y_AXIS));
        serverListPanel.setOpaque(false);

        // The non-opaque scroll pane and viewport let the particle background show behind the
        // rows.
        JScrollPane scrollPane = new JScrollPane(serverListPanel);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(5, 0));
        content.add(scrollPane, BorderLayout.CENTER);

        particlePanel.add(content, BorderLayout.CENTER);

        // ── Main assembly ───────────────────────────────────
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(BACKGROUND);
        mainPanel.add(titleBar, BorderLayout.NORTH);
        mainPanel.add(particlePanel, BorderLayout.CENTER);
        setContentPane(mainPanel);

        // Paints the category buttons once, with the initial selectedCategory.
        refreshButtons();

        // Spawn initial particles
        particles.clear();
        // The list is static, so clearing it also resets the particles of any other open browser.
        // The panel has no size yet, so the 25 initial particles are scattered over a fixed 1000 ×
        // 680 area.
        for (int i = 0; i < 25; i++) particles.add(new Particle(1000, 680, true));

        // ── Animation timer (runs until the browser closes) ──
        Timer animTimer = new Timer(40, e -> {
            // On each 40 ms tick, every particle moves by its velocity, its vx shifts by up to
            // ±0.02, and it loses one unit of life. A spent particle is replaced by a new one
            // spawned just below the panel's current bottom edge.
            int w = particlePanel.getWidth(), h = particlePanel.getHeight();
            for (int i = 0; i < particles.size(); i++) {
                Particle p = particles.get(i);
                p.x += p.vx; p.y += p.vy; p.vx += (Math.random()-0.5)*0.04; p.life--;
                // Replacing by index keeps the list size unchanged, so the indexed loop visits
                // each slot once.
                if (p.life <= 0) particles.set(i, new Particle(w, h, false));
            }
            glowPhase += glowDelta;
            // Clamping before reversing keeps glowPhase within 0..1, which HeaderPanel turns into
            // a line alpha between 75 and 150.
            if (glowPhase >= 1f) { glowPhase = 1f; glowDelta = -0.014f; }
            if (glowPhase <= 0f) { glowPhase = 0f; glowDelta = 0.014f; }
            frameTick++;
            particlePanel.repaint();
            if (serverListPanel != null) serverListPanel.repaint();
        });
        animTimer.start();

        statusLabel.setText("Loading...");

        // Register for server list updates from the shared manager.
        if (dataListener == null) {
            // The field keeps this exact lambda so windowClosed can remove the same instance from
            // mgr.listeners; the contains check stops it being added twice.
            dataListener = (all, newOnes, upcoming, mostPlayed) -> setServers(all, newOnes, upcoming, mostPlayed);
            ServerListManager mgr = ServerListManager.getInstance();
            if (!mgr.listeners.contains(dataListener)) mgr.listeners.add(dataListener);
        }
        ServerListManager.getInstance().subscribe((all, newOnes, upcoming, mostPlayed) -> setServers(all, newOnes, upcoming, mostPlayed));

        // Closing the browser, by its close button or with its owner, stops the animation and its
        // list updates.
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                animTimer.stop();
                ServerListManager.getInstance().listeners.remove(dataListener);
            }
        });
    }

    /**
     * Holds the manager callback registered in the constructor so that windowClosed can remove it.
     */
    private ServerListManager.ServerListListener dataListener = null;

    /**
     * Builds one category button whose painting is handed to FilterButtonUI. category is the key
     * stored in selectedCategory, and text is both the drawn label and the basis of the button's
     * width.
     */
    private JButton createCategoryButton(String text, String category) {
        JButton btn = new JButton(text);
        btn.setFont(new Font("Segoe UI", Font.BOLD, 11));
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setUI(new FilterButtonUI(this, btn, category, text));

        FontMetrics fm = btn.getFontMetrics(btn.getFont());
        // Width is the label width plus 26 pixels (13 per side) at a fixed 28-pixel height. It is
        // measured with the bold 11-point font set above, so the font must be set first.
        btn.setPreferredSize(new Dimension(fm.stringWidth(text) + 26, 28));

        // The order matters: the state changes first, then all four buttons repaint so only one
        // looks selected, then the chips are rebuilt for the new category (a chronicle it lacks
        // falls back to "All"), then the list is refiltered.
        btn.addActionListener(e -> {
            selectedCategory = category;
            refreshButtons();
            rebuildChronicleFilters();
            applyFilters();
        });
        return btn;
    }

    /**
     * Only repaints, because the buttons read selectedCategory while painting. The null checks let
     * it run before all four buttons are assigned.
     */
    final void refreshButtons() {
        if (allButton != null) allButton.repaint();
        if (newButton != null) newButton.repaint();
        if (mostPlayedButton != null) mostPlayedButton.repaint();
        if (upcomingButton != null) upcomingButton.repaint();
    }

    /**
     * Rebuilds the chip row from the chronicles in the current category's list. It returns early
     * until the bar exists, and resets selectedChronicle to "All" when the list lacks it, so
     * applyFilters never filters on a chronicle that has no chip.
     */
    final void rebuildChronicleFilters() {
        if (chronicleFilterBar == null) return;
        chronicleFilterBar.removeAll();

        // Get current source list
        List<StreamInfo> source;
        // Any category other than the three named here, including "top", reads allServers;
        // applyFilters uses the same mapping.
        switch (selectedCategory) {
            case "new": source = newServers; break;
            case "upcoming": source = upcomingServers; break;
            case "mostplayed": source = mostPlayedServers; break;
            default: source = allServers; break;
        }

        // The TreeSet removes duplicates and sorts chips in natural String order, so two servers
        // with "Interlude" give one chip. Matching is case-sensitive, so "interlude" would get a
        // chip of its own.
        java.util.TreeSet<String> chronicles = new java.util.TreeSet<>();
        // Null and blank chronicles produce no chip, but those servers still show under "All".
        for (StreamInfo s : source) if (s.chronicle != null && !s.chronicle.isBlank()) chronicles.add(s.chronicle);

        if (!selectedChronicle.equals("All") && !chronicles.contains(selectedChronicle))
            selectedChronicle = "All";

        List<String> allChronicles = new ArrayList<>();
        // "All" always comes first, ahead of the sorted chronicles.
        allChronicles.add("All");
        allChronicles.addAll(chronicles);

        for (String chronicle : allChronicles) {

            // The chronicle name is both label and key; FilterButton paints itself as selected
            // when its key equals selectedChronicle.
            JButton chip = new FilterButton(this, chronicle, chronicle);
            chip.setFont(new Font("Segoe UI", Font.BOLD, 10));
            chip.setOpaque(false);
            chip.setContentAreaFilled(false);
            chip.setBorderPainted(false);
            chip.setFocusPainted(false);
            chip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            FontMetrics fm2 = chip.getFontMetrics(chip.getFont());
            // Chip width is the text width plus 20 pixels, at a fixed 22-pixel height.
            chip.setPreferredSize(new Dimension(fm2.stringWidth(chronicle) + 20, 22));
            // Rebuilding after the change makes each chip paint against the new selectedChronicle
            // before the list is refiltered.
            chip.addActionListener(e -> { selectedChronicle = chronicle; rebuildChronicleFilters(); applyFilters(); });
            chronicleFilterBar.add(chip);
        }
        // After removeAll and add, revalidate makes the FlowLayout place the new chips, and
        // repaint clears the old ones from the screen.
        chronicleFilterBar.revalidate();
        chronicleFilterBar.repaint();
    }

    /**
     * Copies the incoming lists and refreshes chips, status and rows. mostPlayed is null when the
     * update brings no most-played list; the other lists must be non-null.
     */
    private void setServers(List<StreamInfo> all, List<StreamInfo> newServers, List<StreamInfo> upcoming, List<StreamInfo> mostPlayed) {
        // Working on copies means later changes to the caller's lists do not reach the filtered
        // view.
        this.allServers = new ArrayList<>(all);
        this.newServers = new ArrayList<>(newServers);
        this.upcomingServers = new ArrayList<>(upcoming);
        // A missing or empty most-played list keeps the previously received one instead of clearing
        // the tab.
        if (mostPlayed != null && !mostPlayed.isEmpty()) this.mostPlayedServers = new ArrayList<>(mostPlayed);

        // Chips must be rebuilt before applyFilters, because the rebuild may reset
        // selectedChronicle to "All" when the new data lacks it.
        rebuildChronicleFilters();
        // The count leaves out the most-played list: 10 all, 3 new and 2 upcoming servers show "15
        // servers". A total of zero shows "Loading..." again.
        int total = all.size() + newServers.size() + upcoming.size();
        statusLabel.setText(total > 0 ? total + " servers" : "Loading...");
        applyFilters();
        // The most-played count is reported as -1 when this update brought none, even though the
        // previous list is still kept and shown.
        if (ApiConfig.statsReporter != null) {
            if (mostPlayed == null || mostPlayed.isEmpty())
                ApiConfig.statsReporter.report(all.size(), newServers.size(), upcoming.size(), -1);
            else
                ApiConfig.statsReporter.report(all.size(), newServers.size(), upcoming.size(), mostPlayed.size());
        }
    }

    /**
     * Selects the category's list and, unless "All" is chosen, keeps only servers whose chronicle
     * equals selectedChronicle. Order is preserved, so ranks follow the source order.
     */
    final void applyFilters() {
        List<StreamInfo> source;
        switch (selectedCategory) {
            case "new": source = newServers; break;
            case "upcoming": source = upcomingServers; break;
            case "mostplayed": source = mostPlayedServers; break;
            default: source = allServers; break;
        }

        // Apply chronicle filter
        if (!"All".equals(selectedChronicle)) {
            List<StreamInfo> filtered = new ArrayList<>();
            // selectedChronicle is never null, so calling equals on it also handles servers whose
            // chronicle is null.
            for (StreamInfo s : source) if (selectedChronicle.equals(s.chronicle)) filtered.add(s);
            source = filtered;
        }

        showServers(source);
    }

    private ServerBrowser() { super((Frame) null, "", false); }

    /**
     * Replaces all rows, or shows a centred notice when the list is empty. Ranks are 1-based
     * positions in the filtered list, so the first row after filtering is always #1 with the gold
     * badge.
     */
    private void showServers(List<StreamInfo> servers) {
        serverListPanel.removeAll();
        if (servers.isEmpty()) {
            JLabel empty = new JLabel("No servers in this category");
            empty.setFont(new Font("Segoe UI", Font.ITALIC, 14));
            empty.setForeground(MUTED_TEXT);
            empty.setAlignmentX(Component.CENTER_ALIGNMENT);
            empty.setBorder(BorderFactory.createEmptyBorder(40, 0, 0, 0));
            serverListPanel.add(empty);
        } else {
            for (int i = 0; i < servers.size(); i++) {
                serverListPanel.add(createServerRow(servers.get(i), i + 1));
                // A 6-pixel strut separates consecutive rows.
                serverListPanel.add(Box.createVerticalStrut(6));
            }
        }
        serverListPanel.revalidate();
        serverListPanel.repaint();
    }

    // ── Server row ──────────────────────────────────────────
    private ServerRow createServerRow(StreamInfo s, int rank) {
        // Rank 1 gets a gold badge with a 16-point number; other ranks get grey with 14 points.
        boolean isTop = rank == 1;
        // These one-element arrays are created before the row and filled afterwards.
        // ServerRow.doLayout reaches each child through its array and skips any left null, such as
        // the rank badge for rank 0 or the chronicle badge for a null chronicle.
        JPanel[] rankBadgeRef = new JPanel[1], iconRef = new JPanel[1];
        JPanel[] nameCell = new JPanel[1]; JLabel[] chronicleRef = new JLabel[1];
        JPanel[] ratesCell = new JPanel[1], votesCell = new JPanel[1];


        ServerRow row = new ServerRow(this, s, rankBadgeRef, chronicleRef, iconRef, nameCell, ratesCell, votesCell); 
        row.setOpaque(false);
        // With a null layout manager, ServerRow's own doLayout recomputes the bounds set below
        // from the row's actual width.
        row.setLayout(null); // absolute positioning
        int rowH = s.hasOpeningDate() ? 70 : 64;
        // The maximum width is unbounded so BoxLayout stretches the row across the list, while the
        // height stays fixed.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowH));
        row.setPreferredSize(new Dimension(600, rowH));

        // Half the row height, 35 or 32; it centres the children vertically.
        int midY = rowH / 2;

        // Rank badge
        if (rank > 0) {
            JPanel badge = new JPanel() {
                @Override
                protected final void paintComponent(Graphics g) {
                    Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                    int w=getWidth(),h=getHeight();
                    Color top=isTop?new Color(220,160,30):new Color(105,100,85);
                    Color bot=isTop?new Color(170,110,15):new Color(72,68,58);
                    g2.setPaint(new GradientPaint(0,0,top,0,h,bot)); g2.fillRoundRect(0,0,w,h,5,5);
                    g2.setFont(new Font("Segoe UI",Font.BOLD,7)); g2.setColor(new Color(255,255,255,150));
                    // "RANK" has its baseline 11 pixels from the top and the number its baseline 7
                    // pixels above the bottom, both centred horizontally.
                    FontMetrics fl=g2.getFontMetrics(); g2.drawString("RANK",(w-fl.stringWidth("RANK"))/2,11);
                    g2.setFont(new Font("Segoe UI",Font.BOLD,isTop?16:14)); FontMetrics fn=g2.getFontMetrics();
                    String ns="#"+rank; g2.setColor(Color.WHITE); g2.drawString(ns,(w-fn.stringWidth(ns))/2,h-7);
                    g2.dispose();
                }
            };
            // The 44 × 44 badge is centred on midY.
            badge.setOpaque(false); badge.setBounds(8, midY-22, 44, 44);
            rankBadgeRef[0] = badge; row.add(badge);
        }

        // Icon
        JPanel icon = new JPanel() {
            @Override
            protected final void paintComponent(Graphics g) {
                Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                int w=getWidth(),h=getHeight(),cx=w/2,cy=h/2;
                // A faint 22-pixel halo, then a 16-pixel orange-to-red gradient disc, then a small
                // pale highlight up and to the left of centre.
                g2.setColor(new Color(230,100,20,50)); g2.fillOval(cx-11,cy-11,22,22);
                g2.setPaint(new GradientPaint(cx-7,cy-7,new Color(250,150,40),cx+7,cy+7,new Color(200,70,10)));
                g2.fillOval(cx-8,cy-8,16,16); g2.setColor(new Color(255,220,150,180)); g2.fillOval(cx-4,cy-5,5,4);
                g2.dispose();
            }
        };
        icon.setOpaque(false);
        // Without a rank badge the icon moves left to 14, and the info panel follows 40 pixels to
        // its right.
        int iconX = rank > 0 ? 60 : 14;
        icon.setBounds(iconX, midY-16, 32, 32);
        iconRef[0] = icon; row.add(icon);

        // Server information panel (status + name)
        int nameX = iconX + 40;
        JPanel nc = new JPanel(null); nc.setOpaque(false);
        nc.setBounds(nameX, 0, 310, rowH);
        JLabel nl = new JLabel(s.name); nl.setFont(new Font("Segoe UI", Font.BOLD, 13));
        // The name sits just above midY; the line below starts 1 or 2 pixels under it.
        nl.setForeground(Color.WHITE); nl.setBounds(0, midY-18, 300, 18); nc.add(nl);
        // A server with an opening date shows it in place of the online/offline status line.
        if (s.hasOpeningDate()) {
            JLabel openDate = new JLabel("  Opens: " + formatDate(s.openingDate));
            openDate.setFont(new Font("Segoe UI", Font.PLAIN, 10));
            openDate.setForeground(GOLD);
            openDate.setBounds(0, midY+2, 300, 14); nc.add(openDate);
        } else {
            JPanel sl = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0)); sl.setOpaque(false);
            sl.setBounds(0, midY+1, 300, 16);
            // Live takes priority over upcoming, and a server that is neither is shown as offline.
            String st = s.isLive() ? "● ONLINE" : s.isUpcoming() ? "● UPCOMING" : "● OFFLINE";
            Color sc = s.isLive() ? new Color(60,200,80) : s.isUpcoming() ? GOLD : new Color(180,60,60);
            JLabel so = new JLabel(st); so.setFont(new Font("Segoe UI", Font.BOLD, 9)); so.setForeground(sc); sl.add(so);
            // In this status line, s.appOnline (not the row position) is shown as the online count,
            // and only when it is positive.
            if (s.appOnline > 0) { JLabel rl = new JLabel("· "+s.appOnline+" online"); rl.setFont(new Font("Segoe UI", Font.PLAIN, 9)); rl.setForeground(new Color(60,200,80)); sl.add(rl); }
            // The formatted added date is appended only in the "new" category, and only when
            // createdAt is set.
            if ("new".equals(selectedCategory) && s.createdAt!=null) {
                JLabel added = new JLabel("  Added: " + formatDate(s.createdAt));
                added.setFont(new Font("Segoe UI", Font.PLAIN, 9)); added.setForeground(new Color(140,180,220)); sl.add(added);
            }
            nc.add(sl);
        }
        nameCell[0] = nc; row.add(nc);

        // Chronicle badge
        if (s.chronicle != null) {
            Color cc = chronicleColor(s.chronicle);
            JLabel badge = new ChronicleBadge(this, s.chronicle, cc);
            badge.setFont(new Font("Segoe UI", Font.BOLD, 10)); badge.setForeground(cc.brighter());
            badge.setOpaque(false); badge.setHorizontalAlignment(SwingConstants.CENTER);
            FontMetrics fbm = badge.getFontMetrics(badge.getFont());
            int bw = fbm.stringWidth(s.chronicle)+18;
        
            // The preferred size set below is what ServerRow.doLayout reads as the badge width;
            // these bounds are replaced on layout.
            badge.setBounds(480, midY-11, bw, 22);
            badge.setPreferredSize(new Dimension(bw, 22));
            chronicleRef[0] = badge; row.add(badge);
        }

        // Rates — adaptive layout
        JPanel ratesPanel = new JPanel(null) {
            // Lays the rate labels out on one line. It chooses how many fit the width, shrinks the
            // font from 12 to 8 points until they fit, then centres them with even gaps and hides
            // the rest.
            public void doLayout() {
                Component[] comps = getComponents();
                if (comps.length == 0) return;
                int w = getWidth(), h = getHeight();
                if (w <= 0 || h <= 0) return;

                int count = 0;
                for (Component c : comps) if (c instanceof JLabel) count++;
                if (count == 0) return;

                // Determine max labels per row based on available width
                int avgW = w;
                int maxPerRow = 1;
                // Under 90 pixels gives one label, 90–149 two, 150–209 three, and 210 or more
                // four, capped at the number of labels.
                if (avgW >= 90) maxPerRow = 2;
                if (avgW >= 150) maxPerRow = 3;
                if (avgW >= 210) maxPerRow = 4;
                // Never display more than available
                maxPerRow = Math.min(maxPerRow, count);

                // Calculate needed width for maxPerRow labels
                int fontSize = 12;
                // Stops at the first size whose labels, with 8 pixels of padding each and 6-pixel
                // gaps, fit; if none does, the loop ends at 8 points. Text widths of 50, 46 and 40
                // need 58 + 54 + 48 + 12 = 172, which fits in 200.
                for (int fs = 12; fs >= 8; fs--) {
                    Font f = new Font("Segoe UI", Font.BOLD, fs);
                    int needed = 0;
                    int c2 = 0;
                    for (Component c : comps) {
                        if (!(c instanceof JLabel) || c2 >= maxPerRow) break;
                        needed += c.getFontMetrics(f).stringWidth(((JLabel)c).getText()) + 8;
                        c2++;
                    }
                    needed += (maxPerRow - 1) * 6; // gap between labels
                    if (needed <= w) { fontSize = fs; break; }
                    fontSize = fs;
                }

                Font f = new Font("Segoe UI", Font.BOLD, fontSize);
                // A single row at most 18 pixels high, centred vertically.
                int itemH = Math.min(18, h);
                int totalH = itemH;
                int startY = (h - totalH) / 2;

                // Pre-calculate widths
                int totalW = 0;
                int[] widths = new int[maxPerRow];
                int c2 = 0;
                for (Component c : comps) {
                    if (!(c instanceof JLabel) || c2 >= maxPerRow) break;
                    widths[c2] = c.getFontMetrics(f).stringWidth(((JLabel)c).getText()) + 8;
                    totalW += widths[c2];
                    c2++;
                }

                // The gap spreads leftover width between the labels, capped at 40. With w = 200
                // and widths totalling 160, gap = min(40, 40 / 2) = 20 and curX = (200 − 200) / 2
                // = 0.
                int gap = (maxPerRow > 1) ? Math.min(40, (w - totalW) / (maxPerRow - 1)) : 0;
                int curX = (w - (totalW + gap * (maxPerRow - 1))) / 2;
                int i = 0;
                for (Component c : comps) {
                    if (!(c instanceof JLabel)) continue;
                    JLabel l = (JLabel) c;
                    if (i < maxPerRow) {
                        l.setFont(f);
                        l.setBounds(curX, startY, widths[i], itemH);
                        l.setVisible(true);
                        curX += widths[i] + gap;
                    } else {
                        // Labels beyond maxPerRow are hidden and shrunk to zero size.
                        l.setVisible(false);
                        l.setBounds(0, 0, 0, 0);
                    }
                    i++;
                }
            }
        };
        ratesPanel.setOpaque(false);
        if (s.hasAnyRate()) {
            // Only non-null rates become labels, in the order expRate, spRate, dropRate,
            // adenaRate; each is prefixed with "x" and colored by its position.
            String[] lv = {s.expRate, s.spRate, s.dropRate, s.adenaRate};
            Color[] lc = {new Color(100,200,100), new Color(100,160,255), new Color(200,160,80), new Color(220,200,80)};
            String[] li = {"x", "x", "x", "x"};
            for (int i = 0; i < lv.length; i++) {
                if (lv[i] != null) {
                    JLabel rl = new JLabel(li[i] + lv[i]);
                    rl.setFont(new Font("Segoe UI", Font.BOLD, 12)); rl.setForeground(lc[i]);
                    ratesPanel.add(rl);
                }
            }
        }
        // Starting bounds only; ServerRow.doLayout later sets the panel's real bounds.
        ratesPanel.setBounds(610, 0, 200, rowH);
        ratesCell[0] = ratesPanel; row.add(ratesPanel);

        // Votes
        JPanel vc = new JPanel(null) {
            // Paints nothing but a faint vertical divider on the left edge, inset 6 pixels at top
            // and bottom.
            protected void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); g2.setColor(new Color(195,165,85,20)); g2.setStroke(new BasicStroke(0.5f)); g2.drawLine(0,6,0,getHeight()-6); g2.dispose(); }
        };
        vc.setOpaque(false);
        vc.setBounds(840, 0, 76, rowH);
        JLabel vl = new JLabel(String.valueOf(s.votes));
        // Counts of 1000 or more use 16 points instead of 20; counts of zero or below are muted
        // grey.
        vl.setFont(new Font("Segoe UI", Font.BOLD, s.votes >= 1000 ? 16 : 20));
        vl.setForeground(s.votes > 0 ? Color.WHITE : MUTED_TEXT);
        vl.setHorizontalAlignment(SwingConstants.CENTER);
        vl.setBounds(0, midY-18, 76, 20); vc.add(vl);
        JLabel sub = new JLabel("VOTES"); sub.setFont(new Font("Segoe UI", Font.BOLD,8));
        sub.setForeground(MUTED_TEXT); sub.setHorizontalAlignment(SwingConstants.CENTER);
        sub.setBounds(0, midY+4, 76, 12); vc.add(sub);
        votesCell[0] = vc; row.add(vc);

        return row;
    }


    /** Formats a "yyyy-MM-dd[THH:mm]" string as "Mon d, yyyy[ HH:mm]"; returns the input if it can't be parsed. */
    private static String formatDate(String dateStr) {
        // null gives an empty string. The date part needs at least 10 characters with a dash at
        // index 4. The time is appended only when at least 16 characters remain after "T" is
        // replaced by a space.
        if (dateStr == null) return "";
        try {
            String s = dateStr.replace("T", " ").trim();
            String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
            if (s.length() >= 10 && s.charAt(4) == '-') {
                int y = Integer.parseInt(s.substring(0, 4));
                int m = Integer.parseInt(s.substring(5, 7));
                // Values are parsed as numbers, so a leading zero in the day is dropped. A month
                // outside 1–12 throws on the array lookup, and the catch returns the input
                // unchanged.
                int d = Integer.parseInt(s.substring(8, 10));
                String time = "";
                if (s.length() >= 16) time = " " + s.substring(11, 16);
                return months[m - 1] + " " + d + ", " + y + time;
            }
            return dateStr;
        } catch (Exception e) { return dateStr; }
    }

    /**
     * Maps a chronicle name to a color by case-insensitive substring, testing in this order and
     * returning on the first match, so a name containing both "interlude" and "classic" gets the
     * interlude color. null gets a fixed slate color. Unmatched names get a hue from the string's
     * hash, the same for the same text, at saturation 0.65 and brightness 0.75.
     */
    static Color chronicleColor(String c) {
        if (c == null) return new Color(90, 90, 140);
        String lc = c.toLowerCase();
        if (lc.contains("interlude")) return new Color(200, 70, 30);
        if (lc.contains("high five")) return new Color(30, 110, 200);
        if (lc.contains("classic")) return new Color(180, 145, 20);
        if (lc.contains("gracia epilogue")) return new Color(40, 170, 70);
        if (lc.contains("gracia final")) return new Color(20, 150, 120);
        if (lc.contains("gracia part")) return new Color(30, 140, 100);
        if (lc.contains("fafurion")) return new Color(120, 40, 200);
        if (lc.contains("ertheia")) return new Color(200, 50, 130);
        if (lc.contains("helios")) return new Color(210, 150, 20);
        if (lc.contains("infinite odyssey")) return new Color(20, 80, 200);
        if (lc.contains("god")) return new Color(170, 20, 20);
        if (lc.contains("freya")) return new Color(50, 180, 220);
        if (lc.contains("kamael")) return new Color(160, 40, 170);
        if (lc.contains("oath")) return new Color(70, 40, 180);
        if (lc.contains("underground")) return new Color(70, 70, 70);
        if (lc.contains("saviors")) return new Color(190, 100, 20);
        if (lc.contains("master class")) return new Color(20, 140, 170);
        if (lc.contains("samurai")) return new Color(190, 30, 30);
        if (lc.contains("prelude")) return new Color(130, 105, 50);
        if (lc.contains("dawn")) return new Color(220, 110, 20);
        if (lc.contains("tauti")) return new Color(130, 20, 140);
        if (lc.contains("essence")) return new Color(20, 160, 140);
        if (lc.contains("saga")) return new Color(150, 20, 60);
        if (lc.contains("throne")) return new Color(100, 130, 20);
        int hash = Math.abs(c.hashCode());
        return Color.getHSBColor((hash % 360) / 360f, 0.65f, 0.75f);
    }

    /**
     * Paints the title bar as a dark vertical gradient with a 1-pixel gold line across the top.
     * The line's alpha rises from 0 at each edge to 75–150 at the centre, following glowPhase.
     */
    final class HeaderPanel extends JPanel {
        private ServerBrowser owner;
        HeaderPanel(ServerBrowser owner, LayoutManager lm) { super(lm); this.owner=owner; }
        @Override
        protected final void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); int w=getWidth(),h=getHeight(); g2.setPaint(new GradientPaint(0,0,new Color(18,14,14),0,h,new Color(10,8,8))); g2.fillRect(0,0,w,h); float gA=0.5f+ServerBrowser.glowPhase*0.5f; g2.setPaint(new GradientPaint(0,0,new Color(195,165,85,0),w/2f,0,new Color(195,165,85,(int)(gA*150)))); g2.fillRect(0,0,w/2,1); g2.setPaint(new GradientPaint(w/2f,0,new Color(195,165,85,(int)(gA*150)),w,0,new Color(195,165,85,0))); g2.fillRect(w/2,0,w/2,1); g2.dispose(); }
    }

    /**
     * One ember. Initial particles start anywhere in the area, and respawned ones start 10 pixels
     * below the bottom. Each drifts upward 0.2 to 0.9 pixels per tick with a starting sideways
     * speed of up to ±0.25. It lives 100 to 300 ticks, about 4 to 12 seconds at the 40 ms timer.
     */
    static final class Particle {
        float x, y, size, vx, vy, life, maxLife; int r, g, b;
        Particle(int w, int h, boolean initial) {
            x = (float)(Math.random()*w); y = initial ? (float)(Math.random()*h) : h+10;
            // Size ranges from 1.5 to 4.5 pixels.
            size = (float)(Math.random()*3+1.5); vx = (float)(Math.random()*0.5-0.25); vy = -(float)(Math.random()*0.7+0.2);
            life = maxLife = (float)(Math.random()*200+100);
            // Red-orange ember tones
            r = 170+(int)(Math.random()*85); g = 15+(int)(Math.random()*50); b = (int)(Math.random()*15);
        }
    }

}
