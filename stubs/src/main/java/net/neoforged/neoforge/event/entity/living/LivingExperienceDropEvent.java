// Stand-in for NeoForge's LivingExperienceDropEvent: the experience a death gives its killer.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Keeps only the entity and one amount, unlike NeoForge's event, which also holds the attacking
 * player and original amount.
 */
public class LivingExperienceDropEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, int experience) {
        this.entity = entity;
        this.droppedExperience = experience;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public int getDroppedExperience() {
        return droppedExperience;
    }

    public void setDroppedExperience(int experience) {
        droppedExperience = experience;
    }
}
