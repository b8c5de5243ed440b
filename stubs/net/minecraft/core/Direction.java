// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, 1, new Vec3i(0, -1, 0)),
    UP(1, 0, new Vec3i(0, 1, 0)),
    NORTH(2, 3, new Vec3i(0, 0, -1)),
    SOUTH(3, 2, new Vec3i(0, 0, 1)),
    WEST(4, 5, new Vec3i(-1, 0, 0)),
    EAST(5, 4, new Vec3i(1, 0, 0));

    private static final Direction[] BY_3D_DATA = values();
    private final int data3d;
    private final int oppositeIndex;
    private final Vec3i normal;

    Direction(int data3d, int oppositeIndex, Vec3i normal) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.normal = normal;
    }

    public Direction getOpposite() {
        return BY_3D_DATA[this.oppositeIndex];
    }

    public Vec3i getNormal() {
        return this.normal;
    }

    public enum Axis {
        X, Y, Z
    }
}
