// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.EntityAnchorArgument (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {

    public enum Anchor {
        FEET, EYES
    }
}
