// Stand-in for Minecraft's ServerLevel: the overworld of a seed. Its biomes are plain: one per
// 512-block square, drawn from the seed, with the vanilla tags that hold it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final String[] BIOMES = {"plains", "forest", "desert", "taiga", "snowy_plains", "swamp", "jungle", "badlands"};
    /** the biomes with a vanilla tag of their own, #minecraft:is_ID; every biome is #minecraft:is_overworld */
    private static final Set<String> TAGGED = Set.of("forest", "taiga", "jungle", "badlands");
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, long seed) {
        super(server, seed);
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        // Players are found by searching entities in a fixed box of 30 million blocks each way
        // horizontally and 10 000 vertically; Minecraft's keeps its own list.
        for (Entity e : getEntitiesOfClass(ServerPlayer.class, new AABB(-3e7, -1e4, -3e7, 3e7, 1e4, 3e7), p -> true)) out.add((ServerPlayer) e);
        return out;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // The shift floors, so x from 0 to 511 lands in square 0 and from -512 to -1 in square -1.
        long square = (long) (pos.getX() >> 9) * 341873128712L + (long) (pos.getZ() >> 9) * 132897987541L;
        String id = BIOMES[RandomSource.create(seed ^ square).nextInt(BIOMES.length)];
        Set<TagKey<Biome>> tags = new HashSet<>();
        for (String tag : TAGGED.contains(id) ? List.of("is_overworld", "is_" + id) : List.of("is_overworld"))
            tags.add(TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(tag)));
        return new Holder<>(new Biome(), ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(id)), tags);
    }

    /** nothing is seen here */
    public void sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }
}
