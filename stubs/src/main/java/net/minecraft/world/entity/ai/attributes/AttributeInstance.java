// Stand-in for Minecraft's AttributeInstance: a base value and modifiers by id, summed as Minecraft does.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private double base;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    /** the base plus ADD_VALUE, scaled by 1 + the ADD_MULTIPLIED_BASE sum, then by 1 + each ADD_MULTIPLIED_TOTAL */
    public double getValue() {
        double v = base, m = 1;
        for (AttributeModifier a : modifiers.values()) if (a.operation() == AttributeModifier.Operation.ADD_VALUE) v += a.amount();
        for (AttributeModifier a : modifiers.values()) if (a.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) m += a.amount();
        v *= m;
        for (AttributeModifier a : modifiers.values()) if (a.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) v *= 1 + a.amount();
        return v;
    }
}
