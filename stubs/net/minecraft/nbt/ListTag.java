// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
}
