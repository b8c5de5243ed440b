package net.calnotix.api.render;

/**
 * Points in a frame where extensions can run render-stage hooks.
 */
public enum RenderStage {
  BEFORE_WORLD,
  AFTER_WORLD,
  BEFORE_PARTICLES,
  AFTER_PARTICLES,
  BEFORE_UI,
  AFTER_UI,
  FINAL_COMPOSITE
}
