// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.TimerQuery (the host, not rebuilt): only what CalnoTix calls.
package com.mojang.blaze3d.systems;

import java.util.Optional;

public class TimerQuery {

    public static Optional<TimerQuery> getInstance() {
        return Optional.empty();
    }

    public static class FrameProfile {
    }
}
