package com.norvanex.crawlspace.neoforge;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Mob;

/** Boss bars: each tracked boss shows its health to the players near it, until it falls. */
public final class Bosses {

    private Bosses() {}

    /** Blocks within which a player sees a boss's bar. */
    private static final int NEAR = 32;

    private static final Map<Mob, ServerBossEvent> BARS = new IdentityHashMap<>();

    /** Give the mob a bar in that colour, named after it. */
    static void track(ServerLevel level, Mob mob, BossEvent.BossBarColor color) {
        BARS.put(mob, new ServerBossEvent(UUID.randomUUID(), mob.getName(), color, BossEvent.BossBarOverlay.PROGRESS));
    }

    /** The bar takes the mob's new name. */
    static void rename(Mob mob) {
        ServerBossEvent bar = BARS.get(mob);
        if (bar != null) bar.setName(mob.getName());
    }

    /** The bars follow their bosses' health and the players near them; a fallen boss's bar goes. */
    public static void tick(MinecraftServer server) {
        for (var e : new ArrayList<>(BARS.entrySet())) {
            Mob mob = e.getKey();
            ServerBossEvent bar = e.getValue();
            if (!mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
                bar.removeAllPlayers();
                BARS.remove(mob);
                continue;
            }
            bar.setProgress(mob.getHealth() / mob.getMaxHealth());
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(mob) < NEAR * NEAR) bar.addPlayer(p);
                else bar.removePlayer(p);
            }
        }
    }
}
