package dev.dranora.mapping;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable in-memory snapshot of the SRG &rarr; Mojang name table.
 *
 * <p>Once a {@code MappingTable} is built it is never mutated &mdash; updates
 * are applied by atomically swapping the reference inside
 * {@code MappingService}, so readers always see a self-consistent mappings
 * view, even while a load is in progress on the loader thread.
 *
 * <p>The hot path is {@link #remap(String)}: a single pass over the input
 * using {@link Pattern#matcher(CharSequence)} + {@link StringBuilder}.
 */
public final class MappingTable {

    /** Always-empty table; callers should treat this as the "no mappings loaded yet" state. */
    public static final MappingTable EMPTY = new MappingTable(Map.of());

    /**
     * Pattern for SRG tokens such as {@code m_109093_} or {@code f_12345_},
     * bounded by word boundaries on both sides so only whole identifiers
     * match.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("\\b[mf]_\\d+_\\b");

    private final Map<String, String> srgToMojang;

    /**
     * The map is stored as given, so immutability depends on callers passing an unmodifiable map,
     * as EMPTY and loadFlat do.
     */
    public MappingTable(Map<String, String> srgToMojang) {
        this.srgToMojang = srgToMojang;
    }

    public int size() {
        return srgToMojang.size();
    }

    public boolean isEmpty() {
        return srgToMojang.isEmpty();
    }

    public Map<String, String> asMap() {
        return srgToMojang;
    }

    public String lookup(String srgToken) {
        return srgToMojang.get(srgToken);
    }

    /**
     * Replace every SRG token in {@code text} with its Mojang equivalent.
     * Tokens absent from the table are left untouched. Returns the original
     * {@link String} when no SRG token is found.
     */
    public String remap(String text) {
        // The shortest possible token, such as "m_0_", is 4 characters, so shorter text cannot
        // contain one.
        if (text == null || text.length() < 4) return text;
        // Fast reject: no underscore = no possible match. SRG tokens always
        // contain at least two `_` (one prefix, one trailing).
        if (text.indexOf('_') < 0) return text;

        Matcher m = TOKEN_PATTERN.matcher(text);
        // When nothing matches, the same String instance is returned and no builder is allocated.
        if (!m.find()) return text;

        StringBuilder out = new StringBuilder(text.length());
        int last = 0;
        do {
            out.append(text, last, m.start());
            // A token missing from the table is copied through unchanged.
            String replacement = srgToMojang.get(m.group());
            out.append(replacement != null ? replacement : m.group());
            last = m.end();
        } while (m.find());
        // Appends the tail after the last match. For "a m_1_ b" with m_1_→x, this gives "a x b".
        out.append(text, last, text.length());
        return out.toString();
    }
}
