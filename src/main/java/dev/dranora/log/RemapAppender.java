package dev.dranora.log;

import dev.dranora.config.Config;
import dev.dranora.mapping.MappingService;
import dev.dranora.mapping.MappingTable;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LifeCycle2;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.Filterable;

/**
 * Log4j2 appender that rewrites SRG method names in the {@link org.apache.logging.log4j.core.LogEvent}'s
 * {@link Throwable} in place, then delegates to the wrapped appender.
 *
 * <p>We mutate the thrown exception (rather than trying to intercept each
 * converter) so that every downstream formatter sees the remapped frames
 * set via {@link Throwable#setStackTrace(StackTraceElement[])}.</p>
 */
public final class RemapAppender extends AbstractAppender {

    private final Appender delegate;

    /**
     * How long to block waiting for the {@link MappingService} to finish loading before a log-event
     * remap is abandoned and we append raw, so the logging thread is never held longer than this.
     */
    private static final Duration LOG_EVENT_MAPPING_WAIT = Duration.ofSeconds(2);

    public RemapAppender(Appender delegate) {
        // The wrapper takes the delegate's name and layout and sets no filter of its own, since
        // filtering is forwarded to the delegate.
        super(
                delegate.getName(),
                null,
                delegate.getLayout(),
                delegate.ignoreExceptions(),
                Property.EMPTY_ARRAY
        );
        this.delegate = delegate;
        if (delegate.getHandler() != null) {
            setHandler(delegate.getHandler());
        }
    }

    public Appender getDelegate() {
        return delegate;
    }

    @Override
    public void append(LogEvent event) {
        try {
            if (Config.enabled && event.getThrown() != null) {
                MappingService svc = MappingService.get();
                // tableOrWait blocks at most LOG_EVENT_MAPPING_WAIT.
                MappingTable table = svc.ready() ? svc.table() : svc.tableOrWait(LOG_EVENT_MAPPING_WAIT);
                if (!table.isEmpty()) {
                    ThrowableRemapper.remapInPlace(event.getThrown(), table);
                }
            }
        } catch (Throwable ignored) {
            // Swallow anything thrown from the remap attempt — we'd rather
            // log the event un-remapped than not at all.
        }
        // The delegate is always called, even when the remap threw, so no event is lost to a remap
        // failure.
        delegate.append(event);
    }

    // ---------------------------------------------------------------------
    // Delegating Filterable / LifeCycle methods.
    //
    // Filter calls are forwarded to the delegate when it is Filterable, so its
    // own filters keep applying; start/stop are forwarded as well.
    // ---------------------------------------------------------------------

    @Override
    public synchronized void addFilter(Filter filter) {
        if (delegate instanceof Filterable f) {
            f.addFilter(filter);
        } else {
            super.addFilter(filter);
        }
    }

    @Override
    public Filter getFilter() {
        if (delegate instanceof Filterable f) {
            return f.getFilter();
        }
        return super.getFilter();
    }

    @Override
    public boolean hasFilter() {
        if (delegate instanceof Filterable f) {
            return f.hasFilter();
        }
        return super.hasFilter();
    }

    @Override
    public boolean isFiltered(LogEvent event) {
        if (delegate instanceof Filterable f) {
            return f.isFiltered(event);
        }
        return super.isFiltered(event);
    }

    @Override
    public synchronized void removeFilter(Filter filter) {
        if (delegate instanceof Filterable f) {
            f.removeFilter(filter);
        } else {
            super.removeFilter(filter);
        }
    }

    @Override
    public void start() {
        super.start();
        // Appenders reached through the config are usually started already; starting again is
        // avoided.
        if (!delegate.isStarted()) {
            delegate.start();
        }
    }

    @Override
    public boolean stop(final long timeout, final TimeUnit timeUnit) {
        boolean superStopped = super.stop(timeout, timeUnit);
        // The timed stop is used when the delegate supports it; otherwise its untimed stop is used
        // and only our own result is reported.
        if (delegate instanceof LifeCycle2 lc2) {
            return superStopped && lc2.stop(timeout, timeUnit);
        }
        delegate.stop();
        return superStopped;
    }
}
