import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.SwingUtilities;

/**
 * GameUpdater — server-specific patch updater.
 * <p>
 * FLOW: 1. Use the cached archive from hsapp/patches/ or download the patch
 * (direct link, MediaFire, Dropbox, Google Drive, Mega.nz) 2. Extract it into a
 * temp dir under hsapp/ 3. Analyze the extracted structure using known L2 dir
 * names 4. Merge the content into the game dir, or run a bundled
 * installer/updater 5. Track new and modified files per server
 * <p>
 * Supports ZIP archives natively, RAR and 7z archives via external WinRAR,
 * UnRAR.exe or 7-Zip.exe
 */
public final class GameUpdater {

    private final UpdateCallback listener;
    private final File gameDir;

    volatile boolean cancelled = false;
    private File currentDownload;
    private String serverId;        // server id — used to key cache files and tracking files
    private String downloadUrl;     // last requested download URL
    private String chronicle;       // chronicle name, recorded in last_patched.txt
    volatile Process installerProcess;  // running installer process, if any

    /**
     * Callback interface for update progress.
     */
    public interface UpdateCallback {

        void onStatusChanged(String status);

        void onProgressChanged(int percent);

        void onUpdateComplete(File extractedDir);

        void onUpdateError(String message);
    }

    /**
     * Extensions that are blocked for security. Executables are allowed from
     * trusted server patches — the installer flow runs patch-included .exe files
     * as legitimate updaters/installers.
     */
    private static final Set<String> dangerousExtensions = new HashSet<>(Arrays.asList(
            "bat", "cmd", "com", "scr", "pif",
            "ps1", "vbs", "vbe", "jse", "wsf", "wsh",
            "msi", "msp",
            "reg", "lnk", "jar", "class"
    ));

    static {
        // Client download links per chronicle; the map is built but not kept
        Map<String, String> clientDownloads = new LinkedHashMap<>();
        clientDownloads.put("c1", "https://download.patchhost.example/Client%20Lineage%202%20C1%20Harbingers%20of%20War.rar");
        clientDownloads.put("c2", "https://download.patchhost.example/Client%20Lineage%202%20C2%20Age%20Of%20Splendor.rar");
        clientDownloads.put("c3", "https://download.patchhost.example/Client%20Lineage%202%20%D0%A13%20Rise%20of%20Darkness.rar");
        clientDownloads.put("c4", "https://download.patchhost.example/Client%20Lineage%202%20C4.rar");
        clientDownloads.put("c5", "https://download.patchhost.example/Client%20Lineage%202%20%D0%A15%20Oath%20Of%20Blood.rar");
        clientDownloads.put("interlude", "https://download.patchhost.example/Lineage2_Interlude_Client.zip");
        clientDownloads.put("hellbound", "https://download.patchhost.example/Hellbound.rar");
        clientDownloads.put("gracia final", "https://download.patchhost.example/Lineage%202%20Gracia%20Final.rar");
        clientDownloads.put("gracia epilogue", "https://download.patchhost.example/Client%20Lineage%202%20Gracia%20Epilogue.rar");
        clientDownloads.put("freya", "https://download.patchhost.example/Freya.rar");
        clientDownloads.put("high five", "https://download.patchhost.example/Lineage2_High_Five_Client.zip");
        clientDownloads.put("high_five", "https://download.patchhost.example/Lineage2_High_Five_Client.zip");
        clientDownloads.put("classic", "https://download.patchhost.example/Lineage_2_Classic.zip");
        clientDownloads.put("grand crusade", "https://download.patchhost.example/Client%20Lineage%202%20Grand%20Crusade.rar");
        clientDownloads.put("orfen", "https://download.patchhost.example/Client%20Lineage%202%20Orfen.rar");
        clientDownloads.put("fafurion", "https://download.patchhost.example/Client%20Lineage%202%20Fafurion.rar");
        clientDownloads.put("samurai crow", "https://download.patchhost.example/Lineage2_Interlude_Client.zip");
        clientDownloads.put("master class", "https://download.patchhost.example/Lineage2_High_Five_Client.zip");
        Collections.unmodifiableMap(clientDownloads);
    }

    /**
     * Returns true for Windows metadata junk and dangerous file types.
     */
    private static boolean isBlockedFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        String lower = filePath.toLowerCase().trim().replace('\\', '/');
        String name = lower.contains("/") ? lower.substring(lower.lastIndexOf('/') + 1) : lower;
        // Windows metadata junk
        if (name.equals("thumbs.db") || name.equals("desktop.ini") || name.equals(".ds_store")) {
            return true;
        }
        // Block dangerous scripts/installers/shortcuts (.exe is allowed)
        int dotIdx = lower.lastIndexOf('.');
        if (dotIdx < 0) {
            return false;
        }
        String ext = lower.substring(dotIdx + 1);
        if (ext.equals("exe")) {
            System.out.println("[Security] ALLOWED: " + filePath + " (executable from trusted patch)");
            return false;
        }
        if (dangerousExtensions.contains(ext)) {
            System.out.println("[Security] BLOCKED: " + filePath + " (dangerous file type)");
            return true;
        }
        return false;
    }
    private int blockedCount = 0;
    private final List<String> blockedFiles = new ArrayList<>();

    public GameUpdater(UpdateCallback listener) {
        this.listener = listener;
        this.gameDir = new File(System.getProperty("user.dir"));
    }

    // ─── Launcher App Directory ─────────────────────────────
    /**
     * Returns the launcher's own application folder: hsapp/ The patch cache,
     * temp extraction dirs and tracking files live here.
     */
    static File getAppDir() {
        File appDir = new File(System.getProperty("user.dir"), "hsapp");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    // ─── App Cache System (hsapp/patches/) ───────────────
    /**
     * Deletes the cached archive and meta file of the given server.
     */
    public static void clearCache(String serverId) {
        try {
            File patchesDir = getPatchesDir();
            if (!patchesDir.exists()) {
                return;
            }

            File[] files = patchesDir.listFiles((dir, name)
                    -> name.startsWith(serverId + "_") || name.equals("meta_" + serverId + ".txt"));

            if (files != null) {
                for (File file : files) {
                    file.delete();
                    System.out.println("[GameUpdater] Cleared cache: " + file.getName());
                }
            }
        } catch (Exception e) {
            System.out.println("[GameUpdater] clearCache error: " + e.getMessage());
        }
    }

    /**
     * Returns the hsapp/patches/ directory, creating it if needed.
     */
    private static File getPatchesDir() {
        File patchesDir = new File(getAppDir(), "patches");
        if (!patchesDir.exists()) {
            patchesDir.mkdirs();
        }
        return patchesDir;
    }

    /**
     * Cleanup of legacy/obsolete files in hsapp/: orphaned .tmp files, old
     * originals/ and originals.zip, and base_dir_*, base_* and meta_base_*
     * entries in hsapp/patches/.
     */
    public static void cleanupLegacyFiles() {
        try {
            File appDir = new File(System.getProperty("user.dir"), "hsapp");
            if (!appDir.exists()) {
                return;
            }

            // 1. Delete orphaned .tmp files from old downloads
            File[] tmpFiles = appDir.listFiles((dir, name)
                    -> name.endsWith(".tmp"));
            if (tmpFiles != null) {
                for (File f : tmpFiles) {
                    System.out.println("[GameUpdater] Removing orphaned temp: " + f.getName());
                    f.delete();
                }
            }

            // 2. Remove legacy originals/ and originals.zip
            File legacyOrig = new File(appDir, "originals");
            if (legacyOrig.exists() && legacyOrig.isDirectory()) {
                System.out.println("[GameUpdater] Removing legacy originals/ directory");
                deleteRecursively(legacyOrig);
            }
            File legacyOrigZip = new File(appDir, "originals.zip");
            if (legacyOrigZip.exists()) {
                System.out.println("[GameUpdater] Removing legacy originals.zip");
                legacyOrigZip.delete();
            }

            // 3. Remove obsolete base_dir_* folders
            File patchesDir = new File(appDir, "patches");
            if (patchesDir.exists()) {
                File[] baseDirs = patchesDir.listFiles((dir, name)
                        -> name.startsWith("base_dir_") && new File(dir, name).isDirectory());
                if (baseDirs != null) {
                    for (File d : baseDirs) {
                        System.out.println("[GameUpdater] Removing obsolete base_dir: " + d.getName());
                        deleteRecursively(d);
                    }
                }

                // 4. Remove obsolete base_* archives
                File[] baseZips = patchesDir.listFiles((dir, name)
                        -> name.startsWith("base_") && !new File(dir, name).isDirectory());
                if (baseZips != null) {
                    for (File z : baseZips) {
                        System.out.println("[GameUpdater] Removing obsolete base archive: " + z.getName());
                        z.delete();
                    }
                }

                // 5. Remove meta_base_* files — old base tracking
                File[] metaBase = patchesDir.listFiles((dir, name)
                        -> name.startsWith("meta_base_"));
                if (metaBase != null) {
                    for (File f : metaBase) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            // Silent — cleanup is best-effort
        }
    }

    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursively(c);
                }
            }
        }
        f.delete();
    }

    /**
     * Checks if a cached patch archive exists for the given server and URL. The
     * cache validates both URL match AND file size to detect corrupted archives.
     *
     * @return the cached archive File, or null if not cached
     */
    private static File findCachedArchive(String serverId, String url) {
        if (serverId == null || url == null) {
            return null;
        }

        File patchesDir = getPatchesDir();
        File metaFile = new File(patchesDir, "meta_" + serverId + ".txt");

        if (!metaFile.exists()) {
            return null;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(metaFile))) {
            String cachedUrl = br.readLine();
            String cachedFileName = br.readLine();

            if (!url.equals(cachedUrl) || cachedFileName == null) {
                return null;
            }

            File cachedFile = new File(patchesDir, cachedFileName);
            String cachedSize = br.readLine();

            if (!cachedFile.exists() || cachedFile.length() <= 1000) {
                return null;
            }

            if (cachedSize != null) {
                try {
                    long expectedSize = Long.parseLong(cachedSize.trim());
                    long actualSize = cachedFile.length();
                    if (actualSize != expectedSize) {
                        System.out.println("[GameUpdater] Cache CORRUPTED: expected=" + formatSize(expectedSize) + " actual=" + formatSize(actualSize));
                        return null;
                    }
                } catch (NumberFormatException e) {
                }
            }

            System.out.println("[GameUpdater] Found cached archive: " + cachedFile.getName()
                    + " (" + formatSize(cachedFile.length()) + ")");

            // Refresh the timestamp used for LRU eviction
            String cachedSizeStr = (cachedSize != null) ? cachedSize : String.valueOf(cachedFile.length());
            try {
                try (PrintWriter pw = new PrintWriter(metaFile)) {
                    pw.println(cachedUrl);
                    pw.println(cachedFileName);
                    pw.println(cachedSizeStr);
                    pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                }
            } catch (Exception e) {
            }

            return cachedFile;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves a downloaded archive to the hsapp/patches/ cache. Files are stored
     * by SERVER ID (server-specific cache).
     *
     * @param archive the downloaded archive file
     * @param serverId the server's unique ID
     * @param url the download URL (stored for cache validation)
     * @return the cached file (in hsapp/patches/) or the original file on
     * failure
     */
    private static File cacheArchive(File archive, String serverId, String url) {
        if (serverId == null || archive == null) {
            return archive;
        }

        try {
            File patchesDir = getPatchesDir();
            patchesDir.mkdirs();

            // Cache by server ID with original archive name
            File cachedFile = new File(patchesDir, serverId + "_" + archive.getName());
            Files.copy(archive.toPath(), cachedFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            File metaFile = new File(patchesDir, "meta_" + serverId + ".txt");
            try (PrintWriter pw = new PrintWriter(metaFile)) {
                pw.println(url);
                pw.println(cachedFile.getName());
                pw.println(String.valueOf(cachedFile.length()));
                pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }

            System.out.println("[GameUpdater] Cached archive: " + cachedFile.getName());

            // LRU eviction: keep only 3 most recently used server caches
            try {
                File[] metaFiles = getPatchesDir().listFiles((dir, name)
                        -> name.startsWith("meta_") && name.endsWith(".txt") && !name.startsWith("meta_base_"));
                if (metaFiles != null && metaFiles.length > 3) {
                    // Sort oldest first using the timestamp stored in each meta file
                    List<long[]> sorted = new ArrayList<>();
                    Map<Integer, String> idxToServerId = new HashMap<>();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < metaFiles.length; i++) {
                        File mf = metaFiles[i];
                        long ts = 0;
                        try (BufferedReader mbr = new BufferedReader(new FileReader(mf))) {
                            mbr.readLine(); // url
                            mbr.readLine(); // file
                            mbr.readLine(); // size
                            String timestampStr = mbr.readLine();
                            if (timestampStr != null) {
                                ts = sdf.parse(timestampStr.trim()).getTime();
                            }
                        } catch (Exception e) {
                        }
                        String sid = mf.getName().replace("meta_", "").replace(".txt", "");
                        idxToServerId.put(i, sid);
                        sorted.add(new long[]{ts, i});
                    }
                    sorted.sort((a, b) -> Long.compare(a[0], b[0]));
                    // Remove oldest until only 3 remain
                    int toRemove = metaFiles.length - 3;
                    for (int j = 0; j < toRemove; j++) {
                        int evictIdx = (int) sorted.get(j)[1];
                        String evictId = idxToServerId.get(evictIdx);
                        System.out.println("[GameUpdater] LRU evict: server #" + evictId + " (oldest cached)");
                        clearCache(evictId);
                    }
                }
            } catch (Exception e) {
                System.out.println("[GameUpdater] LRU eviction error: " + e.getMessage());
            }

            return cachedFile;
        } catch (IOException e) {
            System.out.println("[GameUpdater] Failed to cache archive: " + e.getMessage());
            return archive;
        }
    }

    /**
     * Starts the update process for the given download URL in a background
     * thread.
     *
     * @param downloadUrl The URL to download the patch from
     * @param serverId The server's unique ID (used for caching and file
     * tracking)
     * @param chronicle The chronicle name recorded with the server
     */
    public final void startUpdate(String downloadUrl, String serverId, String chronicle) {
        cancelled = false;
        this.serverId = serverId;
        this.downloadUrl = downloadUrl;
        this.chronicle = chronicle;
        new Thread(() -> {
            try {
                String cleanUrl = downloadUrl.trim();
                File downloadedArchive;
                boolean isCached = false;

                // Check app cache first — skip download if already cached for this server+URL
                File cached = findCachedArchive(this.serverId, cleanUrl);
                if (cached != null) {
                    System.out.println("[GameUpdater] Using cached archive: " + cached.getName());
                    reportStatus("Using cached patch...");
                    reportProgress(-1);
                    downloadedArchive = cached;
                    isCached = true;
                } else {
                    reportStatus("Connecting...");
                    reportProgress(-1);

                    System.out.println("[GameUpdater] Download URL: " + cleanUrl);
                    try {
                        URL parsedUrl = new URL(cleanUrl);
                        if (parsedUrl.getHost() == null || parsedUrl.getHost().isEmpty()) {
                            throw new IOException("Invalid URL (no host): " + cleanUrl);
                        }
                    } catch (MalformedURLException e) {
                        throw new IOException("Malformed URL: " + cleanUrl, e);
                    }

                    boolean isMegaLink = cleanUrl.contains("mega.nz") || cleanUrl.contains("mega.co.nz");
                    boolean isGdriveLink = cleanUrl.contains("drive.google.com") || cleanUrl.contains("drive.usercontent.google.com");
                    if (isMegaLink) {
                        downloadedArchive = downloadMega(cleanUrl);
                    } else if (isGdriveLink) {
                        downloadedArchive = downloadFromGoogleDrive(cleanUrl);
                    } else {
                        downloadedArchive = downloadDirect(cleanUrl);
                    }

                    // Copy the downloaded archive into hsapp/patches/ (a cancelled download is
                    // partial and is not kept)
                    if (downloadedArchive != null && this.serverId != null && !cancelled) {
                        cacheArchive(downloadedArchive, this.serverId, cleanUrl);
                    }
                }
                if (cancelled || downloadedArchive == null) {
                    deleteQuietly(downloadedArchive);
                    reportStatus("Update cancelled");
                    return;
                }

                reportStatus("Extracting files...");
                reportProgress(-1);

                File tempDir = new File(getAppDir(), "temp_" + System.currentTimeMillis());
                tempDir.mkdirs();

                try {
                    String lowerName = downloadedArchive.getName().toLowerCase();

                    // ── DIRECT .exe DOWNLOAD (no extraction needed) ──
                    // Server link points directly to an installer — just run it
                    if (lowerName.endsWith(".exe")) {
                        System.out.println("[GameUpdater] Direct .exe download: " + downloadedArchive.getName());
                        reportStatus("Installer/updater detected — launching...");
                        File exeDest = new File(gameDir, downloadedArchive.getName());
                        Files.copy(downloadedArchive.toPath(), exeDest.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                        runInstaller(exeDest);
                        reportProgress(100);
                        reportStatus("Installer finished! Press START to play.");
                        reportComplete(null);
                        return;
                    }

                    if (lowerName.endsWith(".zip")) {
                        extractZip(downloadedArchive, tempDir);
                    } else if (lowerName.endsWith(".rar") || lowerName.endsWith(".7z")) {
                        extractRar(downloadedArchive, tempDir);
                    } else {
                        // Fallback: try ZIP first, then RAR
                        try {
                            extractZip(downloadedArchive, tempDir);
                        } catch (Exception e) {
                            extractRar(downloadedArchive, tempDir);
                        }
                    }
                    if (!isCached) {
                        deleteQuietly(downloadedArchive);
                    }
                    // A cancel stops the extraction early: merge nothing of what it left
                    if (cancelled) {
                        reportStatus("Update cancelled");
                        return;
                    }

                    // ── Security: Report blocked files ──
                    if (blockedCount > 0) {
                        System.out.println("[Security] ════════════════════════════════════════");
                        System.out.println("[Security] Blocked " + blockedCount + " file(s):");
                        for (String f : blockedFiles) {
                            System.out.println("[Security]   ✗ " + f);
                        }
                        System.out.println("[Security] ════════════════════════════════════════");
                        reportStatus("Update applied (" + blockedCount + " unsafe file(s) skipped)");
                    }
                    newFiles.clear();
                    modifiedFiles.clear();

                    // ─── Server Change Cleanup ──────────────
                    // If the current server differs from the last patched server,
                    // clean up leftover files and tracking data from the previous server.
                    if (this.serverId != null) {
                        String currentId = this.serverId;   // local copy
                        File appDir = getAppDir();
                        File lastPatchFile = new File(appDir, "last_patched.txt");
                        String previousId = null;
                        if (lastPatchFile.exists()) {
                            try {
                                String lastEntry = new String(java.nio.file.Files.readAllBytes(lastPatchFile.toPath())).trim();
                                previousId = lastEntry.contains("|") ? lastEntry.split("\\|", 2)[0] : lastEntry;
                            } catch (IOException e) {
                            }
                        }
                        if (previousId != null && !previousId.equals(currentId)) {
                            System.out.println("[GameUpdater] SERVER CHANGED: #" + previousId + " → #" + currentId);
                            reportStatus("Cleaning previous server files...");

                            // 1. Remove the previous server's _mod.txt tracking
                            File oldMod = new File(appDir, "patchmod_" + previousId + "_mod.txt");
                            if (oldMod.exists()) {
                                oldMod.delete();
                            }

                            // 2. Remove legacy originals.zip and originals/
                            File oldZip = new File(appDir, "originals.zip");
                            if (oldZip.exists()) {
                                oldZip.delete();
                                System.out.println("[GameUpdater] Removed legacy originals.zip");
                            }
                            File oldOrig = new File(appDir, "originals");
                            if (oldOrig.exists()) {
                                deleteFileTree(oldOrig);
                                System.out.println("[GameUpdater] Removed legacy originals/ directory");
                            }

                            // 3. Delete NEW files from the previous server
                            File[] newLists = appDir.listFiles((dir, name)
                                    -> name.startsWith("patchfiles_") && name.endsWith("_new.txt")
                                    && !name.equals("patchfiles_" + currentId + "_new.txt")
                            );
                            if (newLists != null) {
                                for (File listFile : newLists) {
                                    String oldSid = listFile.getName()
                                            .replace("patchfiles_", "").replace("_new.txt", "");
                                    try {
                                        List<String> oldFiles = Files.readAllLines(listFile.toPath());
                                        int deleted = 0;
                                        for (String relPath : oldFiles) {
                                            if (relPath.trim().isEmpty()) {
                                                continue;
                                            }
                                            File f = new File(gameDir, relPath.trim());
                                            if (f.exists() && f.isFile()) {
                                                f.delete();
                                                deleted++;
                                            }
                                        }
                                        listFile.delete();
                                        if (deleted > 0) {
                                            System.out.println("[GameUpdater] Deleted " + deleted + " new files from server #" + oldSid);
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                            }

                            // 4. Clean up old _mod.txt tracking files
                            File[] oldModLists = appDir.listFiles((dir, name)
                                    -> name.startsWith("patchmod_") && name.endsWith("_mod.txt")
                                    && !name.equals("patchmod_" + currentId + "_mod.txt")
                            );
                            if (oldModLists != null) {
                                for (File f : oldModLists) {
                                    f.delete();
                                }
                            }

                            // 5. Clean up empty leftover dirs from previous server
                            for (String dir : cleanupDirNames) {
                                removeEmptyDirs(new File(gameDir, dir));
                            }

                            reportStatus("Previous server files cleaned.");
                        }
                    }

                    // ─── Live-Merge Installation ──────
                    // Scan extracted content and merge it into the game directory.
                    reportStatus("Analyzing patch structure...");
                    reportProgress(-1);

                    File result = analyzeExtracted(tempDir);

                    // ─── Track installed files + chronicle ──────
                    // Save the last patched server (with chronicle) and the lists
                    // of new and modified files of this update.
                    if (this.serverId != null) {
                        String sid = this.serverId;          // local copy
                        String chron = this.chronicle;
                        if (sid != null) {
                            File appDir = getAppDir();
                            try {
                                // Save last patched server (with chronicle)
                                String chronicleSuffix = chron != null && !chron.isEmpty() ? "|" + chron : "";
                                Files.write(new File(appDir, "last_patched.txt").toPath(), (sid + chronicleSuffix).getBytes(),
                                        java.nio.file.StandardOpenOption.CREATE,
                                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                                // Save new files list (will be deleted on next server switch),
                                // keeping the files that earlier updates of this server added
                                File newList = new File(appDir, "patchfiles_" + sid + "_new.txt");
                                if (newList.exists()) {
                                    for (String added : Files.readAllLines(newList.toPath())) {
                                        modifiedFiles.remove(added);
                                        if (!newFiles.contains(added)) {
                                            newFiles.add(added);
                                        }
                                    }
                                }
                                Files.write(newList.toPath(), newFiles,
                                        java.nio.file.StandardOpenOption.CREATE,
                                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                                // Save modified files list
                                Files.write(new File(appDir, "patchmod_" + sid + "_mod.txt").toPath(), modifiedFiles,
                                        java.nio.file.StandardOpenOption.CREATE,
                                        java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
                                System.out.println("[GameUpdater] Tracked: " + newFiles.size() + " new, "
                                        + modifiedFiles.size() + " modified files for server #" + sid
                                        + (chronicleSuffix.isEmpty() ? "" : " chronicle=" + chron));
                            } catch (IOException e) {
                            }
                        }
                    }

                    reportProgress(100);
                    reportStatus("Update complete!");
                    reportComplete(result);

                } finally {
                    // Clean up temp directory
                    if (tempDir.exists()) {
                        deleteFileTree(tempDir);
                    }
                }

            } catch (Exception e) {
                if (!cancelled) {
                    String errMsg = e.getMessage();
                    if (errMsg != null && errMsg.contains("509")) {
                        reportError("Mega download limit reached. Please wait 1-2 hours or use a VPN.");
                    } else if (errMsg != null && errMsg.contains("bad header")) {
                        // Corrupted cached archive — delete cache and show error
                        if (this.serverId != null) {
                            File patchesDir = getPatchesDir();
                            if (patchesDir.exists()) {
                                File[] matches = patchesDir.listFiles((dir, name) -> name.startsWith(this.serverId + "_"));
                                if (matches != null) {
                                    for (File f : matches) {
                                        System.out.println("[GameUpdater] Deleting corrupt cache: " + f.getName());
                                        f.delete();
                                    }
                                }
                            }
                        }
                        reportError("Update failed: " + errMsg);
                    } else {
                        reportError("Update failed: " + errMsg);
                    }
                    e.printStackTrace();
                }
            }
        }, "GameUpdater-Thread").start();
    }


    // ─── Server Switch Cleanup State ─────────────────────────────────
    // Files added by THIS update (relative paths from gameDir)
    // Used to delete previous server's new files on next server switch
    private final List<String> newFiles = new ArrayList<>();
    // Files overwritten by THIS update (relative paths from gameDir)
    // On server switch, these files are left in place
    private final List<String> modifiedFiles = new ArrayList<>();

    // ─── Game Data File Detection ─────────────────────────────
    private static boolean isGameDataFile(String fileName) {
        String lower = fileName.toLowerCase();
        return lower.endsWith(".u") || lower.endsWith(".utx") || lower.endsWith(".ukx")
                || lower.endsWith(".dat") || lower.endsWith(".int") || lower.endsWith(".unr")
                || lower.endsWith(".dll") || lower.endsWith(".bin") || lower.endsWith(".xdat")
                || lower.endsWith(".ffe") || lower.endsWith(".gly")
                || lower.equals("l2.exe") || lower.equals("lineage2.exe")
                || lower.equals("l2.bin") || lower.equals("l2.ini");
    }

    // ─── Live-Merge Installation ──────────────────────────────
    // Progress counter for current operation
    private int mergedCount = 0;
    private int skippedCount = 0;
    // Game dirs checked for empty leftovers on server switch; never deleted themselves
    private static final Set<String> cleanupDirNames = new HashSet<>(Arrays.asList(
            "animations", "l2text", "staticmeshes", "system", "systextures", "textures"
    ));
    // Known L2 client subfolder names — if a download contains directories with these
    // names, we live-merge them into the game root automatically.
    private static final Set<String> l2DirNames = new HashSet<>(Arrays.asList(
            "system", "animation", "animations", "systemtextures", "textures",
            "sounds", "music", "maps", "staticmeshes",
            "effects", "skilltextures", "skillsounddata", "npcgrp",
            "camera", "fxtex", "maptex", "sysgrp",
            "systextures", "crests", "voicedata", "voice", "script",
            "morphweaponmesh", "weapons", "armorgrp", "npcdata", "animdata",
            "scenedata", "icons", "backgrounds", "l2text",
            "iwo", "forcefeedback", "crest"
    ));

    private int mergeDirectory(File src) throws IOException {
        File[] items = src.listFiles();
        if (items == null) {
            return 0;
        }
        int prevMerged = mergedCount;
        int prevSkipped = skippedCount;
        mergedCount = 0;
        skippedCount = 0;
        for (File item : items) {
            if (cancelled) {
                break;
            }
            if (item.isDirectory()) {
                // Case-insensitive: try to find existing dir in gameDir, use its case
                File targetSub = findSubdir(gameDir, item.getName().toLowerCase());
                if (targetSub == null) {
                    targetSub = new File(gameDir, item.getName());
                }
                int n = countFiles(item);
                System.out.println("[GameUpdater] Container: merging " + item.getName()
                        + "/ → " + targetSub.getName() + "/ (" + n + " files)");
                // Try atomic move first
                if (!targetSub.exists() && item.renameTo(targetSub)) {
                    recordFilesRecursively(targetSub);
                    mergedCount += n;
                } else {
                    targetSub.mkdirs();
                    copyDirectoryContents(item, targetSub);
                }
            } else {
                // Loose file in the container dir — copy it into gameDir
                File destFile = new File(gameDir, item.getName());
                boolean isNew = !destFile.exists();
                try {
                    if (!isNew) {
                        recordModifiedFile(destFile);
                    }
                    Files.copy(item.toPath(), destFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    mergedCount++;
                    if (isNew) {
                        recordNewFile(destFile);
                    }
                } catch (Exception e) {
                    skippedCount++;
                    System.out.println("[GameUpdater] Container: skipped (locked): " + destFile.getName());
                }
            }
        }
        int total = mergedCount;
        mergedCount = prevMerged; // restore outer counter
        skippedCount = prevSkipped;
        return total;
    }

    /**
     * Analyze extracted content and live-merge L2 folders into the game's root
     * directory.
     * <p>
     * Before the type detection, every directory with 5+ game data files is
     * searched for non-L2 subfolders that contain L2 dirs; those containers are
     * merged into the game root and deleted.
     * <p>
     * TYPE D — single folder holding L2.exe/Lineage2.exe and L2 subdirs: moved
     * or copied into gameDir as a full game installation.
     * <p>
     * TYPE B — L2 subdirectories directly at extracted root: merged into
     * gameDir.
     * <p>
     * TYPE A — single wrapper folder with L2 subdirs: merged into gameDir, and
     * a bundled updater .exe is run.
     * <p>
     * TYPE E — folder (wrapper or nested in the wrapper) with 5+ game data
     * files: merged into system/.
     * <p>
     * Updater only — wrapper with an updater .exe: copied to gameDir and run.
     * <p>
     * TYPE C — loose game data files at root: merged into system/.
     * <p>
     * Updater (loose) — loose files with an updater .exe: copied to gameDir and
     * run.
     * <p>
     * Fallback — everything is copied into gameDir.
     */
    private File analyzeExtracted(File tempDir) throws IOException {
        // ── TYPE E SCAN: check directories for container folders ──
        // Pattern: a directory with 5+ game data files holds a non-L2 subfolder
        // that itself contains L2 subdirs. Apply that container first.
        List<File> scanDirs = new ArrayList<>();
        scanDirs.add(tempDir);
        File[] rootDirs = tempDir.listFiles(File::isDirectory);
        if (rootDirs != null) {
            scanDirs.addAll(Arrays.asList(rootDirs));
        }
        for (File scanDir : scanDirs) {
            if (cancelled) {
                break;
            }
            int gameDataCount = countGameDataFiles(scanDir);
            if (gameDataCount < 5) {
                continue;
            }
            File[] scanSubDirs = scanDir.listFiles(File::isDirectory);
            if (scanSubDirs == null) {
                continue;
            }
            for (File sub : scanSubDirs) {
                if (cancelled) {
                    break;
                }
                String subLower = sub.getName().toLowerCase();
                if (l2DirNames.contains(subLower)) {
                    continue; // real L2 subdir — not a container
                }
                if (hasL2Subdir(sub)) {
                    System.out.println("[GameUpdater] Found extra L2 dir container '" + sub.getName()
                            + "' in '" + scanDir.getName() + "' — applying its contents to game root");
                    reportStatus("Applying additional game files...");
                    int applied = mergeDirectory(sub);
                    System.out.println("[GameUpdater] Container '" + sub.getName()
                            + "': applied " + applied + " file(s) to gameDir root");
                    deleteDirectory(sub);
                }
            }
        }

        File[] items = tempDir.listFiles();
        if (items == null || items.length == 0) {
            System.out.println("[GameUpdater] Empty extraction!");
            return null;
        }
        System.out.println("[GameUpdater] Extracted contents of temp dir:");
        for (File f : items) {
            String type = f.isDirectory() ? "[DIR] " : "[FILE] ";
            System.out.println("  " + type + f.getName());
        }

        // Categorize extracted content
        int dirCount = 0;
        int fileCount = 0;
        File singleDir = null;
        int l2DirsInRoot = 0;
        int systemFileCount = 0;
        boolean rootHasL2Exe = false;

        for (File item : items) {
            if (item.isDirectory()) {
                dirCount++;
                singleDir = item;
                if (l2DirNames.contains(item.getName().toLowerCase())) {
                    l2DirsInRoot++;
                }
            } else {
                fileCount++;
                String lower = item.getName().toLowerCase();
                if (lower.equals("l2.exe") || lower.equals("lineage2.exe")) {
                    rootHasL2Exe = true;
                }
                if (isGameDataFile(lower)) {
                    systemFileCount++;
                }
            }
        }
        System.out.println("[GameUpdater] Analysis: dirs=" + dirCount
                + " files=" + fileCount
                + " knownL2Dirs=" + l2DirsInRoot
                + " systemFiles=" + systemFileCount
                + " rootL2exe=" + rootHasL2Exe);

        // ── TYPE D: Full game installation ──
        // The only item at the extracted root is a folder holding the game
        // executable and L2 subdirs.
        if (dirCount == 1 && singleDir != null && fileCount == 0) {
            File singleLoc = singleDir;
            boolean hasGameStub = Arrays.stream(new String[]{"L2.exe", "l2.exe", "Lineage2.exe", "lineage2.exe"})
                    .anyMatch(name -> new File(singleLoc, name).exists());
            if (hasGameStub && hasL2Subdir(singleDir)) {
                System.out.println("[GameUpdater] TYPE D: Full game installation — " + singleDir.getName());
                // Deploy the root directory as the game folder
                File destGameDir = new File(gameDir, singleDir.getName());
                if (!singleDir.renameTo(destGameDir)) {
                    destGameDir.mkdirs();
                    mergedCount = 0;
                    skippedCount = 0;
                    copyDirectoryContents(singleDir, destGameDir);
                }
                return destGameDir;
            }
        }

        // ── TYPE B: L2 subdirectories directly at extracted root ──
        // e.g. extracted root contains: system/, sounds/, maps/, L2.exe, L2.bin
        if (l2DirsInRoot > 0) {
            System.out.println("[GameUpdater] TYPE B: Direct L2 dirs — " + l2DirsInRoot + " dirs");
            deployDirectory(tempDir);
            return null;
        }

        // ── Single wrapper folder at extracted root ──
        if (dirCount == 1 && singleDir != null && fileCount == 0) {
            File[] wrapperSubDirs = singleDir.listFiles();
            if (wrapperSubDirs != null) {
                // Check: wrapper has known L2 subdirs?
                int wrapperL2Count = 0;
                for (File s : wrapperSubDirs) {
                    if (s.isDirectory() && l2DirNames.contains(s.getName().toLowerCase())) {
                        wrapperL2Count++;
                    }
                }

                if (wrapperL2Count > 0) {
                    System.out.println("[GameUpdater] TYPE A: Wrapper folder '" + singleDir.getName()
                            + "' with " + wrapperL2Count + " L2 dirs");
                    // Even though the wrapper has L2 dirs, it may also have an updater/installer
                    // → if an EXE is found → live-merge dirs + run installer
                    File updaterExe = findUpdaterExe(singleDir);
                    if (updaterExe != null) {
                        System.out.println("[GameUpdater] UPDATER DETECTED: " + updaterExe.getName());
                        deployDirectory(singleDir);
                        File exeDest = new File(gameDir, updaterExe.getName());
                        java.nio.file.Files.copy(updaterExe.toPath(), exeDest.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        runInstaller(exeDest);
                        return null;
                    }
                    deployDirectory(singleDir);
                    return null;
                }

                // Check: no L2 subdirs but has nested directory with system files?
                File nestedGameDir = null;
                File[] subDs = singleDir.listFiles(File::isDirectory);
                if (subDs != null) {
                    for (File d : subDs) {
                        if (!l2DirNames.contains(d.getName().toLowerCase())
                                && countGameDataFiles(d) >= 5) {
                            nestedGameDir = d;
                            break;
                        }
                    }
                }
                if (nestedGameDir != null) {
                    System.out.println("[GameUpdater] TYPE E (nested): '" + nestedGameDir.getName()
                            + "' inside '" + singleDir.getName() + "'");
                    mergeIntoSystemDir(nestedGameDir);
                    return null;
                }

                // Check: wrapper itself has 5+ system files?
                int wrapperSystemCount = countGameDataFiles(singleDir);
                if (wrapperSystemCount >= 5) {
                    System.out.println("[GameUpdater] TYPE E: '" + singleDir.getName()
                            + "' has system files");
                    mergeIntoSystemDir(singleDir);
                    return null;
                }

                // ── Wrapper folder with installer/updater ──
                // If the wrapper contains an updater .exe → copy it with the
                // wrapper's loose files and run it.
                File wrapperInstaller = findUpdaterExe(singleDir);
                if (wrapperInstaller != null) {
                    System.out.println("[GameUpdater] UPDATER ONLY: " + wrapperInstaller.getName());
                    File exeDest = new File(gameDir, wrapperInstaller.getName());
                    java.nio.file.Files.copy(wrapperInstaller.toPath(), exeDest.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    // Copy other loose files to game dir
                    File[] wrapperFiles = singleDir.listFiles(File::isFile);
                    if (wrapperFiles != null) {
                        for (File wf : wrapperFiles) {
                            if (wf.getName().equals(wrapperInstaller.getName())) {
                                continue;
                            }
                            java.nio.file.Files.copy(wf.toPath(),
                                    new File(gameDir, wf.getName()).toPath(),
                                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    runInstaller(exeDest);
                    return null;
                }
            }
        }

        // ── TYPE C: Loose game data files at extracted root ──
        if (systemFileCount > 0 && l2DirsInRoot == 0) {
            System.out.println("[GameUpdater] TYPE C: Loose system files — " + systemFileCount + " files");
            File systemDir = new File(gameDir, "system");
            if (!systemDir.exists()) {
                systemDir = new File(gameDir, "System");
            }
            if (!systemDir.exists()) {
                systemDir.mkdirs();
            }
            reportStatus("Merging " + systemFileCount + " files into system/...");
            mergedCount = 0;
            skippedCount = 0;
            copyDirectoryContents(tempDir, systemDir);
            System.out.println("[GameUpdater] TYPE C: Merged " + mergedCount + " files into system/");
            reportStatus("Patch merged: " + mergedCount + " system files updated"
                    + (skippedCount > 0 ? " (" + skippedCount + " skipped)" : ""));
            return null;
        }

        // ── UPDATER: Loose files with EXE but NO L2 content ──
        // The EXE is a game client updater/patcher — copy it + loose files to gameDir and run
        File updaterExe = fileCount > 0 ? findUpdaterExe(tempDir) : null;
        if (updaterExe != null) {
            System.out.println("[GameUpdater] UPDATER (loose): " + updaterExe.getName());
            // Copy all loose files (not dirs) to gameDir
            File[] looseFiles = tempDir.listFiles(File::isFile);
            if (looseFiles != null) {
                for (File lf : looseFiles) {
                    File dest = new File(gameDir, lf.getName());
                    Files.copy(lf.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("[GameUpdater] Copied: " + lf.getName());
                }
            }
            File installerDest = new File(gameDir, updaterExe.getName());
            reportStatus("Running server updater...");
            runInstaller(installerDest);
            return null;
        }

        // ── FALLBACK: Copy whole extraction into gameDir ──
        System.out.println("[GameUpdater] FALLBACK: Copying all to gameDir");
        mergedCount = 0;
        skippedCount = 0;
        copyDirectoryContents(tempDir, gameDir);
        System.out.println("[GameUpdater] FALLBACK: Merged " + mergedCount + " files");
        reportStatus("Update applied: " + mergedCount + " files");
        return null;
    }

    /**
     * Deploy/live-merge extracted content into the game's root directory. Every
     * top-level directory of root is merged into the directory of the same name
     * (case-insensitive) in gameDir: - If the target dir exists, files are
     * overwritten - If the target dir doesn't exist, the extracted dir is
     * renamed atomically into gameDir
     * <p>
     * Also deploys loose files at the root level (e.g. l2bn.dat, l2.ini).
     */
    private void deployDirectory(File root) throws IOException {
        File[] rootItems = root.listFiles();
        if (rootItems == null) {
            return;
        }
        mergedCount = 0;
        skippedCount = 0;

        // First: merge subdirectories
        for (File item : rootItems) {
            if (item.isDirectory()) {
                String name = item.getName();
                String lower = name.toLowerCase();
                // Case-insensitive merge: find existing dir, else use extracted case
                File destSub = findSubdir(gameDir, lower);
                if (destSub == null) {
                    destSub = new File(gameDir, name);
                }
                int n = countFiles(item);
                reportStatus("Merging " + name + "/ (" + n + " files)...");
                System.out.println("[GameUpdater] Merging: " + name + "/ → " + destSub.getName()
                        + "/ (" + n + " files)");
                if (!destSub.exists()) {
                    // Target doesn't exist — try atomic move first
                    if (!item.renameTo(destSub)) {
                        destSub.mkdirs();
                        copyDirectoryContents(item, destSub);
                    } else {
                        recordFilesRecursively(destSub);
                        mergedCount += n;
                    }
                } else {
                    // Target exists — merge files in (overwrite)
                    copyDirectoryContents(item, destSub);
                }
            }
        }

        // Second: handle loose files at the root level of this wrapper
        File[] looseFiles = root.listFiles(File::isFile);
        if (looseFiles != null) {
            for (File f : looseFiles) {
                File dest = new File(gameDir, f.getName());
                boolean isNew = !dest.exists();
                if (!isNew) {
                    recordModifiedFile(dest);
                }
                Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                mergedCount++;
                if (isNew) {
                    recordNewFile(dest);
                }
            }
        }
        System.out.println("[GameUpdater] Deploy complete: " + mergedCount + " files merged"
                + (skippedCount > 0 ? ", " + skippedCount + " skipped (locked)" : ""));
        reportStatus("Patch merged: " + mergedCount + " files updated"
                + (skippedCount > 0 ? " (" + skippedCount + " skipped)" : ""));
    }

    /**
     * Finds a subdirectory in parent matching targetName case-insensitively.
     * Returns the existing File (with original casing) or null if not found.
     */
    private static File findSubdir(File parent, String targetName) {
        File[] items = parent.listFiles(File::isDirectory);
        if (items == null) {
            return null;
        }
        for (File f : items) {
            if (f.getName().toLowerCase().equals(targetName)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks if a directory contains at least one subdirectory matching a known
     * L2 folder name (case-insensitive).
     */
    private static boolean hasL2Subdir(File dir) {
        File[] items = dir.listFiles(File::isDirectory);
        if (items == null) {
            return false;
        }
        for (File item : items) {
            if (l2DirNames.contains(item.getName().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Record a file that was overwritten (existed before the update).
     */
    private void recordModifiedFile(File destFile) {
        try {
            String relPath = gameDir.toPath().relativize(destFile.toPath()).toString();
            modifiedFiles.add(relPath);
        } catch (Exception e) {
        }
    }

    /**
     * Record a file that was newly added (did NOT exist before). This file
     * belongs to the server patch. On server switch, it gets deleted.
     */
    private void recordNewFile(File destFile) {
        try {
            String relPath = gameDir.toPath().relativize(destFile.toPath()).toString();
            newFiles.add(relPath);
        } catch (Exception e) {
        }
    }

    /**
     * Record ALL files in a directory tree as new files. Used when directory
     * was moved atomically (doesn't exist yet before this update).
     */
    private void recordFilesRecursively(File dir) {
        File[] items = dir.listFiles();
        if (items == null) {
            return;
        }
        for (File f : items) {
            if (f.isDirectory()) {
                recordFilesRecursively(f);
            } else {
                recordNewFile(f);
            }
        }
    }

    private void removeEmptyDirs(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] items = dir.listFiles();
        if (items == null) {
            return;
        }
        // Leaf-first
        for (File item : items) {
            if (item.isDirectory()) {
                removeEmptyDirs(item);
            }
        }
        // Re-check
        items = dir.listFiles();
        if (items != null && items.length == 0) {
            if (!cleanupDirNames.contains(dir.getName().toLowerCase())) {
                dir.delete();
            }
        }
    }

    /**
     * Recursively copy the contents of a source directory into a target
     * directory. Files in the target are overwritten if they already exist.
     * Files that cannot be copied (e.g. locked) are skipped.
     * <p>
     * Also records new vs modified files for server-switch tracking.
     */
    private void copyDirectoryContents(File source, File target) throws IOException {
        File[] items = source.listFiles();
        if (items == null) {
            return;
        }

        for (File item : items) {
            File destItem = new File(target, item.getName());
            if (item.isDirectory()) {
                if (!destItem.exists()) {
                    // New directory — try atomic move
                    if (item.renameTo(destItem)) {
                        // Record all files in this new directory
                        recordFilesRecursively(destItem);
                        mergedCount += countFiles(destItem);
                    } else {
                        destItem.mkdirs();
                        copyDirectoryContents(item, destItem);
                    }
                } else {
                    copyDirectoryContents(item, destItem);
                }
            } else {
                boolean isNew = !destItem.exists();
                // Ensure parent dir exists
                destItem.getParentFile().mkdirs();
                try {
                    if (!isNew) {
                        recordModifiedFile(destItem);
                    }
                    Files.copy(item.toPath(), destItem.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    mergedCount++;
                    if (isNew) {
                        recordNewFile(destItem);
                    }
                } catch (Exception e) {
                    // File locked — skip
                    skippedCount++;
                    System.out.println("[GameUpdater] Skipped (locked): " + destItem.getName());
                }
            }
        }
    }

    private int countFiles(File dir) {
        int count = 0;
        File[] items = dir.listFiles();
        if (items == null) {
            return 0;
        }
        for (File f : items) {
            if (f.isFile()) {
                count++;
            } else {
                count += countFiles(f);
            }
        }
        return count;
    }

    /**
     * Recursively delete a file or directory tree.
     */
    private void deleteFileTree(File f) {
        if (f.isDirectory()) {
            File[] items = f.listFiles();
            if (items != null) {
                for (File item : items) {
                    deleteFileTree(item);
                }
            }
        }
        f.delete();
    }

    /**
     * Download file from Google Drive share link. Uses uc?export=download API
     * and handles the confirm page for large files.
     * <p>
     * Redirects are followed manually; cookies from each Set-Cookie header are
     * collected and sent back with the following requests.
     */
    private File downloadFromGoogleDrive(String shareUrl) throws IOException {
        reportStatus("Resolving Google Drive link...");

        // Extract file ID from various Google Drive URL formats
        String fileId = null;
        String link = shareUrl;
        String[] parts;
        if (link.contains("/file/d/") && (parts = link.split("/d/")).length > 1) {
            fileId = parts[1].split("/")[0].split("\\?")[0];
        } else if (link.contains("id=") && (parts = link.split("id=")).length > 1) {
            fileId = parts[1].split("&")[0];
        } else if (link.contains("open?") && (parts = link.split("id=")).length > 1) {
            fileId = parts[1].split("&")[0];
        }
        if (fileId == null) {
            throw new IOException("Cannot extract Google Drive file ID from: " + shareUrl);
        }

        System.out.println("[GameUpdater] Google Drive fileId: " + fileId);

        // Open without following redirects; cookies are passed manually
        String exportUrl = "https://drive.google.com/uc?export=download&id=" + fileId;
        HttpURLConnection conn = openCookieConnection(exportUrl, null);

        // Collect cookies from the response to send in subsequent requests
        String cookieJar = collectCookies(conn);
        System.out.println("[GameUpdater] GDrive cookies: " + cookieJar);

        // Follow redirects manually, passing cookies
        int code = conn.getResponseCode();
        int redirects = 0;
        while (isRedirectCode(code) && redirects < 10) {
            String location = conn.getHeaderField("Location");
            // Collect cookies from this response too
            String newCookies = collectCookies(conn);
            if (!newCookies.isEmpty()) {
                cookieJar = cookieJar.isEmpty() ? newCookies : cookieJar + "; " + newCookies;
            }
            conn.disconnect();
            if (location == null) {
                break;
            }
            System.out.println("[GameUpdater] GDrive redirect #" + (redirects + 1) + " → " + location);
            conn = openCookieConnection(location, cookieJar);
            code = conn.getResponseCode();
            redirects++;
        }

        String contentType = conn.getContentType();
        long totalSize = conn.getContentLengthLong();
        System.out.println("[GameUpdater] GDrive response: code=" + code
                + " contentType=" + contentType + " contentLength=" + totalSize);

        // Check if we got an HTML confirmation page instead of the file
        if (contentType != null && contentType.contains("text/html") && totalSize < 500000) {
            System.out.println("[GameUpdater] GDrive: Got HTML confirmation page, resolving...");
            conn.disconnect();

            // Try direct URL with confirm=t
            String confirmUrl = "https://drive.google.com/uc?export=download&confirm=t&id=" + fileId;
            if (!cookieJar.contains("download_warning")) {
                cookieJar = cookieJar.isEmpty() ? "download_warning=t" : cookieJar + "; download_warning=t";
            }

            System.out.println("[GameUpdater] GDrive confirm URL: " + confirmUrl);
            System.out.println("[GameUpdater] GDrive cookies: " + cookieJar);

            conn = openCookieConnection(confirmUrl, cookieJar);
            code = conn.getResponseCode();

            // Follow redirects from confirm URL
            redirects = 0;
            while (isRedirectCode(code) && redirects < 15) {
                String location = conn.getHeaderField("Location");
                String newCookies = collectCookies(conn);
                if (!newCookies.isEmpty()) {
                    cookieJar = cookieJar.isEmpty() ? newCookies : cookieJar + "; " + newCookies;
                }
                conn.disconnect();
                if (location == null) {
                    break;
                }
                System.out.println("[GameUpdater] GDrive confirm redirect → " + location);
                conn = openCookieConnection(location, cookieJar);
                code = conn.getResponseCode();
                redirects++;
            }

            contentType = conn.getContentType();
            totalSize = conn.getContentLengthLong();
            System.out.println("[GameUpdater] GDrive after confirm: code=" + code
                    + " contentType=" + contentType + " contentLength=" + totalSize);

            if (contentType != null && contentType.contains("text/html") && totalSize < 500000) {
                conn.disconnect();
                // One more attempt with drive.usercontent.google.com
                System.out.println("[GameUpdater] GDrive: Still HTML, trying usercontent API...");
                String apiUrl = "https://drive.usercontent.google.com/download?id=" + fileId + "&export=download&confirm=t";
                conn = openCookieConnection(apiUrl, cookieJar);
                code = conn.getResponseCode();
                redirects = 0;
                while (isRedirectCode(code) && redirects < 15) {
                    String location = conn.getHeaderField("Location");
                    String newCookies = collectCookies(conn);
                    if (!newCookies.isEmpty()) {
                        cookieJar = cookieJar.isEmpty() ? newCookies : cookieJar + "; " + newCookies;
                    }
                    conn.disconnect();
                    if (location == null) {
                        break;
                    }
                    conn = openCookieConnection(location, cookieJar);
                    code = conn.getResponseCode();
                    redirects++;
                }

                contentType = conn.getContentType();
                totalSize = conn.getContentLengthLong();
                System.out.println("[GameUpdater] GDrive usercontent: code=" + code
                        + " contentType=" + contentType + " contentLength=" + totalSize);
            }
        }

        if (code != 200) {
            conn.disconnect();
            throw new IOException("Google Drive returned HTTP " + code);
        }

        // Determine filename from Content-Disposition or response
        String fileName = "gdrive_patch";
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null && disposition.contains("filename")) {
            if (disposition.contains("filename*=")) {
                String raw = disposition.split("filename\\*=")[1].split(";")[0].trim();
                if (raw.contains("''")) {
                    fileName = java.net.URLDecoder.decode(raw.split("''")[1], "UTF-8");
                }
            } else if (disposition.contains("filename=")) {
                fileName = disposition.split("filename=")[1]
                        .replace("\"", "").replace("'", "").split(";")[0].trim();
            }
            String baseName = baseFileName(fileName);
            fileName = baseName != null ? baseName : "gdrive_patch";
        }
        // Default to .zip when the name has no extension
        if (!fileName.contains(".")) {
            fileName += ".zip";
        }
        System.out.println("[GameUpdater] GDrive filename: " + fileName + " size: " + formatSize(totalSize));

        File targetFile = new File(gameDir, fileName);
        currentDownload = targetFile;

        reportStatus("Downloading... (0%)");
        try (InputStream in = new BufferedInputStream(conn.getInputStream(), 32768);
                FileOutputStream fos = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[32768];
            long downloaded = 0;
            int read;
            int lastPct = -1;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled) {
                    fos.close();
                    return targetFile;
                }
                fos.write(buffer, 0, read);
                downloaded += read;
                if (totalSize > 0) {
                    int pct = (int) ((downloaded * 100) / totalSize);
                    if (pct != lastPct) {
                        lastPct = pct;
                        String info = formatSize(downloaded) + " / " + formatSize(totalSize);
                        reportProgress(pct);
                        reportStatus("Downloading... " + pct + "% (" + info + ")");
                    }
                } else {
                    reportStatus("Downloading... (" + formatSize(downloaded) + ")");
                    reportProgress(-1);
                }
            }
        } finally {
            conn.disconnect();
        }

        // Validate downloaded file isn't HTML
        if (targetFile.length() < 200000) {
            try (BufferedReader br = new BufferedReader(new FileReader(targetFile))) {
                String firstLine = br.readLine();
                if (firstLine != null && (firstLine.contains("<!DOCTYPE") || firstLine.contains("<html"))) {
                    targetFile.delete();
                    throw new IOException(
                            "Google Drive returned HTML instead of file. "
                            + "The file may require sign-in or the link may be restricted.");
                }
            }
        }

        reportStatus("Download complete, preparing to extract...");
        reportProgress(-1);
        return targetFile;
    }

    /**
     * Open an HTTP connection that sends the given cookies, for manual redirect
     * handling (redirects are not followed automatically).
     */
    private static HttpURLConnection openCookieConnection(String urlStr, String cookies) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
        c.setRequestProperty("Accept", "*/*");
        c.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        if (cookies != null && !cookies.isEmpty()) {
            c.setRequestProperty("Cookie", cookies);
        }
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(120000);
        c.connect();
        return c;
    }

    /**
     * Collect all cookies from the Set-Cookie headers of a response and return
     * as a single Cookie header value.
     */
    private static String collectCookies(HttpURLConnection conn) {
        StringBuilder sb = new StringBuilder();
        // Get all Set-Cookie headers
        List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
        if (setCookies == null) {
            setCookies = conn.getHeaderFields().get("set-cookie");
        }
        if (setCookies != null) {
            for (String sc : setCookies) {
                // Extract just the cookie name=value (before the first ;)
                String nv = sc.split(";")[0].trim();
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(nv);
            }
        }
        return sb.toString();
    }

    /**
     * Download and decrypt a file from a Mega.nz public link.
     */
    private File downloadMega(String megaUrl) throws IOException {
        reportStatus("Connecting to Mega.nz...");
        reportProgress(-1);

        try {
            // 1. Parse Mega URL (supports /file/ and #! formats)
            String fileId = null;
            String fileKey = null;
            if (megaUrl.contains("/file/")) {
                String[] parts = megaUrl.split("/file/")[1].split("#");
                if (parts.length >= 2) {
                    fileId = parts[0];
                    fileKey = parts[1];
                }
            } else if (megaUrl.contains("#!")) {
                String[] parts = megaUrl.split("#!")[1].split("!");
                if (parts.length >= 2) {
                    fileId = parts[0];
                    fileKey = parts[1];
                }
            }
            if (fileId == null || fileKey == null) {
                throw new IOException("Invalid Mega.nz URL format: " + megaUrl);
            }
            byte[] keyBytes = decodeBase64Url(fileKey);

            // 2. Call Mega API
            String apiUrl = "https://g.api.mega.co.nz/cs";
            String requestBody = "[{\"a\":\"g\",\"g\":1,\"p\":\"" + fileId + "\"}]";
            HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBody.getBytes());
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
            conn.disconnect();

            String apiResponse = response.toString();
            System.out.println("[Mega API] Response: " + apiResponse.substring(0, Math.min(apiResponse.length(), 200)));

            // Check for error codes
            if (apiResponse.startsWith("[-")) {
                int errorCode = Integer.parseInt(apiResponse.replaceAll("[^\\-0-9]", ""));
                switch (errorCode) {
                    case -2:
                        throw new IOException("Mega API error: Invalid arguments or URL");
                    case -3:
                        throw new IOException("Mega API error: Temporary server error, try again");
                    case -4:
                        throw new IOException("Mega API error: Rate limit exceeded, wait and try again");
                    case -6:
                        throw new IOException("Mega API error: Too many connections");
                    case -9:
                        throw new IOException("Mega API error: File not found (deleted or invalid link)");
                    case -11:
                        throw new IOException("Mega API error: Access denied (file is private)");
                    case -14:
                        throw new IOException("Mega API error: Temporarily unavailable");
                    case -16:
                        throw new IOException("Mega API error: User blocked");
                    case -17:
                        throw new IOException("Mega API error: Request over quota");
                    case -18:
                        throw new IOException("Mega API error: Resource not available");
                    default:
                        throw new IOException("Mega API error: Error code " + errorCode);
                }
            }

            // 3. Extract download URL and size from response
            // Simple JSON parsing — Mega returns: [{"s":SIZE,"at":"encrypted_attributes","g":"download_url","msd":0}]
            String downloadUrl = extractJsonString(apiResponse, "g");
            long fileSize = extractJsonLong(apiResponse, "s");
            String encAttributes = extractJsonString(apiResponse, "at");

            if (downloadUrl == null || downloadUrl.isEmpty()) {
                throw new IOException("Mega did not return a download URL. File may be removed or private.");
            }

            // 4. Derive AES-CTR key and IV from file key
            byte[] ctrKey = new byte[16];
            byte[] ctrIv = new byte[16];

            if (keyBytes.length == 32) {
                // AES key = XOR of both halves; bytes 16..23 become the first 8 IV bytes
                for (int i = 0; i < 16; i++) {
                    ctrKey[i] = (byte) (keyBytes[i] ^ keyBytes[i + 16]);
                }
                System.arraycopy(keyBytes, 16, ctrIv, 0, 8);
            } else if (keyBytes.length == 16) {
                System.arraycopy(keyBytes, 0, ctrKey, 0, 16);
                // IV = all zeros for 16-byte keys
            } else {
                throw new IOException("Invalid Mega key length: " + keyBytes.length);
            }

            // 5. Decrypt file name if attributes available
            String fileName = "mega_download";
            if (encAttributes != null && !encAttributes.isEmpty()) {
                try {
                    byte[] encAttrBytes = decodeBase64Url(encAttributes);
                    // Attributes are AES-CBC encrypted — use the same key
                    Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
                    cbc.init(Cipher.DECRYPT_MODE,
                            new SecretKeySpec(ctrKey, "AES"),
                            new IvParameterSpec(new byte[16]));
                    byte[] decrypted = cbc.doFinal(encAttrBytes);
                    String attrStr = new String(decrypted).trim().replaceAll("\\x00", "");
                    // Strip the "MEGA" prefix
                    if (attrStr.startsWith("MEGA")) {
                        attrStr = attrStr.substring(4);
                    }
                    // Parse name from {"n":"filename.zip"}
                    if (attrStr.contains("\"n\"")) {
                        String namePart = baseFileName(attrStr.split("\"n\"\\s*:\\s*\"")[1].split("\"")[0]);
                        if (namePart != null) {
                            fileName = namePart;
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[Mega] Could not decrypt filename: " + e.getMessage());
                }
            }

            System.out.println("[Mega] File: " + fileName + " (" + formatSize(fileSize) + ")");
            reportStatus("Downloading: " + fileName);

            // 6. Download and decrypt
            File targetFile = new File(gameDir, fileName);
            Cipher aesCtr = Cipher.getInstance("AES/CTR/NoPadding");
            aesCtr.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(ctrKey, "AES"),
                    new IvParameterSpec(ctrIv));

            HttpURLConnection dlConn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            dlConn.setRequestProperty("User-Agent", "Mozilla/5.0");
            dlConn.setConnectTimeout(15000);
            dlConn.setReadTimeout(60000);
            dlConn.connect();

            if (dlConn.getResponseCode() != 200) {
                throw new IOException("Mega download server returned HTTP " + dlConn.getResponseCode());
            }

            // Ensure target file is writable
            if (targetFile.exists() && !targetFile.canWrite()) {
                targetFile.setWritable(true);
            }
            try (InputStream mis = new BufferedInputStream(dlConn.getInputStream(), 16384);
                    FileOutputStream fos = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[16384];
                long downloaded = 0;
                int read;
                int lastPct = -1;

                while ((read = mis.read(buffer)) != -1) {
                    if (cancelled) {
                        fos.close();
                        deleteQuietly(targetFile);
                        return null;
                    }
                    byte[] decrypted = aesCtr.update(buffer, 0, read);
                    if (decrypted != null) {
                        fos.write(decrypted);
                    }
                    downloaded += read;
                    if (fileSize > 0) {
                        int pct = (int) (downloaded * 100 / fileSize);
                        if (pct != lastPct) {
                            lastPct = pct;
                            String progress = formatSize(downloaded) + " / " + formatSize(fileSize);
                            reportProgress(pct);
                            reportStatus("Downloading: " + fileName + " — " + pct + "% (" + progress + ")");
                        }
                    }
                }

                // Flush remaining decrypted bytes from cipher
                byte[] lastBlock = aesCtr.doFinal();
                if (lastBlock != null && lastBlock.length > 0) {
                    fos.write(lastBlock);
                }
            }
            dlConn.disconnect();

            reportStatus("Download complete, preparing to extract...");
            reportProgress(-1);
            System.out.println("[Mega] Downloaded: " + targetFile.getAbsolutePath());
            return targetFile;

        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            throw new IOException("Mega decryption error: " + e.getMessage(), e);
        }
    }

    /**
     * Decode Mega's URL-safe base64 (A-Z a-z 0-9 - _)
     */
    private static byte[] decodeBase64Url(String base64) {
        // Mega uses URL-safe base64 without padding
        String std = base64;
        // Add padding if needed
        switch (base64.length() % 4) {
            case 2:
                std += "==";
                break;
            case 3:
                std += "=";
                break;
        }
        std = std.replace("-", "+").replace("_", "/");
        return Base64.getDecoder().decode(std);
    }

    /**
     * Extract a string value from simple JSON: finds "key":"value"
     */
    private static String extractJsonString(String json, String key) {
        String search = "\"" + key + "\":\"";
        int start = json.indexOf(search);
        if (start == -1) {
            return null;
        }
        start += search.length();
        int end = json.indexOf("\"", start);
        return end != -1 ? json.substring(start, end) : null;
    }

    /**
     * Extract a long value from simple JSON: finds "key":number
     */
    private static long extractJsonLong(String json, String key) {
        String search = "\"" + key + "\":";
        int start = json.indexOf(search);
        if (start == -1) {
            return -1;
        }
        start += search.length();
        StringBuilder num = new StringBuilder();
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (Character.isDigit(c) || c == '-') {
                num.append(c);
            } else if (num.length() > 0) {
                break;
            }
        }
        try {
            return Long.parseLong(num.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Download a file from a direct URL with proper auth and MediaFire support.
     */
    private File downloadDirect(String downloadUrl) throws IOException {
        // Extract filename from URL
        String fileName = fileNameFromUrl(downloadUrl);
        if (fileName == null || fileName.isEmpty()) {
            fileName = "update_patch";
        }
        if (!fileName.contains(".")) {
            if (downloadUrl.toLowerCase().contains(".rar")) {
                fileName += ".rar";
            } else {
                fileName += ".zip";
            }
        }

        File targetFile = new File(gameDir, fileName);
        currentDownload = targetFile;

        // Resolve actual download URL (MediaFire scraping, Dropbox conversion, etc.)
        String resolvedUrl = resolveDownloadUrl(downloadUrl);
        HttpURLConnection conn = null;
        try {
            // Follow remaining redirects manually
            conn = openAuthorizedConnection(resolvedUrl);
            int code = conn.getResponseCode();
            int redirects = 0;
            while (isRedirectCode(code) && redirects < 10) {
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    break;
                }
                conn.disconnect();
                conn = openAuthorizedConnection(location);
                code = conn.getResponseCode();
                redirects++;
            }

            // Check for errors
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned HTTP " + code);
            }

            // Check Content-Disposition for real filename
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.contains("filename=")) {
                String realName = baseFileName(disposition.split("filename=")[1]
                        .replace("\"", "").replace("'", "").split(";")[0].trim());
                if (realName != null) {
                    targetFile = new File(gameDir, realName);
                    currentDownload = targetFile;
                }
            }

            long totalSize = conn.getContentLengthLong();

            // Download with progress
            reportStatus("Downloading... (0%)");
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), 8192); FileOutputStream out = new FileOutputStream(targetFile)) {

                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int read;
                int lastPct = -1;

                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) {
                        return targetFile;
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;

                    if (totalSize > 0) {
                        int pct = (int) (downloaded * 100 / totalSize);
                        if (pct != lastPct) {
                            lastPct = pct;
                            String progress = formatSize(downloaded) + " / " + formatSize(totalSize);
                            reportProgress(pct);
                            reportStatus("Downloading... " + pct + "% (" + progress + ")");
                        }
                    } else {
                        // Unknown size: show downloaded bytes
                        reportStatus("Downloading... (" + formatSize(downloaded) + ")");
                        reportProgress(-1);
                    }
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        reportStatus("Download complete, preparing to extract...");
        reportProgress(-1);
        return targetFile;
    }

    /**
     * Opens a GET connection that follows redirects and adds the API bearer
     * token for requests to the patch host.
     */
    private static HttpURLConnection openAuthorizedConnection(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                + "AppleWebKit/537.36");
        c.setInstanceFollowRedirects(true);
        // Send API token only to the patch host itself
        String host = c.getURL().getHost().toLowerCase();
        if (ApiConfig.apiToken != null
                && (host.equals("patchhost.example") || host.endsWith(".patchhost.example"))) {
            c.setRequestProperty("Authorization", "Bearer " + ApiConfig.apiToken);
        }
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.connect();
        return c;
    }

    /**
     * Check if HTTP status code is a redirect.
     */
    private static boolean isRedirectCode(int code) {
        return code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307 || code == 308; // Temporary / Permanent
    }

    /**
     * Resolve the actual direct-download URL for sites that don't serve files
     * directly.
     */
    private String resolveDownloadUrl(String url) throws IOException {
        // MediaFire: extract real download link from page HTML
        if (url.contains("mediafire.com")) {
            reportStatus("Resolving MediaFire link...");
            // Convert /file_premium/ URLs to /file/
            String fetchUrl = url;
            if (fetchUrl.contains("/file_premium/")) {
                fetchUrl = fetchUrl.replace("/file_premium/", "/file/");
                System.out.println("[GameUpdater] MediaFire premium→regular: " + fetchUrl);
            }
            HttpURLConnection conn = openAuthorizedConnection(fetchUrl);
            StringBuilder html = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    html.append(line);
                }
            }
            conn.disconnect();

            String page = html.toString();
            // Pattern 1: href right before aria-label (actual href="..." aria-label="Download file")
            int ariaIdx = page.indexOf("aria-label=\"Download file\"");
            if (ariaIdx != -1) {
                // href is just BEFORE aria-label: href="https://..." aria-label="Download file"
                int start = Math.max(0, ariaIdx - 500);
                int end = Math.min(page.length(), ariaIdx + 200);
                String context = page.substring(start, end);
                // Find last href="http..." before aria-label
                int hrefIdx = context.lastIndexOf("href=\"http");
                if (hrefIdx != -1) {
                    hrefIdx += 6; // skip href="
                    int endQuote = context.indexOf("\"", hrefIdx);
                    if (endQuote != -1) {
                        String resolved = context.substring(hrefIdx, endQuote);
                        System.out.println("[GameUpdater] MediaFire resolved: " + resolved);
                        return resolved;
                    }
                }
            }
            // Pattern 2: id="downloadButton"
            int btnIdx = page.indexOf("id=\"downloadButton\"");
            if (btnIdx != -1) {
                int start = Math.max(0, btnIdx - 500);
                int end = Math.min(page.length(), btnIdx + 200);
                String context = page.substring(start, end);
                int hrefIdx = context.lastIndexOf("href=\"http");
                if (hrefIdx != -1) {
                    hrefIdx += 6;
                    int endQuote = context.indexOf("\"", hrefIdx);
                    if (endQuote != -1) {
                        return context.substring(hrefIdx, endQuote);
                    }
                }
            }
            // Pattern 3: Any https://download link
            int pos = page.indexOf("https://download");
            while (pos != -1) {
                int endQuote = page.indexOf("\"", pos);
                if (endQuote != -1) {
                    String candidate = page.substring(pos, endQuote);
                    if (candidate.contains("mediafire.com")) {
                        System.out.println("[GameUpdater] MediaFire fallback: " + candidate);
                        return candidate;
                    }
                }
                pos = page.indexOf("https://download", pos + 1);
            }
            throw new IOException("Could not resolve MediaFire link. The file may be private or removed.");
        }

        // Dropbox: force direct download by replacing ?dl=0 with ?dl=1
        if (url.contains("dropbox.com")) {
            if (url.contains("dl=0")) {
                return url.replace("dl=0", "dl=1");
            }
            if (!url.contains("dl=1")) {
                return url + (url.contains("?") ? "&" : "?") + "dl=1";
            }
        }

        // Google Drive: handled separately in downloadFromGoogleDrive
        if (url.contains("drive.google.com") || url.contains("drive.usercontent.google.com")) {
            return url;
        }

        return url;
    }

    /**
     * Smart ZIP extraction — tries multiple charsets to handle non-ASCII file
     * names. Uses UTF-8 first (modern standard), falls back to CP437 (DOS/Win
     * legacy), then Windows-1251 (Cyrillic).
     */
    private void extractZip(File zipFile, File destDir) throws IOException {
        Charset[] charsets = {
            StandardCharsets.UTF_8,             // Modern standard
            Charset.forName("CP437"),           // DOS/Windows legacy
            Charset.forName("Windows-1251")     // Cyrillic
        };

        IOException lastException = null;
        for (Charset charset : charsets) {
            try {
                // Count entries for progress reporting
                int totalEntries = countZipEntries(zipFile, charset);
                int extracted = 0;
                blockedCount = 0;
                blockedFiles.clear();
                try (ZipFile zf = new ZipFile(zipFile, charset)) {
                    Enumeration<? extends ZipEntry> entries = zf.entries();
                    while (entries.hasMoreElements()) {
                        if (cancelled) {
                            break;
                        }
                        ZipEntry entry = entries.nextElement();

                        // Skip blocked files early (before extraction)
                        if (!entry.isDirectory() && isBlockedFile(entry.getName())) {
                            String path = entry.getName();
                            blockedCount++;
                            blockedFiles.add(path);
                            System.out.println("[Security] BLOCKED: " + path + " (not allowed in patches)");
                            extracted++;
                            continue;
                        }

                        File destFile = new File(destDir, entry.getName());
                        if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)
                                && !destFile.getCanonicalPath().equals(destDir.getCanonicalPath())) {
                            throw new IOException("Bad zip entry: " + entry.getName());
                        }

                        if (entry.isDirectory()) {
                            destFile.mkdirs();
                        } else {
                            destFile.getParentFile().mkdirs();
                            // Ensure file is writable
                            if (destFile.exists() && !destFile.canWrite()) {
                                destFile.setWritable(true);
                            }
                            boolean stopped = false;
                            try (InputStream is = zf.getInputStream(entry); 
                                 FileOutputStream fos = new FileOutputStream(destFile)) {
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = is.read(buffer)) > 0) {
                                    if (cancelled) {
                                        stopped = true;
                                        break;
                                    }
                                    fos.write(buffer, 0, bytesRead);
                                }
                            }
                            // Cancelled mid-file: stop without counting this entry
                            if (stopped) {
                                break;
                            }
                        }

                        extracted++;
                        if (totalEntries > 0) {
                            int pct = (extracted * 100) / totalEntries;
                            reportProgress(pct);
                            // Show only the filename, not the full path
                            String name = entry.getName().replace('\\', '/');
                            int lastSlash = name.lastIndexOf('/');
                            String displayName = lastSlash >= 0 ? name.substring(lastSlash + 1) : name;
                            reportStatus("Extracting: " + displayName + " (" + pct + "%)");
                        }
                    }
                }
                // Success — charset worked
                System.out.println("[GameUpdater] ZIP extracted OK with charset: " + charset.name());
                return;
            } catch (Exception e) {
                lastException = e instanceof IOException ? (IOException) e : new IOException(e);
                System.out.println("[GameUpdater] ZIP extract failed with " + charset.name() + ": " + e.getMessage());
                // Clean and retry with next charset
                File[] remaining = destDir.listFiles();
                if (remaining != null) {
                    for (File f : remaining) {
                        if (f.isDirectory()) {
                            deleteFileTree(f);
                        } else {
                            f.delete();
                        }
                    }
                }
            }
        }
        throw lastException != null ? lastException : new IOException("Failed to extract ZIP with any charset");
    }

    /**
     * Count entries in a zip file with the given charset.
     */
    private static int countZipEntries(File zipFile, Charset charset) {
        try (ZipFile zf = new ZipFile(zipFile, charset)) {
            return zf.size();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Extract a RAR or 7z file via external WinRAR/UnRAR or 7-Zip executable.
     */
    private void extractRar(File rarFile, File destDir) throws IOException {
        reportStatus("Extracting RAR archive...");
        reportProgress(-1);

        // ── Validate archive header before attempting extraction ──
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(rarFile, "r")) {
            byte[] sig = new byte[7];
            raf.read(sig);
            boolean isRar = sig[0] == 'R' && sig[1] == 'a' && sig[2] == 'r' && sig[3] == '!';
            boolean is7z = sig[0] == '7' && sig[1] == 'z';
            boolean isZip = sig[0] == 'P' && sig[1] == 'K';
            System.out.println("[GameUpdater] Archive header: " + String.format("%02X %02X %02X %02X",
                    sig[0], sig[1], sig[2], sig[3]) + " (RAR=" + isRar + " 7z=" + is7z + " ZIP=" + isZip + ")");
            if (isZip) {
                System.out.println("[GameUpdater] File is ZIP despite .rar extension — using ZIP extractor");
                extractZip(rarFile, destDir);
                return;
            }
            if (!isRar && !is7z) {
                // Check if it's an HTML page or an executable
                if (sig[0] == '<' || (sig[0] == (byte) 0xEF && sig[3] == '<')
                        || (sig[0] == 'M' && sig[1] == 'Z')) {
                    String type = sig[0] == 'M' ? "Windows executable (.exe)" : "HTML page";
                    throw new IOException("Downloaded file is " + type + ", not RAR archive. Link may be incorrect.");
                }
                throw new IOException("Not a valid RAR archive (bad header). Download may be corrupt.");
            }
        }

        boolean is7z = rarFile.getName().toLowerCase().endsWith(".7z");

        String toolPath = null;

        if (is7z) {
            // 7z archives: try 7-Zip first, then WinRAR
            String[] sevenZipCandidates = {
                "C:\\Program Files\\7-Zip\\7z.exe",
                "C:\\Program Files (x86)\\7-Zip\\7z.exe"
            };
            for (String path : sevenZipCandidates) {
                if (new File(path).exists()) {
                    toolPath = path;
                    break;
                }
            }
            // WinRAR also supports .7z extraction
            if (toolPath == null) {
                String[] winrarCandidates = {
                    "C:\\Program Files\\WinRAR\\WinRAR.exe",
                    "C:\\Program Files (x86)\\WinRAR\\WinRAR.exe"
                };
                for (String path : winrarCandidates) {
                    if (new File(path).exists()) {
                        toolPath = path;
                        break;
                    }
                }
            }
            if (toolPath == null) {
                throw new IOException(
                        "This .7z archive requires 7-Zip or WinRAR. "
                        + "Please install 7-Zip from https://7-zip.org");
            }
        } else {
            toolPath = findExtractorTool();
            if (toolPath == null) {
                throw new IOException(
                        "WinRAR, UnRAR or 7-Zip not found. "
                        + "Please install one to extract archives.");
            }
        }
        System.out.println("[GameUpdater] Extract tool: " + toolPath + (is7z ? " (7z archive)" : ""));

        // ── Check disk space before extraction ──
        long destFree = destDir.getUsableSpace();
        long archiveSize = rarFile.length();
        long estimated = archiveSize * 3; // estimate 3× expansion
        System.out.println("[GameUpdater] Disk space: " + formatSize(destFree) + " free, need ~" + formatSize(estimated));

        // ── Choose command structure based on tool and archive format ──
        ProcessBuilder pb;
        String toolLower = toolPath.toLowerCase();

        if (toolLower.contains("7z")) {
            // 7-Zip: x archive -oOutputDir
            pb = new ProcessBuilder(toolPath,
                    "x", "-aoa", "-y",
                    "-o" + destDir.getAbsolutePath(),
                    rarFile.getAbsolutePath());
        } else if (toolLower.contains("winrar.exe")) {
            // WinRAR: x -o+ -y -ibck archive DestPath\
            pb = new ProcessBuilder(toolPath,
                    "x", "-o+", "-y", "-ibck",
                    rarFile.getAbsolutePath(),
                    destDir.getAbsolutePath() + File.separator);
        } else {
            // UnRAR: x -o+ -y archive DestPath\
            pb = new ProcessBuilder(toolPath,
                    "x", "-o+", "-y",
                    rarFile.getAbsolutePath(),
                    destDir.getAbsolutePath() + File.separator);
        }

        // Run the tool inside the destination directory
        pb.directory(destDir);
        pb.redirectErrorStream(true);
        System.out.println("[GameUpdater] RAR command: " + String.join(" ", pb.command()));

        // ── Run the extraction process ──
        Process process = pb.start();
        StringBuilder rarOutput = new StringBuilder();

        // Read the merged output; a cancel kills the process
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (cancelled) {
                    process.destroyForcibly();
                    return;
                }
                rarOutput.append(line).append("\n");
                // Strip path and status from the output line (the result is not used)
                if (line.contains("Extracting") || line.contains("Creating")) {
                    String trimmed = line.replaceAll("^.*?(Extracting|Creating)\\s+", "").trim();
                    trimmed = trimmed.replaceAll("[^\\x20-\\x7E]", "").trim();
                    int lastSlash = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
                    if (lastSlash >= 0) {
                        trimmed = trimmed.substring(lastSlash + 1);
                    }
                    trimmed = trimmed.replaceAll("\\s+(OK|\\d+%)\\s*$", "").trim();
                }
                if (line.contains("%")) {
                    try {
                        String pctStr = line.replaceAll("[^0-9]", "");
                        if (!pctStr.isEmpty()) {
                            int pct = Integer.parseInt(pctStr);
                            if (pct >= 0 && pct <= 100) {
                                reportProgress(pct);
                            }
                        }
                    } catch (NumberFormatException e) {
                        
                    }
                }
            }
        }

        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            throw new IOException("RAR extraction interrupted");
        }
        System.out.println("[GameUpdater] RAR exit code: " + exitCode);
        if (exitCode != 0) {
            // Print last 15 lines of output on failure
            String[] lines = rarOutput.toString().split("\n");
            int start = Math.max(0, lines.length - 15);
            System.out.println("[GameUpdater] RAR output (last lines):");
            for (int i = start; i < lines.length; i++) {
                System.out.println("  " + lines[i]);
            }
        }
        if (exitCode > 1) {
            File[] result = destDir.listFiles();
            if (result == null || result.length <= 0) {
                throw new IOException("RAR extraction failed (exit code " + exitCode + ")");
            }
            // Partial extraction — continue with the extracted files
            System.out.println("[GameUpdater] RAR exited with " + exitCode + " but files were extracted — continuing");
        }

        // ── Scan for blocked files and delete them ──
        blockedCount = 0;
        blockedFiles.clear();
        scanForBlockedFiles(destDir, destDir);
    }

    /**
     * Scan a directory tree for blocked files and delete them. Used after RAR
     * extraction since per-file checking isn't done during RAR extraction.
     */
    private void scanForBlockedFiles(File dir, File root) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scanForBlockedFiles(f, root);
            } else {
                String relPath = root.toPath().relativize(f.toPath()).toString();
                if (isBlockedFile(relPath)) {
                    blockedCount++;
                    blockedFiles.add(relPath);
                    System.out.println("[Security] BLOCKED & DELETED: " + relPath);
                    f.delete();
                }
            }
        }
    }

    // Game client executables — never treated as updaters
    private static final Set<String> launcherExeNames = new HashSet<>(Arrays.asList(
            "l2.exe", "lineage2.exe", "lineageii.exe"
    ));

    /**
     * Check if a directory contains an updater .exe but NO game client content.
     * Pattern: has .exe file + fewer than 5 game data files (no system client).
     */
    private static File findUpdaterExe(File dir) {
        File[] items = dir.listFiles(File::isFile);
        if (items == null) {
            return null;
        }
        File updateExe = null;
        int dataFiles = 0;
        for (File f : items) {
            String lower = f.getName().toLowerCase();
            if (lower.endsWith(".exe") && !launcherExeNames.contains(lower)) {
                updateExe = f;
            }
            if (isGameDataFile(lower)) {
                dataFiles++;
            }
        }
        // It's an updater if: has non-launcher exe AND very few game data files
        if (updateExe != null && dataFiles < 5) {
            return updateExe;
        }
        return null;
    }

    /**
     * Count game data files in a directory (non-recursive).
     */
    private static int countGameDataFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File f : files) {
            if (f.isFile() && isGameDataFile(f.getName().toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Merge the whole content of a container/mixed folder into the game's
     * system directory.
     */
    private void mergeIntoSystemDir(File containerDir) throws IOException {
        File systemDir = findSubdir(gameDir, "system");
        if (systemDir == null) {
            systemDir = new File(gameDir, "system");
        }
        int n = countFiles(containerDir);
        System.out.println("[GameUpdater] MERGE " + containerDir.getName()
                + "/ into system/ (" + n + " files)");
        reportStatus("Merging into system/ (" + n + " files)...");
        if (!systemDir.exists()) {
            systemDir.mkdirs();
        }
        mergedCount = 0;
        skippedCount = 0;
        copyDirectoryContents(containerDir, systemDir);
        System.out.println("[GameUpdater] Deployed " + mergedCount + " files to system/");
    }

    /**
     * Run the installer/updater exe in the game dir and wait for it to finish.
     * The exe is not deleted afterwards.
     * <p>
     * Handles Windows elevation: if the launch fails with error 740 (requires
     * elevation), the installer is run via "cmd /c start /wait".
     * <p>
     * A failed launch or a cancel throws, so the update is not reported as done.
     */
    private void runInstaller(File installer) throws IOException {
        try {
            System.out.println("[GameUpdater] Launching: " + installer.getAbsolutePath());
            reportStatus("Running installer — please wait...");
            reportProgress(-1);

            Process proc;
            try {
                // Try direct launch first
                ProcessBuilder pb = new ProcessBuilder(installer.getAbsolutePath());
                pb.directory(gameDir);
                pb.redirectErrorStream(true);
                proc = pb.start();
            } catch (IOException e) {
                // Error 740: "The requested operation requires elevation"
                if (e.getMessage() != null && e.getMessage().contains("740")) {
                    System.out.println("[GameUpdater] Requires elevation — launching via cmd /c start...");
                    // Use cmd /c start /wait to run it with elevation
                    ProcessBuilder pb2 = new ProcessBuilder(
                            "cmd", "/c", "start", "/wait", "", installer.getAbsolutePath());
                    pb2.directory(gameDir);
                    pb2.redirectErrorStream(true);
                    proc = pb2.start();
                } else {
                    throw e;
                }
            }
            // Store reference to the running installer
            installerProcess = proc;

            // Forward updater output to the console
            Process finalProc = proc;
            new Thread(() -> {
                try {
                    try (BufferedReader updaterOut = new BufferedReader(
                            new InputStreamReader(finalProc.getInputStream()))) {
                        String outLine;
                        while ((outLine = updaterOut.readLine()) != null) {
                            System.out.println("[Updater] " + outLine);
                        }
                    }
                } catch (Exception e) {
                    // Process ended or pipe closed — normal
                }
            }, "Updater-Output").start();

            // Wait for exit — poll so cancel can interrupt
            while (proc.isAlive()) {
                if (cancelled) {
                    proc.destroyForcibly();
                    System.out.println("[GameUpdater] Installer killed due to cancel");
                    installerProcess = null;
                    throw new IOException("Installer killed due to cancel");
                }
                Thread.sleep(200);
            }
            int exitCode = proc.exitValue();
            installerProcess = null;
            System.out.println("[GameUpdater] Installer finished with exit code: " + exitCode);
            return;
        } catch (Exception e) {
            installerProcess = null;
            if (cancelled) {
                throw new IOException("Update cancelled", e); // startUpdate stays silent
            }
            System.err.println("[GameUpdater] Failed to launch installer: " + e.getMessage());
            throw new IOException("Failed to launch installer: " + e.getMessage(), e);
        }
    }

    /**
     * Find an extraction tool — checks UnRAR, WinRAR and 7-Zip in known
     * locations, then searches PATH for unrar.exe.
     */
    private String findExtractorTool() {
        // 1. Try known locations, starting with UnRAR in the game dir
        String[] candidates = {
            gameDir.getAbsolutePath() + "\\UnRAR.exe",
            "C:\\Program Files\\WinRAR\\UnRAR.exe",
            "C:\\Program Files\\WinRAR\\WinRAR.exe",
            "C:\\Program Files (x86)\\WinRAR\\UnRAR.exe",
            "C:\\Program Files (x86)\\WinRAR\\WinRAR.exe",
            "C:\\Program Files\\7-Zip\\7z.exe",
            "C:\\Program Files (x86)\\7-Zip\\7z.exe"
        };

        for (String path : candidates) {
            if (new File(path).exists()) {
                return path;
            }
        }

        // 2. Search PATH for unrar.exe
        try {
            ProcessBuilder pb = new ProcessBuilder("where", "unrar.exe");
            Process p = pb.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()))) {
                String line = reader.readLine();
                if (line != null && new File(line.trim()).exists()) {
                    return line.trim();
                }
            } finally {
                p.destroy();
            }
        } catch (IOException ignored) {
        }

        return null;
    }

    /**
     * Extract a filename from a URL.
     */
    private static String fileNameFromUrl(String url) {
        try {
            // Strip query params and hash
            String clean = url.split("\\?")[0].split("#")[0];
            String[] parts = clean.split("/");
            String last = parts[parts.length - 1];
            // Only accept if it looks like a real filename (contains extension)
            if (!last.contains(".")) {
                return null;
            }
            return last;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns only the last path segment of a file name, or null if no usable
     * name remains.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String n = name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1).trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..") || n.indexOf(':') >= 0) {
            return null;
        }
        return n;
    }

    /**
     * Format bytes into human-readable size string.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1048576) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1073741824) {
            return String.format("%.1f MB", bytes / 1048576.0);
        }
        return String.format("%.2f GB", bytes / 1073741824.0);
    }

    /**
     * Delete a file quietly, ignoring errors.
     */
    private static void deleteQuietly(File f) {
        try {
            if (f != null && f.exists()) {
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    // ─── Callback Dispatcher (always on EDT) ──────────────
    private void reportStatus(String status) {
        SwingUtilities.invokeLater(() -> listener.onStatusChanged(status));
    }

    private void reportProgress(int progress) {
        SwingUtilities.invokeLater(() -> listener.onProgressChanged(progress));
    }

    private void reportComplete(File dir) {
        SwingUtilities.invokeLater(() -> listener.onUpdateComplete(dir));
    }

    private void reportError(String error) {
        SwingUtilities.invokeLater(() -> listener.onUpdateError(error));
    }

    /**
     * Recursively delete a directory and all its contents.
     */
    private void deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] items = dir.listFiles();
        if (items != null) {
            for (File item : items) {
                if (item.isDirectory()) {
                    deleteDirectory(item);
                } else {
                    item.delete();
                }
            }
        }
        dir.delete();
    }
}
