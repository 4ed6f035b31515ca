/*
 * Starts a game client executable found in a "system" subfolder of the working directory, then
 * tracks its process and descendant IDs in shared static state so later calls can tell whether it
 * is still running and can kill it. launch records the started Process and its PID, and a
 * background thread adds descendant PIDs while it runs and for a short time after it exits.
 * isRunning checks that state in three steps, ending with a scan of all processes by executable
 * name, and logs only changes of status. killAll forcibly destroys tracked, descendant and
 * name-matched processes, then resets the state.
 */
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public final class L2ProcessLauncher {

    /**
     * Set on launch and by any successful check; it gates the name scan in isRunning, so after a
     * failed check or killAll that scan is skipped until the next launch.
     */
    protected static boolean started = false;
    /**
     * Copy-on-write so the tracker thread can append while isRunning and killAll iterate over a
     * snapshot without a ConcurrentModificationException.
     */
    private static final List<Long> launchedPids = new CopyOnWriteArrayList<>();

    private static Process lastProcess;

    /**
     * Null until the first report, so the first status check always prints.
     */
    private static Boolean lastStatus;

    protected static void launch() throws IOException {
        File userDir = new File(System.getProperty("user.dir"));

        // Tried in this order; the first existing file wins.
        String[] exeNames = {"L2.exe", "l2.exe", "Lineage2.exe", "lineage2.exe", "LineageII.exe", "lineageii.exe"};

        File systemDir = null;
        // listFiles returns null if the directory cannot be read, which leaves systemDir null and
        // ends in the IOException below.
        File[] dirs = userDir.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                // The folder name is matched case-insensitively, so "System" or "SYSTEM" is
                // accepted; the first match wins.
                if (dir.getName().toLowerCase().equals("system")) {
                    systemDir = dir;
                    break;
                }
            }
        }

        File exe = null;
        if (systemDir != null) {
            for (String name : exeNames) {
                File candidate = new File(systemDir, name);
                if (candidate.exists()) {
                    exe = candidate;
                    break;
                }
            }
        }

        if (exe == null) {
            throw new IOException("L2.exe not found in: " + userDir.getAbsolutePath());
        }

        System.out.println("[L2] Starting from: " + exe.getAbsolutePath());
        System.out.println("[L2] Working dir: " + exe.getParentFile().getAbsolutePath());

        try {
            ProcessBuilder pb = new ProcessBuilder(exe.getAbsolutePath());
            // The client runs with the system folder as its working directory.
            pb.directory(exe.getParentFile());
            Process proc = pb.start();
            long pid = proc.pid();
            lastProcess = proc;
            launchedPids.add(pid);
            started = true;

            System.out.println("[L2] Started with PID: " + pid + " ("
                    + proc.info().command().orElse("?") + ")");

            new Thread(() -> {
                try {
                    int emptyChecks = 0;
                    // emptyChecks only grows once the process is dead, so polling continues for
                    // six more rounds, about 3 seconds at 500 ms each, after exit.
                    while (proc.isAlive() || emptyChecks < 6) {
                        if (!proc.isAlive()) emptyChecks++;
                        proc.toHandle().descendants().forEach(child -> {
                            long childPid = child.pid();
                            if (!launchedPids.contains(childPid)) {
                                launchedPids.add(childPid);
                                System.out.println("[L2] Descendant process PID: " + childPid
                                        + " (" + child.info().command().orElse("?") + ")");
                            }
                        });
                        Thread.sleep(500);
                    }
                } catch (Exception ignored) {}
            }, "L2-ChildTracker").start();

        } catch (IOException e) {
            // A start failure whose message contains "740" is treated as a request for elevation;
            // any other failure is rethrown unchecked.
            if (e.getMessage() != null && e.getMessage().contains("740")) {
                // Use cmd /c start to launch with elevation
                System.out.println("[L2] Requires elevation — launching via cmd /c start...");
                try {
                    // The empty string fills the window-title argument of start, so the quoted
                    // executable path is not taken as a title; /D sets the start folder.
                    ProcessBuilder launcher = new ProcessBuilder(
                            "cmd", "/c", "start", "",
                            "/D", exe.getParentFile().getAbsolutePath(),
                            exe.getAbsolutePath()
                    );
                    launcher.directory(exe.getParentFile());
                    // The returned process is cmd, not the client, so no PID is recorded here;
                    // started is set so isRunning will fall back to the name scan.
                    launcher.start();
                    started = true;
                    System.out.println("[L2] Launched with elevation request");

                    // After five seconds the name scan records the client PID, if one is found, in
                    // launchedPids.
                    new Thread(() -> {
                        try {
                            Thread.sleep(5000);
                            findNamedProcesses();
                        } catch (Exception ignored) {}
                    }, "L2-PidFinder").start();

                } catch (IOException e2) {
                    throw new RuntimeException("Failed to start L2: " + e2.getMessage(), e2);
                }
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns true on the first of three checks that succeeds; each success sets started and
     * reports RUNNING once per change of status.
     */
    protected static boolean isRunning() throws IOException, InterruptedException {
        if (lastProcess != null && lastProcess.isAlive()) {
            started = true;
            reportStatus(true, "Method 1: lastProcess pid=" + lastProcess.pid() + " ("
                    + lastProcess.info().command().orElse("?") + ")");
            return true;
        }

        // Covers processes spawned by the client and PIDs found by name, which outlive
        // lastProcess.
        for (Long pid : launchedPids) {
            try {
                Optional<ProcessHandle> handle = ProcessHandle.of(pid);
                if (handle.isPresent() && handle.get().isAlive()) {
                    started = true;
                    reportStatus(true, "Method 2: tracked pid=" + pid + " ("
                            + handle.get().info().command().orElse("?") + ")");
                    return true;
                }
            } catch (Exception ignored) {}
        }

        boolean found = false;
        // The name scan only runs once something has been started, so a client launched by hand is
        // not reported before launch has been called.
        if (started) {
            found = findNamedProcesses();
            if (found) {
                started = true;
                reportStatus(true, "Method 3: name-based fallback found a process");
                return true;
            }
        }

        // Nothing found — log once per transition
        started = false;
        // The diagnostic text is built on every failed check but only printed when the status
        // flips to NOT RUNNING.
        StringBuilder diag = new StringBuilder();
        diag.append("lastProcess=");
        if (lastProcess == null) diag.append("null");
        else diag.append("pid=").append(lastProcess.pid())
                .append(",alive=").append(lastProcess.isAlive())
                .append(",cmd=").append(lastProcess.info().command().orElse("?"));
        diag.append("; launchedPids=[");
        for (Long pid : launchedPids) {
            Optional<ProcessHandle> h = ProcessHandle.of(pid);
            boolean up = h.isPresent() && h.get().isAlive();
            String cmdInfo = up ? h.get().info().command().orElse("?") : "(gone)";
            diag.append(pid).append(":").append(up ? "alive" : "dead").append("(").append(cmdInfo).append(") ");
        }
        diag.append("]");
        reportStatus(false, diag.toString());
        return false;
    }

    /** Logs status only when it changes to avoid console spam */
    private static void reportStatus(boolean running, String details) {
        // Prints on the first call and on each change between running and not running; repeated
        // identical results stay silent.
        if (lastStatus == null || lastStatus != running) {
            System.out.println("[L2] checkL2Status -> " + (running ? "RUNNING" : "NOT RUNNING") +
                    (details != null ? " — " + details : ""));
            lastStatus = running;
        }
    }

    protected static void killAll() {
        System.out.println("[L2] Killing L2 processes...");

        if (lastProcess != null) {
            try {
                if (lastProcess.isAlive()) {
                    // Descendants are killed first, while the parent is still alive and they can
                    // still be reached through its handle.
                    lastProcess.toHandle().descendants().forEach(child -> {
                        System.out.println("[L2] Killing descendant PID: " + child.pid());
                        child.destroyForcibly();
                    });
                    lastProcess.destroyForcibly();
                    System.out.println("[L2] Killed main process");
                }
            } catch (Exception ignored) {}
        }

        // Each tracked PID is killed with its descendants if still alive; a PID that no longer
        // exists yields an empty Optional and is skipped.
        for (Long pid : launchedPids) {
            try {
                ProcessHandle.of(pid).ifPresent(h -> {
                    if (h.isAlive()) {
                        h.descendants().forEach(ProcessHandle::destroyForcibly);
                        h.destroyForcibly();
                        System.out.println("[L2] Killed PID: " + pid);
                    }
                });
            } catch (Exception ignored) {}
        }

        // Names are lowercase because the command path is lowercased before matching. A name
        // matches whole, so "notl2.exe" is not "l2.exe".
        String[] exeNames = {"l2.exe", "lineage2.exe", "lineageii.exe"};
        // For example the command "c:\games\system\l2.exe" matches through endsWith("\\l2.exe"),
        // while a process with no readable command gives "" and matches nothing.
        ProcessHandle.allProcesses().forEach(h -> {
            try {
                if (!h.isAlive()) return;
                String cmd = h.info().command().orElse("").toLowerCase();
                for (String name : exeNames) {
                    if (cmd.equals(name) || cmd.endsWith("\\" + name) || cmd.endsWith("/" + name)) {
                        h.descendants().forEach(ProcessHandle::destroyForcibly);
                        h.destroyForcibly();
                        System.out.println("[L2] Fallback killed PID: " + h.pid() + " (" + cmd + ")");
                    }
                }
            } catch (Exception ignored) {}
        });

        // Reset so a later isRunning reports not running and skips the name scan until the next
        // launch.
        launchedPids.clear();
        lastProcess = null;
        started = false;
        System.out.println("[L2] Kill complete");
    }

    private static boolean findNamedProcesses() {
        String[] exeNames = {"l2.exe", "lineage2.exe", "lineageii.exe"};
        // A one-element array lets the lambda set the result, since it cannot assign a local
        // variable.
        boolean[] found = {false};
        ProcessHandle.allProcesses().forEach(h -> {
            try {
                if (!h.isAlive()) return;
                String cmd = h.info().command().orElse("").toLowerCase();
                for (String name : exeNames) {
                    if (cmd.equals(name) || cmd.endsWith("\\" + name) || cmd.endsWith("/" + name)) {
                        if (!launchedPids.contains(h.pid())) {
                            launchedPids.add(h.pid());
                            System.out.println("[L2] Found L2 process: PID " + h.pid() + " (" + cmd + ")");
                        }
                        // Set even for a PID already tracked, so any running matching process
                        // makes the scan return true.
                        found[0] = true;
                    }
                }
            } catch (Exception ignored) {}
        });
        return found[0];
    }
}
