package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.CrawlSpace;
import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;

/**
 * Boss altars: the recall ritual.
 *
 * <p>A level's boss sleeps until its altar is offered a gold ingot. Each further
 * offering calls the boss back stronger, adds a roman numeral to its name, and
 * raises the tier of the chest loot it drops when it dies.
 *
 * <h2>Storage</h2>
 * <p>Each summons is recorded in {@link CrawlState} as a firing at a position above
 * the altar, alongside the boss's own firing.
 */
public final class Altars {
  /** Tag prefix marking a recalled boss; the digits are how many times recalled. */
  private static final String RECALLED = "crawlspace_recalled_";

  /** Height above the altar where its summons firings are filed. */
  private static final int BASE = 500;

  /** Altars already described to each player, so each is said once. */
  private static final Map<UUID, Set<Long>> HINTED = new HashMap<>();

  private Altars() { }

  /** The altar guarding {@code level}, or null for a dungeon without one. */
  static Trigger altarOf(Site site, int level) {
    for (Trigger t : site.built().blueprint().triggers()) {
      if (t.kind() == Trigger.Kind.ALTAR && t.level() == level) {
        return t;
      }
    }
    return null;
  }

  /** The boss of {@code level}, or null if there is none. */
  private static Trigger bossOf(Site site, int level) {
    for (Trigger t : site.built().blueprint().triggers()) {
      if (t.kind() == Trigger.Kind.BOSS && t.level() == level) {
        return t;
      }
    }
    return null;
  }

  /** True when the boss at {@code trigger} is one the altar guards: it sleeps. */
  static boolean sleeps(Site site, Trigger trigger) {
    return trigger.kind() == Trigger.Kind.BOSS && altarOf(site, trigger.level()) != null;
  }

  /** How many times a boss's altar has called it awake. */
  private static int summons(CrawlState state, BlockPos altar) {
    int n = 0;
    // Counts consecutive firings at BASE, BASE+1, ... above the altar and stops at the first gap.
    // Three summons fired at altar.y+500, +501 and +502 give 3, so each new summons must be filed
    // at BASE + the current count.
    while (state.hasFired(altar.above(BASE + n))) {
      n++;
    }
    return n;
  }

  /** Title-cased boss name, for altar and graveyard messages. */
  static String name(Site site, int level) {
    String n = Bestiary.bossName(site, level);
    return Character.toUpperCase(n.charAt(0)) + n.substring(1);
  }

  /** The first living boss, not a decoy, within 48 blocks of {@code near} and on its level, or null. */
  private static Mob awake(ServerLevel level, Site site, BlockPos near) {
    // Returns the first match inside a box that reaches 48 blocks beyond the block in each
    // direction.
    for (Mob mob : level.getEntitiesOfClass(Mob.class, new AABB(near).inflate(48),
        m -> m.isAlive() && m.entityTags().contains("crawlspace_boss") && !m.entityTags().contains("crawlspace_decoy")
            && Arrivals.levelAt(site, m.blockPosition()) == Arrivals.levelAt(site, near))) {
      return mob;
    }
    return null;
  }

  /** Tells a walker what the altar before them wants, once per altar. */
  static void tick(ServerLevel level, ServerPlayer player, Site site) {
    int n = Arrivals.levelAt(site, player.blockPosition());
    Trigger altar = n < 0 ? null : altarOf(site, n);
    if (altar == null) {
      return;
    }
    BlockPos at = site.origin().offset(altar.x(), altar.y(), altar.z());
    // add() runs only once the player is within 7 blocks, and returns false for an altar already
    // described. The marker is kept until clear().
    if (!player.blockPosition().closerThan(at, 7) || !HINTED
        .computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(at.asLong())) {
      return;
    }
    // The hint is used up before the seal check, so a sealed altar's message is the only one that
    // player gets for that altar.
    int done = summons(CrawlState.of(level), at);
    if (done == 0 && !Seals.open(level, site, at)) {
      Triggers.tell(player, "An altar stands at the head of the stairs, sealed. It wants "
          + Seals.sources(site).size() + " seals from the levels above before it will take an offering.");
      return;
    }
    Triggers.tell(player, done == 0
        ? "An altar stands at the head of the stairs. Offer a gold ingot on it to wake "
        + Bestiary.bossName(site, n) + "."
        : "The altar can call " + Bestiary.bossName(site, n) + " back, stronger. Offer a gold ingot.");
  }

  /**
   * Handles a use of a boss altar. Returns false if {@code pos} is not an altar,
   * otherwise true; takes a gold ingot and wakes the boss, recalled stronger when
   * it has been summoned before.
   */
  static boolean use(ServerLevel level, ServerPlayer player, Site site, BlockPos pos) {
    BlockPos o = site.origin();
    int code = site.built().blueprint().get(pos.getX() - o.getX(), pos.getY() - o.getY(), pos.getZ() - o.getZ());
    // A code of 0 is an empty blueprint cell and is rejected before its part is read.
    if (code == 0 || Blueprint.part(code) != Part.BOSS_ALTAR) {
      return false;
    }
    int n = Blueprint.level(code);
    Trigger boss = bossOf(site, n);
    if (boss == null) {
      // Still true: the click lands on an altar, so it counts as handled even with no boss to
      // wake.
      return true;
    }
    BlockPos bossAt = o.offset(boss.x(), boss.y(), boss.z());
    String name = name(site, n);

    if (awake(level, site, bossAt) != null) {
      Triggers.tell(player, name + " is already awake.");
      return true;
    }
    // A sealed altar answers with its seal handling instead.
    if (Seals.use(level, player, site, pos)) {
      return true;
    }
    boolean held = player.getMainHandItem().is(Items.GOLD_INGOT);
    InteractionHand hand = held ? InteractionHand.MAIN_HAND
        : player.getOffhandItem().is(Items.GOLD_INGOT) ? InteractionHand.OFF_HAND : null;
    CrawlState state = CrawlState.of(level);
    int done = summons(state, pos);
    if (hand == null) {
      Triggers.tell(player, done == 0
          ? "The altar wants an offering: hold a gold ingot and use it to wake " + Bestiary.bossName(site, n) + "."
          : "Hold a gold ingot and use the altar to call " + Bestiary.bossName(site, n)
          + " back, as Recalled " + Powers.roman(done + 1) + ".");
      return true;
    }
    // Checked after the hand test but before shrink(), so on Peaceful the player is told why and
    // keeps the ingot.
    if (level.getDifficulty() == Difficulty.PEACEFUL) {
      Triggers.tell(player, "Nothing answers. (The world is on Peaceful.)");
      return true;
    }
    if (!player.isCreative()) {
      // The count is taken from the same hand chosen above, preferring the main hand.
      player.getItemInHand(hand).shrink(1);
    }
    // Record this summons and the boss's firing before waking it.
    state.fire(pos.above(BASE + done));
    state.fire(bossAt);
    Bestiary.wake(level, site, boss);
    // Looked up after wake() because the woken boss is only found by searching near its firing
    // position.
    Mob mob = awake(level, site, bossAt);
    // The first summons (done == 0) wakes the boss unchanged. Only later ones strengthen and
    // rename it.
    if (mob != null && done > 0) {
      recall(mob, done);
    }
    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
        pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 30, 0.3, 0.5, 0.3, 0.03);
    level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.BLOCKS, 1.5f, 0.6f);
    level.playSound(null, bossAt, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.5f, 0.8f);
    for (ServerPlayer p : level.players()) {
      if (p.blockPosition().closerThan(bossAt, 40)) {
        Triggers.tell(p, done == 0 ? "The offering is taken. " + name + " wakes!"
            : name + " answers the altar again: Recalled " + Powers.roman(done + 1) + "!");
      }
    }
    CrawlSpace.LOGGER.info("CrawlSpace: altar at {} woke its boss (summons {})", pos, done + 1);
    return true;
  }

  /** Strengthens {@code mob} for its {@code n}th recall and marks it with its recall count. */
  private static void recall(Mob mob, int n) {
    // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + by). For n = 2, health is 1 + 1.0 =
    // x2.0 and damage is 1 + 0.5 = x1.5.
    scale(mob.getAttribute(Attributes.MAX_HEALTH), "recalled_health", 0.5 * n);
    scale(mob.getAttribute(Attributes.ATTACK_DAMAGE), "recalled_damage", 0.25 * n);
    // Runs after the health modifier so the boss starts the fight at its raised maximum.
    mob.setHealth(mob.getMaxHealth());
    Component was = mob.getCustomName() != null ? mob.getCustomName() : mob.getName();
    // The numeral is n + 1 because the first recall (n = 1) is the boss's second waking, named
    // "Recalled II".
    mob.setCustomName(Component.literal(was.getString() + ", Recalled " + Powers.roman(n + 1))
        .withStyle(ChatFormatting.DARK_RED));
    mob.addTag(RECALLED + n); // read back on death to pick the loot tier
    Bosses.rename(mob);
  }

  /** Sets a multiplied-total modifier of {@code by} on an attribute, if it has one. */
  private static void scale(AttributeInstance attribute, String id, double by) {
    if (attribute == null) {
      return;
    }
    // Replaced, not accumulated: the same id is reused on every recall.
    attribute.addOrReplacePermanentModifier(new AttributeModifier(
        Identifier.fromNamespaceAndPath("crawlspace", id), by, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
  }

  /** On a boss's death, drops a higher-tier chest roll if it was recalled and tells nearby players. */
  static void died(ServerLevel level, Mob mob) {
    if (!mob.entityTags().contains("crawlspace_boss") || mob.entityTags().contains("crawlspace_decoy")) {
      return;
    }
    Site site = Dungeons.at(level, mob.blockPosition()).orElse(null);
    if (site == null) {
      return;
    }
    int n = -1;
    for (Trigger t : site.built().blueprint().triggers()) {
      if (t.kind() == Trigger.Kind.ALTAR && t.level() == Arrivals.levelAt(site, mob.blockPosition())
          && site.origin().offset(t.x(), t.y(), t.z()).closerThan(mob.blockPosition(), 48)) {
        // No break, so if several altars are within 48 blocks, the last one listed decides the
        // level.
        n = t.level();
      }
    }
    if (n < 0) {
      return;
    }
    int recalls = 0;
    for (String tag : mob.entityTags()) {
      if (tag.startsWith(RECALLED)) {
        // Only recall() writes these tags, and it always writes decimal digits. If several are
        // present, the last one iterated wins.
        recalls = Integer.parseInt(tag.substring(RECALLED.length()));
      }
    }
    if (recalls > 0) {
      // The rich drop: a fresh chest roll at the tier this recall has earned.
      LootTable table = level.getServer().reloadableRegistries().getLootTable(
          ResourceKey.create(Registries.LOOT_TABLE,
              Identifier.fromNamespaceAndPath("crawlspace", "chests/tier" + Math.min(5, 3 + recalls))));
      LootParams params = new LootParams.Builder(level).withParameter(
          LootContextParams.ORIGIN, mob.position()).create(LootContextParamSets.CHEST);
      for (ItemStack drop : table.getRandomItems(params)) {
        mob.spawnAtLocation(level, drop);
      }
      level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
          mob.getX(), mob.getY() + 1, mob.getZ(), 40, 0.6, 0.8, 0.6, 0.3);
    }
    String name = name(site, n);
    for (ServerPlayer p : level.players()) {
      if (p.blockPosition().closerThan(mob.blockPosition(), 40)) {
        Triggers.tell(p, name + " falls. The altar can call it back, stronger, for another gold ingot.");
      }
    }
  }

  /**
   * Forgets every player's hints, so each altar is described again on the next approach.
   */
  public static void clear() {
    HINTED.clear();
  }
}
