package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Stand-in for FML's mod config: a spec registered under a config type. */
public final class ModConfig {

    public enum Type { COMMON }

    private final ForgeConfigSpec spec;

    /**
     * The type is dropped, unlike FML's, which keeps it.
     */
    public ModConfig(Type type, ForgeConfigSpec spec) {
        this.spec = spec;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }
}
