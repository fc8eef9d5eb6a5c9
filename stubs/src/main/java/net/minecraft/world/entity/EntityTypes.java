// Stand-in for Minecraft's EntityTypes: the types the mod names.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    public static final Registry<EntityType<?>> REGISTRY = new Registry<>(null);
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 20), HUSK = mob("husk", 20), DROWNED = mob("drowned", 20),
            SKELETON = mob("skeleton", 20), STRAY = mob("stray", 20), WITHER_SKELETON = mob("wither_skeleton", 20),
            SPIDER = mob("spider", 16), CAVE_SPIDER = mob("cave_spider", 12),
            EVOKER = mob("evoker", 24), VINDICATOR = mob("vindicator", 24), PILLAGER = mob("pillager", 24),
            VILLAGER = mob("villager", 20);
    public static final EntityType<Slime> SLIME = reg("slime", new EntityType<>(Slime::new, 0.52f, 0.52f, 1));
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = reg("item_display", new EntityType<>(Display.ItemDisplay::new, 0, 0, 0));
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = reg("block_display", new EntityType<>(Display.BlockDisplay::new, 0, 0, 0));
    /** made by their own constructors only */
    public static final EntityType<ItemEntity> ITEM = reg("item", new EntityType<>(null, 0.25f, 0.25f, 0));
    public static final EntityType<Player> PLAYER = reg("player", new EntityType<>(null, 0.6f, 1.8f, 20));

    /**
     * Every mob type here gets 0.6 by 1.95 blocks; in Minecraft several of these, such as the
     * spiders, have other sizes.
     */
    private static EntityType<Mob> mob(String path, float health) {
        return reg(path, new EntityType<>(Mob::new, 0.6f, 1.95f, health));
    }

    private static <T extends Entity> EntityType<T> reg(String path, EntityType<T> type) {
        return REGISTRY.register(Identifier.withDefaultNamespace(path), type);
    }
}
