/*
 * Runs three cases in a fixed order against the one MappingService the JVM holds, each in its own
 * temp game directory. The first two expect failure with an empty table: one with no cache and
 * downloads turned off, one with the default download URLs. The third writes a one-entry cache and
 * serves both inputs from a local HTTP server. It then expects a ready table and a cache file that
 * has been rewritten. The order matters because the URL system properties set in the third case
 * stay set for the rest of the JVM.
 */
package dev.dranora.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.dranora.config.Config;

import host.MappingServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One MappingService per JVM: the cases run in order, each in its own game directory. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MappingServiceTest {

    /**
     * MappingService.get() returns the service the JVM holds, so every case reuses the same
     * object.
     */
    private final MappingService service = MappingService.get();

    /**
     * gameDir is set before initAsync so the load uses this case's directory, and the wait allows
     * up to 60 seconds for a download.
     */
    private void load(Path gameDir) {
        System.setProperty("gameDir", gameDir.toString());
        service.initAsync();
        service.tableOrWait(Duration.ofSeconds(60));
    }

    @Test
    @Order(1)
    void noCacheAndDownloadDisabledFails(@TempDir Path gameDir) {
        // This writes Config's static field directly rather than through the spec. It is set back
        // to true at the end of the case for the cases that follow.
        Config.downloadMappingsIfMissing = false;
        load(gameDir);
        assertTrue(service.failed());
        assertTrue(service.table().isEmpty());
        Config.downloadMappingsIfMissing = true;
    }

    @Test
    @Order(2)
    void unreachableServerFails(@TempDir Path gameDir) {
        load(gameDir);
        assertTrue(service.failed());
        assertTrue(service.table().isEmpty());
    }

    @Test
    @Order(3)
    void tooSmallCacheIsRebuiltFromTheDownload(@TempDir Path gameDir) throws Exception {
        Path cache = gameDir.resolve("dranora/cache/srg2mojang-1.20.1.txt");
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, "m_109093_=render\n");
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URLs.
        HttpServer server = MappingServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("dranora.mojangClientUrl", base + "/client.txt");
        System.setProperty("dranora.mcpConfigUrl", base + "/mcp_config.zip");
        try {
            load(gameDir);
        } finally {
            server.stop(0);
        }
        assertTrue(service.ready());
        assertFalse(service.failed());
        assertEquals("render", service.table().lookup("m_109093_"));
        List<String> lines = Files.readAllLines(cache);
        // The rewritten file starts with this header, and its line count is the table size plus
        // two.
        assertEquals("# DranoRa SRG->Mojang cache v1", lines.get(0));
        assertEquals(service.table().size() + 2, lines.size());
    }
}
