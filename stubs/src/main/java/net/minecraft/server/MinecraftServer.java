// Stand-in for Minecraft's MinecraftServer: one overworld, its players, the loot tables, the difficulty.
// A tick moves the game time on and posts the server tick event.
// Its directory is the game directory (config/ is read from there).
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final ServerLevel overworld;
    private final PlayerList players = new PlayerList(this);
    private final ReloadableServerRegistries registries = new ReloadableServerRegistries();
    private final Path directory;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;

    public MinecraftServer(long seed, Path directory) {
        this.directory = directory;
        overworld = new ServerLevel(this, seed);
    }

    /** the game directory it runs in */
    public Path getServerDirectory() {
        return directory;
    }

    public int getTickCount() {
        return tickCount;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return players;
    }

    public ReloadableServerRegistries reloadableRegistries() {
        return registries;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        this.difficulty = difficulty;
    }

    public void tickServer() {
        tickCount++;
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
