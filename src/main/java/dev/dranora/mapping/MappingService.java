package dev.dranora.mapping;

import dev.dranora.DranoRaMod;
import dev.dranora.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Process-wide holder for the SRG -> Mojang table.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #initAsync()} kicks off a daemon thread. The thread reads the
 *       composed table from cache or downloads the two input artifacts,
 *       composes the table and atomically publishes it.</li>
 *   <li>Until the load completes, {@link #table()} returns an empty table.</li>
 *   <li>{@link #failed} is set once loading gives up, either because of an
 *       error or because downloads are disabled and no cache exists.</li>
 * </ol>
 *
 * <h3>Cache layout</h3>
 * The composed table is stored as a flat `name=name\n` text file at
 * {@code dranora/cache/srg2mojang-1.20.1.txt} inside the game directory.
 *
 * <h3>Threading contract</h3>
 * {@link #table()} is safe to call from any thread (volatile read of an
 * immutable {@link MappingTable}). The loader thread is the sole writer.
 */
public final class MappingService {

    /**
     * The minimum sanity check: composition output MUST contain at least this
     * many entries to make it through the corruption guards.
     * If not, the cache is treated as corrupt and a fresh download is
     * triggered.
     */
    private static final int MIN_EXPECTED_MAPPINGS = 50_000;

    /** A known SRG name and the Mojang name it must map to. */
    private static final String ANCHOR_SRG = "m_109093_";
    private static final String ANCHOR_MOJANG = "render";

    private static final MappingService INSTANCE = new MappingService();

    public static MappingService get() {
        return INSTANCE;
    }

    private final Object loadLock = new Object();
    private final AtomicReference<MappingTable> table =
            new AtomicReference<>(MappingTable.EMPTY);
    private volatile boolean loading = false;
    private volatile boolean failed  = false;
    private volatile Thread loaderThread = null;

    private MappingService() {}

    /** @return the live table; never {@code null}. Use {@link #ready()} to know if it's populated. */
    public MappingTable table() {
        return table.get();
    }

    /** @return true if a complete table is in hand. Cheap volatile read. */
    public boolean ready() {
        return !table.get().isEmpty();
    }

    /** @return true if the last load attempt gave up (error, or download disabled without a cache). */
    public boolean failed() {
        return failed;
    }

    /** Idempotent kick-off; does nothing while loading or once a table is loaded. */
    public void initAsync() {
        synchronized (loadLock) {
            // Checked under loadLock so two concurrent callers cannot both start a loader.
            // Clearing failed here lets a later call retry after a failed load.
            if (loading || ready()) return;
            failed = false;
            loading = true;
        }
        // The thread is created after the lock is released. load() takes loadLock in its finally
        // block, so holding the lock here is not needed.
        Thread t = new Thread(this::load, "dranora-mapping-loader");
        loaderThread = t;
        t.setDaemon(true);
        // Lower priority so we never starve the main game thread.
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    /**
     * Return a usable table, waiting up to {@code timeout} for the async
     * loader if it hasn't published yet. Returns the live {@link
     * #table()} value (possibly {@link MappingTable#EMPTY} if the wait
     * timed out or the load failed).
     *
     * <p>Calling from the loader thread itself returns the snapshot
     * value immediately rather than deadlocking.
     *
     * @param timeout upper bound on the wait time; a null or non-positive
     *        timeout degrades to a plain {@link #initAsync} kick-off
     *        and returns immediately.
     */
    public MappingTable tableOrWait(Duration timeout) {
        MappingTable current = table();
        // Once failed is set this returns the empty table at once. It does not wait and does not
        // reach initAsync(), so this method never starts a retry.
        if (!current.isEmpty() || failed) return current;
        // If WE are the loader (recursion), don't deadlock.
        if (Thread.currentThread() == loaderThread) return current;

        initAsync();
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            return table();
        }

        // This is an absolute deadline on the monotonic nanoTime clock. For example, 30 s becomes
        // now + 30_000_000_000 ns, and each wakeup subtracts only the time actually left.
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (loadLock) {
            // The loop re-checks after every wakeup, so spurious wakeups and unrelated notifies
            // are harmless. It exits when loading stops, a table is published, or failed is set.
            while (loading && table.get().isEmpty() && !failed) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) break;
                try {
                    // timedWait releases loadLock while blocked. The notifyAll in load()'s finally
                    // block is what wakes it.
                    TimeUnit.NANOSECONDS.timedWait(loadLock, remaining);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and returns whatever table is currently
                    // published, possibly EMPTY.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return table();
    }

    private void load() {
        try {
            Path cacheDir = cacheDir();
            Files.createDirectories(cacheDir);

            Path composed = cacheDir.resolve("srg2mojang-1.20.1.txt");
            if (Files.exists(composed)) {
                MappingTable loaded = loadFlat(composed);
                // A cache that is too small or lacks the anchor mapping is not published. Control
                // falls through to the download path, which overwrites the file.
                if (isPlausible(loaded)) {
                    table.set(loaded);
                    DranoRaMod.LOGGER
                            .info("Loaded {} SRG->Mojang mappings from cache ({}).",
                                    loaded.size(), composed);
                    return;
                }
                DranoRaMod.LOGGER
                        .warn("Ignored invalid mapping cache at {}; it will be rebuilt.", composed);
            }

            // With downloads disabled and no usable cache, failed is set and loading ends. The
            // finally block still runs and wakes any waiters.
            if (!Config.downloadMappingsIfMissing) {
                DranoRaMod.LOGGER.warn("Mapping cache empty and download disabled; "
                        + "traces will be left untouched.");
                failed = true;
                return;
            }

            DranoRaMod.LOGGER.info("Downloading Mojang client mappings + MCPConfig for 1.20.1...");
            byte[] proGuard = MappingDownloader.mojangClientTxt(cacheDir);
            byte[] joinedTsrg = MappingDownloader.mcpJoinedTsrg(cacheDir);
            MappingTable composedTable = MappingComposer.compose(
                    new ByteArrayInputStream(joinedTsrg),
                    new ByteArrayInputStream(proGuard));

            // Throwing sends control to the catch block. That sets failed, so an implausible table
            // is neither cached nor published.
            if (!isPlausible(composedTable)) {
                throw new IOException("Composed mapping table failed sanity checks; got "
                        + composedTable.size() + " entries and " + ANCHOR_SRG + "="
                        + composedTable.lookup(ANCHOR_SRG));
            }

            // The file is written before the table is published. If the write throws, the
            // in-memory table is dropped as well and failed is set.
            saveFlat(composed, composedTable);
            table.set(composedTable);
            DranoRaMod.LOGGER.info("Composed {} SRG->Mojang mappings (cached at {}).",
                    composedTable.size(), composed);
        } catch (Throwable t) {
            // Catches Throwable, not just IOException, so any error ends in the failed state
            // instead of killing the daemon thread silently.
            failed = true;
            DranoRaMod.LOGGER.error("Failed to load SRG->Mojang mappings; "
                    + "stack traces will be left untouched.", t);
        } finally {
            // Runs on every exit path, including the cache-hit return. Waiters in tableOrWait
            // depend on this notifyAll to stop blocking before their deadline.
            synchronized (loadLock) {
                loading = false;
                loaderThread = null;
                loadLock.notifyAll();
            }
        }
    }

    private static Path cacheDir() {
        try {
            // Any failure in FMLPaths falls back to a path relative to the process working
            // directory.
            return FMLPaths.GAMEDIR.get().resolve("dranora").resolve("cache");
        } catch (Throwable t) {
            // Fall back to a relative directory when FMLPaths is unavailable.
            return Path.of("dranora-cache");
        }
    }

    /** Trivial `key=value\n` format; lines starting with '#' are comments. */
    private static MappingTable loadFlat(Path file) throws IOException {
        Map<String, String> map = new HashMap<>(64_000);
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Header lines written by saveFlat start with '#' and are skipped here.
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                int eq = line.indexOf('=');
                // The line is split at the first '=', so the value may itself contain '='. Lines
                // with an empty key ("=x"), an empty value ("x="), or no '=' are dropped. For
                // duplicate keys, the last one wins.
                if (eq <= 0 || eq == line.length() - 1) continue;
                map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        // Map.copyOf yields an unmodifiable map, which keeps the MappingTable immutable.
        return new MappingTable(Map.copyOf(map));
    }

    private static void saveFlat(Path file, MappingTable mappings) throws IOException {
        // Sorting by key makes the cache file content deterministic for the same table.
        Map<String, String> sorted = new TreeMap<>(mappings.asMap());
        StringBuilder sb = new StringBuilder(sorted.size() * 24);
        sb.append("# DranoRa SRG->Mojang cache v1\n");
        sb.append("# minecraft=1.20.1 mojangClientSha1=").append("6c48521eed01fe2e8ecdadbd5ae348415f3c47da")
                .append(" mcpJoinedTsrgSha256=")
                .append("19ae000175bfb58e5b26406c31a0e501bfb40000b078fee2f00ea60a8c7ed453")
                .append('\n');
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    /** Quick post-compose sanity check. */
    private static boolean isPlausible(MappingTable table) {
        // Both a minimum entry count and one known anchor pair must hold.
        return table.size() >= MIN_EXPECTED_MAPPINGS
                && ANCHOR_MOJANG.equals(table.lookup(ANCHOR_SRG));
    }
}
