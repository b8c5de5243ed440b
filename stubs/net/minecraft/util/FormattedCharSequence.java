// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.util;

public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = new FormattedCharSequence() {
    };
}
