/*
 * Defines three boolean options under a "general" section of a Forge common config spec and
 * mirrors them into volatile static fields that logging code reads. The spec is built once in the
 * static initializer. The load and reload listeners copy the spec's current values into the
 * mirrors, so nothing changes until Forge fires one of those events for this spec.
 */
package dev.dranora.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class Config {

    public static final ForgeConfigSpec COMMON_SPEC;

    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue REMAP_CRASH_REPORTS;
    public static final ForgeConfigSpec.BooleanValue DOWNLOAD_MAPPINGS_IF_MISSING;

    /**
     * These mirrors stay true until the first Loading event runs refresh(); logging threads read
     * them without touching the spec.
     */
    public static volatile boolean enabled = true;
    public static volatile boolean remapCrashReports = true;
    public static volatile boolean downloadMappingsIfMissing = true;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("general");
        ENABLED = b
                .comment("Master toggle for runtime SRG -> Mojang stack-trace deobfuscation.")
                .define("enabled", true);
        REMAP_CRASH_REPORTS = b
                .comment("Also rewrite stack traces in crash-report .txt files.")
                .define("remapCrashReports", true);
        DOWNLOAD_MAPPINGS_IF_MISSING = b
                .comment("Download Mojang client mappings and MCPConfig on first "
                        + "run if they aren't already cached.")
                .define("downloadMappingsIfMissing", true);
        b.pop();

        COMMON_SPEC = b.build();
    }

    private Config() {}

    public static void onLoad(ModConfigEvent.Loading event) {
        // Identity comparison means config events for any other spec are ignored and leave the
        // mirrors unchanged.
        if (event.getConfig().getSpec() == COMMON_SPEC) {
            refresh();
        }
    }

    public static void onReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == COMMON_SPEC) {
            refresh();
        }
    }

    private static void refresh() {
        enabled = ENABLED.get();
        remapCrashReports = REMAP_CRASH_REPORTS.get();
        downloadMappingsIfMissing = DOWNLOAD_MAPPINGS_IF_MISSING.get();
    }
}
