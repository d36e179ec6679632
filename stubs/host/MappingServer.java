package host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for Mojang's file host and Forge's Maven, on 127.0.0.1: serves {@code /client.txt}, a
 * ProGuard mapping, and {@code /mcp_config.zip}, holding {@code config/joined.tsrg}, both written
 * from one generated list of classes so that they agree.
 */
public final class MappingServer {

    private static final int CLASSES = 2000;
    private static final int MEMBERS = 26;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8719).getAddress().getPort();
        System.out.println("Serving http://127.0.0.1:" + port + "/client.txt and http://127.0.0.1:"
                + port + "/mcp_config.zip");
    }

    public static HttpServer start(int port) throws IOException {
        StringBuilder proGuard = new StringBuilder("# stand-in client mappings\n");
        StringBuilder tsrg = new StringBuilder("tsrg2 obf srg id\n");
        // The game's own frames: GameRenderer.m_109093_ reads the field f_109059_.
        addClass(proGuard, tsrg, "net.minecraft.client.renderer.GameRenderer", "fjq");
        addMember(proGuard, tsrg, "net.minecraft.client.renderer.GameRenderer renderer", "a", 109059);
        addMember(proGuard, tsrg, "void render(float,long,boolean)", "a (FJZ)V", 109093);
        // Each class has fields and methods; each method takes the class before it, by its Mojang
        // name in client.txt and by its obfuscated name in joined.tsrg.
        int id = 200_000;
        for (int c = 0; c < CLASSES; c++) {
            String previous = c == 0 ? "int" : "net.minecraft.stub.Class" + (c - 1);
            String previousObf = c == 0 ? "I" : "La" + (c - 1) + ';';
            addClass(proGuard, tsrg, "net.minecraft.stub.Class" + c, "a" + c);
            for (int m = 0; m < MEMBERS; m++, id++) {
                if (m % 2 == 0) {
                    addMember(proGuard, tsrg, "int field" + m, "b" + m, id);
                } else {
                    addMember(proGuard, tsrg, "1:2:void method" + m + "(" + previous + ")",
                            "b" + m + " (" + previousObf + ")V", id);
                }
            }
        }

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("config/joined.tsrg"));
            out.write(tsrg.toString().getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve(server, "/client.txt", proGuard.toString().getBytes(StandardCharsets.UTF_8));
        serve(server, "/mcp_config.zip", zip.toByteArray());
        server.start();
        return server;
    }

    private static void addClass(StringBuilder proGuard, StringBuilder tsrg, String mojang, String obf) {
        proGuard.append(mojang).append(" -> ").append(obf).append(":\n");
        tsrg.append(obf).append(' ').append(mojang.replace('.', '/')).append('\n');
    }

    /** A field when {@code obf} has no descriptor, else a method; the SRG name comes from {@code id}. */
    private static void addMember(StringBuilder proGuard, StringBuilder tsrg, String mojang, String obf, int id) {
        String obfName = obf.split(" ")[0];
        proGuard.append("    ").append(mojang).append(" -> ").append(obfName).append('\n');
        tsrg.append('\t').append(obf).append(obf.equals(obfName) ? " f_" : " m_").append(id).append("_ ")
                .append(id).append('\n');
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        // Contexts match by path prefix, so any path starting with this one gets this body with
        // 200, for any method; a real file host answers unknown paths with 404.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
