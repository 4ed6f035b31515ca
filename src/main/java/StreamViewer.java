/*
 * Presents a stream in one of two ways, decided only by the isLive flag passed to show. A live
 * stream goes to the desktop's default browser. The supplied embed URL is used only when
 * isStreamHostUrl accepts it; otherwise a fixed streams page is opened, and nothing else happens
 * in that branch. An offline stream gets a small borderless, non-modal dialog built on the Swing
 * event thread, with a draggable custom title bar and a body saying it is offline. The class keeps
 * no state; every call works only from its arguments.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Stream viewer.
 * Live streams open in the default browser. Offline streams show a small "Currently offline" dialog.
 */
public final class StreamViewer {

    private static boolean isStreamHostUrl(String url) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) return false;
            if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
            // Lower-casing with the root locale makes the match independent of the URL's letter
            // case and the user's locale.
            host = host.toLowerCase(Locale.ROOT);
            for (String domain : new String[] {"portal.example", "twitch.tv", "kick.com", "youtube.com"}) {
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Entry point. game and viewers are used only by the offline dialog and may be null or empty,
     * in which case their labels are left out. parent may be any Window, but only a Frame becomes
     * the dialog's owner.
     */
    public static void show(String name, String embedUrl, boolean isLive, String game, String viewers, java.awt.Window parent) {
        if (isLive) {
            // Resolve URL — use embed URL if valid, otherwise the streams page
            String url = embedUrl;
            // Null, blank and unaccepted URLs all fall back to the fixed page, so the browser only
            // ever gets an accepted host's URL or that page.
            if (url == null || url.isBlank() || !isStreamHostUrl(url)) {
                url = "https://portal.example/l2-streams";
            }

            try {
                // Runs on the calling thread. Any failure, such as a desktop without browse
                // support or an I/O error, is only logged, so the caller never sees an exception.
                java.awt.Desktop.getDesktop().browse(URI.create(url.trim()));
                System.out.println("[StreamViewer] Opened: " + url);
            } catch (Exception ex) {
                System.out.println("[StreamViewer] Browser open failed: " + ex.getMessage());
            }
            // Returning here means a live stream never gets the dialog.
            return;
        }

        // Building inside invokeLater keeps all Swing work on the event dispatch thread, whatever
        // thread called show; show returns before the dialog appears.
        SwingUtilities.invokeLater(() -> {
            // Any Window that isn't a Frame, or null, gives an ownerless dialog. The false makes
            // it modeless, so nothing blocks on it.
            JDialog dialog = new JDialog(parent instanceof Frame ? (Frame) parent : null, name, false);
            // Without system decorations there is no native title bar or close control, which is
            // why the code below adds its own close button, Escape binding and drag handling.
            dialog.setUndecorated(true);
            dialog.setSize(600, 320);
            // With a null parent Swing centres the dialog on the screen.
            dialog.setLocationRelativeTo(parent);

            // Title bar: stream name, viewers and game on the left, close button on the right
            JPanel titleBar = new JPanel(new BorderLayout()) {
                @Override
                protected final void paintComponent(Graphics g) {
                    // Painting on a copy of the Graphics and disposing it keeps the colour change
                    // from reaching the children painted afterwards.
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(new Color(12, 8, 20));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            };
            titleBar.setOpaque(false);
            // Only the 38-pixel height matters; BorderLayout NORTH stretches the width to the
            // dialog.
            titleBar.setPreferredSize(new Dimension(0, 38));
            titleBar.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 8));

            JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            infoPanel.setOpaque(false);
            JLabel titleLabel = new JLabel(name);
            titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
            titleLabel.setForeground(Color.WHITE);
            infoPanel.add(titleLabel);
            // An empty or null value leaves the label out entirely rather than showing a blank
            // entry.
            if (viewers != null && !viewers.isEmpty()) {
                JLabel viewersLabel = new JLabel("  \ud83d\udc41 " + viewers);
                viewersLabel.setFont(new Font("Segoe UI", Font.PLAIN, 11));
                viewersLabel.setForeground(new Color(180, 180, 180));
                infoPanel.add(viewersLabel);
            }
            if (game != null && !game.isEmpty()) {
                JLabel gameLabel = new JLabel("  " + game);
                gameLabel.setFont(new Font("Segoe UI", Font.PLAIN, 11));
                gameLabel.setForeground(new Color(140, 140, 140));
                infoPanel.add(gameLabel);
            }

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            buttonPanel.setOpaque(false);
            JButton closeButton = new JButton("\u2715");
            closeButton.setFont(new Font("Segoe UI", Font.PLAIN, 11));
            closeButton.setForeground(new Color(180, 180, 180));
            closeButton.setBackground(new Color(40, 30, 55));
            closeButton.setFocusPainted(false);
            closeButton.setBorderPainted(false);
            closeButton.setPreferredSize(new Dimension(28, 22));
            // Disposing releases the dialog's native resources; each call to show builds a new
            // dialog.
            closeButton.addActionListener(e -> dialog.dispose());
            // The exit colour must match the resting background set above, or the button keeps a
            // different colour after the first hover.
            closeButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    closeButton.setBackground(new Color(180, 40, 40));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    closeButton.setBackground(new Color(40, 30, 55));
                }
            });
            buttonPanel.add(closeButton);
            titleBar.add(infoPanel, BorderLayout.CENTER);
            titleBar.add(buttonPanel, BorderLayout.EAST);

            // Dragging the title bar moves the undecorated dialog
            int[] dragOffset = {0, 0};
            // dragOffset is an array because the inner classes here can only capture effectively
            // final locals; its two slots hold where inside the title bar the mouse was pressed.
            titleBar.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    dragOffset[0] = e.getX();
                    dragOffset[1] = e.getY();
                }
            });
            titleBar.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public final void mouseDragged(MouseEvent e) {
                    Point location = dialog.getLocation();
                    // Event coordinates are relative to the title bar, which moves with the
                    // dialog, so the difference from the press point is the distance to move.
                    // Example: pressed at (50, 10), a drag event at (70, 15) moves the dialog 20
                    // right and 5 down, after which the cursor again sits at (50, 10) in the bar.
                    dialog.setLocation(location.x + e.getX() - dragOffset[0], location.y + e.getY() - dragOffset[1]);
                }
            });

            JPanel body = new JPanel(new GridBagLayout()) {
                @Override
                protected final void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setColor(new Color(6, 4, 10));
                    g2.fillRect(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
            };
            body.setOpaque(false);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            // A fixed column with RELATIVE rows stacks each added label below the previous one, so
            // the reused gbc puts the name above the offline text; the 8-pixel top and bottom
            // insets space them.
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(8, 0, 8, 0);
            JLabel nameLabel = new JLabel(name);
            nameLabel.setFont(new Font("Segoe UI", Font.BOLD, 18));
            nameLabel.setForeground(Color.WHITE);
            body.add(nameLabel, gbc);
            JLabel offlineLabel = new JLabel("Currently offline");
            offlineLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
            offlineLabel.setForeground(new Color(136, 136, 136));
            body.add(offlineLabel, gbc);

            JPanel root = new JPanel(new BorderLayout()) {
                @Override
                protected final void paintComponent(Graphics g) {
                    g.setColor(new Color(6, 4, 10));
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            root.setOpaque(false);
            // The border colour has alpha 80 out of 255, so it is drawn partly transparent over
            // the dark fill.
            root.setBorder(BorderFactory.createLineBorder(new Color(145, 70, 255, 80)));
            root.add(titleBar, BorderLayout.NORTH);
            root.add(body, BorderLayout.CENTER);
            dialog.setContentPane(root);
            // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus.
            dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
            dialog.setVisible(true);
        });
    }
}
