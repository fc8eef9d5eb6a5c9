// Stand-in for Minecraft's ListTag.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag getCompoundOrEmpty(int index) {
        // An index out of range throws here, whereas Minecraft gives an empty tag.
        return get(index) instanceof CompoundTag t ? t : new CompoundTag();
    }
}
