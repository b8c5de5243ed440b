package net.createmod.catnip.render;

/** Test fixture in place of Catnip's buffer type, named in the kinetic renderer's signature. */
public interface SuperByteBuffer {
}
