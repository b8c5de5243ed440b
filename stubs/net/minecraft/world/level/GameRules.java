// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;
import java.util.function.Supplier;
import java.util.Map;
import java.util.HashMap;
/**
 * Each rule is built from its key's default the first time getRule asks for it, and the set
 * methods ignore the server, so no change callback runs as it does in the game.
 */
public class GameRules {

    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", () -> new IntegerValue(3));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> k.factory.get());
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        public Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() {
            return id;
        }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            this.value = value;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }

        public void set(int value, MinecraftServer server) {
            this.value = value;
        }
    }

    public static final Key<BooleanValue> RULE_DOMOBLOOT = new Key<>("doMobLoot", () -> new BooleanValue(true));

    public boolean getBoolean(Key<BooleanValue> key) {
        return this.getRule(key).get();
    }
}
