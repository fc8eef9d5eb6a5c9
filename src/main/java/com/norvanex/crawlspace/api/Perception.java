package com.norvanex.crawlspace.api;

import net.minecraft.server.level.ServerPlayer;

/**
 * The checks for a hero's senses: spotting hidden traps and doors, disarming, and the other reads a
 * hero can make at a given dungeon depth. Every optional check defaults to failing.
 */
public interface Perception {

    /** The things a hero can notice ahead: a trap, or a hidden door. */
    enum Hidden { TRAP, SECRET_DOOR }

    /** Will this hero spot the given hidden thing at {@code depth}? */
    boolean notices(ServerPlayer player, Hidden hidden, int depth);

    /** Can this hero disarm a trap at {@code depth}? */
    boolean disarms(ServerPlayer player, int depth);

    /** Can this hero disarm the trap on a chest at {@code depth}? */
    default boolean disarmsChest(ServerPlayer player, int depth) { return false; }

    /** Can this hero recover what a thief took, at {@code depth}? */
    default boolean recovers(ServerPlayer player, int depth) { return false; }

    /** Can this hero spot a mimic before it springs, at {@code depth}? */
    default boolean spotsMimic(ServerPlayer player, int depth) { return false; }

    /** Can this hero read a caster's tell, at {@code depth}? */
    default boolean readsTell(ServerPlayer player, int depth) { return false; }

    /** Can this hero read an omen before it lands, at {@code depth}? */
    default boolean readsOmen(ServerPlayer player, int depth) { return false; }

    /** Can this hero get clear of an attack before it lands, at {@code depth}? */
    default boolean evades(ServerPlayer player, int depth) { return false; }
}
