package dev.dranora;

import dev.dranora.config.Config;
import dev.dranora.log.Log4jHook;
import dev.dranora.mapping.MappingService;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entrypoint for Modern Runtime Deobfuscator.
 *
 * <p>Rewrites SRG names in logged stack traces to Mojang names at runtime.</p>
 */
@Mod(DranoRaMod.MODID)
public final class DranoRaMod {

    public static final String MODID = "dranora";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public DranoRaMod() {
        // Config listeners and the spec are registered before the hook and the mapping load, so
        // the volatile flags in Config hold their defaults (all true) until the Loading event
        // fires.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        modBus.addListener(Config::onLoad);
        modBus.addListener(Config::onReload);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON,
                Config.COMMON_SPEC);

        // Install the log4j2 hook from the mod constructor so logs written
        // from here on are covered.
        Log4jHook.install();

        // Load the mappings on a background thread.
        MappingService.get().initAsync();

        // This line is logged after the hook is installed, so it already passes through any
        // wrapped appenders.
        LOGGER.info("Modern Runtime Deobfuscator constructed (mappings loading in background).");
    }
}
