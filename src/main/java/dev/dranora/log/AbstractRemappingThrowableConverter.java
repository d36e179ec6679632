package dev.dranora.log;

import dev.dranora.config.Config;
import dev.dranora.mapping.MappingService;
import dev.dranora.mapping.MappingTable;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.pattern.ThrowablePatternConverter;

/**
 * Base for the {@code %xEx / %ex / %rEx} pattern converters we override.
 *
 * <p>Design: delegate-and-wrap. We call the real converter into a scratch
 * {@link StringBuilder} (so its own pattern options are applied untouched)
 * and then write out the remap of its output.
 *
 * <p>Rendering into a scratch buffer first means the caller's buffer only
 * ever receives complete output, never a partial write.
 */
abstract class AbstractRemappingThrowableConverter extends ThrowablePatternConverter {

    private final ThrowablePatternConverter delegate;

    protected AbstractRemappingThrowableConverter(String name,
                                                  Configuration config,
                                                  String[] options,
                                                  ThrowablePatternConverter delegate) {
        super(name, "throwable", options, config);
        this.delegate = delegate;
    }

    @Override
    public void format(LogEvent event, StringBuilder buffer) {
        // No throwable means the delegate would print nothing either, so the buffer is left
        // untouched.
        if (event.getThrown() == null) {
            return;
        }
        // Capture the delegate's full output into a scratch buffer, then
        // append the remapped version (or the raw one when remapping is off
        // or no mappings are loaded).
        StringBuilder rendered = new StringBuilder(256);
        // The delegate always renders first, so its own pattern options (depth, separators,
        // filters) shape the text that is then remapped.
        delegate.format(event, rendered);
        if (!Config.enabled) {
            buffer.append(rendered);
            return;
        }
        MappingTable table = MappingService.get().table();
        // An empty table means mappings are not loaded yet or failed to load; the raw text is
        // appended rather than waiting, unlike the appender path.
        if (table.isEmpty()) {
            buffer.append(rendered);
            return;
        }
        buffer.append(table.remap(rendered.toString()));
    }

    @Override
    public boolean handlesThrowable() {
        return true;
    }
}
