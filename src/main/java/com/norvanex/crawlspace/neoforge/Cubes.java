package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Trigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

/**
 * The gelatinous cube: an invisible Slime, seen only as a lime glass block display scaled
 * to its bounding box; labelled "Gelatinous Cube"; never splits; patrols back and forth
 * along the beat of its CUBE trigger.
 *
 * <p>One or two mobs of the level's theme and a few items (a bone, a skull, a gold ingot,
 * a sword) hang suspended inside it. When it dies the mobs are freed, the items drop and
 * it bursts out tier loot.
 */
public final class Cubes {
	private Cubes() {
	}

	/**
	 * Marks the slime itself; joining, splitting and death handling only act on mobs with this
	 * tag.
	 */
	static final String TAG = "crawlspace_cube";
	/** Marks everything carried inside a cube (mobs, item displays and the body). */
	static final String HELD = "crawlspace_engulfed";
	/** Marks the lime block display forming the cube's visible body. */
	static final String BODY = "crawlspace_cube_body";

	/**
	 * Beat stops advanced per tick, so gliding from one stop to the next takes 20 ticks.
	 */
	private static final double SPEED = 0.05;

	/**
	 * The held and offsets lists are parallel: the offset at index h belongs to the entity at
	 * index h, so both must always be added to together.
	 */
	private static final class Cube {
		final ServerLevel level;
		final UUID id;
		final int[][] beat;   // absolute [x,y,z] stops along the patrol line
		final int li;          // the level whose beat this is (for loot tier)
		double at;             // floating index along the beat
		int dir = 1;
		final List<UUID> held = new ArrayList<>(); // suspended beings + items + the body display

		Cube(ServerLevel level, UUID id, int[][] beat, int li, double at) {
			this.level = level;
			this.id = id;
			this.beat = beat;
			this.li = li;
			this.at = at;
		}

		// each held thing's suspended offset relative to the cube's centre
		final List<double[]> offsets = new ArrayList<>();
	}

	/**
	 * Keyed by the slime's UUID and kept in memory only; after a reload, onJoin rebuilds entries.
	 */
	private static final Map<UUID, Cube> CUBES = new HashMap<>();

	/** Spawn a cube for each not yet fired CUBE trigger whose beat is near the player. */
	static void wake(ServerLevel level, ServerPlayer player, Site site) {
		if (level.getDifficulty() == Difficulty.PEACEFUL || player.isCreative() || player.isSpectator()) return;
		CrawlState state = CrawlState.of(level);
		BlockPos o = site.origin();
		for (Trigger t : site.built().blueprint().triggers()) {
			if (t.kind() != Trigger.Kind.CUBE) continue;
			BlockPos key = o.offset(t.x(), t.y(), t.z());
			// The trigger is marked fired before spawning, so each CUBE trigger yields at most one
			// cube.
			if (state.hasFired(key)) continue;
			if (near(o, t, player.blockPosition())) {
				state.fire(key);
				spawn(level, site, t);
			}
		}
	}

	/**
	 * Checks a box rather than a sphere: within 20 blocks on x and z and 5 on y of any beat stop.
	 */
	private static boolean near(BlockPos o, Trigger t, BlockPos p) {
		for (int[] c : t.targets()) {
			if (Math.abs(o.getX() + c[0] - p.getX()) <= 20 && Math.abs(o.getZ() + c[2] - p.getZ()) <= 20
					&& Math.abs(o.getY() + c[1] - p.getY()) <= 5) return true;
		}
		return false;
	}

	private static void spawn(ServerLevel level, Site site, Trigger t) {
		// beat stops (absolute); the cube starts at the middle one
		int[][] beat = new int[t.targets().length][];
		BlockPos o = site.origin();
		for (int k = 0; k < beat.length; k++) {
			int[] c = t.targets()[k];
			beat[k] = new int[] {o.getX() + c[0], o.getY() + c[1], o.getZ() + c[2]};
		}
		Slime cube = EntityTypes.SLIME.create(level, EntitySpawnReason.EVENT);
		if (cube == null) return;
		// Assumes at least one stop. With 4 or 5 stops, mid is 2.
		int mid = beat.length / 2;
		cube.setSize(5, false); // big
		cube.snapTo(beat[mid][0] + 0.5, beat[mid][1], beat[mid][2] + 0.5, 0, 0);
		// With AI off it never moves itself; tick places it by snapTo.
		cube.setNoAi(true);
		// A duration of -1 makes the invisibility permanent, so only the block display body shows.
		cube.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false));
		var hp = cube.getAttribute(Attributes.MAX_HEALTH);
		// At level 3 this gives 60 + 36 = 96 max health.
		if (hp != null) hp.setBaseValue(60.0 + 12.0 * t.level());
		// Set after raising max health so the cube starts at full health.
		cube.setHealth(cube.getMaxHealth());
		cube.setCustomName(Component.literal("Gelatinous Cube").withStyle(ChatFormatting.GREEN));
		cube.setCustomNameVisible(true);
		cube.addTag(TAG);
		cube.addTag("crawlspace_mob");
		cube.setPersistenceRequired();
		level.addFreshEntity(cube);
		Cube c = new Cube(level, cube.getUUID(), beat, t.level(), mid);

		// the visible body — a lime glass block display that follows it
		var body = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.EVENT);
		if (body != null) {
			double w = cube.getBbWidth();
			CompoundTag tag = new CompoundTag();
			CompoundTag state = new CompoundTag();
			state.putString("Name", "minecraft:lime_stained_glass");
			tag.put("block_state", state);
			CompoundTag tf = new CompoundTag();
			tf.put("left_rotation", floats(0f, 0f, 0f, 1f));
			tf.put("right_rotation", floats(0f, 0f, 0f, 1f));
			// Shifts the display by half the width on x and z so it is centred on the slime, whose
			// position is its bottom centre.
			tf.put("translation", floats((float) (-w / 2), 0f, (float) (-w / 2)));
			tf.put("scale", floats((float) w, cube.getBbHeight(), (float) w));
			tag.put("transformation", tf);
			// Spreads each per-tick snap over 2 ticks so the body glides rather than jumps.
			tag.putInt("teleport_duration", 2);
			body.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
			body.snapTo(cube.getX(), cube.getY(), cube.getZ(), 0, 0);
			body.addTag(HELD);
			body.addTag(BODY);
			level.addFreshEntity(body);
			c.held.add(body.getUUID());
			c.offsets.add(new double[] {0, 0, 0});
		}

		// suspend one or two living beings of this level's theme inside it
		String theme = site.built().plan().levels().get(t.level()).theme.name();
		int monsters = 1 + level.getRandom().nextInt(2);
		for (int k = 0; k < monsters; k++) {
			Entity e = Bestiary.make(level, theme, level.getRandom(), EntitySpawnReason.EVENT);
			// Anything that isn't a Mob is never added to the level.
			if (e instanceof Mob m) {
				m.snapTo(cube.getX(), cube.getY() + 0.3, cube.getZ(),
						level.getRandom().nextFloat() * 360f, 0);
				m.setNoAi(true);
				m.setNoGravity(true);
				m.setSilent(true);
				m.addTag(HELD);
				m.setPersistenceRequired();
				level.addFreshEntity(m);
				c.held.add(m.getUUID());
				c.offsets.add(new double[] {k == 0 ? -0.5 : 0.6, 0.25, k == 0 ? 0.3 : -0.4});
			}
		}
		// ...and the flavour bits: a bone, a skull, a coin, a sword
		ItemStack[] things = {new ItemStack(Items.BONE), new ItemStack(Items.SKELETON_SKULL),
				new ItemStack(Items.GOLD_INGOT), new ItemStack(Items.IRON_SWORD)};
		// Indexed in step with things; an item whose display fails to create is skipped along with
		// its spot.
		double[][] spots = {{0.7, 0.4, 0.7}, {-0.8, 1.6, -0.6}, {0.2, 1.9, 0.8}, {-0.3, 0.9, -0.9}};
		for (int k = 0; k < things.length; k++) {
			var d = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.EVENT);
			if (d != null) {
				d.getSlot(0).set(things[k]);
				d.snapTo(cube.getX(), cube.getY() + 1.0, cube.getZ(),
						level.getRandom().nextFloat() * 360f, 0);
				d.addTag(HELD);
				level.addFreshEntity(d);
				c.held.add(d.getUUID());
				c.offsets.add(spots[k]);
			}
		}
		CUBES.put(cube.getUUID(), c);
		level.playSound(null, cube.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2f, 0.4f);
		CrawlSpace.LOGGER.info("CrawlSpace: a gelatinous cube on a beat of {} cells at {}", beat.length,
				cube.blockPosition());
	}

	private static ListTag floats(float... v) {
		ListTag l = new ListTag();
		for (float f : v) l.add(FloatTag.valueOf(f));
		return l;
	}

	/** Whole-world driver: patrol along the beat, carry the suspended things, slow whoever touches a cube. */
	public static void tick(long gameTime) {
		if (CUBES.isEmpty()) return;
		// Iterates a copy because entries are removed inside the loop.
		for (Cube c : new ArrayList<>(CUBES.values())) {
			Entity e = c.level.getEntity(c.id);
			if (!(e instanceof Slime cube) || !cube.isAlive()) {
				// not loaded: keep; loaded but dead: drop
				if (e != null) CUBES.remove(c.id);
				continue;
			}
			// glide along the beat
			c.at += c.dir * SPEED;
			// Clamps at either end and reverses, so the cube ping-pongs along the beat.
			if (c.at >= c.beat.length - 1) {
				c.at = c.beat.length - 1;
				c.dir = -1;
			} else if (c.at <= 0) {
				c.at = 0;
				c.dir = 1;
			}
			int k = (int) Math.floor(c.at);
			// At the last stop k equals n and f is 0, so the index never runs past the array.
			int n = Math.min(k + 1, c.beat.length - 1);
			double f = c.at - k;
			// With at = 1.3 between stops at x = 10 and x = 14, x = 10 + 4 × 0.3 + 0.5 = 11.7.
			double x = c.beat[k][0] + (c.beat[n][0] - c.beat[k][0]) * f + 0.5;
			double y = c.beat[k][1] + (c.beat[n][1] - c.beat[k][1]) * f;
			double z = c.beat[k][2] + (c.beat[n][2] - c.beat[k][2]) * f + 0.5;
			// Faces the direction of travel and flips with dir. When k equals n the deltas are
			// zero and yaw is 0.
			float yaw = (float) Math.toDegrees(Math.atan2(-(c.beat[n][0] - c.beat[k][0]) * c.dir,
					(c.beat[n][2] - c.beat[k][2]) * c.dir));
			cube.snapTo(x, y, z, yaw, 0);
			cube.setYHeadRot(yaw);

			// carry the held things
			for (int h = 0; h < c.held.size(); h++) {
				Entity held = c.level.getEntity(c.held.get(h));
				if (held == null) continue;
				double[] off = c.offsets.get(h);
				// The body keeps yaw 0 so its box stays aligned with the slime's hitbox.
				// Everything else turns half a degree per tick.
				float turn = held.entityTags().contains(BODY) ? 0f : held.getYRot() + 0.5f;
				held.snapTo(x + off[0], y + off[1], z + off[2], turn, 0);
			}

			// Contact is checked every 10 ticks. Slowness lasting 30 ticks outlasts the gap, so it
			// stays on while contact continues.
			if (gameTime % 10L != 0L) continue;
			// slow whoever touches it (its AI is off, so it doesn't attack on its own)
			for (ServerPlayer p : c.level.players()) {
				if (p.isSpectator() || p.isCreative()) continue;
				if (p.getBoundingBox().intersects(cube.getBoundingBox())) {
					p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 2));
					p.sendOverlayMessage(Component.literal("The cube engulfs you! Its acid burns.")
							.withStyle(ChatFormatting.GREEN));
				}
			}
		}
	}

	// ---- registration & lifecycle ----

	/** A cube loaded back in isn't tracked yet — rebuild its beat and held things on join. */
	public static void onJoin(EntityJoinLevelEvent e) {
		if (!(e.getLevel() instanceof ServerLevel level) || !(e.getEntity() instanceof Slime cube)) return;
		// Skips slimes that aren't cubes and cubes already tracked.
		if (!cube.entityTags().contains(TAG) || CUBES.containsKey(cube.getUUID())) return;
		// Runs a tick later, by which time the cube may have died, hence the isAlive check.
		Crumbles.later(level, 1, () -> {
			Site site = Dungeons.at(level, cube.blockPosition()).orElse(null);
			if (site == null || !cube.isAlive()) return;
			BlockPos o = site.origin();
			for (Trigger t : site.built().blueprint().triggers()) {
				if (t.kind() != Trigger.Kind.CUBE) continue;
				// The first CUBE trigger with a stop in range claims the cube.
				if (!near(o, t, cube.blockPosition())) continue;
				int[][] beat = new int[t.targets().length][];
				// Resumes from the nearest stop with dir reset to 1; its position between stops is
				// not restored.
				int closest = 0;
				for (int k = 0; k < beat.length; k++) {
					int[] cl = t.targets()[k];
					beat[k] = new int[] {o.getX() + cl[0], o.getY() + cl[1], o.getZ() + cl[2]};
					if (cube.distanceToSqr(beat[k][0] + 0.5, beat[k][1], beat[k][2] + 0.5)
							< cube.distanceToSqr(beat[closest][0] + 0.5, beat[closest][1], beat[closest][2] + 0.5))
						closest = k;
				}
				Cube c = new Cube(level, cube.getUUID(), beat, t.level(), closest);
				// Held things are found again by their tag within 1.5 blocks of the cube, and
				// their offsets are measured where they now stand.
				for (Entity held : level.getEntitiesOfClass(Entity.class,
						cube.getBoundingBox().inflate(1.5), h -> h.entityTags().contains(HELD))) {
					c.held.add(held.getUUID());
					c.offsets.add(new double[] {held.getX() - cube.getX(), held.getY() - cube.getY(),
							held.getZ() - cube.getZ()});
				}
				CUBES.put(cube.getUUID(), c);
				return;
			}
		});
	}

	/** Never splits — it's one cube, start to finish. */
	public static void onSplit(MobSplitEvent e) {
		if (e.getParent().entityTags().contains(TAG)) e.setCanceled(true);
	}

	/** The held beings are inside; the cube alone takes hits. */
	public static void onHurt(LivingIncomingDamageEvent e) {
		// Only living entities raise this event, so in practice this covers the suspended mobs.
		if (e.getEntity().entityTags().contains(HELD)) e.setCanceled(true);
	}

	/**
	 * The cube dies: held mobs are freed at half health and set on the nearest player, the
	 * body goes, held items drop, and it bursts out its loot.
	 */
	static void died(ServerLevel level, Mob mob) {
		// Removed first, so a second call for the same cube does nothing.
		Cube c = CUBES.remove(mob.getUUID());
		if (c == null || !mob.entityTags().contains(TAG)) return;
		ServerPlayer near = mob.level().getNearestPlayer(mob, 16) instanceof ServerPlayer p ? p : null;
		for (UUID id : c.held) {
			Entity held = level.getEntity(id);
			if (held instanceof Mob m) {
				m.removeTag(HELD);
				m.setNoAi(false);
				m.setNoGravity(false);
				m.setSilent(false);
				// Half of max health, never below 1.
				m.setHealth(Math.max(1f, m.getMaxHealth() * 0.5f));
				m.addTag("crawlspace_mob");
				if (near != null) m.setTarget(near);
			} else if (held != null && held.entityTags().contains(BODY)) {
				held.discard();
			} else if (held instanceof Display.ItemDisplay d) {
				ItemStack s = d.getSlot(0).get().copy();
				if (!s.isEmpty()) mob.spawnAtLocation(level, s);
				d.discard();
			}
		}
		// the cube's contents bursting out — tier loot
		var loot = level.getServer().reloadableRegistries().getLootTable(ResourceKey
				.create(Registries.LOOT_TABLE,
						Identifier.fromNamespaceAndPath("crawlspace",
								"chests/tier" + Math.min(5, 2 + c.li / 2))));
		// The tier is 2 + level / 2, capped at 5: level 0 gives tier2, level 3 gives tier3, level
		// 6 and up give tier5.
		LootParams params =
				new LootParams.Builder(level)
						.withParameter(LootContextParams.ORIGIN,
								mob.position())
						.create(LootContextParamSets.CHEST);
		for (ItemStack s : loot.getRandomItems(params)) mob.spawnAtLocation(level, s);
		level.sendParticles(ParticleTypes.ITEM_SLIME, mob.getX(), mob.getY() + 1,
				mob.getZ(), 60, 1.2, 1.0, 1.2, 0.1);
		level.playSound(null, mob.blockPosition(), SoundEvents.SLIME_DEATH, SoundSource.HOSTILE, 2f, 0.4f);
		for (ServerPlayer p : level.players())
			if (p.distanceToSqr(mob) < 24 * 24)
				Triggers.tell(p, "The cube collapses. What it held spills out, and some of it is still alive!");
	}

	/**
	 * Drops tracking only; the entities stay in the level.
	 */
	public static void clear() {
		CUBES.clear();
	}
}
