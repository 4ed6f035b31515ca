/*
 * Checks that the server browser shows the first page of a paged load before the second page
 * arrives. A local list with one server per page holds its page-2 response on a latch, so the
 * browser can be inspected mid-load. The stats reporter records the most-played count it is given,
 * and the finally block releases the latch so the load can finish and both rows appear.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The first page of a load reaches the browser before the rest, with no most-played list.
 */
class FirstPageTest {

    @Test
    void theFirstPageShowsWhileTheRestIsLoading() throws Exception {
        Servers list = new Servers(1);
        list.servers.add(Servers.server(1, "Aurora", "live", "p", 128, 40, "2026-09-14", null, "Interlude", ""));
        list.servers.add(Servers.server(2, "Giran", "live", "p", 87, 20, "2026-10-02", null, "Classic", ""));
        CountDownLatch secondPage = new CountDownLatch(1);
        Ui.Http slow = new Ui.Http().on("/api/getServers", (exchange, body) -> {
            if (exchange.getRequestURI().getQuery().equals("page=2")) {
                try {
                    // Blocks the page-2 request until the test has checked the first page.
                    secondPage.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            Ui.Http.reply(exchange, 200, list.pageBody(exchange.getRequestURI().getQuery().equals("page=2") ? 2 : 1));
        });
        System.setProperty("serverlist.url", slow.base + "/api/getServers");
        // Starts at -2 so the -1 expected below can only come from a report.
        AtomicInteger mostPlayedCount = new AtomicInteger(-2);
        ApiConfig.statsReporter = (all, newOnes, upcoming, mostPlayed) -> mostPlayedCount.set(mostPlayed);

        ServerBrowser browser = Ui.onEdt(() -> {
            ServerBrowser b = new ServerBrowser(null, "top");
            b.setSize(1000, 680);
            b.setVisible(true);
            return b;
        });
        try {
            Ui.waitFor("the first page", () -> !Ui.all(browser, ServerRow.class, r -> true).isEmpty());
            assertEquals(List.of("Aurora"), Ui.onEdt(() -> Ui.all(browser, ServerRow.class, r -> true).stream()
                    .map(r -> r.info.name).collect(Collectors.toList())));
            assertEquals(-1, mostPlayedCount.get(), "no most-played list yet");
            // The count label already reads 2 servers while only one row is listed.
            Ui.onEdt(() -> Ui.find(browser, JLabel.class, l -> l.getText().equals("2 servers")));
        } finally {
            // Released even when an assertion fails, so the blocked request thread can finish.
            secondPage.countDown();
        }
        Ui.waitFor("the whole list", () -> Ui.all(browser, ServerRow.class, r -> true).size() == 2);
    }
}
