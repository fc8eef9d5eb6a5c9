// Stand-in for Minecraft's SoundEvents: the sounds the mod names.
package net.minecraft.sounds;

import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_BREAK = s(), ANVIL_LAND = s(), BOTTLE_EMPTY = s(), BOTTLE_FILL = s(),
            BREWING_STAND_BREW = s(), CHAIN_BREAK = s(), ELDER_GUARDIAN_CURSE = s(), ENDERMAN_TELEPORT = s(),
            END_PORTAL_FRAME_FILL = s(), EVOKER_PREPARE_SUMMON = s(), EVOKER_PREPARE_WOLOLO = s(), FOX_SLEEP = s(),
            IRON_DOOR_CLOSE = s(), IRON_DOOR_OPEN = s(), LAVA_EXTINGUISH = s(), PLAYER_LEVELUP = s(), RAVAGER_ROAR = s(),
            RESPAWN_ANCHOR_CHARGE = s(), SLIME_DEATH = s(), SLIME_SQUISH = s(), STONE_BREAK = s(),
            UI_TOAST_CHALLENGE_COMPLETE = s(), VILLAGER_CELEBRATE = s(), WATER_AMBIENT = s(), WITHER_SPAWN = s();
    public static final SoundEvent WOOD_BREAK = s();
    public static final Holder<SoundEvent> ARMOR_EQUIP_GENERIC = h();
    /**
     * One holder here; Minecraft's list has one per goat horn, eight in all.
     */
    public static final List<Holder<SoundEvent>> GOAT_HORN_SOUND_VARIANTS = List.of(h());

    private static SoundEvent s() {
        return new SoundEvent();
    }

    private static Holder<SoundEvent> h() {
        return new Holder<>(s(), null, Set.of());
    }
}
