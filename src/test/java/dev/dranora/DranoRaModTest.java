/*
 * Starts the mod once for the whole class, the way the host does. The game directory is a temp
 * folder whose cache file already holds the mapping table, and no download server is set up.
 * Before the mod is built, setup adds a "test" logger whose capture appender has a WARN level and
 * a marker filter, then records every logger's appenders. The tests then check five things: the
 * table loaded from the cache, each appender wrapped exactly once, config events copied from the
 * mod's spec, remapping in logged exceptions and throwable patterns, and the crash report handler.
 * All of them share the static CAPTURE and the Config values, which are reset to true after each
 * test.
 */
package dev.dranora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dranora.config.Config;
import dev.dranora.log.Log4jHook;
import dev.dranora.log.RemapAppender;
import dev.dranora.mapping.MappingService;

import host.ExampleStart;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.filter.MarkerFilter;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the host starts it, with its mapping table in the game directory's cache and no server. */
class DranoRaModTest {

    /**
     * The cast to the core LoggerContext requires log4j-core to be the backing implementation,
     * since the tests edit its Configuration directly.
     */
    static final LoggerContext CONTEXT = (LoggerContext) LogManager.getContext(false);
    /**
     * Keys are "loggerName/appenderName". The values are recorded before the mod is built, so they
     * are the unwrapped appenders.
     */
    static final Map<String, Appender> ORIGINALS = new HashMap<>();
    /**
     * Shared by every test. Each test that reads it calls drain(), so output from one test does
     * not leak into another.
     */
    static final Capture CAPTURE = new Capture();

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        // One comment line, m_109093_ mapped to render, then 50,000 filler entries f_0_ through
        // f_49999_. That makes 1 + 50,000 = 50,001 mappings, the size asserted in
        // tableLoadsFromCacheWithoutServer.
        StringBuilder cache = new StringBuilder("# cache\nm_109093_=render\n");
        for (int i = 0; i < 50_000; i++) {
            cache.append("f_").append(i).append("_=field").append(i).append('\n');
        }
        Files.createDirectories(gameDir.resolve("dranora/cache"));
        Files.writeString(gameDir.resolve("dranora/cache/srg2mojang-1.20.1.txt"), cache);
        // Set before the mod is built at the end of this method, so its table load looks under
        // this temp directory.
        System.setProperty("gameDir", gameDir.toString());

        // A logger whose appender ref has a level and a filter, beside the host's root logger.
        Configuration config = CONTEXT.getConfiguration();
        // Denies events carrying the SKIP marker and stays neutral on all others.
        Filter noSkip = MarkerFilter.createFilter("SKIP", Filter.Result.DENY, Filter.Result.NEUTRAL);
        // The logger's own level is ALL, so only the ref's WARN level and filter decide what
        // reaches the appender. Additivity off keeps these events away from the root logger's
        // appenders.
        LoggerConfig test = LoggerConfig.newBuilder().withLoggerName("test").withLevel(Level.ALL)
                .withAdditivity(false).withConfig(config)
                .withRefs(new AppenderRef[] {AppenderRef.createAppenderRef("capture", Level.WARN, noSkip)})
                .build();
        // The appender is started before it is attached, so it is ready to accept events.
        CAPTURE.start();
        test.addAppender(CAPTURE, Level.WARN, noSkip);
        config.addLogger("test", test);
        // Makes the loggers pick up the changed configuration, so "test" uses the new
        // LoggerConfig.
        CONTEXT.updateLoggers();
        // Recorded after the test logger exists and before the mod is built, so the capture
        // appender is among the originals the mod is expected to wrap.
        loggers().forEach(l -> l.getAppenders().forEach((name, a) -> ORIGINALS.put(l.getName() + '/' + name, a)));

        new DranoRaMod();
    }

    @AfterEach
    void defaults() {
        // Several tests turn options off. loadConfig sets all three back to true and posts
        // Loading, so the next test starts from the defaults.
        ExampleStart.loadConfig("enabled=true", "remapCrashReports=true", "downloadMappingsIfMissing=true");
    }

    @Test
    void tableLoadsFromCacheWithoutServer() {
        // tableOrWait blocks for up to 30 seconds while the table loads in the background.
        assertEquals("render", MappingService.get().tableOrWait(Duration.ofSeconds(30)).lookup("m_109093_"));
        assertEquals(50_001, MappingService.get().table().size());
    }

    @Test
    void everyAppenderIsWrappedOnceKeepingLevelAndFilter() {
        Map<String, Appender> wrapped = new HashMap<>();
        loggers().forEach(l -> l.getAppenders().forEach((name, a) -> wrapped.put(l.getName() + '/' + name, a)));
        // The same keys before and after show that wrapping added and removed no appenders.
        assertEquals(ORIGINALS.keySet(), wrapped.keySet());
        // Each delegate must be the very same original object. A second layer of wrapping would
        // make the delegate a RemapAppender, and this check would fail.
        ORIGINALS.forEach((key, original) ->
                assertSame(original, ((RemapAppender) wrapped.get(key)).getDelegate(), key));

        // Running the hook again must leave every appender as the identical object, so install can
        // be called repeatedly.
        Log4jHook.install();
        loggers().forEach(l -> l.getAppenders().forEach((name, a) -> assertSame(wrapped.get(l.getName() + '/' + name), a)));

        // INFO is below the ref's WARN level, and the SKIP marker is denied by the ref's filter.
        // Only the third event should be rendered, as "%m%n" with no throwable.
        LogManager.getLogger("test").info("below the ref's level");
        LogManager.getLogger("test").warn(MarkerManager.getMarker("SKIP"), "denied by the ref's filter");
        LogManager.getLogger("test").warn("passes");
        assertEquals(List.of("passes\n"), CAPTURE.drain());
    }

    @Test
    void configEventsForTheModSpecCopyAllValues() {
        // Index 0 is the first config registered, which is the mod's own spec.
        ModConfig registered = ModLoadingContext.get().getConfigs().get(0);
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // The spec values are set without posting anything. Config's static fields change only
        // once the event below is handled.
        setAll(false);
        bus.post(new ModConfigEvent.Loading(registered));
        assertFalse(Config.enabled || Config.remapCrashReports || Config.downloadMappingsIfMissing);

        setAll(true);
        bus.post(new ModConfigEvent.Reloading(registered));
        assertTrue(Config.enabled && Config.remapCrashReports && Config.downloadMappingsIfMissing);

        // A Loading and a Reloading event for a different spec must leave Config alone. Its fields
        // stay true even though the mod's spec values are now false.
        ForgeConfigSpec.Builder other = new ForgeConfigSpec.Builder();
        other.define("enabled", false);
        setAll(false);
        bus.post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.COMMON, other.build())));
        bus.post(new ModConfigEvent.Reloading(new ModConfig(ModConfig.Type.COMMON, other.build())));
        assertTrue(Config.enabled && Config.remapCrashReports && Config.downloadMappingsIfMissing);
    }

    @Test
    void loggedExceptionIsRemappedUnlessDisabled() {
        MappingService.get().tableOrWait(Duration.ofSeconds(30));
        LogManager.getLogger("test").error("crash", srgException());
        // The capture layout's %xEx prints the trace, and the SRG frame m_109093_ should appear
        // under its Mojang name, render.
        assertTrue(CAPTURE.drain().get(0).contains("at net.minecraft.client.renderer.GameRenderer.render("));

        // Posts Loading with enabled=false, so the same exception keeps its SRG name. The
        // AfterEach turns it back on.
        ExampleStart.loadConfig("enabled=false");
        LogManager.getLogger("test").error("crash", srgException());
        assertTrue(CAPTURE.drain().get(0).contains("at net.minecraft.client.renderer.GameRenderer.m_109093_("));
    }

    @Test
    void throwablePatternsRemapMessageText() {
        MappingService.get().tableOrWait(Duration.ofSeconds(30));
        LogEvent event = Log4jLogEvent.newBuilder().setLoggerName("test").setLevel(Level.ERROR)
                .setMessage(new SimpleMessage("crash")).setThrown(srgException()).build();
        // Each of the three throwable converters must remap the exception message as well as the
        // frames.
        for (String pattern : List.of("%ex", "%xEx", "%rEx")) {
            String out = PatternLayout.newBuilder().withPattern(pattern)
                    .withConfiguration(CONTEXT.getConfiguration()).build().toSerializable(event);
            assertTrue(out.contains("Cannot invoke \"GameRenderer.render()\""), pattern + ": " + out);
            assertFalse(out.contains("m_109093_"), pattern + ": " + out);
        }
    }

    @Test
    void crashReportHandlerRemapsInPlaceUnlessDisabled() throws Exception {
        MappingService.get().tableOrWait(Duration.ofSeconds(30));
        // The crash report handler is expected to rewrite the throwable's own stack trace, so the
        // frame is read back from the same object.
        Throwable kept = srgException();
        ExampleStart.loadConfig("remapCrashReports=false");
        ExampleStart.crashReport("Rendering screen", kept);
        assertEquals("m_109093_", kept.getStackTrace()[0].getMethodName());

        Throwable remapped = srgException();
        ExampleStart.loadConfig("remapCrashReports=true");
        ExampleStart.crashReport("Rendering screen", remapped);
        assertEquals("render", remapped.getStackTrace()[0].getMethodName());
    }

    static List<LoggerConfig> loggers() {
        // Covers both the named logger configs and the root logger, so wrapping is checked on
        // both.
        List<LoggerConfig> all = new ArrayList<>(CONTEXT.getConfiguration().getLoggers().values());
        all.add(CONTEXT.getConfiguration().getRootLogger());
        return all;
    }

    static void setAll(boolean value) {
        // Writes the spec values only. The test posts the config events itself.
        Config.ENABLED.set(value);
        Config.REMAP_CRASH_REPORTS.set(value);
        Config.DOWNLOAD_MAPPINGS_IF_MISSING.set(value);
    }

    static Throwable srgException() {
        // Both the message and the single frame use m_109093_, which the cache maps to render.
        Throwable e = new NullPointerException("Cannot invoke \"GameRenderer.m_109093_()\"");
        e.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("net.minecraft.client.renderer.GameRenderer", "m_109093_", "GameRenderer.java", 9)});
        return e;
    }

    /** Keeps what its layout renders of each event it gets. */
    static final class Capture extends AbstractAppender {
        /**
         * Access is synchronized because append can run on any thread that logs.
         */
        private final List<String> rendered = new ArrayList<>();

        Capture() {
            // Renders the message, a line separator, then the extended throwable trace. The true
            // argument makes the appender ignore exceptions raised while appending.
            super("capture", null, PatternLayout.newBuilder().withPattern("%m%n%xEx").build(), true, Property.EMPTY_ARRAY);
        }

        @Override
        public synchronized void append(LogEvent event) {
            rendered.add(((PatternLayout) getLayout()).toSerializable(event));
        }

        synchronized List<String> drain() {
            // Copies and then clears the list, so each drain returns only what was appended since
            // the previous drain.
            List<String> out = new ArrayList<>(rendered);
            rendered.clear();
            return out;
        }
    }
}
