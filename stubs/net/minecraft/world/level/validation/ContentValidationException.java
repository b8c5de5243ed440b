// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.validation.ContentValidationException (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level.validation;

public class ContentValidationException extends Exception {

    public ContentValidationException(String message) {
        super(message);
    }
}
