// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.CycleButton (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.network.chat.Component;

/** A button that steps through a fixed list of values on each press. */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final OnValueChange<T> onValueChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<>(List.of(true, false), initialValue);
    }

    @Override
    public void onPress() {
        // Always steps forward, unlike Minecraft, which steps back when Shift is held.
        index = (index + 1) % values.size();
        onValueChange.onValueChange(this, getValue());
    }

    public T getValue() {
        return values.get(index);
    }

    public void setValue(T value) {
        // An unlisted value selects the first entry here, while Minecraft leaves the index as it
        // was.
        index = Math.max(0, values.indexOf(value));
    }

    public Component getName() {
        return name;
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final List<T> values;
        private final T initialValue;

        Builder(List<T> values, T initialValue) {
            this.values = values;
            this.initialValue = initialValue;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, Math.max(0, values.indexOf(initialValue)), onValueChange);
        }
    }
}
