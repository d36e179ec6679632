package dev.dranora.log;

import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.ExtendedThrowablePatternConverter;

/**
 * Log4j2 pattern converter for {@code %xEx} / {@code %xThrowable} (and
 * {@code %xException}).
 */
@Plugin(name = "DranoRaExtendedThrowablePatternConverter", category = "Converter")
@ConverterKeys({"xEx", "xThrowable", "xException"})
public final class RemappingExtendedThrowablePatternConverter
        extends AbstractRemappingThrowableConverter {

    // The constructor is private; Log4j2 creates converters through the
    // static `newInstance(Configuration, String[])` method.
    private RemappingExtendedThrowablePatternConverter(
            Configuration config, String[] options) {
        // The stock converter is built with the same options, so %xEx{...} options behave as they
        // would without this mod.
        super("DranoRaExtendedThrowable", config, options,
                ExtendedThrowablePatternConverter.newInstance(config, options));
    }

    /**
     * Plugin factory method called by Log4j2.
     */
    public static RemappingExtendedThrowablePatternConverter newInstance(
            Configuration config, String[] options) {
        return new RemappingExtendedThrowablePatternConverter(config, options);
    }
}
