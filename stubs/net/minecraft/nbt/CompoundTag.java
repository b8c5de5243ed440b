// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, StringTag.valueOf(Boolean.toString(value)));
    }
}
