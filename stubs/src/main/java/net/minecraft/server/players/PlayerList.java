// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Only the overworld's players here; Minecraft's holds every dimension's.
     */
    public List<ServerPlayer> getPlayers() {
        return server.overworld().players();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : getPlayers()) if (p.getUUID().equals(id)) return p;
        return null;
    }
}
