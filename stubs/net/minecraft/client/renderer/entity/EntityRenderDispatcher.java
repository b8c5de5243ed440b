// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
