/*
 * Runs the launcher against a local list of three servers on one page: two live ones, one of them
 * with social links, and one upcoming. The first test opens the browser from the window, filters
 * and switches categories, picks a server and checks what the window shows, then restarts the
 * launcher to see the choice kept. The second checks that voting needs a server known to the list
 * and counts only once while the cooldown runs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Choosing a server from the window's browser, and voting for it.
 */
class ServerChoiceTest {

    static Servers list;

    @BeforeAll
    static void serve() throws Exception {
        Ui.noServers();
        // Ten per page, so all three servers come in a single page.
        list = new Servers(10);
        list.servers.add(Servers.server(1, "Aurora", "live", "http://127.0.0.1:9/1.zip", 128, 40, "2026-09-14", null, "Interlude",
                "\"discord\":\"https://discord.example/aurora\",\"x\":\"https://x.example/aurora\""));
        list.servers.add(Servers.server(2, "Giran", "live", "http://127.0.0.1:9/2.zip", 87, 20, "2026-10-02", null, "Classic", ""));
        list.servers.add(Servers.server(3, "Dion", "upcoming", "http://127.0.0.1:9/3.zip", 45, 0, "2026-12-01", "2027-01-09", "Interlude", ""));
    }

    private static List<String> rows(ServerBrowser browser) {
        return Ui.all(browser, ServerRow.class, r -> true).stream().map(r -> r.info.name).collect(Collectors.toList());
    }

    @Test
    void theBrowserOpensFromTheWindowAndThePickedServerIsChosenAgainAfterARestart() throws Exception {
        Ui.newHome();
        ApiConfig frame = Ui.openLauncher();
        LauncherWindow w = frame.window;
        Ui.waitFor("the list", () -> ServerListManager.getInstance().getServer("3") != null);
        // The count before the browser opens, which it must return to once the browser is closed.
        int listening = ServerListManager.getInstance().listeners.size();

        Ui.onEdt(() -> Ui.find(w, GoldButton.class, b -> b.getText().equals("Servers")).doClick());
        ServerBrowser browser = Ui.onEdt(() -> Ui.window(ServerBrowser.class, b -> true));
        // The default category lists only the live servers; Dion is upcoming.
        Ui.waitFor("the rows", () -> rows(browser).equals(List.of("Aurora", "Giran")));
        Ui.onEdt(() -> Ui.find(browser, FilterButton.class, b -> b.getText().equals("Classic")).doClick());
        assertEquals(List.of("Giran"), Ui.onEdt(() -> rows(browser)));
        Ui.onEdt(() -> Ui.find(browser, JButton.class, b -> b.getText().equals("Upcoming")).doClick());
        // Upcoming holds only Dion, an Interlude server, so the Classic filter would leave nothing
        // and the list falls back to All.
        assertEquals(List.of("Dion"), Ui.onEdt(() -> rows(browser)), "a chronicle the category lacks falls back to All");
        Ui.onEdt(() -> Ui.find(browser, JButton.class, b -> b.getText().equals("All L2 Servers")).doClick());
        // Both live servers count as new and Dion as upcoming.
        assertTrue(w.statsLabel.getText().startsWith("2 servers · 2 new · 1 upcoming"), w.statsLabel.getText());

        Ui.onEdt(() -> Ui.click(Ui.find(browser, ServerRow.class, r -> r.info.name.equals("Aurora"))));
        // Choosing Aurora shows its name with its chronicle, its 128 votes, its social links in
        // the order given, and sets its patch token.
        assertEquals("Aurora (Interlude)", w.serverLink.text);
        assertEquals(128, w.totalVotes);
        assertEquals("128", w.totalVotesLabel.getText());
        assertEquals(List.of("Discord https://discord.example/aurora", "X https://x.example/aurora"),
                w.links.stream().map(l -> l.text + " " + l.url).collect(Collectors.toList()));
        assertEquals("patch-token-1", ApiConfig.apiToken);
        assertTrue(browser.isShowing(), "the browser stays open");

        Ui.onEdt(() -> Ui.find(browser, JButton.class, b -> b.getUI() instanceof CloseButtonUI).doClick());
        // Closing removes the browser's listener and stops the glow animation, whose phase no
        // longer changes over 200 ms.
        Ui.waitFor("the browser to stop listening", () -> ServerListManager.getInstance().listeners.size() == listening);
        float glow = Ui.onEdt(() -> ServerBrowser.glowPhase);
        Thread.sleep(200);
        assertEquals(glow, Ui.onEdt(() -> ServerBrowser.glowPhase), "its animation stopped");
        Ui.onEdt(() -> Ui.press(w, w.serverLink));
        // A second browser, not the closed one, opens from the chosen server's link.
        assertTrue(Ui.onEdt(() -> Ui.window(ServerBrowser.class, b -> b != browser) != null), "the chosen server's link opens the browser");

        Ui.onEdt(() -> frame.dispose());
        ApiConfig restarted = Ui.openLauncher();
        // After dispose and a new launcher on the same home, the chosen server id 1 comes back.
        Ui.waitFor("the kept server", () -> restarted.window.server != null);
        assertEquals("1", restarted.window.server.id);
    }

    @Test
    void voteNeedsAServerThenCountsOnceAndShowsVoted() throws Exception {
        Ui.newHome();
        LauncherWindow w = Ui.openLauncher().window;
        Ui.waitFor("the list", () -> ServerListManager.getInstance().getServer("2") != null);
        VoteButton vote = Ui.onEdt(() -> Ui.find(w, VoteButton.class, b -> true));

        Ui.onEdt(() -> Ui.click(vote));
        // With no server chosen the vote only shows a notice and sends no request.
        Ui.waitFor("the notice", () -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "Choose a server to vote for.")) != null);
        assertEquals(0, list.http.count("POST /api/vote"));

        // Server 99 is not in the list, so the vote endpoint answers 404: the vote is refused and
        // no cooldown starts.
        Ui.onEdt(() -> w.choose(new StreamInfo("99", "Gone")));
        Ui.onEdt(() -> Ui.click(vote));
        Ui.waitFor("the refused vote", () -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "Your vote was not counted.")) != null);
        assertEquals(0, w.cooldown);

        Ui.onEdt(() -> w.choose(ServerListManager.getInstance().getServer("2")));
        int before = w.totalVotes;
        Ui.onEdt(() -> Ui.click(vote));
        // Server 2 starts at 87 votes; a counted vote raises the total by one and starts the
        // cooldown.
        Ui.waitFor("the counted vote", () -> w.totalVotes == before + 1 && !w.voteAnimating);
        assertEquals(String.valueOf(before + 1), w.totalVotesLabel.getText());
        assertTrue(w.cooldown > 0, "Voted");
        // A further click during the cooldown and a press on the vote link make no more requests,
        // as the single counted POST shows.
        Ui.onEdt(() -> Ui.click(vote));
        Ui.press(w, w.voteLink);
        Thread.sleep(300);
        assertEquals(1, list.http.count("POST /api/vote?id=2"), "one vote counted, the others ignored");
    }
}
