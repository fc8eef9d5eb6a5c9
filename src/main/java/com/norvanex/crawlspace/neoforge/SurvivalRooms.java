package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprinter;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.LevelPlan;
import com.norvanex.crawlspace.plan.Link;
import com.norvanex.crawlspace.plan.LinkKind;
import com.norvanex.crawlspace.plan.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Survival rooms: walk into one and the doors slam; hold out for {@link #SECONDS} seconds (with a
 * pack dropping in every {@link #WAVE_EVERY} seconds) and a chest appears in the middle. The bars
 * slide back up after; if a fight was lost to a restart, {@link #mend} lifts them again.
 */
public final class SurvivalRooms {
	/**
	 * The countdown and the win condition, in whole seconds of game time.
	 */
	static final int SECONDS = 60;
	/**
	 * Waves come at 15, 30 and 45 s. At 60 s the fight ends before a fourth wave can start.
	 */
	static final int WAVE_EVERY = 15;

	// Height above a door at which the "sealed" marker is fired...
	private static final int SEALED = 600;
	// ...and the "opened" marker, once the room has been held.
	private static final int OPENED = 601;

	/**
	 * One room that is either waiting or running. start stays -1 until the doors are sealed. was
	 * holds each doorway block that was replaced by bars, so it can be put back.
	 */
	private static final class Fight {
		final ServerLevel level;
		final Site site;
		final Trigger trigger;
		final Room room;
		final List<BlockPos> doors;
		long start = -1;
		final Map<BlockPos, BlockState> was = new HashMap<>();
		final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), Component.literal("Hold out!").withStyle(ChatFormatting.RED), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_6);
		/**
		 * The next wave is due once elapsed reaches waves × WAVE_EVERY, so starting at 1 puts the
		 * first wave at 15 s.
		 */
		int waves = 1;

		Fight(ServerLevel level, Site site, Trigger trigger, Room room) {
			this.level = level;
			this.site = site;
			this.trigger = trigger;
			this.room = room;
			this.doors = doors(site, trigger, room);
		}
	}

	/**
	 * Shared by every level. Only start adds to it; tick and clear remove from it.
	 */
	private static final List<Fight> FIGHTS = new ArrayList<>();

	private SurvivalRooms() {
	}

	/**
	 * Returns null when the trigger's x and z fall in no room.
	 */
	private static Room roomOf(Site site, Trigger t) {
		LevelPlan lp = site.built().plan().levels().get(t.level());
		return lp.room(lp.region(t.x(), t.z()));
	}

	// The room's non-secret doorways, in world co-ordinates, at floor height.
	private static List<BlockPos> doors(Site site, Trigger t, Room room) {
		LevelPlan lp = site.built().plan().levels().get(t.level());
		List<BlockPos> out = new ArrayList<>();
		for (Link l : lp.links) {
			if (l.kind == LinkKind.SECRET) {
				continue;
			}
			for (int side = 0; side < 2; side++) {
				int[] d = side == 0 ? l.doorA : l.doorB;
				Room r = side == 0 ? l.a : l.b;
				if (d != null && r == room) {
					out.add(site.origin().offset(d[0], Blueprinter.floorAt(site.built().plan(), t.level(), d[0], d[1]), d[1]));
				}
			}
		}
		return out;
	}

	static void start(ServerLevel level, Site site, Trigger t) {
		Room room = roomOf(site, t);
		if (room == null) {
			return; // the trigger is not in a room
		}
		FIGHTS.add(new Fight(level, site, t, room));
	}

	/** Is someone inside, with nobody standing in a doorway? Only then do the bars drop. */
	private static boolean ready(Fight f, List<ServerPlayer> in) {
		if (in.isEmpty()) {
			return false;
		}
		// Every player in the level is checked, not only those inside, so anyone near a door on
		// either side holds off the seal. Example: with a door at x 10, any player with x between
		// 8 and 13 blocks it.
		for (ServerPlayer p : f.level.players()) {
			for (BlockPos door : f.doors) {
				if (Math.abs(p.getX() - (door.getX() + 0.5)) < 2.5 && Math.abs(p.getZ() - (door.getZ() + 0.5)) < 2.5 && Math.abs(p.getY() - door.getY()) < 3) {
					return false; // someone is still in the way of a door
				}
			}
		}
		return true;
	}

	/** Slam the doors shut: iron bars replace the air and door blocks of each doorway. */
	private static void seal(Fight fight) {
		ServerLevel level = fight.level;
		Trigger t = fight.trigger;
		Site site = fight.site;

		// The time is stamped at sealing, not in start, so the minute counts from the slam.
		fight.start = level.getGameTime();
		CrawlState state = CrawlState.of(level);
		for (BlockPos door : fight.doors) {
			for (int dy = 0; dy < 3; dy++) {
				BlockPos p = door.above(dy);
				BlockState s = level.getBlockState(p);
				if (s.isAir() || s.getBlock() instanceof DoorBlock) {
					// Only air and doors are recorded and barred, and any other block in the
					// doorway stays. The position is made immutable because it is a map key.
					fight.was.put(p.immutable(), s);
				}
			}
			// A saved marker, keyed SEALED blocks above the door. mend uses it to find doors that
			// a restart left barred.
			state.fire(door.above(SEALED)); // marks this door as sealed
		}
		// Clear the doorways top-down, place every bar, then let each bar connect to its neighbours.
		fight.was.keySet().stream().sorted((a, b) -> b.getY() - a.getY()).forEach(pos -> level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS));
		for (BlockPos p : fight.was.keySet()) {
			level.setBlock(p, Blocks.IRON_BARS.defaultBlockState(), Block.UPDATE_ALL);
		}
		for (BlockPos p : fight.was.keySet()) // reshape each bar for what is beside it
		{
			level.setBlock(p, Block.updateFromNeighbourShapes(level.getBlockState(p), level, p), Block.UPDATE_ALL);
		}

		BlockPos centre = site.origin().offset(t.x(), t.y(), t.z());
		level.playSound(null, centre, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 2f, 0.5f);
		level.playSound(null, centre, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1f, 0.5f);
		for (ServerPlayer p : inside(fight)) {
			fight.bar.addPlayer(p);
			Triggers.tell(p, "The doors slam shut! Hold out for a minute, and they open again.");
		}
		CrawlSpace.LOGGER.info("CrawlSpace: survival room at {} sealed {} block(s)", centre, fight.was.size());
	}

	private static List<ServerPlayer> inside(Fight f) {
		List<ServerPlayer> out = new ArrayList<>();
		BlockPos o = f.site.origin();
		for (ServerPlayer p : f.level.players()) {
			int x = p.getBlockX() - o.getX();
			int z = p.getBlockZ() - o.getZ();
			if (f.room.contains(x, z) && Math.abs(p.getY() - (o.getY() + f.trigger.y())) < 6) {
				out.add(p);
			}
		}
		return out;
	}

	public static void tick(long gameTime) {
		// Runs every 10 ticks, so all timings have half-second resolution.
		if (gameTime % 10 != 0 || FIGHTS.isEmpty()) {
			return;
		}
		// Loops over a copy, because a held room removes itself mid-loop.
		for (Fight f : new ArrayList<>(FIGHTS)) {
			if (f.start < 0) {
				List<ServerPlayer> in = inside(f);
				if (ready(f, in)) {
					seal(f);
				}
				continue;
			}
			// There are 20 ticks per second. Example: 700 ticks after sealing gives 35 s, so the
			// bar shows about 0.42 and "25 s".
			long elapsed = (f.level.getGameTime() - f.start) / 20;
			List<ServerPlayer> in = inside(f);
			for (ServerPlayer p : in) {
				f.bar.addPlayer(p);
			}
			f.bar.setProgress(Math.max(0, 1f - elapsed / (float) SECONDS));
			f.bar.setName(Component.literal("Hold out! " + Math.max(0, SECONDS - elapsed) + " s").withStyle(ChatFormatting.RED));

			if (elapsed >= SECONDS) { // held. The doors open, and a chest appears.
				FIGHTS.remove(f);
				finish(f, in);
			} else if (elapsed >= f.waves * WAVE_EVERY && !in.isEmpty()) {
				f.waves++;
				// targets must not be empty. The first three values of each entry are the spawn
				// offset from the site origin.
				int[] s = f.trigger.targets()[f.level.getRandom().nextInt(f.trigger.targets().length)];
				BlockPos at = f.site.origin().offset(s[0], s[1], s[2]);
				// The pack grows by one every two levels: level 0 gives 2, level 5 gives 4.
				// in.get(0) is safe because in is not empty here.
				int made = Bestiary.band(f.level, f.site, f.trigger.level(), at, 2 + f.trigger.level() / 2, in.get(0));
				f.level.sendParticles(ParticleTypes.LARGE_SMOKE, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 20, 0.4, 0.6, 0.4, 0.02);
				for (ServerPlayer p : in) {
					p.sendOverlayMessage(Component.literal("More of them! (" + made + ")").withStyle(ChatFormatting.RED));
				}
			}
		}
	}

	private static void finish(Fight f, List<ServerPlayer> in) {
		open(f.level, f.was);
		CrawlSpace.LOGGER.info("CrawlSpace: survival room at {} held; {} wave(s); doors open", f.site.origin().offset(f.trigger.x(), f.trigger.y(), f.trigger.z()), f.waves);
		// Mark the doors as opened, so mend leaves them alone.
		CrawlState state = CrawlState.of(f.level);
		for (BlockPos d : doors(f.site, f.trigger, f.room)) {
			state.fire(d.above(OPENED));
		}
		f.bar.removeAllPlayers();

		// The chest goes one block below the trigger if that spot is air, otherwise at the
		// trigger's height.
		BlockPos at = f.site.origin().offset(f.trigger.x(), f.trigger.y() - 1, f.trigger.z());
		if (!f.level.getBlockState(at).isAir()) {
			at = at.above();
		}
		f.level.setBlock(at, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
		// The tier starts at 2, rises every two levels and is capped at 5: level 1 gives tier2,
		// level 6 gives tier5.
		RandomizableContainer.setBlockEntityLootTable(f.level, f.level.getRandom(), at,
				ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("crawlspace", "chests/tier" + Math.min(5, 2 + f.trigger.level() / 2))));

		f.level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5, 30, 0.4, 0.6, 0.4, 0.2);
		f.level.playSound(null, at, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 1f, 1f);
		// Held. A blessing for it, too.
		for (ServerPlayer p : in) {
			Triggers.tell(p, "The bars lift. You held! A chest appears in the middle of the room.");
			Powers.bless(f.level, p, at);
		}
	}

	private static void open(ServerLevel level, Map<BlockPos, BlockState> was) {
		// Only blocks that are still iron bars are restored, so anything changed since sealing is
		// left alone. Restoring happens bottom-up and without neighbour reactions.
		was.keySet().stream().sorted((a, b) -> a.getY() - b.getY()).forEach(p -> {
			if (level.getBlockState(p).is(Blocks.IRON_BARS)) {
				level.setBlock(p, was.get(p), Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS);
			}
		});
		if (!was.isEmpty()) {
			// The sound plays at an arbitrary restored position, and is skipped when nothing was
			// sealed.
			level.playSound(null, was.keySet().iterator().next(), SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 2f, 0.6f);
		}
	}

	/** Lift any sealed-but-unopened bars a restart stranded us behind. */
	static void mend(ServerLevel level, ServerPlayer player, Site site) {
		CrawlState state = CrawlState.of(level);
		for (Trigger t : site.built().blueprint().triggers()) {
			if (t.kind() != Trigger.Kind.SURVIVAL) {
				continue;
			}
			BlockPos centre = site.origin().offset(t.x(), t.y(), t.z());
			// Only survival triggers within 24 blocks of this player are checked.
			if (!centre.closerThan(player.blockPosition(), 24)) {
				continue;
			}
			// This compares by identity, so a running fight matches only if it holds these same
			// Trigger and Site objects.
			if (FIGHTS.stream().anyMatch(f -> f.trigger == t && f.site == site)) {
				continue; // a fight is still running there
			}
			Room room = roomOf(site, t);
			if (room == null) {
				continue;
			}
			for (BlockPos door : doors(site, t, room)) {
				// The bars become air, not the recorded door state, which the restart lost. Firing
				// OPENED stops this from repeating.
				if (state.hasFired(door.above(SEALED)) && !state.hasFired(door.above(OPENED))) {
					for (int dy = 0; dy < 3; dy++) {
						if (level.getBlockState(door.above(dy)).is(Blocks.IRON_BARS)) {
							level.setBlock(door.above(dy), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
						}
					}
					state.fire(door.above(OPENED));
					Triggers.tell(player, "The bars across a doorway have lifted.");
				}
			}
		}
	}

	public static void clear() {
		// This does not fire OPENED, so mend may visit these doors later. It only clears positions
		// that still hold bars.
		for (Fight f : FIGHTS) {
			f.bar.removeAllPlayers();
			open(f.level, f.was);
		}
		FIGHTS.clear();
	}
}
