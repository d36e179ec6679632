package host;

import dev.dranora.DranoRaMod;
import dev.dranora.mixin.CrashReportMixin;

import java.lang.reflect.Method;

import net.minecraft.CrashReport;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stand-in for the Forge host: constructs the mod as FML does, loads its config from
 * {@code key=value} arguments, then plays the game's part, an exception in a frame with an SRG
 * name that is logged and then crashes the game.
 */
public final class ExampleStart {

    public static void main(String[] args) throws ReflectiveOperationException {
        new DranoRaMod();
        loadConfig(args);
        try {
            new GameRenderer().m_109093_(1.0F, 0L, true);
        } catch (RuntimeException e) {
            LogManager.getLogger("net.minecraft.client.Minecraft").error("Exception in the render loop", e);
            crashReport("Rendering screen", e);
            System.out.println("---- Minecraft Crash Report ----");
            e.printStackTrace(System.out);
        }
    }

    /** Sets the mod's config values, then posts Loading, as Forge does after reading the config file. */
    public static void loadConfig(String... args) {
        ModConfig config = ModLoadingContext.get().getConfigs().get(0);
        for (String arg : args) {
            String[] keyValue = arg.split("=", 2);
            config.getSpec().getValues().get(keyValue[0]).set(Boolean.parseBoolean(keyValue[1]));
        }
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModConfigEvent.Loading(config));
    }

    /** Builds a crash report, and runs the mixin's handlers at the constructor's RETURN, as Mixin would. */
    public static void crashReport(String title, Throwable exception) throws ReflectiveOperationException {
        new CrashReport(title, exception);
        // The handlers run on a separate instance here. Real Mixin merges them into CrashReport,
        // where "this" is the report itself.
        CrashReportMixin mixin = new CrashReportMixin() {};
        for (Method handler : CrashReportMixin.class.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject != null && inject.at().value().equals("RETURN")) {
                handler.setAccessible(true);
                handler.invoke(mixin, title, exception, new CallbackInfo());
            }
        }
    }
}
