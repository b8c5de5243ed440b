package net.calnotix.api.overlay;

/**
 * Points in the client frame where overlay layers run.
 */
public enum OverlayStage {
  /**
   * After the in-game HUD has been drawn.
   */
  HUD,
  /**
   * After the open screen, with the real mouse position.
   */
  SCREEN
}
