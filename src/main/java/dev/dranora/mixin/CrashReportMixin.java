package dev.dranora.mixin;

import dev.dranora.config.Config;
import dev.dranora.log.ThrowableRemapper;
import dev.dranora.mapping.MappingService;
import dev.dranora.mapping.MappingTable;

import java.time.Duration;

import net.minecraft.CrashReport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-writes the stack trace of a freshly-built crash report's throwable
 * in place, right after the {@link CrashReport} constructor returns.
 *
 * <p>If the mapping table is still empty after waiting, the throwable is
 * left unchanged.
 */
@Mixin(CrashReport.class)
public abstract class CrashReportMixin {

    /** Upper bound on how long a crash report waits for the mapping loader. */
    private static final Duration CRASH_REPORT_MAPPING_WAIT = Duration.ofSeconds(30);

    @Inject(
            method = "<init>(Ljava/lang/String;Ljava/lang/Throwable;)V",
            at = @At("RETURN"))
    private void dranora$remapStack(
            String title,
            Throwable exception,
            CallbackInfo ci) {
        if (!Config.enabled || !Config.remapCrashReports) return;

        MappingService svc = MappingService.get();
        // The ready() fast path avoids loadLock entirely. Otherwise the crashing thread may block
        // for up to 30 s while the loader finishes.
        MappingTable table = svc.ready() ? svc.table() : svc.tableOrWait(CRASH_REPORT_MAPPING_WAIT);
        // An empty table means a timeout or a failed load, and the exception is left unchanged.
        if (table.isEmpty()) return;

        // Runs after the constructor returns, so the report already holds this same throwable
        // object, and it is changed in place.
        ThrowableRemapper.remapInPlace(exception, table);
    }
}
