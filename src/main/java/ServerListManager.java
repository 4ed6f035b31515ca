/*
 * Keeps an in-memory catalogue of game servers fetched page by page from an HTTP list API and
 * gives Swing listeners four sorted views of it: top, new, upcoming and most played. A load runs
 * on its own thread, and an atomic flag lets only one run at a time. It collects every page into a
 * local map, publishes an early view after page 1, then swaps the map wholesale and rebuilds the
 * categories. subscribe sends the caller the current snapshot and starts a load when the data is
 * older than five minutes or empty, while schedulePeriodicRefresh repeats loads on a timer. The
 * instance lock guards the category lists and the id map has its own lock, and listeners always
 * receive copies, delivered on the Swing event thread; server JSON is read by a small scanner that
 * finds keys by text search.
 */
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Общий источник данных для списка серверов L2.
 * Загружает серверы из API и уведомляет подписчиков
 * через ServerListListener.onServersUpdated().
 */
public final class ServerListManager {

    // ── Интерфейс слушателя ──────────────────────────────────────────────── //

    public interface ServerListListener {
        /**
         * Вызывается при каждом обновлении данных.
         * @param topList    топ серверов (онлайн, не менее 3 голосов)
         * @param newList    те же серверы, отсортированные по дате создания
         * @param upcomingList серверы не онлайн, не менее 3 голосов, по дате открытия
         * @param mostPlayedList онлайн-серверы по убыванию players_count (может быть null)
         */
        void onServersUpdated(List<StreamInfo> topList, List<StreamInfo> newList,
                              List<StreamInfo> upcomingList, List<StreamInfo> mostPlayedList);
    }

    /**
     * Age after which subscribe treats the data as stale: 300000 ms is five minutes, measured
     * against lastLoadTime.
     */
    private static final long STALE_MS = 300000L;
    /**
     * Delay before the first periodic refresh and between later ones, also 300000 ms; the log line
     * in schedulePeriodicRefresh divides it by 60000 and prints 5.
     */
    private static final long REFRESH_MS = 300000L;
    /**
     * Read once when the class initialises, from the serverlist.url system property or else the
     * built-in address; page requests append ?page=N and vote cuts this string at its last slash,
     * so a value with its own query string would gain a second question mark.
     */
    private static final String BASE_URL = System.getProperty("serverlist.url", "https://serverlist.example/api/getServers");

    // ── Синглтон ─────────────────────────────────────────────────────────── //

    private static ServerListManager instance;

    /**
     * Creates the single instance on first use; synchronized so two threads calling it first at
     * the same moment still share one manager.
     */
    public static synchronized ServerListManager getInstance() {
        if (instance == null) instance = new ServerListManager();
        return instance;
    }

    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private ServerListManager() {}

    // ── Состояние (только в памяти, ничего не пишется на диск) ───────────── //

    /** Все серверы (полная база) */
    private final Map<String, StreamInfo> serversById = new LinkedHashMap<>();
    /** Топ серверы */
    private List<StreamInfo> topServers    = new ArrayList<>();
    /** Новые серверы */
    private List<StreamInfo> newServers    = new ArrayList<>();
    /** Скоро анонс-сервера */
    private List<StreamInfo> upcomingServers = new ArrayList<>();
    /** Самые играемые серверы */
    private List<StreamInfo> mostPlayedServers = new ArrayList<>();

    /**
     * Zero until the first load that read at least one server completes; at zero subscribe sees a
     * huge age and always loads, and notifyListener sends null for most played. Volatile because
     * the load thread writes it and callers' threads read it.
     */
    private volatile long    lastLoadTime   = 0;
    /**
     * True while a load thread is running; claimed by compareAndSet in loadAllPages and cleared in
     * its finally block, so at most one load runs at a time.
     */
    private final AtomicBoolean loading     = new AtomicBoolean(false);

    // ── Подписчики ───────────────────────────────────────────────────────── //

    final List<ServerListListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Created on the first schedulePeriodicRefresh call; later calls leave it alone unless it has
     * been shut down.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Отправляет слушателю текущее состояние (в listeners он не добавляется).
     * - Если данных нет или они старые (> 5 мин): стартует загрузку, уведомит всех из listeners.
     */
    public void subscribe(ServerListListener l) {
        // A null listener gets no snapshot, but the staleness check below still runs and may start
        // a load.
        if (l != null) {
            // Before any load has finished this delivers three empty lists and null for most
            // played.
            notifyListener(l);            // сразу отправляем текущее состояние
        }
        // Example: loaded at t=1000000 and subscribed at t=1200000 gives an age of 200000, not
        // over 300000, so no request is made; at t=1400000 the age is 400000 and a load starts.
        boolean needLoad = (System.currentTimeMillis() - lastLoadTime > STALE_MS) || serversById.isEmpty();
        // loadAllPages returns at once while a load is running, so repeated subscribes start no
        // second load; the fresh data reaches this subscriber only if it is also registered in
        // listeners, because this method does not add it.
        if (needLoad) loadAllPages(false);
        // Если данные свежие — никаких запросов на сервер
    }

    /**
     * Получить StreamInfo по id (из полной базы последней загрузки).
     */
    public StreamInfo getServer(String id) {
        // A null id returns null without taking the lock.
        if (id == null) return null;
        // Locked on the map because loadAllPages clears and refills it on another thread.
        synchronized (serversById) { return serversById.get(id); }
    }

    /**
     * Поднять онлайн сервера (игрок подключился).
     * Увеличивает onlinePlayers на +1 и уведомляет всех подписчиков.
     */
    public void incrementOnline(String id) {
        // Null ids and ids absent from the current map are ignored and no one is notified.
        if (id == null) return;
        StreamInfo server = getServer(id);
        if (server == null) return;

        // The StreamInfo is changed in place and categories are not rebuilt. Listeners receive
        // shallow copies holding the same objects, so they see the new value but the list order
        // does not change. The next full load sets onlinePlayers again from online_players_count.
        server.onlinePlayers++;
        System.out.println("[SDM] +1 online for #" + id + " → " + server.onlinePlayers);
        // Unlike notifyListener, this passes a non-null most-played list even when lastLoadTime is
        // still zero.
        notifyListeners();
    }

    /**
     * Опустить онлайн сервера (игрок отключился).
     * Уменьшает onlinePlayers на -1 (не ниже 0) и уведомляет всех подписчиков.
     */
    public void decrementOnline(String id) {
        // Same guard as incrementOnline: null or unknown ids do nothing.
        if (id == null) return;
        StreamInfo server = getServer(id);
        if (server == null) return;

        // Clamped so a disconnect counted at zero stays at zero: 0 gives max(0, -1) = 0, while 5
        // becomes 4.
        server.onlinePlayers = Math.max(0, server.onlinePlayers - 1);
        System.out.println("[SDM] -1 online for #" + id + " → " + server.onlinePlayers);
        notifyListeners();
    }

    /**
     * Sends one vote for the server to the list API, beside getServers and with the same key, and
     * returns the server's new vote count, or -1 when the vote was not counted.
     */
    int vote(String id) {
        // Any failure, from a malformed URI to an I/O error or an unparsable count, ends in the
        // catch and returns -1.
        try {
            // The endpoint is the base URL cut at its last slash: a base ending in /api/getServers
            // becomes /api/vote?id=7 for id 7, with the id appended as given.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(BASE_URL.substring(0, BASE_URL.lastIndexOf('/')) + "/vote?id=" + id))
                    .header("Authorization", "Bearer " + ApiConfig.API_TOKEN)
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            // Sent synchronously, so the calling thread blocks until the API answers.
            HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
            // Only a 200 response is read; the count is the first votes key found anywhere in the
            // body, returned as text.
            String votes = resp.statusCode() == 200 ? extractJsonString(resp.body(), "votes") : null;
            System.out.println("[SDM] Vote for #" + id + " (HTTP " + resp.statusCode() + ") → " + votes);
            // A body with no votes value gives null and so -1; a non-numeric value throws
            // NumberFormatException, which the catch also turns into -1.
            return votes == null ? -1 : Integer.parseInt(votes);
        } catch (Exception ex) {
            System.out.println("[SDM] Vote error: " + ex.getMessage());
            return -1;
        }
    }

    // ── Загрузка всех страниц (автопагинация) ─────────────────────────────── //

    void loadAllPages(boolean forceSingleFrame) {
        // With false, a running load makes this return at once; with true this quick check is
        // skipped, but the compareAndSet below still refuses to start a second load while one
        // runs.
        if (!forceSingleFrame && loading.get()) return;
        // Atomic claim of the flag, so two callers that both pass the first check cannot both
        // start a thread; the finally block releases it.
        if (!loading.compareAndSet(false, true)) return;

        // The whole fetch runs on a fresh thread, so this method returns immediately and results
        // arrive only through listeners.
        new Thread(() -> {
            System.out.println("[SDM] Starting full load from " + BASE_URL);
            try {
                // One client serves every page of this load, following ordinary redirects and
                // giving up on a connection attempt after 15 seconds.
                HttpClient client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(Duration.ofSeconds(15))
                        .build();

                // Pages collect here rather than in serversById, so readers keep the previous full
                // list until the load ends; keyed by id, a server repeated on a later page
                // replaces the earlier object but keeps its first position.
                Map<String, StreamInfo> accumulated = new LinkedHashMap<>();
                int page       = 1;
                // Starts at 1 so the loop runs at least once; page 1 replaces it with the count
                // read from its body.
                int totalPages = 1;

                while (page <= totalPages) {
                    // Example: page 3 requests BASE_URL followed by ?page=3.
                    String url = BASE_URL + "?page=" + page;
                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create(url))
                            .header("Content-Type", "application/json")
                            .header("Authorization", "Bearer " + ApiConfig.API_TOKEN)
                            .GET()
                            .build();

                    HttpResponse<String> resp =
                            client.send(req, HttpResponse.BodyHandlers.ofString());

                    // Any non-200 status ends the loop with the pages read so far; after page 1
                    // that partial set still replaces the whole map below, while a failure on page
                    // 1 leaves accumulated empty and the old data in place.
                    if (resp.statusCode() != 200) {
                        System.out.println("[SDM] Non-200 on page " + page + " (HTTP " + resp.statusCode() + "), stopping.");
                        break;
                    }

                    String body = resp.body();

                    if (page == 1) {
                        // Only page 1 sets the page count; later pages cannot lengthen or shorten
                        // the loop.
                        totalPages = parseTotalPages(body);
                        // The server estimate multiplies by 10 whatever per_page says, so it is
                        // only a log hint.
                        System.out.println("[SDM] Total pages: " + totalPages
                                + " (\u2248" + (totalPages * 10) + " servers)");

                        // Отладка: первые 3000 символов страницы 1 (api_token скрыт)
                        String logBody = body.replaceAll("(\"api_token\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
                        // api_token values are masked by the regular expression above before
                        // logging, and the text is cut at 3000 characters.
                        System.out.println("[SDM-DEBUG] Page1 raw (first 3000): "
                                + logBody.substring(0, Math.min(logBody.length(), 3000)));
                    }

                    // Пробуем разные контейнеры для массива серверов
                    List<StreamInfo> pageServers = new ArrayList<>();
                    // Three layouts are tried in turn: an array under a data key, a body that is
                    // itself an array, then an array under a servers key; the first that yields
                    // any object is used.
                    List<String> rawServers = extractJsonArray(body, "data");
                    // A bare array body is scanned from its first opening bracket.
                    if (rawServers.isEmpty() && body.trim().startsWith("["))
                        rawServers = extractJsonObjects(body,
                                body == null ? 0 : body.indexOf('['));
                    if (rawServers.isEmpty())
                        rawServers = extractJsonArray(body, "servers");
                    // Objects without an id or name, or whose parsing throws, come back null and
                    // are dropped.
                    for (String objJson : rawServers) {
                        StreamInfo parsed = parseServer(objJson);
                        if (parsed != null) pageServers.add(parsed);
                    }

                    System.out.println("[SDM] Page " + page + "/" + totalPages
                            + ": " + pageServers.size() + " servers");

                    // parseServer already rejects a missing id, so this check only repeats that
                    // rule.
                    for (StreamInfo s : pageServers)
                        if (s.id != null) accumulated.put(s.id, s);

                    // After the first page an early view is published so the UI fills before the
                    // remaining pages arrive; a page 1 with no servers publishes nothing here.
                    if (page == 1 && !pageServers.isEmpty()) {
                        // This merges page 1 into the existing map without clearing it, so servers
                        // from the previous load stay visible until the final swap.
                        synchronized (serversById) { serversById.putAll(accumulated); }
                        // Fills all four category fields, most played included, from the merged
                        // map.
                        rebuildCategories();
                        ArrayList<StreamInfo> tc, nc, uc;
                        // Copies are taken under the lock rebuildCategories uses for its swap, so
                        // the three views come from one rebuild.
                        synchronized (this) {
                            tc = new ArrayList<>(topServers);
                            nc = new ArrayList<>(newServers);
                            uc = new ArrayList<>(upcomingServers);
                        }
                        SwingUtilities.invokeLater(() -> {
                            for (ServerListListener l : listeners) {
                                // Most played goes out as null here even though it was just
                                // rebuilt; the notifyListeners call at the end of the load is what
                                // first sends it non-null. Each listener's exception is caught so
                                // the others still run.
                                try { l.onServersUpdated(tc, nc, uc, null); }
                                catch (Exception e) { System.err.println("[SDM] Listener error: " + e.getMessage()); }
                            }
                        });
                    }

                    page++;
                }

                System.out.println("[SDM] Loaded " + accumulated.size() + " total servers");
                // A load that read no server (the first page refused or unreadable) keeps the old
                // data, as an exception does, and leaves the next subscribe free to retry.
                if (accumulated.isEmpty()) return;
                // Clear and refill happen inside one lock, so getServer sees either the old map or
                // the complete new one; servers missing from this load disappear.
                synchronized (serversById) {
                    serversById.clear();
                    serversById.putAll(accumulated);
                }

                // Stamped only after a load that read servers, so an empty or failed load keeps
                // the old timestamp and the next subscribe may retry.
                lastLoadTime = System.currentTimeMillis();
                rebuildCategories();
                // This final notification carries all four lists, most played included.
                notifyListeners();

            } catch (Exception ex) {
                // An exception keeps the old lists and timestamp and discards the pages collected
                // in this run, except page 1 if it was already merged into serversById above.
                System.out.println("[SDM] Load error: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Runs on every exit, the empty-load return included, so a failed load never
                // blocks later ones.
                loading.set(false);
            }
        }, "SDM-LoadAllPages").start();
    }

    
    /**
     * Recomputes the four category lists from a snapshot of serversById and swaps them in under
     * the instance lock; the lists hold the same StreamInfo objects as the map.
     */
    private void rebuildCategories() {
        List<StreamInfo> all;
        // Copying under the map lock lets the sorting below run without holding it.
        synchronized (serversById) { all = new ArrayList<>(serversById.values()); }

        List<StreamInfo> top = new ArrayList<>();
        List<StreamInfo> neu = new ArrayList<>();
        List<StreamInfo> coming = new ArrayList<>();

        for (StreamInfo s : all) {
            boolean hasOnline      = s.isLive();
            boolean hasPatch       = s.hasPatchLink();
            // Exactly 3 votes qualifies; 2 does not.
            boolean hasEnoughVotes = s.votes >= 3;

            // top and new hold the same servers in different orders. upcoming needs the same
            // patch link and 3-vote conditions, but not live. A live server with fewer than 3 votes
            // lands in none of these three lists.
            if (hasOnline && hasPatch && hasEnoughVotes) {
                top.add(s);
                neu.add(s);
            } else if (!hasOnline && hasPatch && hasEnoughVotes) {
                coming.add(s);
            }
        }

        // Most votes first; List.sort is stable, so servers with equal votes keep the map's order.
        top.sort((a, b) -> Integer.compare(b.votes, a.votes));

        // Newest first by plain string comparison of created_at, which matches time order when all
        // dates share one fixed-width format such as ISO 8601; a missing date becomes the empty
        // string and sorts last.
        neu.sort((a, b) -> {
            String da = a.createdAt != null ? a.createdAt : "";
            String db = b.createdAt != null ? b.createdAt : "";
            return db.compareTo(da);
        });

        // Earliest opening first, again by string comparison; a missing openingDate becomes the
        // empty string and so sorts before every real date.
        coming.sort((a, b) -> {
            String da = a.openingDate != null ? a.openingDate : "";
            String db = b.openingDate != null ? b.openingDate : "";
            return da.compareTo(db);
        });

        // Most Played — онлайн-серверы с playersCount (players_count) > 0
        List<StreamInfo> mostPlayed = new ArrayList<>();
        // Drawn from all servers, not from top, so a live server qualifies here without a patch
        // link or 3 votes.
        for (StreamInfo s : all) {
            if (s.isLive() && s.playersCount > 0)
                mostPlayed.add(s);
        }
        // По убыванию playersCount; при равенстве — больше голосов (votes)
        mostPlayed.sort((a, b) -> {
            // Example: 120 players comes before 80, and two servers at 80 are then ordered 15
            // votes before 9.
            int cmp = Integer.compare(b.playersCount, a.playersCount);
            if (cmp != 0) return cmp;
            return Integer.compare(b.votes, a.votes);
        });

        // All four fields are replaced together under this lock, so the snapshot code sees either
        // every old list or every new one.
        synchronized (this) {
            topServers = top;
            newServers = neu;
            upcomingServers = coming;
            mostPlayedServers = mostPlayed;
        }

        System.out.println("[SDM] Categories rebuilt: top=" + top.size()
                + " new=" + neu.size() + " upcoming=" + coming.size()
                + " mostPlayed=" + mostPlayed.size());
    }

  
    /**
     * Not synchronized; a second call finds a live scheduler and returns, so one schedule is kept.
     */
    void schedulePeriodicRefresh() {
        if (scheduler != null && !scheduler.isShutdown()) return;
        // A daemon thread, so the timer alone does not keep the JVM running.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "SDM-Scheduler");
            t.setDaemon(true);
            return t;
        });
        // The first refresh fires one full period after this call, not at once; each tick only
        // starts a load thread, so a long load does not delay the timer, and a tick during a
        // running load is skipped by loadAllPages.
        scheduler.scheduleAtFixedRate(() -> {
            System.out.println("[SDM] Periodic refresh triggered");
            loadAllPages(false);
        }, REFRESH_MS, REFRESH_MS, TimeUnit.MILLISECONDS);
        System.out.println("[SDM] Periodic refresh scheduled every " + (REFRESH_MS / 60000) + " min");
    }

    // ── Парсинг JSON ─────────────────────────────────────────────────────── //

    /**
     * Читает last_page (или total+per_page) из пагинации ответа.
     * Пример: {"total":37,"per_page":10,"last_page":4}
     */
    private static int parseTotalPages(String json) {
        // Приоритет: last_page
        String lps = extractJsonString(json, "last_page");
        // last_page wins when present and numeric, with zero or a negative value raised to 1; a
        // non-numeric value falls through to the total and per_page route.
        if (lps != null) {
            try { return Math.max(1, Integer.parseInt(lps.trim())); }
            catch (NumberFormatException ignored) {}
        }

        // Both keys are taken from their first match anywhere in the body, not only inside a
        // pagination block.
        String totalStr   = extractJsonString(json, "total");
        String perPageStr = extractJsonString(json, "per_page");
        if (totalStr != null && perPageStr != null) {
            try {
                int total   = Integer.parseInt(totalStr.trim());
                int perPage = Integer.parseInt(perPageStr.trim());
                // A per_page of zero or less would divide by zero or flip the sign, so one page is
                // assumed.
                if (perPage <= 0) return 1;
                // Example from the doc comment: total 37 and per_page 10 give ceil(3.7) = 4 pages;
                // total 0 gives 0, raised to 1.
                return Math.max(1, (int) Math.ceil((double) total / perPage));
            } catch (NumberFormatException ignored) {}
        }

        // With no usable pagination fields only page 1 is requested.
        return 1;
    }

    /**
     * Парсит один сервер из JSON-объекта.
     * <p>Ожидаемые поля (snake_case): id, name, status, description, type,
     * platform, login_ip, login_port, game_ip, game_port, can_be_connected_to,
     * website, chronicle_title, online_players_count, players_count,
     * votes, hs_app_online, created_at.
     * Вложенные: chronicle (объект), rates_attributes (массив),
     * social_links (объект).</p>
     */
    private StreamInfo parseServer(String json) {
        try {
            // Each key is read from its first occurrence in text order, which may lie inside a
            // nested object.
            String id             = extractJsonString(json, "id");
            String name           = extractJsonString(json, "name");
            // Both are required and the caller drops a server lacking either; a numeric id comes
            // back as its digit text, so 7 and "7" give the same key.
            if (id == null || name == null) return null;

            StreamInfo s = new StreamInfo(id, name);

            // ── отладка: сервер #1 и пока в базе меньше 2 серверов — первые 1200 символов (api_token скрыт)
            if ("1".equals(id) || serversById.size() < 2) {
                // api_token values are masked and the text is cut at 1200 characters before
                // logging.
                String logJson = json.replaceAll("(\"api_token\"\\s*:\\s*\")[^\"]*\"", "$1***\"");
                System.out.println("[SDM-DEBUG] Server #" + id + " raw (first 1200): " + logJson.substring(0, Math.min(logJson.length(), 1200)));
            }

            // ── status ───────────────────────────────────────────────────────
            s.status         = extractJsonString(json, "status");

            String description    = extractJsonString(json, "description");  
            s.type           = extractJsonString(json, "type");        
            s.platform           = extractJsonString(json, "platform");    

            // loginIp → login_ip
            s.loginIp        = extractJsonString(json, "login_ip");
            String loginPort    = extractJsonString(json, "login_port");
            String gameIp       = extractJsonString(json, "game_ip");
            String gamePort     = extractJsonString(json, "game_port");
            String website      = extractJsonString(json, "website");
            // description, loginPort, gameIp, gamePort, website читаются, но не используются

            // patchLink      → patch_link
            s.patchLink         = extractJsonString(json, "patch_link");

            // apiToken       → api_token
            s.apiToken       = extractJsonString(json, "api_token");   

            // createdAt      → created_at  → время создания (сырое значение)
            String createdAt = extractJsonString(json, "created_at");
            // Only a found value is stored, so whatever the constructor set stays when the key is
            // missing.
            if (createdAt != null) s.createdAt = createdAt;

            // openingDate    → время начала / открытия сервера (для Upcoming)
            //   пробуем несколько вариантов поля; сохраняем сырое значение
            String startDate = extractJsonString(json, "online_from");
            // The first of the five keys that has a value is kept, in the order written; later
            // keys are not read once one matches.
            if (startDate == null) startDate = extractJsonString(json, "open_date");
            if (startDate == null) startDate = extractJsonString(json, "opening_date");
            if (startDate == null) startDate = extractJsonString(json, "grand_opening");
            if (startDate == null) startDate = extractJsonString(json, "start_date");
            if (startDate != null) s.openingDate = startDate;

            // ── онлайн: votes + online_players_count ──────────────────────────
            // votes → votes
            String votesStr = extractJsonString(json, "votes");
            if (votesStr != null) {
                // A non-numeric vote count leaves votes as it was instead of dropping the server;
                // the two counts below follow the same rule.
                try { s.votes = Integer.parseInt(votesStr.trim()); }
                catch (NumberFormatException ignored) {}
            }
            // online_players_count → onlinePlayers
            String opcStr = extractJsonString(json, "online_players_count");
            if (opcStr != null) {
                // This value is what incrementOnline and decrementOnline adjust until the next
                // full load sets it again.
                try { s.onlinePlayers = Integer.parseInt(opcStr.trim()); }
                catch (NumberFormatException ignored) {}
            }
            // players_count → playersCount
            String playersStr = extractJsonString(json, "players_count");
            if (playersStr != null) {
                try { s.playersCount = Integer.parseInt(playersStr.trim()); }
                catch (NumberFormatException ignored) {}
            }
            // hs_app_online → appOnline
            String hsOnline = extractJsonString(json, "hs_app_online");
            // Both spellings are accepted, with the underscore tried first.
            if (hsOnline == null) hsOnline = extractJsonString(json, "hsapp_online");
            if (hsOnline != null) {
                try { s.appOnline = Integer.parseInt(hsOnline.trim()); }
                catch (NumberFormatException ignored) {}
            }

            // ── can_be_connected_to — читается, но не используется ─────────────
            String conn = extractJsonString(json, "can_be_connected_to");

            // ── chronicle → title, bg_color ──────────────────────────────────
            // extractJsonString берёт первое подходящее вхождение ключа.
            String chronicleJson = extractJsonObject(json, "chronicle");
            // title and bg_color are looked up only inside the chronicle object's text, so
            // top-level keys with those names cannot fill these fields.
            if (chronicleJson != null) {
                s.chronicle      = extractJsonString(chronicleJson, "title");     // chronicle.title → chronicle
                s.chronicleColor = extractJsonString(chronicleJson, "bg_color");  // chronicle.bg_color → chronicleColor
            }
            // Used when there is no chronicle object or it has no title.
            if (s.chronicle == null) {
                // запасные варианты, если chronicle объект не найден
                s.chronicle = extractJsonString(json, "chronicle_title");
            }
            if (s.chronicle == null) {
                // When chronicle is an object, extractJsonString skips that occurrence because its
                // value starts with a brace, so only a plain string or number fills the field
                // here.
                s.chronicle = extractJsonString(json, "chronicle");
            }

            // ── рейты ← rates_attributes → [{title, value}] ───────────────────
            //   exp → expRate, sp → spRate, drop → dropRate,
            //   adena → adenaRate, safe enchant → safeEnchant, max enchant → maxEnchant
            for (String rateJson : extractJsonArray(json, "rates_attributes")) {
                String title = extractJsonString(rateJson, "title");
                String value = extractJsonString(rateJson, "value");
                if (title != null && value != null) {
                    // Lowercasing and dropping every non-letter turns titles such as Exp Rate or
                    // Safe-Enchant into exprate and safeenchant; digits vanish too, so Max Enchant
                    // +16 becomes maxenchant.
                    String t = title.toLowerCase().replaceAll("[^a-z]", "");
                    switch (t) {
                        case "exprate":
                        case "exp":
                        case "xp":
                            // Each field keeps the first matching entry, and a later entry with a
                            // synonym title does not overwrite it; titles matching no case are
                            // ignored.
                            if (s.expRate == null) s.expRate = value; break;
                        case "sprate":
                        case "sp":
                            if (s.spRate == null) s.spRate = value; break;
                        case "droprate":
                        case "drop":
                            if (s.dropRate == null) s.dropRate = value; break;
                        case "adenarate":
                        case "adena":
                            if (s.adenaRate == null) s.adenaRate = value; break;
                        case "saveenchant":
                        case "safe":
                        case "safeenchant":
                            if (s.safeEnchant == null) s.safeEnchant = value; break;
                        case "maxenchant":
                        case "max":
                            if (s.maxEnchant == null) s.maxEnchant = value; break;
                    }
                }
            }

            // ── Fallback: рейты на корне сервера, не только в rates_attributes ─
            // Плоские поля вида exp_rate/exp/sp_rate/drop_rate и т.д.
            if (s.expRate == null) {
                // Flat root keys are tried only for rates still null after rates_attributes; each
                // group tries snake_case, then camelCase, then the bare word, and the bare word
                // can match that key anywhere in the object.
                String exp = extractJsonString(json, "exp_rate");
                if (exp == null) exp = extractJsonString(json, "expRate");
                if (exp == null) exp = extractJsonString(json, "exp");
                if (exp != null) s.expRate = exp;
            }
            if (s.spRate == null) {
                String sp = extractJsonString(json, "sp_rate");
                if (sp == null) sp = extractJsonString(json, "spRate");
                if (sp == null) sp = extractJsonString(json, "sp");
                if (sp != null) s.spRate = sp;
            }
            if (s.dropRate == null) {
                String drop = extractJsonString(json, "drop_rate");
                if (drop == null) drop = extractJsonString(json, "dropRate");
                if (drop == null) drop = extractJsonString(json, "drop");
                if (drop != null) s.dropRate = drop;
            }
            if (s.adenaRate == null) {
                String adena = extractJsonString(json, "adena_rate");
                if (adena == null) adena = extractJsonString(json, "adenaRate");
                if (adena == null) adena = extractJsonString(json, "adena");
                if (adena != null) s.adenaRate = adena;
            }
            if (s.safeEnchant == null) {
                String safe = extractJsonString(json, "safe_enchant");
                // Both the safe and save spellings are accepted, in this order.
                if (safe == null) safe = extractJsonString(json, "saveEnchant");
                if (safe == null) safe = extractJsonString(json, "save_enchant");
                if (safe == null) safe = extractJsonString(json, "safeEnchant");
                if (safe != null) s.safeEnchant = safe;
            }
            if (s.maxEnchant == null) {
                String max = extractJsonString(json, "max_enchant");
                if (max == null) max = extractJsonString(json, "maxEnchant");
                if (max == null) max = extractJsonString(json, "max_enchant_weapon");
                if (max != null) s.maxEnchant = max;
            }

            // Ещё один fallback: рейты вложены в объект rates/server_rates.
            String ratesJson = extractJsonObject(json, "rates");
            // A rates object is preferred over server_rates; only one of them is read, and it
            // fills only fields still empty after the two earlier sources.
            if (ratesJson == null) ratesJson = extractJsonObject(json, "server_rates");
            if (ratesJson != null) {
                if (s.expRate == null) {
                    String exp = extractJsonString(ratesJson, "exp");
                    if (exp == null) exp = extractJsonString(ratesJson, "exp_rate");
                    if (exp != null) s.expRate = exp;
                }
                if (s.spRate == null) {
                    String sp = extractJsonString(ratesJson, "sp");
                    if (sp == null) sp = extractJsonString(ratesJson, "sp_rate");
                    if (sp != null) s.spRate = sp;
                }
                if (s.dropRate == null) {
                    String drop = extractJsonString(ratesJson, "drop");
                    if (drop == null) drop = extractJsonString(ratesJson, "drop_rate");
                    if (drop != null) s.dropRate = drop;
                }
                if (s.adenaRate == null) {
                    String adena = extractJsonString(ratesJson, "adena");
                    if (adena == null) adena = extractJsonString(ratesJson, "adena_rate");
                    if (adena != null) s.adenaRate = adena;
                }
                if (s.safeEnchant == null) {
                    String safe = extractJsonString(ratesJson, "safe_enchant");
                    if (safe == null) safe = extractJsonString(ratesJson, "save_enchant");
                    if (safe != null) s.safeEnchant = safe;
                }
                if (s.maxEnchant == null) {
                    String max = extractJsonString(ratesJson, "max_enchant");
                    if (max != null) s.maxEnchant = max;
                }
            }

            // ── social_links → discord / facebook / youtube / instagram / telegram / x
            //    discord/facebook/youtube/instagram/telegram/twitter
            String socialJson = extractJsonObject(json, "social_links");
            // Links come from social_links, else socials, else the server object itself; with the
            // root as source, a same-named key inside any nested object can also match.
            if (socialJson == null) socialJson = extractJsonObject(json, "socials");
            if (socialJson == null) socialJson = json; // плоские поля на корне
            s.discord   = extractJsonString(socialJson, "discord");
            s.facebook  = extractJsonString(socialJson, "facebook");
            s.youtube   = extractJsonString(socialJson, "youtube");
            s.instagram = extractJsonString(socialJson, "instagram");
            s.telegram  = extractJsonString(socialJson, "telegram");
            s.twitter   = extractJsonString(socialJson, "twitter");
            // discord_link and x are read only when the primary keys gave nothing.
            if (s.discord == null)    s.discord = extractJsonString(socialJson, "discord_link");
            if (s.twitter == null)    s.twitter = extractJsonString(socialJson, "x");

            return s;

        } catch (Exception ex) {
            // Any unexpected exception drops just this server; the page continues with the next
            // object.
            System.err.println("[SDM] parseServerObject error: " + ex.getMessage());
            return null;
        }
    }

    // ── Уведомление слушателей ───────────────────────────────────────────── //

    private void notifyListeners() {
        ArrayList<StreamInfo> tc, nc, uc, mc;
        // Copies are taken under the lock so rebuildCategories cannot swap lists mid-copy;
        // delivery then happens later on the Swing event thread.
        synchronized (this) {
            tc = new ArrayList<>(topServers);
            nc = new ArrayList<>(newServers);
            uc = new ArrayList<>(upcomingServers);
            mc = new ArrayList<>(mostPlayedServers);
        }
        SwingUtilities.invokeLater(() -> {
            // Iterating the copy-on-write list sees the listeners registered at that moment, and
            // one listener that throws does not stop the rest.
            for (ServerListListener l : listeners) {
                try { l.onServersUpdated(tc, nc, uc, mc); }
                catch (Exception e) { System.err.println("[SDM] Listener error: " + e.getMessage()); }
            }
        });
    }

    private void notifyListener(ServerListListener l) {
        // Most played is sent only after a completed load; before that this subscriber receives
        // null, as with the early page-1 notification.
        final boolean doMostPlayed = lastLoadTime > 0;
        ArrayList<StreamInfo> tc, nc, uc, mc;
        synchronized (this) {
            tc = new ArrayList<>(topServers);
            nc = new ArrayList<>(newServers);
            uc = new ArrayList<>(upcomingServers);
            mc = doMostPlayed ? new ArrayList<>(mostPlayedServers) : null;
        }
        SwingUtilities.invokeLater(() -> {
            try { l.onServersUpdated(tc, nc, uc, mc); }
            catch (Exception e) { System.err.println("[SDM] fireListener error: " + e.getMessage()); }
        });
    }

    // ── Минимальный JSON-парсер ───────────────────────────────────────────── //

    /** Извлекает значение строкового или примитивного поля JSON по ключу. */
    private static String extractJsonString(String json, String key) {
        if (json == null) return null;
        // The quotes are part of the search, so id does not match inside server_id.
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        while (ki >= 0) {
            int ci = json.indexOf(':', ki + search.length());
            if (ci < 0) break;
            // проверка, что между ключом и ':' только пробелы
            int between = ki + search.length();
            // Only whitespace may separate the quoted text from the colon, otherwise the match was
            // a string value; in {"type":"name","name":"A"} the first "name" is followed by a
            // comma, so the search moves on and returns A.
            boolean ok = false;
            for (int x = between; x <= ci; x++) {
                char c = json.charAt(x);
                if (c == ':') { ok = true; break; }
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') break;
            }
            if (!ok) { ki = json.indexOf(search, ki + 1); continue; }

            int vs = ci + 1;
            while (vs < json.length() && (
                    json.charAt(vs) == ' '  || json.charAt(vs) == '\t' ||
                    json.charAt(vs) == '\n' || json.charAt(vs) == '\r')) vs++;
            // A key with nothing after its colon at the end of the text yields null.
            if (vs >= json.length()) return null;

            char vc = json.charAt(vs);
            if (vc == '"') {
                StringBuilder sb = new StringBuilder();
                for (int i = vs + 1; i < json.length(); i++) {
                    char c = json.charAt(i);
                    if (c == '\\' && i + 1 < json.length()) {
                        char next = json.charAt(i + 1);
                        switch (next) {
                            case '"':  sb.append('"');  break;
                            case '\\': sb.append('\\'); break;
                            case 'n':  sb.append('\n'); break;
                            case 't':  sb.append('\t'); break;
                            case 'r':  break;
                            case '/':  sb.append('/');  break;
                            default:   sb.append(c);    continue;
                        }
                        i++;
                    } else if (c == '"') break;
                    else sb.append(c);
                }
                return sb.toString();
            } else if (vc == 'n' && json.startsWith("null", vs)) {
                return null;
            } else if (vc == 't' && json.startsWith("true", vs)) {
                return "true";
            } else if (vc == 'f' && json.startsWith("false", vs)) {
                return "false";
            } else if (vc == '-' || Character.isDigit(vc)) {
                int e = vs;
                while (e < json.length()) {
                    char c = json.charAt(e);
                    if (c == ',' || c == '}' || c == ']' ||
                            c == ' '  || c == '\n' || c == '\r') break;
                    e++;
                }
                return json.substring(vs, e).trim();
            }
            // Objects, arrays and unrecognised values are never returned; the search moves on to
            // the next occurrence of the key.
            ki = json.indexOf(search, ki + 1);
        }
        return null;
    }

    /** Извлекает JSON-массив-контейнер и возвращает все его объекты-элементы. */
    private static List<String> extractJsonArray(String json, String key) {
        List<String> result = new ArrayList<>();
        if (json == null) return result;
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        // Only the first occurrence of the key is examined; if it does not hold an array, the
        // result is empty even when a later occurrence would.
        if (ki < 0) return result;
        int bs = json.indexOf('[', ki + search.length());
        int ci = json.indexOf(':', ki + search.length());
        if (bs < 0 || ci < 0) return result;
        // The bracket must lie within five characters after the colon, which allows spacing such
        // as ": [" but rejects a bracket from some later value, as when the key holds an object
        // followed elsewhere by an array.
        if (bs > ci + 5) return result; // '[' не рядом с ':'
        return extractJsonObjects(json, bs);
    }

    /** Извлекает все top-level JSON-объекты из массива, начиная с позиции открывающей '['. */
    private static List<String> extractJsonObjects(String json, int startBracket) {
        List<String> result = new ArrayList<>();
        int depth    = 0;
        int arrStart = -1;
        boolean inStr = false;
        // Counts only braces from the opening bracket: depth 0 to 1 starts an object, a return to
        // 0 ends it, and a ] at depth 0 ends the array; brackets of arrays nested in elements sit
        // at depth 1 or more and are ignored.
        for (int i = startBracket; i < json.length(); i++) {
            char c = json.charAt(i);
            // A backslash skips the next character, so an escaped quote inside a string does not
            // toggle inStr.
            if (c == '\\') { i++; continue; }
            // Braces and brackets inside string values are not counted.
            if (c == '"')  { inStr = !inStr; continue; }
            if (inStr)     continue;
            // Elements that are not objects, such as numbers or strings, produce no entry.
            if (c == '{') {
                if (depth == 0) arrStart = i;
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0 && arrStart >= 0) {
                    result.add(json.substring(arrStart, i + 1));
                    arrStart = -1;
                }
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return result;
    }

    /** Извлекает JSON-объект, являющийся значением поля key. */
    private static String extractJsonObject(String json, String key) {
        if (json == null) return null;
        String search = "\"" + key + "\"";
        int ki = json.indexOf(search);
        // As in extractJsonArray, only the first occurrence of the key is considered, and the
        // brace must be within five characters after the colon.
        if (ki < 0) return null;
        int bs = json.indexOf('{', ki + search.length());
        int ci = json.indexOf(':', ki + search.length());
        if (bs < 0 || ci < 0) return null;
        if (bs > ci + 5) return null;
        int depth  = 0;
        boolean inStr = false;
        // Returns the balanced object from its opening brace to the matching closing one, skipping
        // string contents and escapes as extractJsonObjects does; an object never closed gives
        // null.
        for (int i = bs; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\') { i++; continue; }
            if (c == '"')  { inStr = !inStr; continue; }
            if (inStr)     continue;
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return json.substring(bs, i + 1);
            }
        }
        return null;
    }
}
