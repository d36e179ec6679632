package dev.dranora.log;

import dev.dranora.mapping.MappingTable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Rewrites SRG identifiers in a {@link Throwable} chain to Mojang names using the
 * loaded {@link MappingTable}. Pure algorithmic work; no Minecraft APIs are touched.
 *
 * <p>Only the method name of each frame is rewritten. Class names, file names,
 * line numbers and the other frame fields are kept as they are.</p>
 */
public final class ThrowableRemapper {

    private ThrowableRemapper() {}

    /**
     * Mutate {@code t} in place, rewriting every frame's method name to
     * Mojang's official name where we have a mapping. Walks the cause and
     * suppressed-exception chains, using an {@link IdentityHashMap}-backed
     * set to guard against cycles.
     */
    public static void remapInPlace(Throwable t, MappingTable table) {
        if (t == null || table.isEmpty()) {
            return;
        }
        // Identity comparison is used because a Throwable may override equals; it also stops cause
        // or suppressed cycles.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        remap(t, table, visited);
    }

    private static void remap(Throwable t, MappingTable table, Set<Throwable> visited) {
        // An already-visited throwable returns at once, so a chain where A causes B and B causes A
        // ends after two visits.
        if (t == null || !visited.add(t)) {
            return;
        }

        StackTraceElement[] frames = t.getStackTrace();
        boolean changed = false;
        for (int i = 0; i < frames.length; i++) {
            StackTraceElement frame = frames[i];

            String method = frame.getMethodName();
            String mappedMethod = remapMember(method, table);
            if (mappedMethod == null || mappedMethod.equals(method)) {
                continue;
            }

            // The original frame is rebuilt field by field with only the method name swapped,
            // because StackTraceElement is immutable.
            frames[i] = new StackTraceElement(
                    frame.getClassLoaderName(),
                    frame.getModuleName(),
                    frame.getModuleVersion(),
                    frame.getClassName(),
                    mappedMethod,
                    frame.getFileName(),
                    frame.getLineNumber()
            );
            changed = true;
        }

        // setStackTrace is called only when a frame changed, so untouched throwables skip the
        // defensive copy.
        if (changed) {
            t.setStackTrace(frames);
        }

        Throwable cause = t.getCause();
        // The self-cause check is cheap; visited would also stop it.
        if (cause != null && cause != t) {
            remap(cause, table, visited);
        }
        for (Throwable suppressed : t.getSuppressed()) {
            remap(suppressed, table, visited);
        }
    }

    /** Look up a method or field name. Returns null if we have no mapping. */
    private static String remapMember(String name, MappingTable table) {
        if (name == null) {
            return null;
        }
        // Direct SRG id match.
        String exact = table.lookup(name);
        if (exact != null) {
            return exact;
        }
        // Synthetic names such as lambdas can embed SRG ids mid-string;
        // remap() swaps any known ones. Names without an underscore cannot
        // contain an SRG id and are skipped.
        if (name.indexOf('_') < 0) {
            return null;
        }
        String remapped = table.remap(name);
        // Null means no change, so the caller keeps the original frame.
        return remapped.equals(name) ? null : remapped;
    }
}
