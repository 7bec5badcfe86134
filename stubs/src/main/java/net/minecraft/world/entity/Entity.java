// Stand-in for Minecraft's Entity: a thing in a level with a position, rotation and tags.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private boolean removed;

    public Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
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

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /**
     * Changing level here only swaps the field, whereas the game's entity moves to another
     * dimension as a new copy; pitch is also stored without the game's clamp to -90..90.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        this.level = level;
        setPos(relative.contains(RelativeMovement.X) ? this.x + x : x, relative.contains(RelativeMovement.Y) ? this.y + y : y,
                relative.contains(RelativeMovement.Z) ? this.z + z : z);
        setRot(relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot,
                relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot);
        return true;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Fixed here; the game gives the custom or type name.
     */
    public Component getName() {
        return Component.literal("entity");
    }

    @Override
    public String toString() {
        return getName().getString() + " at " + x + " " + y + " " + z + " facing " + yRot + " " + xRot
                + (level == null ? "" : " in " + level.dimension().location());
    }
}
