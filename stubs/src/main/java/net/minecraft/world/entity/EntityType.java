// Stand-in for Minecraft's EntityType: makes its entities; their size and base health.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width, height, health;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, float width, float height, float health) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.health = health;
    }

    /** a new entity of this type, not yet in the level */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float health() {
        return health;
    }

    /** its name, e.g. "Wither Skeleton" */
    public Component getDescription() {
        // Built as literal text from the id's path, each underscore-separated word capitalised, so
        // "wither_skeleton" gives "Wither Skeleton"; Minecraft's is a translatable name.
        StringBuilder b = new StringBuilder();
        for (String w : toString().substring(toString().indexOf(':') + 1).split("_"))
            b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.literal(b.toString());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
