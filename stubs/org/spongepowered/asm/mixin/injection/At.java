package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Mixin's {@code @At}: the injection point, such as RETURN. */
@Retention(RetentionPolicy.RUNTIME)
public @interface At {
    String value();
}
