/*
 * Loads a local three-per-page list through ServerListManager and checks the four lists it reports
 * after a full load. A listener registered once keeps only reports that carry a most-played list,
 * and load() clears it, starts a load and returns the server names of each list. The tests cover
 * the category rules, keeping earlier servers when a load reads none, and deriving the page count
 * from total and per_page.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The category rules of rebuildCategories and the paging of a full load, against a local list.
 */
class ServerListManagerTest {

    static Servers list;
    static final AtomicReference<List<List<StreamInfo>>> lastFull = new AtomicReference<>();

    @BeforeAll
    static void serve() throws Exception {
        list = new Servers(3);
        ServerListManager.getInstance().listeners.add((top, newOnes, upcoming, mostPlayed) -> {
            // Only reports carrying a most-played list are kept as full loads.
            if (mostPlayed != null) lastFull.set(List.of(top, newOnes, upcoming, mostPlayed));
        });
    }

    private static List<List<String>> load() {
        lastFull.set(null);
        ServerListManager.getInstance().loadAllPages(false);
        Ui.waitFor("a full load", () -> lastFull.get() != null);
        return lastFull.get().stream().map(l -> l.stream().map(s -> s.name).collect(Collectors.toList())).collect(Collectors.toList());
    }

    @Test
    void categoriesFollowTheirRules() {
        list.servers.clear();
        list.http.requests.clear();
        list.servers.add(Servers.server(1, "TopOld", "live", "p", 50, 10, "2026-01-01", null, "Interlude", ""));
        // Status LIVE in capitals still counts as live.
        list.servers.add(Servers.server(2, "TopNew", "LIVE", "p", 80, 30, "2026-06-01", null, "Interlude", ""));
        list.servers.add(Servers.server(3, "FewVotes", "live", "p", 2, 90, "2026-07-01", null, "Interlude", ""));
        list.servers.add(Servers.server(4, "NoPatch", "live", null, 99, 30, "2026-08-01", null, "Interlude", ""));
        list.servers.add(Servers.server(5, "Later", "upcoming", "p", 9, 0, "2026-09-01", "2027-03-01", "Interlude", ""));
        list.servers.add(Servers.server(6, "Sooner", "soon", "p", 3, 0, "2026-09-01", "2027-01-01", "Interlude", ""));
        list.servers.add(Servers.server(7, "Offline", "offline", "p", 5, 0, "2026-09-01", null, "Interlude", ""));
        list.servers.add(Servers.server(8, "UpcomingFew", "upcoming", "p", 2, 0, "2026-09-01", "2026-12-30", "Interlude", ""));

        List<List<String>> c = load();
        // FewVotes has only 2 votes and NoPatch no patch link, so neither is top; TopNew's 80
        // votes put it before TopOld's 50.
        assertEquals(List.of("TopNew", "TopOld"), c.get(0), "top: live, patch link, 3+ votes, most votes first");
        assertEquals(List.of("TopNew", "TopOld"), c.get(1), "new: the top servers, newest first");
        // Offline has no opening date and comes first, then Sooner before Later by date;
        // UpcomingFew has only 2 votes.
        assertEquals(List.of("Offline", "Sooner", "Later"), c.get(2), "upcoming: not live, patch link, 3+ votes, undated then soonest");
        // FewVotes has the most players, 90; NoPatch and TopNew tie at 30, and NoPatch's 99 votes
        // put it ahead.
        assertEquals(List.of("FewVotes", "NoPatch", "TopNew", "TopOld"), c.get(3), "most played: live with players, most first, then votes");
        // Eight servers at three a page make three page requests.
        assertEquals(3, list.http.count("GET /api/getServers?page="), "last_page 3 gives three pages");
    }

    @Test
    void aLoadThatReadsNoServerKeepsTheServersLoadedBefore() throws Exception {
        list.servers.clear();
        list.servers.add(Servers.server(1, "Aurora", "live", "p", 128, 40, "2026-09-14", null, "Interlude", ""));
        load();
        list.servers.clear();
        list.http.requests.clear();
        lastFull.set(null);
        ServerListManager.getInstance().loadAllPages(false);
        // The empty first page is fetched, yet after a pause no full report has arrived and server
        // 1 is still known.
        Ui.waitFor("the empty page", () -> list.http.count("GET /api/getServers?page=1") == 1);
        Thread.sleep(300);
        assertNull(lastFull.get(), "no empty lists sent");
        assertEquals("Aurora", ServerListManager.getInstance().getServer("1").name);
    }

    @Test
    void withoutLastPageThePagesComeFromTotalAndPerPage() {
        list.servers.clear();
        for (int i = 1; i <= 7; i++) list.servers.add(Servers.server(i, "S" + i, "live", "p", 10 + i, 1, "2026-01-0" + i, null, "Classic", ""));
        // Pages now come as total and per_page: 7 servers at 3 a page round up to 3 pages,
        // requested in order.
        list.lastPage = false;
        list.http.requests.clear();
        try {
            List<List<String>> c = load();
            assertEquals(7, c.get(0).size());
            assertEquals(List.of("GET /api/getServers?page=1", "GET /api/getServers?page=2", "GET /api/getServers?page=3"), list.http.requests);
        } finally {
            // Restored even on failure, since list is shared by the class's tests.
            list.lastPage = true;
        }
    }
}
