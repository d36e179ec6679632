package dev.dranora.mapping;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches the two inputs of the mapping table, each kept in the cache directory so that a later
 * call reads it from there. The system properties {@code dranora.mojangClientUrl} and
 * {@code dranora.mcpConfigUrl} point the downloads elsewhere.
 */
public final class MappingDownloader {

    private static final String MOJANG_CLIENT_URL =
            "https://piston-data.mojang.com/v1/objects/6c48521eed01fe2e8ecdadbd5ae348415f3c47da/client.txt";
    private static final String MCP_CONFIG_URL =
            "https://maven.minecraftforge.net/de/oceanlabs/mcp/mcp_config/1.20.1-20230612.114412/"
                    + "mcp_config-1.20.1-20230612.114412.zip";
    private static final String JOINED_TSRG_ENTRY = "config/joined.tsrg";

    private MappingDownloader() {}

    /** Mojang's ProGuard client mappings for 1.20.1. */
    public static byte[] mojangClientTxt(Path cacheDir) throws IOException {
        Path file = cacheDir.resolve("client-1.20.1.txt");
        // A cached file is returned as it is and never checked again. Deleting it forces a new
        // download.
        if (Files.exists(file)) return Files.readAllBytes(file);
        byte[] bytes = fetch(System.getProperty("dranora.mojangClientUrl", MOJANG_CLIENT_URL));
        // Files.write creates no directories, so cacheDir must already exist.
        Files.write(file, bytes);
        return bytes;
    }

    /** The {@code config/joined.tsrg} entry of MCPConfig 1.20.1-20230612.114412. */
    public static byte[] mcpJoinedTsrg(Path cacheDir) throws IOException {
        Path file = cacheDir.resolve("joined-1.20.1.tsrg");
        if (Files.exists(file)) return Files.readAllBytes(file);
        String url = System.getProperty("dranora.mcpConfigUrl", MCP_CONFIG_URL);
        // The whole archive is held in memory before its entries are scanned.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fetch(url)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(JOINED_TSRG_ENTRY)) {
                    // On a ZipInputStream this reads only the current entry.
                    byte[] bytes = zip.readAllBytes();
                    Files.write(file, bytes);
                    return bytes;
                }
            }
        }
        // Nothing is cached on this path, so the next call downloads the archive again.
        throw new IOException(JOINED_TSRG_ENTRY + " not found in " + url);
    }

    private static byte[] fetch(String url) throws IOException {
        // Any scheme java.net.URL can open works, such as the local http server used in tests.
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        }
    }
}
