// Stand-in for Minecraft's SavedData: data a level keeps, written to its saved form when it has changed.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
