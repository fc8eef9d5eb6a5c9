// Stand-in for Minecraft's ServerBossEvent: a bar and the players who see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    /**
     * Only records the player; Minecraft's also sends the bar to that player's connection.
     */
    public void addPlayer(ServerPlayer p) {
        if (!players.contains(p)) players.add(p);
    }

    public void removePlayer(ServerPlayer p) {
        players.remove(p);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }
}
