// Stand-in for Minecraft's BossEvent: a bar's name, colour, style and progress.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor {
        RED, PURPLE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6
    }

    private Component name;
    private float progress = 1;

    /**
     * Colour and overlay are dropped here; Minecraft's keeps both.
     */
    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
