// Stand-in for Minecraft's LivingEntity: health by its attributes, effects, what it holds and wears.
// Hurt to 0 health it dies: the death event, its drops and, to a player who killed it, its experience.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(type.health());
        health = getMaxHealth();
    }

    /** every living entity here has every attribute */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Minecraft's gives null for an attribute the entity's type lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.value().defaultValue()));
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public void heal(float amount) {
        setHealth(health + amount);
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    /**
     * The new instance replaces any of the same effect outright; Minecraft's merges the two,
     * keeping the stronger or longer one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** its effects wear off as it ages */
    @Override
    public void tick() {
        super.tick();
        effects.values().removeIf(e -> !e.tickDown());
    }

    /** no solid block on the line between the two pairs of eyes */
    public boolean hasLineOfSight(Entity other) {
        double dx = other.getX() - getX(), dy = other.getEyeY() - getEyeY(), dz = other.getZ() - getZ();
        // Four sample points per block of distance, so eyes 3 blocks apart give n = 13 and points
        // 1 to 12 checked.
        int n = (int) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 4) + 1;
        for (int i = 1; i < n; i++) {
            BlockPos p = BlockPos.containing(getX() + dx * i / n, getEyeY() + dy * i / n, getZ() + dz * i / n);
            if (level.getBlockState(p).isFaceSturdy(level, p, Direction.UP)) return false;
        }
        return true;
    }

    /** false when it took no harm (already dead, or the damage event was cancelled) */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive()) return false;
        LivingIncomingDamageEvent e = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (e.isCanceled()) return false;
        // No armour, resistance or invulnerability time applies: health drops by the event's
        // amount as it comes back.
        setHealth(health - e.getAmount());
        if (health <= 0) die(level, source);
        return true;
    }

    protected void die(ServerLevel level, DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this)).isCanceled()) return;
        dropAllDeathLoot(level, source);
        if (source.getEntity() instanceof Player p) {
            var xp = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, getBaseExperienceReward()));
            // Experience goes straight to the killer's total; Minecraft drops it as orbs.
            if (!xp.isCanceled()) p.totalExperience += xp.getDroppedExperience();
        }
        if (!(this instanceof Player)) discard();
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    protected int getBaseExperienceReward() {
        return 0;
    }
}
