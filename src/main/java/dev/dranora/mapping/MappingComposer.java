package dev.dranora.mapping;

import dev.dranora.shaded.srgutils.IMappingBuilder;
import dev.dranora.shaded.srgutils.INamedMappingFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Joins MCPConfig's {@code joined.tsrg} (obfuscated -> SRG) with Mojang's ProGuard
 * {@code client.txt} (Mojang -> obfuscated) into one SRG -> Mojang table.
 *
 * <p>Members are matched on their obfuscated class and name, and methods also on their
 * descriptor in obfuscated class names, since overloads may share an obfuscated name.
 */
public final class MappingComposer {

    /**
     * Matches each class reference inside a descriptor. Primitives and the array prefix are left
     * alone, so in "([La;)I" only "La;" is matched.
     */
    private static final Pattern CLASS_IN_DESCRIPTOR = Pattern.compile("L([^;]+);");

    private MappingComposer() {}

    /**
     * Result keys are SRG member ids and values are Mojang names. A member with no match in the
     * ProGuard file, or with a name that is not an SRG id, is left out.
     */
    public static MappingTable compose(InputStream joinedTsrg, InputStream proGuard) throws IOException {
        INamedMappingFile srg = readTsrg2(joinedTsrg);
        INamedMappingFile mojang = readProGuard(proGuard);

        Map<String, String> obfClasses = new HashMap<>();
        for (INamedMappingFile.IClass cls : mojang.getClasses()) {
            obfClasses.put(cls.getName("mojang"), cls.getName("obf"));
        }
        // Mojang member names keyed by "obfClass obfName" for fields and "obfClass obfName(desc)" for
        // methods.
        Map<String, String> mojangByObf = new HashMap<>();
        for (INamedMappingFile.IClass cls : mojang.getClasses()) {
            String owner = cls.getName("obf") + ' ';
            for (INamedMappingFile.INode field : cls.getFields()) {
                mojangByObf.put(owner + field.getName("obf"), field.getName("mojang"));
            }
            for (INamedMappingFile.IMethod method : cls.getMethods()) {
                // A class missing from obfClasses keeps its name, which is how JDK types such as
                // java/lang/String pass through. "(ILnet/minecraft/Util;)V" becomes "(ILa;)V".
                Matcher m = CLASS_IN_DESCRIPTOR.matcher(method.getDescriptor());
                String obfDescriptor = m.replaceAll(r -> Matcher.quoteReplacement(
                        'L' + obfClasses.getOrDefault(r.group(1), r.group(1)) + ';'));
                mojangByObf.put(owner + method.getName("obf") + obfDescriptor, method.getName("mojang"));
            }
        }

        Map<String, String> srgToMojang = new HashMap<>();
        for (INamedMappingFile.IClass cls : srg.getClasses()) {
            String owner = cls.getName("obf") + ' ';
            for (INamedMappingFile.INode field : cls.getFields()) {
                put(srgToMojang, field.getName("srg"), mojangByObf.get(owner + field.getName("obf")));
            }
            for (INamedMappingFile.IMethod method : cls.getMethods()) {
                put(srgToMojang, method.getName("srg"),
                        mojangByObf.get(owner + method.getName("obf") + method.getDescriptor()));
            }
        }
        // The table holds an unmodifiable copy, so later changes to the local map cannot reach it.
        return new MappingTable(Map.copyOf(srgToMojang));
    }

    /** Only SRG ids ({@code f_N_}, {@code m_N_}) with a Mojang counterpart enter the table. */
    private static void put(Map<String, String> table, String srgName, String mojangName) {
        // The null checks must come first, since matcher() would throw on a null name.
        // Constructors ("<init>") fail the pattern and are skipped.
        if (mojangName != null && srgName != null && MappingTable.TOKEN_PATTERN.matcher(srgName).matches()) {
            table.put(srgName, mojangName);
        }
    }

    /**
     * TSRG2: a header {@code tsrg2 obf srg id} naming the columns, then classes unindented, their
     * fields and methods after one tab, and method parameters or {@code static} after two.
     */
    private static INamedMappingFile readTsrg2(InputStream in) throws IOException {
        // The first line must be the header. Its 6-character "tsrg2 " prefix is cut off, and an
        // empty stream gives null here and throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // The header, such as "tsrg2 obf srg id", labels the columns.
        IMappingBuilder builder = IMappingBuilder.create(reader.readLine().substring(6).split(" "));
        IMappingBuilder.IClass cls = null;
        IMappingBuilder.IMethod method = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank()) continue;
            // trim drops the leading tabs, so the indent is read from line, not from parts.
            String[] parts = line.trim().split(" ");
            if (!line.startsWith("\t")) {
                cls = builder.addClass(parts);
            } else if (!line.startsWith("\t\t")) {
                // A method line has its descriptor as the second token, such as "b (ILa;)V m_101_
                // 101". without() removes it so the names stay in column order.
                if (parts.length > 1 && parts[1].startsWith("(")) {
                    method = cls.method(parts[1], without(parts, 1));
                } else {
                    cls.field(parts);
                }
            } else if (parts[0].equals("static")) {
                method.meta("is_static", "true");
            } else {
                // A parameter line starts with its index, then its names, such as "0 o p_101_0_
                // 5".
                method.parameter(Integer.parseInt(parts[0]), without(parts, 0));
            }
        }
        return builder.build();
    }

    /**
     * ProGuard: {@code mojang.Name -> obf:} for a class, then its members indented, a field as
     * {@code type name -> obf} and a method as {@code [from:to:]ret name(args) -> obf}, with types in
     * Java source form.
     */
    private static INamedMappingFile readProGuard(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        IMappingBuilder builder = IMappingBuilder.create("mojang", "obf");
        IMappingBuilder.IClass cls = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int arrow = line.indexOf(" -> ");
            // Lines without " -> " are ignored rather than rejected.
            if (arrow < 0) continue;
            String obf = line.substring(arrow + 4).trim();
            String left = line.substring(0, arrow).trim();
            if (!line.startsWith(" ")) {
                // The class line ends in ':', which is dropped. Dots become slashes to match the
                // internal names used in descriptors.
                cls = builder.addClass(left.replace('.', '/'), obf.substring(0, obf.length() - 1).replace('.', '/'));
                continue;
            }
            // Strips a line range such as "12:34:", which only methods carry.
            left = left.replaceFirst("^\\d+:\\d+:", "");
            int space = left.indexOf(' ');
            // For a method this is the return type. For a field it is the field type, which is not
            // used.
            String type = left.substring(0, space);
            int open = left.indexOf('(');
            if (open < 0) {
                cls.field(left.substring(space + 1), obf);
                continue;
            }
            StringBuilder descriptor = new StringBuilder("(");
            // Arguments are comma-separated with no spaces; an empty list gives "()".
            String args = left.substring(open + 1, left.indexOf(')'));
            if (!args.isEmpty()) {
                for (String arg : args.split(",")) {
                    descriptor.append(toDescriptor(arg));
                }
            }
            // "void doThing(int,net.minecraft.Util)" becomes "(ILnet/minecraft/Util;)V".
            cls.method(descriptor.append(')').append(toDescriptor(type)).toString(),
                    left.substring(space + 1, open), obf);
        }
        return builder.build();
    }

    /** A Java source type such as {@code net.minecraft.Util[]} as a JVM descriptor, {@code [Lnet/minecraft/Util;}. */
    private static String toDescriptor(String type) {
        // Each trailing "[]" adds one '[', so "int[][]" gives "[[I".
        if (type.endsWith("[]")) {
            return '[' + toDescriptor(type.substring(0, type.length() - 2));
        }
        switch (type) {
            case "boolean": return "Z";
            case "byte": return "B";
            case "char": return "C";
            case "short": return "S";
            case "int": return "I";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            case "void": return "V";
            default: return 'L' + type.replace('.', '/') + ';';
        }
    }

    /**
     * Returns a copy with one slot removed: without({a, b, c}, 1) is {a, c}.
     */
    private static String[] without(String[] parts, int index) {
        String[] rest = new String[parts.length - 1];
        System.arraycopy(parts, 0, rest, 0, index);
        System.arraycopy(parts, index + 1, rest, index, rest.length - index);
        return rest;
    }
}
