/*
 * Builds and runs a modal, undecorated picker for streaming to Twitch, Kick or both, and
 * showStreamDialog reports whether Start was accepted. The constructor lays out the header, two
 * platform rows and the footer, and keeps each row's hidden JCheckBox in platformBoxes keyed by
 * platform. It preselects the boxes from StreamPlatforms. The painted helper classes read the
 * shared colour constants and the static particles list, which a 40 ms Swing timer advances. Kick
 * login state is changed in place by the connect, save and logout listeners, which call back into
 * createConnectButton, createLinkLabel and showKickConnectDialog.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public final class StreamPlatformDialog extends JDialog {

    static final Color BG_DARK       = new Color(  6,   5,   9);
    static final Color ROW_FILL      = new Color( 14,  12,  18);
    static final Color BOX_FILL      = new Color( 18,  16,  24);
    static final Color BORDER_COLOR  = new Color( 45,  40,  58);
    static final Color GOLD          = new Color(195, 165, 85);
    static final Color TEXT_LIGHT    = new Color(220, 218, 225);
    static final Color TEXT_MUTED    = new Color(100,  96, 110);
    private static final Color TWITCH_PURPLE = new Color(145, 71, 255);
    static final Color KICK_GREEN     = new Color( 83, 220,  24);
    static final Color CONNECTED_GREEN = new Color( 60, 195,  90);
    static final Color LOGOUT_RED     = new Color(180,  60,  60);

    /**
     * Insertion-ordered, so the Start handler collects selections and the constructor preselects
     * in Twitch-then-Kick order.
     */
    private final Map<StreamPlatforms.Platform, JCheckBox> platformBoxes = new LinkedHashMap<>();
    /**
     * Set to true only by a successful Start; showStreamDialog returns it once the modal
     * setVisible call comes back.
     */
    private boolean confirmed = false;

    // Each particle: {x, y, size, dy, life, maxLife, dx}
    static final List<float[]> particles = new ArrayList<>();

    /**
     * Package-visible so WindowCloseListener can stop it.
     */
    Timer animationTimer;

    /**
     * Private: callers go through showStreamDialog, which shows the dialog and reads confirmed.
     */
    private StreamPlatformDialog(ApiConfig owner) {
        super(owner, "Stream", true);
        setUndecorated(true);
        setSize(440, 360);
        setLocationRelativeTo(owner);
        // A fully transparent window background leaves only the rounded shapes painted by
        // BackgroundPanel visible, with the corners outside them see-through.
        setBackground(new Color(0, 0, 0, 0));

        // Seeds 18 particles scattered over the whole 440x360 area, so the first frame is not
        // empty. The list is static and shared by every instance, so an earlier dialog's are
        // dropped first.
        particles.clear();
        for (int i = 0; i < 18; i++) particles.add(createParticle(true));

        BackgroundPanel root = new BackgroundPanel(this, new BorderLayout(0, 0));
        root.setOpaque(false);
        // These insets keep the header, rows and footer clear of the painted shadow and border.
        root.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
        setContentPane(root);

        HeaderPanel headerPanel = new HeaderPanel(this, new BorderLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));

        TitleLabel titleLabel = new TitleLabel(this, "Select Streaming Platform");
        titleLabel.setOpaque(false);
        TitleRowPanel titleRow = new TitleRowPanel(this, new FlowLayout(FlowLayout.LEFT, 0, 0));
        titleRow.add(titleLabel);

        CloseLabel closeLabel = new CloseLabel(this, "  X  ");
        // Closing with X disposes without setting confirmed, so showStreamDialog returns false,
        // the same as Cancel.
        closeLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked (MouseEvent e) { dispose(); }
            @Override public void mouseEntered(MouseEvent e) { closeLabel.setForeground(new Color( 220, 80, 60)); }
            @Override public void mouseExited (MouseEvent e) { closeLabel.setForeground(TEXT_MUTED); }
        });

        headerPanel.add(titleRow, BorderLayout.WEST);
        headerPanel.add(closeLabel, BorderLayout.EAST);
        root.add(headerPanel, BorderLayout.NORTH);

        PlatformListPanel container = new PlatformListPanel(this);
        JCheckBox twitchCb = new JCheckBox();
        twitchCb.setOpaque(false);
        twitchCb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        platformBoxes.put(StreamPlatforms.Platform.TWITCH, twitchCb);
        boolean twitchLoggedIn = TwitchStreamer.hasAccessToken();

        PlatformRowPanel twitchRow = createPlatformRow(TWITCH_PURPLE, twitchCb);
        // Rows can grow wide but no taller than 80 pixels; without this cap the vertical BoxLayout
        // would stretch them into the spare height.
        twitchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        // The real JCheckBox only stores the selected state; the painted CheckBoxIcon stands in
        // for it on screen.
        twitchCb.setVisible(false);
        twitchCb.setPreferredSize(new Dimension(0, 0));

        JPanel twitchLeft = createGridPanel();
        twitchLeft.add(createPlatformCheckBox(twitchCb, TWITCH_PURPLE));
        twitchRow.add(twitchLeft, BorderLayout.WEST);

        JPanel twitchTextPanel = createBoxPanel();
        JLabel twitchNameLabel = createLabel("Twitch", Font.BOLD, 13, TWITCH_PURPLE);
        JLabel twitchTypeLabel = createLabel("Login automatically via browser", Font.PLAIN, 10, TEXT_MUTED);
        // The label sits in a one-element array, which is the holder the logout and Kick listeners
        // take. It shows "+ name" in CONNECTED_GREEN when logged in, otherwise "- Not logged in"
        // in muted text.
        JLabel[] twitchStatusLabel = { createLabel(
                (twitchLoggedIn ? "+ " : "- ") + (twitchLoggedIn ? TwitchStreamer.getUserName() : "Not logged in"),
                Font.PLAIN, 10, twitchLoggedIn ? CONNECTED_GREEN : TEXT_MUTED) };
        twitchTextPanel.add(twitchNameLabel);
        twitchTextPanel.add(Box.createVerticalStrut(3));
        twitchTextPanel.add(twitchTypeLabel);
        twitchTextPanel.add(Box.createVerticalStrut(2));
        twitchTextPanel.add(twitchStatusLabel[0]);
        twitchRow.add(twitchTextPanel, BorderLayout.CENTER);

        JPanel twitchButtonPanel = createGridPanel();

        // Without a Twitch login the button panel stays empty; no Connect link is offered for
        // Twitch here.
        if (twitchLoggedIn) {
            LinkLabel twitchLogoutBtn = createLinkLabel("Logout", LOGOUT_RED);
            twitchLogoutBtn.addMouseListener(new TwitchLogoutListener(twitchStatusLabel, twitchLogoutBtn, twitchRow));
            twitchButtonPanel.add(twitchLogoutBtn);
        }

        twitchRow.add(twitchButtonPanel, BorderLayout.EAST);
        // Only the name and description labels toggle selection; clicks on the status label, the
        // button panel or the row's empty area do not.
        bindRowClicks(twitchRow, twitchCb, twitchNameLabel, twitchTypeLabel);
        container.add(twitchRow);

        container.add(Box.createVerticalStrut(10));
        JCheckBox kickCb = new JCheckBox();
        kickCb.setOpaque(false);
        kickCb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        platformBoxes.put(StreamPlatforms.Platform.KICK, kickCb);
        // Kick counts as logged in only when both isConnected and hasToken hold; Start checks the
        // same pair again.
        boolean kickLoggedIn = KickAccount.isConnected() && KickAccount.hasToken();

        PlatformRowPanel kickRow = createPlatformRow(KICK_GREEN, kickCb);
        kickRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));
        kickCb.setVisible(false);
        kickCb.setPreferredSize(new Dimension(0, 0));

        JPanel kickLeft = createGridPanel();
        kickLeft.add(createPlatformCheckBox(kickCb, KICK_GREEN));
        kickRow.add(kickLeft, BorderLayout.WEST);

        JPanel kickTextPanel = createBoxPanel();
        JLabel kickNameLabel = createLabel("Kick", Font.BOLD, 13, KICK_GREEN);
        JLabel kickTypeLabel = createLabel("Connect via Stream Key", Font.PLAIN, 10, TEXT_MUTED);
        JLabel[] kickStatusLabel = { createLabel(
                (kickLoggedIn ? "+ " : "- ") + (kickLoggedIn ? KickAccount.getUsername() : "Not connected"),
                Font.PLAIN, 10, kickLoggedIn ? CONNECTED_GREEN : TEXT_MUTED) };
        kickTextPanel.add(kickNameLabel);
        kickTextPanel.add(Box.createVerticalStrut(3));
        kickTextPanel.add(kickTypeLabel);
        kickTextPanel.add(Box.createVerticalStrut(2));
        kickTextPanel.add(kickStatusLabel[0]);
        kickRow.add(kickTextPanel, BorderLayout.CENTER);

        JPanel kickButtonPanel = createGridPanel();

        if (kickLoggedIn) {
            LinkLabel kickLogoutBtn = createLinkLabel("Logout", LOGOUT_RED);
            kickLogoutBtn.addMouseListener(new KickDisconnectListener(this, kickStatusLabel, kickButtonPanel, kickRow, kickLogoutBtn));
            kickButtonPanel.add(kickLogoutBtn);
        } else {
            // When not connected, a Connect link is shown; its listener opens the Kick dialog, and
            // a successful save swaps the link for Logout.
            kickButtonPanel.add(createConnectButton(kickStatusLabel, kickButtonPanel, kickRow));
        }

        kickRow.add(kickButtonPanel, BorderLayout.EAST);
        bindRowClicks(kickRow, kickCb, kickNameLabel, kickTypeLabel);
        container.add(kickRow);

        root.add(container, BorderLayout.CENTER);

        FooterPanel footerPanel = new FooterPanel(this, new BorderLayout(0, 10));
        footerPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));

        DescriptionLabel descLabel = new DescriptionLabel(this, "Stream to Twitch, Kick, or both simultaneously.");

        ButtonBarPanel btnPanel = new ButtonBarPanel(this, new FlowLayout(FlowLayout.RIGHT, 8, 0));

        // Cancel disposes without touching confirmed, so showStreamDialog returns false.
        StyledButton cancelBtn = createButton("Cancel", BOX_FILL, BORDER_COLOR, TEXT_MUTED, 80,
                e -> dispose());

        // Collects the checked platforms in map order and validates them. Nothing selected, or
        // Kick selected without both isConnected and hasToken, shows a warning and keeps the
        // dialog open. Otherwise the selection is saved, confirmed is set and the dialog closes.
        // E.g. only Kick checked while not connected gives the Kick warning and saves nothing.
        StyledButton startBtn = createButton("Start", GOLD, GOLD, BG_DARK, 130, e -> {
            Set<StreamPlatforms.Platform> selected = new LinkedHashSet<>();
            for (Map.Entry<StreamPlatforms.Platform, JCheckBox> entry : platformBoxes.entrySet()) {
                if (entry.getValue().isSelected()) selected.add(entry.getKey());
            }

            boolean valid;
            if (selected.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one platform.",
                        "Warning", JOptionPane.WARNING_MESSAGE);
                valid = false;
            } else if (selected.contains(StreamPlatforms.Platform.KICK) &&
                      (!KickAccount.isConnected() || !KickAccount.hasToken())) {
                JOptionPane.showMessageDialog(this, "Please connect your Kick account first.",
                        "Kick Not Connected", JOptionPane.WARNING_MESSAGE);
                valid = false;
            } else {
                StreamPlatforms.saveSelected(selected);
                StreamPlatforms.save();
                valid = true;
            }

            if (valid) {
                confirmed = true;
                dispose();
            }
        });

        btnPanel.add(cancelBtn);
        btnPanel.add(startBtn);

        footerPanel.add(descLabel, BorderLayout.NORTH);
        footerPanel.add(btnPanel,  BorderLayout.SOUTH);
        root.add(footerPanel, BorderLayout.SOUTH);

        // One-element array shared by DragStartListener, which writes the press point, and
        // WindowDragListener, which reads it. It stays null until the first press, so drags before
        // that are ignored.
        final Point[] dragOrigin = {null};
        root.addMouseListener(new DragStartListener(dragOrigin));
        root.addMouseMotionListener(new WindowDragListener(this, dragOrigin));

        // Every 40 ms each particle moves by its dy and dx and loses one tick of life. Particles
        // that reach 0 are removed, new ones enter from below the bottom edge until there are 18
        // again, and the root repaints. E.g. a particle born with life 90 lasts 90 ticks, 3.6
        // seconds.
        animationTimer = new Timer(40, e -> {
            // The predicate both advances a particle and decides whether to remove it, so each
            // particle moves once per tick before its life is checked.
            particles.removeIf(p -> {
                p[1] += p[3];
                p[0] += p[6];
                p[4] -= 1;
                return p[4] <= 0;
            });
            while (particles.size() < 18) particles.add(createParticle(false));
            root.repaint();
        });
        animationTimer.start();

        // The Swing timer is not tied to the window, so without this listener it would keep firing
        // after dispose.
        addWindowListener(new WindowCloseListener(this));

        // Restores the saved choice: with nothing saved only Twitch is checked, otherwise exactly
        // the saved platforms are. E.g. a saved set holding just Kick checks Kick and clears
        // Twitch. This runs after the change listeners are attached, so the icons and rows repaint
        // to match.
        Set<StreamPlatforms.Platform> selected = StreamPlatforms.getSelected();
        for (Map.Entry<StreamPlatforms.Platform, JCheckBox> entry : platformBoxes.entrySet()) {
            boolean isSelected = selected.isEmpty()
                    ? entry.getKey() == StreamPlatforms.Platform.TWITCH
                    : selected.contains(entry.getKey());
            entry.getValue().setSelected(isSelected);
        }
    }

    /**
     * Builds one particle as {x, y, size, dy, life, maxLife, dx}. x is anywhere across 440. y is
     * anywhere across 360 when seeding, or 365, just below the bottom, for replacements. Size runs
     * 1 to 3.5, dy -0.2 to -0.8 (upward), dx -0.2 to 0.2, and life 60 to 180 ticks. life and
     * maxLife start equal, so a new particle is fully opaque.
     */
    private static float[] createParticle(boolean fromAnywhere) {
        float x  = (float)(Math.random() * 440);
        float y  = fromAnywhere ? (float)(Math.random() * 360) : 365f;
        float sz = (float)(Math.random() * 2.5 + 1.0);
        float vy = -(float)(Math.random() * 0.6 + 0.2);
        float vx = (float)(Math.random() * 0.4 - 0.2);
        float life = (float)(Math.random() * 120 + 60);
        return new float[]{x, y, sz, vy, life, life, vx};
    }

    /**
     * Creates the Kick Connect link. It is called at construction and again by both Kick logout
     * listeners whenever they put the link back.
     */
    final LinkLabel createConnectButton(JLabel[] kickStatusLabel, JPanel buttonPanel, JPanel kickRow) {
        LinkLabel btn = createLinkLabel("Connect", new Color(83, 200, 24));
        btn.addMouseListener(new KickConnectListener(this, kickStatusLabel, buttonPanel, kickRow, btn));
        return btn;
    }

    /**
     * Opens a modal 320 by 200 username dialog over this one and blocks until Cancel or a
     * successful Save disposes it. Components are placed with fixed bounds on the null-layout
     * DialogBackgroundPanel. The Save handler receives the main dialog's Kick status label, button
     * panel and row so it can update them before closing.
     */
    final void showKickConnectDialog(JLabel[] kickStatusLabel, JPanel buttonPanel, JPanel kickRow) {
        JDialog dlg = new JDialog(this, "Connect Kick", true);
        dlg.setUndecorated(true);
        dlg.setSize(320, 200);
        dlg.setLocationRelativeTo(this);
        dlg.setBackground(new Color(0, 0, 0, 0));

        DialogBackgroundPanel bg = new DialogBackgroundPanel(this);
        bg.setOpaque(false);

        JLabel title = new JLabel("Connect Kick Account");
        title.setFont(new Font("Segoe UI", Font.BOLD, 13));
        title.setForeground(KICK_GREEN);
        title.setBounds(20, 18, 260, 20);

        JLabel prompt = new JLabel("Enter your Kick username:");
        prompt.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        prompt.setForeground(TEXT_MUTED);
        prompt.setBounds(20, 46, 260, 16);

        // Prefills the field with the saved Kick username, or leaves it empty when none is stored.
        JTextField userField = new JTextField(
                KickAccount.getUsername() != null ? KickAccount.getUsername() : "");
        userField.setBackground(new Color(22, 20, 30));
        userField.setForeground(TEXT_LIGHT);
        userField.setCaretColor(GOLD);
        userField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(80, 70, 100), 1),
                BorderFactory.createEmptyBorder(5, 8, 5, 8)));
        userField.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        userField.setBounds(20, 68, 280, 28);

        JLabel statusLbl = new JLabel(" ");
        statusLbl.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        statusLbl.setForeground(TEXT_MUTED);
        statusLbl.setBounds(20, 100, 280, 16);

        LinkLabel cancelBtn = createLinkLabel("Cancel", TEXT_MUTED);
        cancelBtn.setBounds(155, 148, 60, 22);
        cancelBtn.addMouseListener(new DialogCancelListener(dlg, cancelBtn));

        SaveButton saveBtn = new SaveButton(this, "  Save  ");
        saveBtn.addMouseListener(new KickSaveListener(this, userField, statusLbl,
                kickStatusLabel, buttonPanel, kickRow, dlg, saveBtn));

        bg.add(title);
        bg.add(prompt);
        bg.add(userField);
        bg.add(statusLbl);
        bg.add(cancelBtn);
        bg.add(saveBtn);
        dlg.setContentPane(bg);
        dlg.setVisible(true);
    }

    // A network failure counts as valid; only a non-200 response rejects the name.
    static boolean isKickUserValid(String username) {
        try {
            // The kick.api system property can override the base URL; the username is appended as
            // given, e.g. a base ending in channels/ plus name requests channels/name.
            URL url = new URL(System.getProperty("kick.api", "https://kick.com/api/v1/channels/") + username);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The 5-second connect and read limits bound how long the Kick-Validate thread can
            // wait.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "HsApp/1.0");
            int code = conn.getResponseCode();
            conn.disconnect();
            // Only HTTP 200 accepts the name; any other status, such as 404, rejects it.
            return code == 200;
        } catch (Exception e) {
            return true;
        }
    }

    private PlatformRowPanel createPlatformRow(Color edgeColor, JCheckBox cb) {
        // Puts a 12-pixel horizontal gap between the check box column, the text and the button
        // panel.
        PlatformRowPanel row = new PlatformRowPanel(this, new BorderLayout(12, 0), edgeColor, cb);
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 12));
        return row;
    }

    private CheckBoxIcon createPlatformCheckBox(JCheckBox cb, Color accentColor) {
        CheckBoxIcon iconPanel = new CheckBoxIcon(this, cb, accentColor);
        iconPanel.setOpaque(false);
        iconPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        iconPanel.addMouseListener(new CheckBoxToggleListener(cb, iconPanel));
        // Repaints the icon on any state change of the box, including setSelected calls made
        // outside CheckBoxToggleListener, such as the preselection at the end of the constructor.
        cb.addChangeListener(e -> iconPanel.repaint());
        return iconPanel;
    }

    /**
     * GridBagLayout with default constraints centres its single child, which keeps the check box
     * and links vertically centred in the row.
     */
    private static JPanel createGridPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel createBoxPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    static JLabel createLabel(String text, int style, int size, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, size));
        label.setForeground(color);
        return label;
    }

    final LinkLabel createLinkLabel(String text, Color color) {
        // Pads the text with a space on each side so the painted pill has room around the words.
        LinkLabel label = new LinkLabel(this, " " + text + " ");
        label.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        label.setForeground(color);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return label;
    }

    /**
     * Turns off the default fill, content area and border so that StyledButton.paintComponent
     * alone draws the button; width sets the preferred width, and the height is fixed at 30.
     */
    private StyledButton createButton(String text, Color bgColor, Color borderColor,
            Color textColor, int width, ActionListener listener) {
        StyledButton btn = new StyledButton(this, text, bgColor, borderColor, textColor);
        btn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btn.setPreferredSize(new Dimension(width, 30));
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addActionListener(listener);
        return btn;
    }

    /**
     * Shares one RowToggleListener across the given labels and repaints the row on every change of
     * the box, so the tint also follows toggles that come from the icon.
     */
    private static void bindRowClicks(PlatformRowPanel row, JCheckBox cb,
            JLabel... labels) {
        RowToggleListener listener = new RowToggleListener(cb, row);
        for (JLabel label : labels) {
            label.addMouseListener(listener);
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        cb.addChangeListener(e -> row.repaint());
    }

    /**
     * Builds the dialog and shows it. setVisible blocks because the dialog is modal, so confirmed
     * is read only after Start, Cancel or X has closed it.
     */
    public static boolean showStreamDialog(ApiConfig owner) {
        StreamPlatformDialog dialog = new StreamPlatformDialog(owner);
        dialog.setVisible(true);
        return dialog.confirmed;
    }
}
