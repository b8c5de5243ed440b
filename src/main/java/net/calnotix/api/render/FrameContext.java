package net.calnotix.api.render;

import java.util.Optional;

/**
 * Per-frame data shared by the stages of one frame.
 */
public interface FrameContext {

  long frameNumber();

  float partialTick();

  /**
   * Returns the camera, present for world stages.
   *
   * @return camera info
   */
  Optional<CameraInfo> camera();

  WindowSize windowSize();

  Optional<WorldInfo> world();

  Optional<EntityInfo> player();
}
