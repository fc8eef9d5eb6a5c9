// Stand-in for Minecraft's ServerPlayer: it keeps the messages it was sent, for the console to show.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** the chat and overlay lines it was sent, oldest first */
    public final List<String> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level) {
        super(EntityTypes.PLAYER, level);
    }

    public boolean setGameMode(GameType mode) {
        boolean changed = mode != gameMode;
        gameMode = mode;
        return changed;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
    }

    public void sendOverlayMessage(Component message) {
        messages.add("(overlay) " + message.getString());
    }
}
