// Stand-in for Minecraft's MobEffectInstance: an effect, how long (-1: for ever) and how strong.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int amplifier;
    private int duration;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    /** one tick of it spent; false once it has run out */
    public boolean tickDown() {
        return duration == -1 || --duration > 0;
    }

    @Override
    public String toString() {
        return effect.key().identifier().getPath() + " " + amplifier + " for " + duration;
    }
}
