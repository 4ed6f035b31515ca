import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The launcher's frame and its start. It shows a LauncherWindow, gives it its actions (play,
 * update, vote, the server browser and the streaming dialog), and holds what the whole launcher
 * shares: the server-list key, the chosen server's patch token, the stats reporter and the
 * settings kept in hsapp/launcher.properties.
 */
public final class ApiConfig extends JFrame {

    /**
     * The launcher's key for the server-list API, from the serverlist.token setting.
     */
    static final String API_TOKEN = System.getProperty("serverlist.token", "");
    /**
     * The chosen server's api_token, which GameUpdater sends to the patch host.
     */
    static volatile String apiToken;
    /**
     * Told the server counts after each list update.
     */
    static volatile StatsReporter statsReporter;

    interface StatsReporter {
        /**
         * mostPlayed is -1 when the update brought no most-played list.
         */
        void report(int all, int newOnes, int upcoming, int mostPlayed);
    }

    /**
     * Runs the network and process work that must stay off the event thread.
     */
    static final ScheduledExecutorService background = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "Launcher-Background");
        t.setDaemon(true);
        return t;
    });

    /** Seconds before the player may vote again. */
    private static final int VOTE_COOLDOWN = 12 * 3600;

    final LauncherWindow window;

    ApiConfig() {
        super("L2 Launcher");
        setUndecorated(true);
        window = new LauncherWindow(this);
        setContentPane(window);
        pack();
        setLocationRelativeTo(null);
        // The frame has no title bar of its own: dragging the window's header moves it.
        int[] press = new int[2];
        window.header.addMouseListener(new PressPointListener(press));
        window.header.addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) { setLocation(getX() + e.getX() - press[0], getY() + e.getY() - press[1]); }
        });

        window.playAction = this::play;
        window.updateAction = this::update;
        window.checkUpdateAction = this::checkForUpdate;
        window.voteAction = this::vote;
        window.browserAction = this::openServerBrowser;
        window.serverAction = this::openServerBrowser;
        window.goLiveAction = this::openStreamDialog;
        window.accountsAction = this::openStreamDialog;
        window.linkListener = ApiConfig::browse;
        statsReporter = window::showStats;
        background.scheduleWithFixedDelay(this::pollGame, 1, 1, TimeUnit.SECONDS);
        new Timer(1000, e -> { if (window.cooldown > 0) window.cooldown--; }).start();

        GameUpdater.cleanupLegacyFiles();
        // subscribe sends only the current state; being in listeners brings every later load.
        ServerListManager manager = ServerListManager.getInstance();
        ServerListManager.ServerListListener restore = (top, newOnes, upcoming, mostPlayed) -> window.restoreServer();
        manager.listeners.add(restore);
        manager.subscribe(restore);
        manager.schedulePeriodicRefresh();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new ApiConfig().setVisible(true));
    }

    /**
     * Starts one game client. Play Now counts the player online on the chosen server; a click on
     * Start Dual Box starts one more client.
     */
    private void play() {
        LauncherWindow w = window;
        if (w.updateState == 1 || w.updateState == 2) return;
        boolean first = w.updateState == 0;
        StreamInfo server = w.server;
        w.updateState = 2;
        background.execute(() -> {
            try {
                L2ProcessLauncher.launch();
                if (first && server != null) ServerListManager.getInstance().incrementOnline(server.id);
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    w.updateState = 0;
                    w.notice("Could not start the game: " + e.getMessage());
                });
            }
        });
    }

    /**
     * Follows the started clients: Starting… turns to Start Dual Box once one runs, and Play Now
     * comes back when none does.
     */
    private void pollGame() {
        LauncherWindow w = window;
        if (w.updateState != 2 && w.updateState != 3) return;
        try {
            boolean running = L2ProcessLauncher.isRunning();
            SwingUtilities.invokeLater(() -> {
                if (running && w.updateState == 2) {
                    w.updateState = 3;
                } else if (!running && w.updateState == 3) {
                    w.updateState = 0;
                    if (w.server != null) ServerListManager.getInstance().decrementOnline(w.server.id);
                }
            });
        } catch (Exception e) {
            System.out.println("[Launcher] Game check failed: " + e.getMessage());
        }
    }

    private void update() {
        LauncherWindow w = window;
        StreamInfo server = w.server;
        if (w.updateState == 1 || w.updateState == 2) return;
        if (server == null || !server.hasPatchLink()) {
            // checkForUpdate says why there is nothing to update
            checkForUpdate();
        } else {
            w.updateState = 1;
            new GameUpdater(w).startUpdate(server.patchLink, server.id, server.chronicle);
        }
    }

    /**
     * A server with a patch link needs its update unless it is the one GameUpdater patched last.
     */
    private void checkForUpdate() {
        LauncherWindow w = window;
        StreamInfo server = w.server;
        if (server == null) {
            w.notice("Choose a server first.");
            return;
        }
        String lastPatched = null;
        try {
            lastPatched = Files.readString(new File(GameUpdater.getAppDir(), "last_patched.txt").toPath()).trim().split("\\|", 2)[0];
        } catch (IOException e) {
            // nothing patched yet
        }
        w.updateAvailable = server.hasPatchLink() && !server.id.equals(lastPatched);
        w.updateVisible = w.updateAvailable;
        w.statusLabel.setText(!server.hasPatchLink() ? server.name + " has no patch: nothing to update."
                : w.updateAvailable ? "An update is ready for " + server.name + "." : server.name + " is up to date.");
        w.repaint();
    }

    private void vote() {
        LauncherWindow w = window;
        StreamInfo server = w.server;
        if (server == null) {
            w.notice("Choose a server to vote for.");
            return;
        }
        if (w.voteAnimating || w.cooldown > 0) return;
        w.voteAnimating = true;
        background.execute(() -> {
            int votes = ServerListManager.getInstance().vote(server.id);
            SwingUtilities.invokeLater(() -> {
                w.voteAnimating = false;
                if (votes < 0) {
                    w.notice("Your vote was not counted. Try again later.");
                    return;
                }
                server.votes = votes;
                w.showVotes();
                w.cooldown = VOTE_COOLDOWN;
            });
        });
    }

    private void openServerBrowser() {
        ServerBrowser browser = new ServerBrowser(this, "top");
        browser.selectionListener = window::choose;
        browser.setSize(1000, 680);
        browser.setLocationRelativeTo(this);
        browser.setVisible(true);
    }

    private void openStreamDialog() {
        boolean confirmed = StreamPlatformDialog.showStreamDialog(this);
        window.refreshAccounts();
        if (confirmed) window.statusLabel.setText("Streaming to " + StreamPlatforms.getSelected() + ".");
    }

    private static void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            System.out.println("[Launcher] Cannot open " + url + ": " + e.getMessage());
        }
    }

    // ── Settings (hsapp/launcher.properties) ───────────────

    private static File settingsFile() {
        return new File(GameUpdater.getAppDir(), "launcher.properties");
    }

    private static Properties settings() {
        Properties settings = new Properties();
        try (Reader in = new FileReader(settingsFile())) {
            settings.load(in);
        } catch (IOException e) {
            // nothing saved yet
        }
        return settings;
    }

    static String setting(String key) {
        return settings().getProperty(key);
    }

    /**
     * Saves one setting; null removes it.
     */
    static void saveSetting(String key, String value) {
        Properties settings = settings();
        if (value == null) settings.remove(key);
        else settings.setProperty(key, value);
        try (Writer out = new FileWriter(settingsFile())) {
            settings.store(out, "launcher settings");
        } catch (IOException e) {
            System.out.println("[Launcher] Cannot save settings: " + e.getMessage());
        }
    }
}
