// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    String getString();

    /**
     * getVisualOrderText always returns the empty sequence here, where Minecraft returns the
     * component's own text.
     */
    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.EMPTY;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, key);
    }

    class Serializer {
        public static String toJson(Component component) {
            return component instanceof MutableComponent mutable && mutable.key != null
                    ? "{\"translate\":\"" + mutable.key + "\"}"
                    : "{\"text\":\"" + component.getString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
    }
}
