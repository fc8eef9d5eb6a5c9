// Stand-in for NeoForge's MobSplitEvent: a dying mob about to split; cancelling keeps the children out.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class MobSplitEvent extends Event implements ICancellableEvent {
    private final Mob parent;

    public MobSplitEvent(Mob parent) {
        this.parent = parent;
    }

    public Mob getParent() {
        return parent;
    }
}
