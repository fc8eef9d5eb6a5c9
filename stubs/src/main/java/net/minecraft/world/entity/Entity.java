// Stand-in for Minecraft's Entity: a position in a level, tags, a name; nothing moves it but a call.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private final int id = IDS.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private double x, y, z;
    private float yRot, xRot;
    private Component customName;
    private boolean removed, shiftKeyDown;
    private int fireTicks;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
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

    /**
     * Eyes sit at 0.85 of the type's height for every type; Minecraft gives some types their own
     * eye height, such as a standing player's 1.62.
     */
    public double getEyeY() {
        return y + type.height() * 0.85;
    }

    public int getBlockX() {
        return blockPosition().getX();
    }

    public int getBlockY() {
        return blockPosition().getY();
    }

    public int getBlockZ() {
        return blockPosition().getZ();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /**
     * The relative set and camera flag are ignored: the coordinates and angles are always set as
     * absolute, and it never fails.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot, boolean setCamera) {
        this.level = level;
        snapTo(x, y, z, yRot, xRot);
        return true;
    }

    public float getBbWidth() {
        return type.width();
    }

    public float getBbHeight() {
        return type.height();
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position().distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Vec3 v) {
        return position().distanceToSqr(v);
    }

    public double distanceToSqr(Entity e) {
        return distanceToSqr(e.position());
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** gone from its level */
    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    /**
     * Only the block at its feet counts; Minecraft's checks lava across its bounding box.
     */
    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    public boolean isOnFire() {
        return fireTicks > 0;
    }

    public void setRemainingFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        setRemainingFireTicks((int) (seconds * 20));
    }

    /** one game tick: it only ages, and burns down */
    public void tick() {
        tickCount++;
        if (fireTicks > 0) fireTicks--;
    }

    // No physics, sound or rendering here: these change nothing.
    public void setDeltaMovement(Vec3 motion) {
    }

    public void resetFallDistance() {
    }

    public void setNoGravity(boolean noGravity) {
    }

    public void setSilent(boolean silent) {
    }

    public void setCustomNameVisible(boolean visible) {
    }

    public void setYHeadRot(float yRot) {
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /** its custom name, else its type's */
    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    /** reads what it keeps in its saved data; a plain entity keeps nothing */
    public void load(TagValueInput input) {
    }

    /** drops the stack where it stands */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity e = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    public String toString() {
        return "#" + id + " " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + (customName == null ? "" : " \"" + customName.getString() + "\"")
                + String.format(" at %.1f %.1f %.1f", x, y, z) + (tags.isEmpty() ? "" : " " + tags);
    }
}
