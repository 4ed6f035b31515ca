/*
 * Shared test helpers. One part gives each test a fresh working folder and throwaway loopback HTTP
 * servers that log their requests. The other runs Swing work synchronously on the event thread and
 * finds and clicks components there. onEdt carries a value back from the event thread. waitFor,
 * window, all and find build on it to poll for dialogs, and click and press create mouse events.
 * Except for newHome, noServers and the Http type, the helpers must be called from a thread other
 * than the event thread, because invokeAndWait throws an Error when called from it.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helpers: a working folder, a local HTTP server, and driving the launcher's Swing windows.
 */
final class Ui {

    /** A fresh working folder for the launcher (user.dir), so hsapp/ and system/ start empty. */
    static Path newHome() throws IOException {
        // Every call makes a different folder, so a test can call it again midway (as UpdateTest
        // does) and start a second, empty home. The folders are not deleted here.
        Path home = Files.createTempDirectory("launcher");
        System.setProperty("user.dir", home.toString());
        return home;
    }

    /** Points the launcher's servers at closed local ports, for tests that do not need them. */
    static void noServers() {
        System.setProperty("serverlist.url", "http://127.0.0.1:9/api/getServers");
        System.setProperty("discord.api", "http://127.0.0.1:9/api/v10");
    }

    /** A local HTTP server on 127.0.0.1 that records each request as "METHOD path?query". */
    static final class Http {
        /**
         * Started in the constructor and never stopped here.
         */
        final HttpServer server;
        final String base;
        /**
         * Handler threads add to this list while test threads read it, hence the synchronized
         * wrapper.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        interface Handler {
            /**
             * The body is already read into a string when this is called.
             */
            void handle(HttpExchange exchange, String body) throws IOException;
        }

        Http() throws IOException {
            // Port 0 lets the system pick a free port; the backlog of 0 asks for the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            // Built from the port actually bound, since it is only known after create.
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        /**
         * createContext matches by path prefix, so a handler on /p/ receives /p/5.zip. The method
         * returns this so that new Http().on(...) chains.
         */
        Http on(String path, Handler handler) {
            server.createContext(path, exchange -> {
                // The body is read before the handler runs, so a handler never has to read the
                // request stream.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // getRequestURI keeps the query, so a record looks like GET /p/c.zip, or GET
                // /x?a=1 when there is a query.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                handler.handle(exchange, body);
            });
            return this;
        }

        long count(String prefix) {
            // Streaming over a synchronizedList needs its lock held by hand, or a concurrent add
            // could fail the traversal.
            synchronized (requests) {
                return requests.stream().filter(r -> r.startsWith(prefix)).count();
            }
        }

        static void reply(HttpExchange exchange, int code, String body) throws IOException {
            reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
        }

        static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
            // For HttpExchange, a length of 0 would mean a chunked body, so an empty body is sent
            // as -1, which means no body at all.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void onEdt(Runnable action) {
        onEdt(() -> {
            action.run();
            return null;
        });
    }

    /**
     * A checked exception from action is wrapped in RuntimeException. invokeAndWait reports it as
     * InvocationTargetException, which becomes an AssertionError here. The AtomicReference carries
     * the result from the event thread back to the caller.
     */
    static <T> T onEdt(Callable<T> action) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(action.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result.get();
    }

    static void waitFor(String what, BooleanSupplier done) {
        // The deadline is 20 seconds. A condition already true returns at once without sleeping.
        long end = System.currentTimeMillis() + 20_000;
        while (!onEdt(done::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Searches depth-first, adding each parent before its children in getComponents order, so the
     * indexes callers use (such as get(1)) rely on this order. Visibility is not checked; only
     * membership in the tree counts.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type, test));
        }
        return found;
    }

    /**
     * Returns the first match in all's order, or fails the test with AssertionError when there is
     * none.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        List<T> found = all(root, type, test);
        if (found.isEmpty()) throw new AssertionError("no " + type.getName() + " found");
        return found.get(0);
    }

    /** The showing window of the given type that satisfies test, or null. */
    static <T extends Window> T window(Class<T> type, Predicate<T> test) {
        return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
                .map(type::cast).filter(test).findFirst().orElse(null);
    }

    /**
     * A substring match that skips labels with null text, so + knownname also matches a longer
     * label containing it.
     */
    static boolean hasLabel(Container root, String text) {
        return !all(root, JLabel.class, l -> l.getText() != null && l.getText().contains(text)).isEmpty();
    }

    /** Presses, releases and clicks at the middle of the component, as a mouse would. */
    static void click(Component c) {
        // The centre of the component, e.g. (40, 10) for an 80 by 20 button.
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            // dispatchEvent runs the listeners on the calling thread, so callers wrap click in
            // Ui.onEdt.
            c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
        }
    }

    /** Presses a link drawn on the launcher window. */
    static void press(LauncherWindow window, Rectangle link) {
        // Only a press is sent, with no release or click; the coordinates are the centre of the
        // link rectangle in window coordinates.
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                link.x + link.width / 2, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
    }

    /** Opens the launcher's frame and waits until its links are laid out. */
    static ApiConfig openLauncher() {
        // The frame is built and shown on the event thread; the call returns once setVisible has
        // run.
        ApiConfig frame = onEdt(() -> {
            ApiConfig f = new ApiConfig();
            f.setVisible(true);
            return f;
        });
        // A non-zero playLink width is taken as the sign that the window has laid out its links,
        // so later presses hit real rectangles.
        waitFor("the window to paint", () -> frame.window.playLink.width > 0);
        return frame;
    }
}
