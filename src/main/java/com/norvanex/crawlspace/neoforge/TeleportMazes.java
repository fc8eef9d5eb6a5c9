/*
 * Moves a player standing on a maze pad to that pad's wired destination, and tells them once when
 * they land on the heart. step reads the blueprint part under the player's feet. On a TP_PAD it
 * searches the targets of each TELEPORT_MAZE trigger for a row whose first three numbers match the
 * pad's site-relative position, and teleports to the position held in the last three. LAST and
 * WHEN, keyed by player, stop repeat jumps, and REACHED records who has found which heart.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Teleport mazes: a web of pads, each one wired to where you land. Landing on the heart of the
 * maze tells the player the way back out.
 */
public final class TeleportMazes {
	// Per player: the pad block last landed on, and the game time of that jump.
	private static final Map<UUID, Long> LAST = new HashMap<>();
	/**
	 * Game time of each player's last jump; the -100 default used below means a player with no
	 * entry is never held back by the time check.
	 */
	private static final Map<UUID, Long> WHEN = new HashMap<>();
	/**
	 * Keys join player UUID, heart x,z and site origin, so each player is told once per heart per
	 * site until clear runs.
	 */
	private static final Set<String> REACHED = new HashSet<>();

	private TeleportMazes() {
	}

	static void step(ServerLevel level, ServerPlayer player, Site site, BlockPos feet) {
		BlockPos below = feet.below();
		BlockPos o = site.origin();
		int code = site.built().blueprint().get(below.getX() - o.getX(), below.getY() - o.getY(), below.getZ() - o.getZ());
		if (code != 0 && Blueprint.part(code) == Part.TP_PAD) {
			long now = level.getGameTime();
			Long was = LAST.get(player.getUUID());
			// Skips if the player still stands on the pad they arrived on, or if fewer than 10
			// ticks have passed: a jump at tick 1000 blocks 1009 but allows 1010.
			if ((was != null && was == below.asLong()) || (now - WHEN.getOrDefault(player.getUUID(), -100L)) < 10) // debounce
			{
				return;
			}
			int lx = below.getX() - o.getX();
			int ly = below.getY() - o.getY();
			int lz = below.getZ() - o.getZ();
			for (Trigger t : site.built().blueprint().triggers()) {
				if (t.kind() != Trigger.Kind.TELEPORT_MAZE) {
					continue;
				}
				// Row 0 is skipped; every later row holds source x,y,z then destination x,y,z,
				// relative to the site origin.
				for (int k = 1; k < t.targets().length; k++) {
					int[] p = t.targets()[k];
					if (p[0] == lx && p[1] == ly && p[2] == lz) {
						BlockPos to = o.offset(p[3], p[4], p[5]);
						level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1, player.getZ(), 30, 0.3, 0.6, 0.3, 0.3);
						level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.2f);
						player.teleportTo(level, to.getX() + 0.5, to.getY(), to.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), false);
						level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.getX() + 0.5, to.getY() + 1, to.getZ() + 0.5, 30, 0.3, 0.6, 0.3, 0.1);
						// Remembers the arrival pad, so standing on it does not jump straight back
						// until the player steps off.
						LAST.put(player.getUUID(), to.below().asLong());
						WHEN.put(player.getUUID(), now);
						// We landed on the heart pad.
						if (p[3] == t.x() && p[5] == t.z() && REACHED.add(player.getUUID() + "@" + t.x() + "," + t.z() + "," + site.origin().asLong())) {
							Triggers.tell(player, "The heart of the maze! The pad by the hoard takes you back out.");
						}
						return;
					}
				}
			}
		} else {
			// WHEN is kept, so the 10-tick guard still applies after stepping off and back on.
			LAST.remove(player.getUUID()); // reset when we step off a pad
		}
	}

	/**
	 * REACHED entries for the player are left, so a heart already found is not announced again.
	 */
	public static void forget(UUID player) {
		LAST.remove(player);
		WHEN.remove(player);
	}

	public static void clear() {
		LAST.clear();
		WHEN.clear();
		REACHED.clear();
	}
}
