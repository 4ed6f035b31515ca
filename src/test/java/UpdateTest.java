/*
 * Tests the patch update twice over: once through the launcher window's main button, and once by
 * calling GameUpdater directly with a Recorder callback. A shared local server answers /p/NAME
 * with the zip registered under NAME in the patches map, or 404. patch builds those zips and
 * returns their URLs. The scenarios cover where files land, skipped file types, an entry escaping
 * the folder, reuse of a cached archive (checked by counting requests), cancelling during download
 * and during extraction, a failed installer, and removal of one server's files when another server
 * is patched. Each scenario calls Ui.newHome first, so it starts from an empty folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Update Now from the window, then GameUpdater's own rules against a local patch host.
 */
class UpdateTest {

    /**
     * Started once for the class. Its request log covers all tests, so counts are only meaningful
     * for names a single test uses.
     */
    static Ui.Http host;
    /**
     * Tests write this map while the server thread reads it, hence the concurrent map.
     */
    static final Map<String, byte[]> patches = new ConcurrentHashMap<>();

    @BeforeAll
    static void serve() throws IOException {
        Ui.noServers();
        host = new Ui.Http().on("/p/", (exchange, body) -> {
            // substring(3) drops /p/, so /p/5.zip looks up 5.zip.
            byte[] zip = patches.get(exchange.getRequestURI().getPath().substring(3));
            // An unknown name gets 404 with an empty body, which reply sends with length -1.
            Ui.Http.reply(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
        });
    }

    /** A patch zip of name/content pairs; each file is padded so the archive passes the cache's size check. */
    static String patch(String name, String... files) throws IOException {
        // files holds name/content pairs, e.g. ("system/l2.ini", "[Engine]") gives one entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Level 0 stores entries uncompressed, so the archive grows with the padding; each
            // entry is its content, a newline and 1200 # characters.
            zip.setLevel(0);
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write((files[i + 1] + "\n" + "#".repeat(1200)).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Registering a name again replaces the earlier zip.
        patches.put(name, bytes.toByteArray());
        return host.base + "/p/" + name;
    }

    /**
     * Callbacks arrive on the updater's thread, so done and error are volatile, and statuses is
     * synchronized for readers on the test thread.
     */
    static final class Recorder implements GameUpdater.UpdateCallback {
        final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
        volatile boolean done;
        volatile String error;

        public void onStatusChanged(String status) { statuses.add(status); }
        public void onProgressChanged(int percent) { }
        public void onUpdateComplete(File extractedDir) { done = true; }
        /**
         * An error also sets done, so update returns on failure as well as on success.
         */
        public void onUpdateError(String message) { error = message; done = true; }
    }

    /**
     * Polls done for up to 20 seconds. A success leaves error null, and a failure leaves the
     * message in error.
     */
    static Recorder update(String url, String serverId) {
        Recorder recorder = new Recorder();
        new GameUpdater(recorder).startUpdate(url, serverId, "Interlude");
        Ui.waitFor("the update", () -> recorder.done);
        return recorder;
    }

    /**
     * A null patchLink stands for a server with no patch.
     */
    static StreamInfo server(String id, String name, String patchLink) {
        StreamInfo s = new StreamInfo(id, name);
        s.patchLink = patchLink;
        s.chronicle = "Interlude";
        return s;
    }

    @Test
    void updateNowThroughTheWindowMergesThePatchAndEndsAtPlayNow() throws Exception {
        Path home = Ui.newHome();
        LauncherWindow w = Ui.openLauncher().window;
        StreamInfo aurora = server("5", "Aurora", patch("5.zip", "system/l2.ini", "[Engine]"));

        // Choosing a server with an unapplied patch turns the main button into Update Now.
        Ui.onEdt(() -> w.choose(aurora));
        assertTrue(w.updateAvailable, "Update Now");
        // The click and the state read run in one event-thread task, so the state is read before
        // the update can finish; 1 means Updating.
        int state = Ui.onEdt(() -> {
            Ui.click(Ui.find(w, MainButton.class, b -> true));
            return w.updateState;
        });
        assertEquals(1, state, "Updating...");
        // Polled from the test thread; a return to 0 means Play Now.
        Ui.waitFor("Play Now", () -> w.updateState == 0);
        assertEquals("Update complete!", w.statusLabel.getText());
        assertFalse(w.updateAvailable);
        // startsWith because each entry carries the padding after its content.
        assertTrue(Files.readString(home.resolve("system/l2.ini")).startsWith("[Engine]"));
        // The record holds the server id and the chronicle joined by |.
        assertEquals("5|Interlude", Files.readString(home.resolve("hsapp/last_patched.txt")));
        // Paths are stored relative to home, with the platform's separator.
        assertEquals(List.of("system" + File.separator + "l2.ini"), Files.readAllLines(home.resolve("hsapp/patchfiles_5_new.txt")));

        // Checking again right after the update finds nothing to apply.
        Ui.onEdt(() -> Ui.click(Ui.find(w, CheckUpdateButton.class, b -> true)));
        assertFalse(w.updateAvailable);
        assertEquals("Aurora is up to date.", w.statusLabel.getText());

        Ui.onEdt(() -> w.choose(server("6", "Heine", null)));
        assertFalse(w.updateAvailable);
        assertEquals("Heine has no patch: nothing to update.", w.statusLabel.getText());

        // missing.zip is not registered, so the host answers 404.
        Ui.onEdt(() -> w.choose(server("7", "Elmore", host.base + "/p/missing.zip")));
        Ui.onEdt(() -> Ui.click(Ui.find(w, MainButton.class, b -> true)));
        Ui.waitFor("the error", () -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "Server returned HTTP 404")) != null);
        // After the failure the button is back at state 0 and still offers the update.
        assertEquals(0, w.updateState);
        assertTrue(w.updateAvailable, "still needs its update");
    }

    @Test
    void patchLayoutsAreSortedIntoTheGameFolder() throws Exception {
        // Each layout gets its own home, so files from one layout cannot satisfy the next one's
        // checks.
        Path root = Ui.newHome();
        assertNull(update(patch("r.zip", "system/a.ini", "a", "textures/t.utx", "t"), "1").error);
        assertTrue(Files.exists(root.resolve("system/a.ini")) && Files.exists(root.resolve("textures/t.utx")), "known folders at the root");

        Path wrapped = Ui.newHome();
        // The single top-level wrapper folder is removed, and its contents merge at the root.
        assertNull(update(patch("w.zip", "MyPatch/system/b.ini", "b", "MyPatch/maps/m.unr", "m"), "1").error);
        assertTrue(Files.exists(wrapped.resolve("system/b.ini")) && Files.exists(wrapped.resolve("maps/m.unr")), "a wrapper folder");
        assertFalse(Files.exists(wrapped.resolve("MyPatch")));

        Path loose = Ui.newHome();
        // A system folder already exists here before loose data files are sorted into it.
        Files.createDirectories(loose.resolve("system"));
        assertNull(update(patch("l.zip", "c.dat", "c", "d.int", "d"), "1").error);
        assertTrue(Files.exists(loose.resolve("system/c.dat")) && Files.exists(loose.resolve("system/d.int")), "loose data files");
    }

    @Test
    void blockedFileTypesAreSkippedAndAnEntryEscapingTheFolderIsRefused() throws Exception {
        Path home = Ui.newHome();
        // Two of the three entries are of blocked types, which matches the count in the expected
        // status.
        Recorder blocked = update(patch("b.zip", "system/ok.ini", "ok", "system/run.bat", "x", "system/go.lnk", "x"), "1");
        assertNull(blocked.error);
        assertTrue(Files.exists(home.resolve("system/ok.ini")));
        assertFalse(Files.exists(home.resolve("system/run.bat")) || Files.exists(home.resolve("system/go.lnk")));
        assertTrue(blocked.statuses.contains("Update applied (2 unsafe file(s) skipped)"), blocked.statuses.toString());

        // The escaping entry fails the whole update with this exact message, and nothing is
        // written outside the home.
        Recorder escaping = update(patch("e.zip", "system/ok.ini", "ok", "../../escape.txt", "x"), "2");
        assertEquals("Update failed: Bad zip entry: ../../escape.txt", escaping.error);
        assertFalse(Files.exists(home.resolve("escape.txt")));
    }

    @Test
    void aSecondUpdateOfTheSameServerUsesTheCachedArchive() throws Exception {
        Path home = Ui.newHome();
        // Same URL and server id twice; c.zip is requested nowhere else, so a count of 1 shows
        // that the second run made no download.
        String url = patch("c.zip", "system/c.ini", "c");
        update(url, "3");
        Recorder second = update(url, "3");
        assertNull(second.error);
        assertEquals(1, host.count("GET /p/c.zip"));
        assertTrue(second.statuses.contains("Using cached patch..."));
        assertTrue(Files.exists(home.resolve("system/c.ini")));
        // The cached run still lists the file as the server's own, even though it already existed
        // before that run.
        assertEquals(List.of("system" + File.separator + "c.ini"), Files.readAllLines(home.resolve("hsapp/patchfiles_3_new.txt")),
                "the file the first update added still counts as the server's own");
    }

    @Test
    void anUpdateThatDoesNotFinishIsNotReportedDone() throws Exception {
        Path home = Ui.newHome();
        // Three padded entries make the zip larger than the 2000 bytes sent first, so the
        // remaining length is positive.
        patch("slow.zip", "system/s1.ini", "1", "system/s2.ini", "2", "system/s3.ini", "3");
        byte[] zip = patches.get("slow.zip");
        CountDownLatch rest = new CountDownLatch(1);
        // Declares the full length, sends 2000 bytes and flushes, then holds the rest until the
        // latch opens, which leaves the download part-way.
        host.on("/slow/", (exchange, body) -> {
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip, 0, 2000);
                out.flush();
                rest.await();
                out.write(zip, 2000, zip.length - 2000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        String url = host.base + "/slow/patch.zip";
        Recorder downloading = new Recorder();
        GameUpdater updater = new GameUpdater(downloading);
        updater.startUpdate(url, "12", "Interlude");
        // Waits until a Downloading percentage status shows that some bytes arrived.
        Ui.waitFor("part of the patch", () -> downloading.statuses.stream().anyMatch(s -> s.matches("Downloading\\.\\.\\. \\d+%.*")));
        // Cancelled mid-download, then the held bytes are released so the updater's read can
        // continue and notice the cancel.
        updater.cancelled = true;
        rest.countDown();
        Ui.waitFor("the cancel", () -> downloading.statuses.contains("Update cancelled"));
        // A second full update under the same URL and id succeeds. The request count of 2 below
        // shows that the partial download was not reused from the cache.
        assertNull(update(url, "12").error, "the part that came was not cached");
        assertEquals(2, host.count("GET /slow/"));

        Path clean = Ui.newHome();
        // 4000 slots make 2000 name/content pairs, so extraction takes long enough for the cancel
        // to land inside it.
        String[] files = new String[4000];
        for (int i = 0; i < files.length; i += 2) {
            files[i] = "system/f" + i + ".ini";
            files[i + 1] = "f";
        }
        Recorder extracting = new Recorder();
        updater = new GameUpdater(extracting);
        updater.startUpdate(patch("many.zip", files), "13", "Interlude");
        while (!extracting.statuses.contains("Extracting files...")) Thread.onSpinWait();
        updater.cancelled = true;
        Ui.waitFor("the cancel", () -> extracting.statuses.contains("Update cancelled"));
        // A cancelled extraction is never reported as complete.
        assertFalse(extracting.done);
        assertFalse(Files.exists(clean.resolve("system")), "nothing of the patch is merged");

        // A two-byte file served under an installer's name that cannot run as an installer.
        patches.put("setup.exe", "MZ".getBytes(StandardCharsets.UTF_8));
        Recorder installer = update(host.base + "/p/setup.exe", "14");
        // Gives any late status time to arrive before the check.
        Thread.sleep(200);
        assertTrue(installer.error != null && !installer.statuses.contains("Installer finished! Press START to play."),
                "an installer that cannot start fails the update: " + installer.error + " " + installer.statuses);
    }

    @Test
    void updatingAnotherServerRemovesTheFirstServersNewFiles() throws Exception {
        Path home = Ui.newHome();
        // Server 10 adds two files, which become recorded as that server's own.
        update(patch("a.zip", "system/a-only.txt", "a", "system/both.ini", "a"), "10");
        assertTrue(Files.exists(home.resolve("system/a-only.txt")));
        update(patch("b.zip", "system/b-only.txt", "b"), "11");
        // Patching server 11 removes both of server 10's files, including both.ini.
        assertFalse(Files.exists(home.resolve("system/a-only.txt")) || Files.exists(home.resolve("system/both.ini")));
        assertTrue(Files.exists(home.resolve("system/b-only.txt")));
        // Server 10's file list is deleted as well, and last_patched now names server 11.
        assertFalse(Files.exists(home.resolve("hsapp/patchfiles_10_new.txt")));
        assertEquals("11|Interlude", Files.readString(home.resolve("hsapp/last_patched.txt")));
    }
}
