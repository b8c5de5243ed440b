// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (the host, not rebuilt): only what CalnoTix calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import java.util.UUID;
public class Entity {

    private final UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean noGravity;
    private boolean removed;

    private EntityType<?> type;

    /** The stand-in records no type; the registry answers with its default key. */
    public EntityType<?> getType() {
        return type;
    }

    public boolean isAlive() {
        return !removed;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position());
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Turns to face the target from the entity's feet or eyes. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - x;
        double dy = target.y - (anchor == EntityAnchorArgument.Anchor.EYES ? y + 1.62 : y);
        double dz = target.z - z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Angles are not wrapped, and head and previous rotations are left unchanged, unlike
        // Minecraft.
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Only sets a flag, so the entity stays in ServerLevel's list; Minecraft removes it from the
     * level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;
    private boolean silent;
    private boolean invulnerable;

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public double getEyeY() {
        return this.getY() + 1.62;
    }

    /**
     * Ignores partialTick and uses a fixed eye height of 1.62; Minecraft interpolates and uses the
     * entity's own eye height.
     */
    public final Vec3 getEyePosition(float partialTick) {
        return new Vec3(this.getX(), this.getEyeY(), this.getZ());
    }
}
