package dev.dranora.log;

import dev.dranora.DranoRaMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.impl.Log4jContextFactory;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternFormatter;
import org.apache.logging.log4j.core.pattern.PatternParser;
import org.apache.logging.log4j.core.selector.ContextSelector;
import org.apache.logging.log4j.spi.LoggerContextFactory;

/**
 * Boots early (from the mod constructor) and walks every Log4j2
 * {@link LoggerContext} to wrap each appender in a {@link RemapAppender}.
 *
 * <p>Wrapping each appender means the
 * {@link org.apache.logging.log4j.core.LogEvent} gets its exception's stack
 * remapped to names <em>before</em> the underlying layout formats it, without
 * replacing any layout.
 *
 * <p>Appenders that are already a {@link RemapAppender} are not wrapped again.
 */
public final class Log4jHook {

    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);

    private Log4jHook() {}

    /**
     * Install the rewrapping pass on every live {@link LoggerContext}. Idempotent —
     * a second call is a no-op.
     */
    public static void install() {
        // Only the first caller runs the pass; later calls, even concurrent ones, return at once,
        // so appenders are never double-wrapped by this method.
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }

        try {
            int wrapped = 0;
            int skipped = 0;
            int contexts = 0;

            for (LoggerContext ctx : collectContexts()) {
                contexts++;
                Configuration config = ctx.getConfiguration();

                // Collect every logger config in the context (root + named).
                Set<LoggerConfig> all = new LinkedHashSet<>(config.getLoggers().values());
                // The root logger is added to the set, so it is covered even when getLoggers()
                // leaves it out; the set drops it if it is already there.
                all.add(config.getRootLogger());

                for (LoggerConfig loggerConfig : all) {
                    int[] res = wrapAppenders(loggerConfig);
                    wrapped += res[0];
                    skipped += res[1];
                }

                // Loggers cache their appender lists, so without this refresh the swapped
                // appenders would not take effect for existing loggers.
                ctx.updateLoggers();

                // Warn (once per context) if another plugin has shadowed our
                // throwable converters — stack-frame remap still works via the
                // appender hook, but SRG tokens inside <em>message text</em>
                // for those patterns won't be remapped.
                verifyConverterOverride(config);
            }

            DranoRaMod.LOGGER.info(
                    "Installed Log4j2 remap hook on {} appender(s) across {} context(s) ({} skipped).",
                    wrapped, contexts, skipped);
        } catch (Throwable t) {
            // Never take the game down over logging plumbing.
            DranoRaMod.LOGGER.error(
                    "Failed to install Log4j2 remap hook; logs will not be deobfuscated.", t);
        }
    }

    /**
     * Log4j2 picks one converter per {@code %ex}/{@code %xEx}/{@code %rEx}
     * alias; other plugins registered for the same alias may win. If we lose we
     * can still see into exception stack traces (via the appender hook), but
     * SRG tokens inside the exception <em>message</em> text for that specific
     * pattern won't be rewritten. This check warns the operator so they know.
     *
     * <p>Each pattern is parsed with a fresh {@link PatternParser}; if none of
     * the resulting converters is an {@link AbstractRemappingThrowableConverter}
     * we've been shadowed.
     */
    private static void verifyConverterOverride(Configuration config) {
        String[] patterns = {"%ex", "%xEx", "%rEx"};
        List<String> lost = new ArrayList<>();
        try {
            // A fresh parser resolves the aliases against this configuration's plugin registry,
            // the same lookup a real layout would use.
            PatternParser parser = new PatternParser(config, "Converter", LogEventPatternConverter.class);
            for (String pattern : patterns) {
                boolean ours = false;
                try {
                    for (PatternFormatter pf : parser.parse(pattern)) {
                        if (pf.getConverter() instanceof AbstractRemappingThrowableConverter) {
                            ours = true;
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                    // A parse error counts as not ours; ours stays false.
                }
                if (!ours) {
                    lost.add(pattern);
                }
            }
        } catch (Throwable t) {
            // If the parser cannot even be built, no warning is logged, because there is no way to
            // tell whether we were shadowed.
            return;
        }
        if (!lost.isEmpty()) {
            DranoRaMod.LOGGER.warn(
                "Log4j2 routed {} to another plugin instead of our converter. "
                + "Stack-trace frames are still deobfuscated via the appender hook, "
                + "but SRG tokens inside exception messages (e.g. helpful-NPE text) "
                + "for those patterns will be left raw.", lost);
        }
    }

    private static Set<LoggerContext> collectContexts() {
        // A LinkedHashSet drops the current context when the selector lists it again, so no
        // context is walked twice.
        Set<LoggerContext> out = new LinkedHashSet<>();

        try {
            // The cast fails when the Log4j API is bound to a non-core backend; that case is
            // swallowed and the set may stay empty.
            out.add((LoggerContext) LogManager.getContext(false));
        } catch (Throwable ignored) {
        }

        try {
            LoggerContextFactory factory = LogManager.getFactory();
            // Only the core factory exposes a selector; with other factories only the current
            // context is covered.
            if (factory instanceof Log4jContextFactory f) {
                ContextSelector selector = f.getSelector();
                List<LoggerContext> all = selector.getLoggerContexts();
                if (all != null) {
                    out.addAll(all);
                }
            }
        } catch (Throwable ignored) {
        }

        return out;
    }

    /**
     * Replace each appender on {@code loggerConfig} with a {@link RemapAppender}.
     *
     * <p>Returns {@code [wrapped, skipped]} counts.
     */
    private static int[] wrapAppenders(LoggerConfig loggerConfig) {
        // Snapshot first — we mutate the logger's appenders while iterating.
        Map<String, Appender> snapshot = new HashMap<>(loggerConfig.getAppenders());

        // Build a name lookup for AppenderRef filters / levels so we can
        // preserve them when we swap out the appender.
        Map<String, AppenderRef> refsByName = new HashMap<>();
        for (AppenderRef ref : loggerConfig.getAppenderRefs()) {
            refsByName.put(ref.getRef(), ref);
        }

        int wrapped = 0;
        int skipped = 0;

        for (Map.Entry<String, Appender> e : snapshot.entrySet()) {
            String name = e.getKey();
            Appender existing = e.getValue();

            if (existing instanceof RemapAppender) {
                continue; // already wrapped
            }

            AppenderRef ref = refsByName.get(name);
            // An appender with no matching ref is left as it is, since re-adding it would mean
            // guessing its level and filter.
            if (ref == null) {
                skipped++;
                continue; // no ref to take the level / filter from
            }
            Level level = ref.getLevel();
            Filter filter = ref.getFilter();

            // Detach the original before attaching the wrapper under the same name.
            loggerConfig.removeAppender(name);

            RemapAppender wrappedAppender = new RemapAppender(existing);
            // The wrapper is started before it is attached, so no event reaches an appender that
            // is not yet started.
            wrappedAppender.start();

            // Re-attach with the wrapper standing in for the original ref.
            loggerConfig.addAppender(wrappedAppender, level, filter);
            wrapped++;
        }

        return new int[] { wrapped, skipped };
    }
}
