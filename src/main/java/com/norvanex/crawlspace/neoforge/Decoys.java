package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Trigger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Decoys: weakened stand-ins for a boss. When one dies, the real boss of that level roars
 * from its spot and nearby players are told the fight isn't over.
 */
public final class Decoys {
	private Decoys() {
	}

	static final String TAG = "crawlspace_decoy";

	/** Mark a mob as a decoy, cutting its max health by 60%. */
	static void pretend(Mob mob) {
		var hp = mob.getAttribute(Attributes.MAX_HEALTH);
		if (hp != null) {
			// ADD_MULTIPLIED_TOTAL at -0.6 leaves 40% of max health, so 100 becomes 40. The fixed
			// id replaces rather than stacks if this runs twice.
			hp.addOrReplacePermanentModifier(new AttributeModifier(
					Identifier.fromNamespaceAndPath("crawlspace", "decoy_health"), -0.6,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			// Refilled after the modifier so the decoy starts at its reduced maximum.
			mob.setHealth(mob.getMaxHealth());
		}
		mob.addTag(TAG);
	}

	/** A decoy died: the level's real boss roars from its spot, and nearby players are warned. */
	static void died(ServerLevel level, Mob mob) {
		if (!mob.entityTags().contains(TAG)) return;
		Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
		BlockPos real = null;
		if (site != null) {
			// If the level has several BOSS triggers, the last one listed wins.
			int li = Arrivals.levelAt(site, mob.blockPosition());
			for (Trigger t : site.built().blueprint().triggers())
				if (t.kind() == Trigger.Kind.BOSS && t.level() == li)
					real = site.origin().offset(t.x(), t.y(), t.z());
		}
		// Without a site or boss trigger there is no roar, but players are still warned.
		if (real != null) {
			level.playSound(null, real, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3f, 0.5f);
			level.sendParticles(ParticleTypes.LARGE_SMOKE, real.getX() + 0.5, real.getY() + 1,
					real.getZ() + 0.5, 15, 0.6, 0.6, 0.6, 0.01);
		}
		for (ServerPlayer p : level.players())
			if (p.distanceToSqr(mob) < 40 * 40)
				Triggers.tell(p, "That was too easy... It was only a pretender. Something far worse growls behind these walls.");
	}
}
