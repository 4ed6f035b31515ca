/*
 * Exercises the launcher's main button with real processes: a client script that runs briefly, a
 * missing client, and an unrelated process whose name only ends like the client's. The window's
 * updateState is read as the button's stage, 0 for Play Now, 2 while starting and 3 for Start Dual
 * Box, as the assertions name them. The process tests need a POSIX file system, for the
 * permissions and /bin/sleep.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Play Now through the window's own main button.
 */
class PlayTest {

    @BeforeAll
    static void noServers() {
        Ui.noServers();
    }

    @Test
    void playNowStartsTheClientShowsDualBoxAndComesBackWhenItExits() throws Exception {
        Path home = Ui.newHome();
        // The client is a shell script at system/L2.exe under the new home that sleeps 3 s, so the
        // running state can be seen before it exits and the state returns to 0.
        Path client = Files.createDirectories(home.resolve("system")).resolve("L2.exe");
        Files.writeString(client, "#!/bin/sh\nsleep 3\n");
        Files.setPosixFilePermissions(client, PosixFilePermissions.fromString("rwxr-xr-x"));
        ApiConfig frame = Ui.openLauncher();
        LauncherWindow w = frame.window;

        int state = Ui.onEdt(() -> {
            Ui.click(Ui.find(w, MainButton.class, b -> true));
            return w.updateState;
        });
        assertEquals(2, state, "Starting...");
        Ui.waitFor("Start Dual Box", () -> w.updateState == 3);
        Ui.waitFor("Play Now after the client exits", () -> w.updateState == 0);
    }

    @Test
    void playNowWithoutAClientShowsTheErrorAndReturnsToPlayNow() throws Exception {
        Path home = Ui.newHome();
        ApiConfig frame = Ui.openLauncher();
        LauncherWindow w = frame.window;

        Ui.onEdt(() -> Ui.click(Ui.find(w, MainButton.class, b -> true)));
        // The error names the home folder searched, the state stays at Play Now, and the dialog is
        // undecorated and owned by the launcher frame.
        Ui.waitFor("the error", () -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "L2.exe not found in: " + home)) != null);
        assertEquals(0, w.updateState);
        assertNotNull(Ui.window(JDialog.class, d -> d.isUndecorated() && d.getOwner() == frame));
    }

    @Test
    void closingStopsNoProgramWhoseNameOnlyEndsLikeTheClients() throws Exception {
        // A copy of sleep named notl2.exe, ending in l2.exe but not the client, must survive
        // killAll.
        Path other = Files.copy(Path.of("/bin/sleep"), Files.createTempDirectory("other").resolve("notl2.exe"));
        Files.setPosixFilePermissions(other, PosixFilePermissions.fromString("rwxr-xr-x"));
        Process unrelated = new ProcessBuilder(other.toString(), "30").start();
        try {
            L2ProcessLauncher.killAll();
            assertTrue(unrelated.isAlive());
        } finally {
            // Stopped in every case so the 30 s sleep does not outlive the test.
            unrelated.destroyForcibly();
        }
    }
}
