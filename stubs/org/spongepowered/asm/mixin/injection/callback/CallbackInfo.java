package org.spongepowered.asm.mixin.injection.callback;

/** Stand-in for Mixin's callback info, handed to each injected handler. */
public class CallbackInfo {
}
