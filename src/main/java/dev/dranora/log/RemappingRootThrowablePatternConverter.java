/*
 * Registers a Log4j2 converter for the rEx, rThrowable and rException keys that wraps Log4j's
 * root-cause throwable converter, built from the same configuration and options. The base class
 * formats each event through that delegate and then remaps the text it produced.
 */
package dev.dranora.log;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.RootThrowablePatternConverter;

/**
 * Log4j2 pattern converter for {@code %rEx} / {@code %rThrowable} — root-cause
 * variant. Otherwise identical to {@link RemappingThrowablePatternConverter}.
 */
@Plugin(name = "DranoRaRootThrowablePatternConverter", category = "Converter")
@ConverterKeys({"rEx", "rThrowable", "rException"})
public final class RemappingRootThrowablePatternConverter
        extends AbstractRemappingThrowableConverter {

    private RemappingRootThrowablePatternConverter(Configuration config, String[] options) {
        super("DranoRaRootThrowable", config, options,
                RootThrowablePatternConverter.newInstance(config, options));
    }

    // Log4j2 calls this static factory with the pattern's options, so every call creates a new
    // wrapper and a new delegate.
    public static RemappingRootThrowablePatternConverter newInstance(
            Configuration config, String[] options) {
        return new RemappingRootThrowablePatternConverter(config, options);
    }
}
