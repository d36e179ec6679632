/*
 * Registers a Log4j2 converter for the ex, throwable and exception keys that wraps the standard
 * throwable converter, built from the same configuration and options. The base class renders
 * through that delegate, then remaps the result.
 */
package dev.dranora.log;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.ThrowablePatternConverter;

/**
 * Log4j2 pattern converter for {@code %ex} / {@code %throwable} (and
 * {@code %exception}).
 */
@Plugin(name = "DranoRaThrowablePatternConverter", category = "Converter")
@ConverterKeys({"ex", "throwable", "exception"})
public final class RemappingThrowablePatternConverter
        extends AbstractRemappingThrowableConverter {

    // Passing the same options to the delegate keeps the pattern's own formatting settings in
    // effect before any remapping.
    private RemappingThrowablePatternConverter(Configuration config, String[] options) {
        super("DranoRaThrowable", config, options,
                ThrowablePatternConverter.newInstance(config, options));
    }

    public static RemappingThrowablePatternConverter newInstance(
            Configuration config, String[] options) {
        return new RemappingThrowablePatternConverter(config, options);
    }
}
