package net.calnotix.api.render;

/**
 * Kind of rendering a stage belongs to.
 */
public enum RenderPassType {
  WORLD,
  PARTICLES,
  UI,
  COMPOSITE
}
