/*
 * Keeps boolean values in a flat map by key; push, pop and comment ignore their arguments here,
 * unlike Forge, which nests later keys under pushed paths.
 */
package net.minecraftforge.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Forge's config spec: boolean values by key, which the host sets when it loads a config. */
public final class ForgeConfigSpec {

    private final Map<String, BooleanValue> values;

    private ForgeConfigSpec(Map<String, BooleanValue> values) {
        this.values = values;
    }

    public Map<String, BooleanValue> getValues() {
        return values;
    }

    public static final class Builder {

        private final Map<String, BooleanValue> values = new LinkedHashMap<>();

        public Builder push(String path) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            BooleanValue value = new BooleanValue(defaultValue);
            values.put(key, value);
            return value;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    public static final class BooleanValue {

        private volatile boolean value;

        private BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
