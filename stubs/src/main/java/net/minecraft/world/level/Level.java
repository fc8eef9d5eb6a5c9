// Stand-in for Minecraft's Level: blocks in a map (an unset position below y 64 is stone, the rest air),
// block entities, entities in a list, the game time and a seeded random. No AI, physics or rendering.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class Level {
    private final MinecraftServer server;
    private final RandomSource random;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    protected Level(MinecraftServer server, long seed) {
        this.server = server;
        this.random = RandomSource.create(seed);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : (pos.getY() < 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /** a new block keeps the old block entity only when the block stays the same */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState was = blocks.put(pos.asLong(), state);
        if (was == null || was.getBlock() != state.getBlock()) {
            BlockEntity be = state.getBlock().newBlockEntity(pos, state);
            if (be == null) blockEntities.remove(pos.asLong());
            else {
                be.setLevel(this);
                blockEntities.put(pos.asLong(), be);
            }
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** the first free height above the column's highest block */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int y = 320;
        while (y > -64 && getBlockState(new BlockPos(x, y - 1, z)).isAir()) y--;
        return y;
    }

    /** in, unless its join event is cancelled */
    public boolean addFreshEntity(Entity e) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this)).isCanceled()) return false;
        entities.add(e);
        return true;
    }

    public void removeEntity(Entity e) {
        entities.remove(e);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && test.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** the nearest player, not a spectator, within distance; or null */
    public Player getNearestPlayer(Entity from, double distance) {
        Player best = null;
        for (Player p : getEntitiesOfClass(Player.class, from.getBoundingBox().inflate(distance), p -> !p.isSpectator()))
            if (p.distanceToSqr(from) < distance * distance && (best == null || p.distanceToSqr(from) < best.distanceToSqr(from))) best = p;
        return best;
    }

    public DamageSources damageSources() {
        return new DamageSources();
    }

    public RegistryAccess registryAccess() {
        return new RegistryAccess();
    }

    /** nothing is heard here */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** one game tick: the time moves on, entities age, block entities (spawners) act; nothing moves */
    public void tick() {
        gameTime++;
        new ArrayList<>(entities).forEach(Entity::tick);
        new ArrayList<>(blockEntities.values()).forEach(BlockEntity::tick);
    }
}
