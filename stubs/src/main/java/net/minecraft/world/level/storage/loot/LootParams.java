// Stand-in for Minecraft's LootParams: the level whose random rolls the loot (the origin is not read).
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

public record LootParams(ServerLevel level) {
    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public Builder withParameter(Object param, Object value) {
            return this;
        }

        public LootParams create(Object paramSet) {
            return new LootParams(level);
        }
    }
}
