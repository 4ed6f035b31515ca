/*
 * Serves a server list and a vote endpoint for tests, keeping each server as a JSON string in the
 * API's field names. The constructor points the list URL and key system properties at this
 * instance, so the one built last is the one the launcher reads. page and vote both refuse
 * requests without the bearer key; page slices servers by perPage, and vote rewrites one server's
 * votes in place.
 */
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * A server-list API for tests: servers in the API's own field names, served in pages, with votes.
 */
final class Servers {

    static final String KEY = "test-list-key";
    final List<String> servers = new CopyOnWriteArrayList<>();
    final Ui.Http http;
    final int perPage;
    /** false pages by total and per_page instead of last_page. */
    volatile boolean lastPage = true;

    /** Serves the list at /api/getServers, perPage a page, and votes at /api/vote. */
    Servers(int perPage) throws IOException {
        this.perPage = perPage;
        http = new Ui.Http().on("/api/getServers", this::page).on("/api/vote", this::vote);
        System.setProperty("serverlist.url", http.base + "/api/getServers");
        System.setProperty("serverlist.token", KEY);
    }

    static String server(int id, String name, String status, String patch, int votes, int players, String created,
            String opens, String chronicle, String socials) {
        // Every server reports 3 online players, the app online flag and one Exp rate; socials is
        // pasted in as the body of social_links, and the token is patch-token plus the id.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"status\":\"" + status + "\",\"patch_link\":"
                + (patch == null ? "null" : "\"" + patch + "\"") + ",\"votes\":" + votes + ",\"online_players_count\":3"
                + ",\"players_count\":" + players + ",\"hs_app_online\":1,\"created_at\":\"" + created + "\""
                + (opens == null ? "" : ",\"online_from\":\"" + opens + "\"")
                + ",\"chronicle\":{\"title\":\"" + chronicle + "\",\"bg_color\":\"#c84a1e\"}"
                + ",\"rates_attributes\":[{\"title\":\"Exp\",\"value\":\"10\"}]"
                + ",\"social_links\":{" + socials + "},\"api_token\":\"patch-token-" + id + "\"}";
    }

    private static boolean refused(HttpExchange exchange) throws IOException {
        // Requests need "Bearer " plus KEY; anything else gets 401 and the caller returns.
        if (("Bearer " + KEY).equals(exchange.getRequestHeaders().getFirst("Authorization"))) return false;
        Ui.Http.reply(exchange, 401, "{}");
        return true;
    }

    private void page(HttpExchange exchange, String body) throws IOException {
        if (refused(exchange)) return;
        // Takes the digits after page= anywhere in the query, e.g. page=2 gives 2.
        int page = Integer.parseInt(exchange.getRequestURI().getQuery().replaceAll(".*page=(\\d+).*", "$1"));
        Ui.Http.reply(exchange, 200, pageBody(page));
    }

    String pageBody(int page) {
        // Ceiling of size over perPage, at least 1: 8 servers at 3 a page give 3, and an empty
        // list still has one empty page.
        int last = Math.max(1, (servers.size() + perPage - 1) / perPage);
        StringBuilder data = new StringBuilder();
        // Page p covers indices (p-1)*perPage up to p*perPage, clipped to the list: page 3 of 8
        // servers at 3 a page holds indices 6 and 7.
        for (int i = (page - 1) * perPage; i < Math.min(servers.size(), page * perPage); i++) {
            data.append(data.length() == 0 ? "" : ",").append(servers.get(i));
        }
        return "{\"data\":[" + data + "],\"current_page\":" + page
                + (lastPage ? ",\"last_page\":" + last : ",\"total\":" + servers.size() + ",\"per_page\":" + perPage) + "}";
    }

    private void vote(HttpExchange exchange, String body) throws IOException {
        if (refused(exchange)) return;
        String id = exchange.getRequestURI().getQuery().replace("id=", "");
        for (int i = 0; i < servers.size(); i++) {
            // The comma after the id keeps id=1 from matching a server whose id is 10.
            if (servers.get(i).startsWith("{\"id\":" + id + ",")) {
                Matcher m = Pattern.compile("\"votes\":(\\d+)").matcher(servers.get(i));
                m.find();
                int votes = Integer.parseInt(m.group(1)) + 1;
                // Only the first votes field is rewritten, so the next page served shows the new
                // total.
                servers.set(i, m.replaceFirst("\"votes\":" + votes));
                Ui.Http.reply(exchange, 200, "{\"votes\":" + votes + "}");
                return;
            }
        }
        // An unknown id gets 404, which the launcher shows as a vote not counted.
        Ui.Http.reply(exchange, 404, "{}");
    }
}
