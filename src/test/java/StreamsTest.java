/*
 * Tests that drive the launcher window and its streaming-platform dialog through Swing, with a
 * local HTTP server answering the Kick channel lookups. The class setup starts that server once
 * and points the kick.api property at it. Each test first calls Ui.newHome, so no settings are
 * saved yet, and then opens a new launcher frame. The helpers open the dialog, read its checkbox
 * states by reflection, press Start and close warnings. Any step that can open a modal dialog is
 * queued with invokeLater, then polled with Ui.waitFor, so the test thread never blocks inside the
 * event thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The stream entries, and the streaming-platform dialog opened from the window.
 */
class StreamsTest {

    /**
     * Shared by every test in the class; it is started once in serve and never stopped here.
     */
    static Ui.Http kick;

    @BeforeAll
    static void serve() throws Exception {
        // Runs before any launcher opens, so the server-list and Discord calls made on startup go
        // to closed ports instead of real hosts.
        Ui.noServers();
        // Only the exact path /kick/knownname gets 200. Any other name under the context, such as
        // /kick/nobody, gets 404, and both replies carry the body {}.
        kick = new Ui.Http().on("/kick/", (exchange, body) ->
                Ui.Http.reply(exchange, exchange.getRequestURI().getPath().equals("/kick/knownname") ? 200 : 404, "{}"));
        // The value ends in /kick/, the same prefix the context above was registered under.
        System.setProperty("kick.api", kick.base + "/kick/");
    }

    /** Opens the platform dialog through the window's Go Live link; the dialog is modal, so the press is queued. */
    static StreamPlatformDialog openDialog(LauncherWindow w) {
        // Ui.press sends only a MOUSE_PRESSED at the centre of the goLiveLink rectangle, which is
        // in window coordinates.
        SwingUtilities.invokeLater(() -> Ui.press(w, w.goLiveLink));
        // Polls on the event thread every 50 ms, and fails after 20 seconds if no showing
        // StreamPlatformDialog appears.
        Ui.waitFor("the platform dialog", () -> Ui.window(StreamPlatformDialog.class, d -> true) != null);
        // A second lookup is needed because waitFor returns only a boolean. It takes the first
        // showing match in Window.getWindows order.
        return Ui.onEdt(() -> Ui.window(StreamPlatformDialog.class, d -> true));
    }

    /** The dialog's Twitch and Kick boxes; they are kept hidden, outside the component tree. */
    @SuppressWarnings("unchecked")
    static List<Boolean> ticks(StreamPlatformDialog dialog) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the dialog no longer has a field by this
        // name, so a rename fails here and not in an assertion.
        Field boxes = StreamPlatformDialog.class.getDeclaredField("platformBoxes");
        boxes.setAccessible(true);
        Map<StreamPlatforms.Platform, JCheckBox> map = (Map<StreamPlatforms.Platform, JCheckBox>) boxes.get(dialog);
        // The list follows the map's iteration order. The assertions below read it as Twitch
        // first, then Kick, so [true, false] means Twitch alone is ticked.
        return Ui.onEdt(() -> map.values().stream().map(JCheckBox::isSelected).collect(Collectors.toList()));
    }

    /**
     * Queued and not run through Ui.onEdt, because Start can show a modal warning that would block
     * an invokeAndWait call until it closed.
     */
    static void start(StreamPlatformDialog dialog) {
        SwingUtilities.invokeLater(() -> Ui.find(dialog, StyledButton.class, b -> b.getText().equals("Start")).doClick());
    }

    /** Waits for the warning with this message and closes it. */
    static void warning(String message) {
        // Matches a showing JDialog holding a JOptionPane whose message equals the text exactly,
        // so a warning with other text keeps the wait going until it times out.
        Ui.waitFor(message, () -> Ui.window(JDialog.class, d -> !Ui.all(d, JOptionPane.class, p -> message.equals(p.getMessage())).isEmpty()) != null);
        // Disposes the first showing dialog with any JOptionPane. That is the awaited warning as
        // long as only one warning is up at a time.
        Ui.onEdt(() -> Ui.window(JDialog.class, d -> !Ui.all(d, JOptionPane.class, p -> true).isEmpty()).dispose());
    }

    @Test
    void theGoLiveLinkOpensThePlatformDialogAndStartSavesTheChoice() throws Exception {
        Ui.newHome();
        ApiConfig.saveSetting("kick.user", "knownname");
        ApiConfig.saveSetting("kick.key", "stream-key");
        LauncherWindow w = Ui.openLauncher().window;
        // With a Kick user and key saved, the window counts one account.
        assertEquals(1, w.accountCount);

        StreamPlatformDialog dialog = openDialog(w);
        // The second value is false because the saved Kick settings do not tick Kick by
        // themselves.
        assertEquals(List.of(true, false), ticks(dialog), "Twitch alone when nothing was saved");
        // The boxes are not in the component tree, so the click goes to the second CheckBoxIcon.
        // Ui.all lists components depth-first, and index 1 is taken as Kick.
        Ui.onEdt(() -> Ui.click(Ui.all(dialog, CheckBoxIcon.class, c -> true).get(1)));
        start(dialog);
        // The dialog closes only when Start accepts the choice; a refused Start shows a warning
        // and leaves it open.
        Ui.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals(EnumSet.of(StreamPlatforms.Platform.TWITCH, StreamPlatforms.Platform.KICK), StreamPlatforms.getSelected());
        Ui.waitFor("the chosen platforms", () -> w.statusLabel.getText().equals("Streaming to [TWITCH, KICK]."));

        // A new dialog reads the saved selection, so both entries now come back ticked.
        StreamPlatformDialog again = openDialog(w);
        assertEquals(List.of(true, true), ticks(again));
        Ui.onEdt(again::dispose);
    }

    @Test
    void startRefusesNothingTickedAndKickWithoutAStreamKey() throws Exception {
        Ui.newHome();
        // A Kick user is saved but no key, which is what the second refusal below needs.
        ApiConfig.saveSetting("kick.user", "knownname");
        StreamPlatformDialog dialog = openDialog(Ui.openLauncher().window);
        // Unticks Twitch, the only ticked box, so Start finds nothing selected.
        Ui.onEdt(() -> Ui.click(Ui.all(dialog, CheckBoxIcon.class, c -> true).get(0)));
        start(dialog);
        warning("Please select at least one platform.");
        // Ticks Kick, so a platform is now selected but Kick has no stream key.
        Ui.onEdt(() -> Ui.click(Ui.all(dialog, CheckBoxIcon.class, c -> true).get(1)));
        start(dialog);
        warning("Please connect your Kick account first.");
        // Neither refusal closes the dialog.
        assertTrue(Ui.onEdt(dialog::isShowing));
        assertTrue(StreamPlatforms.getSelected().isEmpty(), "nothing saved");
        Ui.onEdt(dialog::dispose);
    }

    @Test
    void kickConnectRefusesAnUnknownNameSavesAKnownOneAndLogoutSwapsBack() throws Exception {
        Ui.newHome();
        StreamPlatformDialog dialog = openDialog(Ui.openLauncher().window);
        // Queued because the Connect link opens the modal Connect Kick dialog.
        SwingUtilities.invokeLater(() -> Ui.click(Ui.find(dialog, LinkLabel.class, l -> l.getText().equals(" Connect "))));
        Ui.waitFor("the connect dialog", () -> Ui.window(JDialog.class, d -> "Connect Kick".equals(d.getTitle())) != null);
        JDialog connect = Ui.onEdt(() -> Ui.window(JDialog.class, d -> "Connect Kick".equals(d.getTitle())));

        Ui.onEdt(() -> {
            // The padded name does not match knownname, so the stub's lookup answers 404 and the
            // username stays unset.
            Ui.find(connect, JTextField.class, f -> true).setText("  nobody ");
            Ui.click(Ui.find(connect, SaveButton.class, b -> true));
        });
        Ui.waitFor("the refusal", () -> Ui.hasLabel(connect, "Username not found on Kick."));
        // A refused name saves nothing.
        assertNull(KickAccount.getUsername());

        Ui.onEdt(() -> {
            Ui.find(connect, JTextField.class, f -> true).setText("knownname");
            Ui.click(Ui.find(connect, SaveButton.class, b -> true));
        });
        // Saving a name the stub answers with 200 closes the connect dialog.
        Ui.waitFor("the saved account", () -> !connect.isShowing());
        assertEquals("knownname", KickAccount.getUsername());
        // The platform dialog now shows the connected account as a label containing + knownname.
        assertTrue(Ui.onEdt(() -> Ui.hasLabel(dialog, "+ knownname")));

        // Run straight through onEdt, since the assertions below expect the logout to have taken
        // effect when the click returns.
        Ui.onEdt(() -> Ui.click(Ui.find(dialog, LinkLabel.class, l -> l.getText().equals(" Logout "))));
        assertFalse(KickAccount.isConnected());
        assertTrue(Ui.onEdt(() -> Ui.hasLabel(dialog, "- Not connected")));
        // After logout the Connect link is back in place of Logout.
        assertNotNull(Ui.onEdt(() -> Ui.find(dialog, LinkLabel.class, l -> l.getText().equals(" Connect "))));
        Ui.onEdt(dialog::dispose);
    }

    @Test
    void anOfflineEntryOpensTheOfflineViewerAndALiveOneDoesNot() throws Exception {
        Ui.newHome();
        ApiConfig frame = Ui.openLauncher();
        LauncherWindow w = frame.window;
        // Four StreamCard components are expected in the window after it opens.
        assertEquals(4, Ui.onEdt(() -> Ui.all(w, StreamCard.class, c -> true).size()), "the entries of streams.txt");

        // Clicked on the event thread and not queued; the final assertion shows this press opened
        // no window owned by the frame.
        Ui.onEdt(() -> Ui.find(w, WatchButton.class, b -> b.getText().equals("Watch")).doClick());
        Ui.onEdt(() -> Ui.find(w, WatchButton.class, b -> b.getText().equals("Offline")).doClick());
        // The viewer is found by its Currently offline label, not by its title.
        Ui.waitFor("the offline viewer", () -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "Currently offline")) != null);
        JDialog viewer = Ui.onEdt(() -> Ui.window(JDialog.class, d -> Ui.hasLabel(d, "Currently offline")));
        assertEquals("Olympiad Replays", viewer.getTitle());
        // The entry's name appears in exactly two labels of the viewer.
        assertTrue(Ui.onEdt(() -> Ui.all(viewer, JLabel.class, l -> l.getText().equals("Olympiad Replays")).size() == 2));
        // The one showing window owned by the frame is the offline viewer.
        assertEquals(1, Ui.onEdt(() -> Arrays.stream(Window.getWindows()).filter(d -> d.getOwner() == frame && d.isShowing()).count()),
                "the live entry went to the browser, not to a dialog");
    }
}
