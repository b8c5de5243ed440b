// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.network.chat;

import java.util.Objects;

/** Plain text, or a translation key shown as the key itself. */
public class MutableComponent implements Component {
    final String text;
    final String key;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent component && Objects.equals(text, component.text)
                && Objects.equals(key, component.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key);
    }

    @Override
    public String toString() {
        return text;
    }
}
