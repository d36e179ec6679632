package dev.dranora.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MappingComposerTest {

    @Test
    void joinsSrgAndMojangNamesByObfuscatedClassNameAndDescriptor() throws Exception {
        // The two c methods share a name and differ only by descriptor. <init> is not an SRG id, d
        // has no ProGuard line, and class b is missing from the ProGuard text, so m_105_ and
        // f_106_ are dropped.
        String tsrg = "tsrg2 obf srg id\n"
                + "a net/minecraft/Util\n"
                + "\ta f_100_ 100\n"
                + "\tb (ILa;)V m_101_ 101\n"
                + "\t\tstatic\n"
                + "\t\t0 o p_101_0_ 5\n"
                + "\tc (La;)I m_102_ 102\n"
                + "\tc ([I)I m_103_ 103\n"
                + "\t<init> ()V <init> 104\n"
                + "\td ()V m_105_ 105\n"
                + "b net/minecraft/Other 6\n"
                + "\ta f_106_ 106\n";
        // fromUtil(net.minecraft.Util) becomes (Lnet/minecraft/Util;)I, and mapping the class to a
        // gives (La;)I, which matches m_102_. The "12:34:" prefix is stripped and the "#" line is
        // skipped.
        String proGuard = "# comment\n"
                + "net.minecraft.Util -> a:\n"
                + "    java.lang.String name -> a\n"
                + "    12:34:void doThing(int,net.minecraft.Util) -> b\n"
                + "    int fromUtil(net.minecraft.Util) -> c\n"
                + "    int fromArray(int[]) -> c\n"
                + "    void <init>() -> <init>\n";

        MappingTable table = MappingComposer.compose(stream(tsrg), stream(proGuard));

        assertEquals(Map.of("f_100_", "name", "m_101_", "doThing", "m_102_", "fromUtil", "m_103_", "fromArray"),
                table.asMap());
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
