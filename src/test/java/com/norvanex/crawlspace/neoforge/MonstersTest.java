/*
 * Tests the dungeon's monster mechanics in the console server on seed 42's classic dungeon.
 * Covered are rooms waking on entry, sleeping and decoy bosses, sentries' horns, token carriers
 * and the vault, the bottom altar's seals and recalls, prisoners, the forbidden tomb, the restock
 * clock, replay tablets and ZombieMod genera. start builds the server and finds the site; every
 * other helper reads m and site, so start must run first in each test. Triggers found in the
 * blueprint are turned into world positions for the player to stand on or use. Tests assert on
 * monsters by entity tag, on item entities within 400 blocks of the origin, and on the player's
 * messages.
 */
package com.norvanex.crawlspace.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvanex.crawlspace.build.Blueprint;
import com.norvanex.crawlspace.build.Part;
import com.norvanex.crawlspace.build.Trigger;
import com.norvanex.crawlspace.plan.Role;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dungeon's monsters at work in the console server, in the classic dungeon of seed 42. */
class MonstersTest {

    /**
     * A fresh folder per test keeps config and saved state from leaking between tests.
     */
    @TempDir
    Path dir;

    /**
     * Set by start and read by every helper; the ZombieMod test replaces it with a second server.
     */
    private Main m;
    private Site site;

    /** The server of seed 42 with these config files (path, text), the player walked up to the dungeon. */
    private void start(Set<String> mods, String... files) throws Exception {
        DungeonsTest.write(dir, files);
        // mods lists the mods the server reports as present, which lets a test declare zombiemod
        // installed.
        m = new Main(42, dir, mods);
        m.run("tp 256 64 256");
        m.run("tick");
        // orElseThrow fails at once if no site was raised here.
        site = Dungeons.at(m.level, new BlockPos(256, 51, 256)).orElseThrow();
    }

    @AfterEach
    void stop() {
        // m is still null if start threw before building the server.
        if (m != null) m.stop();
    }

    /** The first trigger of that kind on the level (in a room of that role, if one is given). */
    private Trigger find(Trigger.Kind kind, int li, Role role) {
        // lp maps a trigger's column to a region and then to a room, whose role the filter checks;
        // a null role accepts any room.
        var lp = site.built().plan().levels().get(li);
        return site.built().blueprint().triggers().stream().filter(t -> t.kind() == kind && t.level() == li
                && (role == null || lp.room(lp.region(t.x(), t.z())).role == role)).findFirst().orElseThrow();
    }

    private BlockPos at(Trigger t) {
        // Trigger coordinates are relative to the site's origin.
        return site.origin().offset(t.x(), t.y(), t.z());
    }

    /** Moves the player there and runs the ticks; the messages the player got meanwhile. */
    private String go(BlockPos p, int ticks) {
        m.run("tp " + p.getX() + " " + p.getY() + " " + p.getZ());
        // Zero ticks only moves the player, as used when picking up tokens.
        m.run("tick " + ticks);
        // The messages the player received since the last read.
        return m.run("msgs");
    }

    private List<Mob> mobs(String tag) {
        // Only living monsters carrying the tag within 400 blocks of the origin count, so dead
        // ones drop out of later counts.
        return m.level.getEntitiesOfClass(Mob.class, new AABB(site.origin()).inflate(400),
                e -> e.isAlive() && e.entityTags().contains(tag));
    }

    private List<ItemEntity> items() {
        // Every item entity in the same box, used to count drops before and after a kill.
        return m.level.getEntitiesOfClass(ItemEntity.class, new AABB(site.origin()).inflate(400), e -> true);
    }

    private void kill(Entity e) {
        // The damage is far beyond any monster's health here, so one attack kills.
        m.run("attack #" + e.getId() + " 100000");
    }

    /** Puts the stack in the inventory and holds the first slot of its kind. */
    private void hold(ItemStack stack) {
        var inv = m.player.getInventory();
        // The stack may merge into a slot that already holds the same item, so the loop below
        // finds that slot rather than assuming a new one.
        inv.add(stack.copy());
        int i = 0;
        while (!ItemStack.isSameItemSameComponents(inv.getItem(i), stack)) i++;
        // Counts are not compared, so the held slot may hold more than was added.
        m.run("hold " + i);
    }

    @Test
    void enteringARoomWakesItsMonstersOnce() throws Exception {
        start(Set.of());
        Trigger room = find(Trigger.Kind.ENCOUNTER, 0, Role.ROOM);
        go(at(room), 1);
        List<Mob> woke = mobs("crawlspace_mob");
        // Each target of the trigger spawns one monster.
        assertEquals(room.targets().length, woke.size());
        for (Mob mob : woke) {
            // The crypt's monsters are only zombies, skeletons and strays.
            assertTrue(Set.of("zombie", "skeleton", "stray").contains(mob.getType().toString().replace("minecraft:", "")), "the crypt's own");
        }
        // Standing in the room again, one block over, must not spawn more.
        go(at(room).offset(1, 0, 0), 1);
        assertEquals(woke.size(), mobs("crawlspace_mob").size(), "a fired room stays empty");
    }

    @Test
    void aBossSleepsThroughASneakingPlayerAndWakesOnNoise() throws Exception {
        start(Set.of());
        // Sneaking makes the player unheard by the sleeping boss.
        m.run("sneak on");
        BlockPos lair = at(find(Trigger.Kind.BOSS, 0, null));
        go(lair, 40);
        Mob boss = mobs("crawlspace_boss").get(0);
        // Asleep means no AI and the Sleepers tag.
        assertTrue(boss.isNoAi() && boss.entityTags().contains(Sleepers.TAG), "asleep, and the sneaking player is not heard");
        m.run("sneak off");
        assertTrue(go(lair, 40).contains("The crypt lord hears you, and wakes!"));
        assertFalse(boss.isNoAi());
        // The next level's boss does not sleep: it is up as its room fires.
        go(at(find(Trigger.Kind.BOSS, 1, null)), 1);
        assertTrue(mobs("crawlspace_boss").stream().noneMatch(Mob::isNoAi));
        // The bottom level's boss stays unraised until its altar calls it.
        go(at(find(Trigger.Kind.BOSS, 4, null)), 1);
        assertEquals(2, mobs("crawlspace_boss").size());
    }

    @Test
    void aSentrySoundsItsHornAndTheNearestRoomsWake() throws Exception {
        start(Set.of());
        CrawlState state = CrawlState.of(m.level);
        List<Trigger> rooms = site.built().blueprint().triggers().stream()
                .filter(t -> t.level() == 0 && t.kind() == Trigger.Kind.ENCOUNTER).toList();
        // Sentries.posts picks the level 0 room that has a sentry.
        Trigger post = rooms.stream().filter(t -> Sentries.posts(site, t)).findFirst().orElseThrow();
        // Seventy ticks give the sentry time to sound its horn.
        String said = go(at(post), 70);
        Mob sentry = mobs(Sentries.TAG).get(0);
        assertEquals("Sentry", sentry.getCustomName().getString());
        assertTrue(said.contains("The horn sounds! Rooms nearby wake and come for you."), said);
        // Three of level 0's rooms have fired: the post's own and the rooms the horn woke.
        assertEquals(3, rooms.stream().filter(t -> state.hasFired(at(t))).count());
        // More monsters target the player than the post's room alone spawned.
        assertTrue(mobs("crawlspace_mob").stream().filter(e -> e.getTarget() == m.player).count() > post.targets().length);
    }

    @Test
    void carriersDropTokensAndTheCauldronRaisesTheVault() throws Exception {
        start(Set.of());
        go(at(find(Trigger.Kind.ENCOUNTER, 0, Role.GUARD)), 1);
        List<Mob> carriers = mobs(Tokens.CARRIER);
        // The guard room holds four token carriers.
        assertEquals(4, carriers.size());
        carriers.forEach(this::kill);
        // Each carrier drops a trial key; the player stands on it without ticking and picks it up.
        for (ItemEntity token : items()) {
            if (!token.getItem().is(Items.TRIAL_KEY)) continue;
            go(token.blockPosition(), 0);
            m.run("pickup");
        }
        Trigger vault = find(Trigger.Kind.TOKEN_VAULT, 0, null);
        hold(Tokens.make(site, 0));
        // The given token stacks with the four picked up: 5.
        assertEquals(5, m.player.getMainHandItem().getCount(), "four carried, one given");
        // bar is the vault's second target, the portcullis cell, solid until the cauldron is used.
        BlockPos c = at(vault), bar = site.origin().offset(vault.targets()[1][0], vault.targets()[1][1], vault.targets()[1][2]);
        assertFalse(m.level.getBlockState(bar).isAir());
        m.run("use " + c.getX() + " " + c.getY() + " " + c.getZ());
        assertTrue(m.run("msgs").contains("The last token sinks. The vault's portcullis rises!"));
        assertTrue(m.level.getBlockState(bar).isAir());
        // Five tokens less the three the cauldron took.
        assertEquals(2, m.player.getMainHandItem().getCount());
    }

    @Test
    void aDecoysDeathMakesTheRealBossRoar() throws Exception {
        start(Set.of());
        go(at(find(Trigger.Kind.DECOY, 1, null)), 1);
        Mob decoy = mobs(Decoys.TAG).get(0);
        // A decoy is also tagged as a boss.
        assertTrue(decoy.entityTags().contains("crawlspace_boss"));
        kill(decoy);
        assertTrue(m.run("msgs").contains("It was only a pretender."));
        // Echo shards are the seals; a decoy's death must leave none.
        assertTrue(items().stream().noneMatch(i -> i.getItem().is(Items.ECHO_SHARD)), "a decoy drops no seal");
    }

    /** The one living boss that is no decoy. */
    private Mob boss() {
        // orElseThrow fails if only decoys are alive.
        return mobs("crawlspace_boss").stream().filter(b -> !b.entityTags().contains(Decoys.TAG)).findFirst().orElseThrow();
    }

    @Test
    void theBottomAltarCountsSealsThenTakesGoldAndRecallsItsBossStronger() throws Exception {
        start(Set.of());
        go(at(find(Trigger.Kind.BOSS, 1, null)), 1);
        // Killing level 1's boss drops the echo shard used as a seal below.
        kill(mobs("crawlspace_boss").get(0));
        // Level 1's decoy stays up near the bottom boss: never the altar's.
        go(at(find(Trigger.Kind.DECOY, 1, null)), 1);
        ItemStack seal = items().stream().map(ItemEntity::getItem).filter(i -> i.is(Items.ECHO_SHARD)).findFirst().orElseThrow();
        BlockPos altar = at(find(Trigger.Kind.ALTAR, 4, null));
        String use = "use " + altar.getX() + " " + altar.getY() + " " + altar.getZ();
        go(altar.above(), 1);
        // Reads an XP:FIERCE tablet by the altar before anything is offered.
        read("XP:FIERCE");
        // Offers in turn the seal, a token and two gold ingots.
        hold(seal);
        m.run(use);
        hold(Tokens.make(site, 0));
        m.run(use);
        hold(new ItemStack(Items.GOLD_INGOT, 2));
        m.run(use);
        // Six times 6000 ticks pass while the player waits at the altar.
        String said = go(altar.above(), 6 * 6000);
        // Expects two seals set, the altar closed at 2 of 4, and then the waiting ended.
        assertTrue(said.contains("A seal is set: 1 of 4.") && said.contains("A seal is set: 2 of 4.")
                && said.contains("The altar is sealed: 2 of 4 seals.") && said.contains("The altar has waited long enough."), said);
        // On Peaceful the altar refuses, and the two ingots stay in hand.
        m.run("difficulty peaceful");
        m.run(use);
        assertTrue(m.run("msgs").contains("Nothing answers. (The world is on Peaceful.)"));
        assertEquals(2, m.player.getMainHandItem().getCount());
        m.run("difficulty normal");
        // Level 2's boss falls near the bottom's: not the altar's, and the heroic run goes on.
        go(at(find(Trigger.Kind.BOSS, 2, null)), 1);
        kill(boss());
        said = m.run("msgs");
        // Level 2's boss dying near the altar must not count as the altar's boss.
        assertFalse(said.contains("falls") || said.contains("The heroic run is won"), said);
        // This use calls the altar's boss and takes one ingot.
        m.run(use);
        Mob boss = boss();
        float health = boss.getMaxHealth();
        int before = items().size();
        kill(boss);
        assertTrue(m.run("msgs").contains("The heroic run is won"));
        // plain is the item count the first kill dropped, the baseline for the recalled kill.
        int plain = items().size() - before;
        // The second call spends the last ingot and raises the boss again as Recalled II with half
        // again its health.
        m.run(use);
        Mob recalled = boss();
        assertTrue(recalled.getCustomName().getString().endsWith(", Recalled II"));
        assertEquals(health * 1.5f, recalled.getMaxHealth(), 0.01);
        assertTrue(m.player.getMainHandItem().isEmpty(), "an ingot a call");
        before = items().size();
        kill(recalled);
        // The recalled boss drops at least five items beyond the first kill's count.
        assertTrue(items().size() - before >= plain + 5, "a tier 4 chest's roll beside its own drops");
    }

    @Test
    void aPrisonerIsFreedOnceTheBossIsDeadTellsATruthAndLeavesAGift() throws Exception {
        start(Set.of());
        // Prisoners.keeps picks the trigger of the room holding a prisoner.
        Trigger lair = site.built().blueprint().triggers().stream().filter(t -> Prisoners.keeps(site, t)).findFirst().orElseThrow();
        go(at(lair), 1);
        Mob prisoner = mobs(Prisoners.TAG).get(0);
        m.run("interact #" + prisoner.getId());
        // While the boss lives, the prisoner refuses to be freed.
        assertTrue(m.run("msgs").contains("Not while it lives!"));
        kill(mobs("crawlspace_boss").get(0));
        int before = items().size();
        m.run("interact #" + prisoner.getId());
        String said = m.run("msgs");
        // The freed prisoner's line must be one of the site's true rumours.
        List<String> truths = Rumours.truths(site, site.built());
        assertTrue(said.contains("Prisoner: \"Free!") && truths.stream().anyMatch(said::contains), said);
        assertTrue(truths.contains("On level 3 lies the Fighting Pit (job 1). Drop into the pit, and its champion rises to meet you."));
        assertTrue(items().size() > before, "a gift");
        // Sixty-one ticks after freeing, the prisoner is gone.
        m.run("tick 61");
        assertFalse(prisoner.isAlive());
    }

    @Test
    void theForbiddenTombRefillsClearedRoomsUntilTheLevelIsLeft() throws Exception {
        start(Set.of());
        Trigger room = find(Trigger.Kind.ENCOUNTER, 0, Role.ROOM);
        go(at(room), 1);
        // Clearing the room is what the tomb later counts as a room to refill.
        mobs("crawlspace_mob").forEach(this::kill);
        BlockPos tomb = at(find(Trigger.Kind.FORBIDDEN, 0, null));
        m.run("use " + tomb.getX() + " " + tomb.getY() + " " + tomb.getZ());
        assertTrue(m.run("msgs").contains("1 room you cleared on this level is full again."));
        // The refill spawns one restless monster per target of the room.
        assertEquals(room.targets().length, mobs(Forbidden.RESTLESS).size());
        // Within 240 ticks they stay while the player is on level 0.
        go(at(room), 240);
        assertEquals(room.targets().length, mobs(Forbidden.RESTLESS).size(), "not while a player is on the level");
        Trigger deeper = find(Trigger.Kind.ENCOUNTER, 1, Role.ROOM); // a second tomb, a level down
        go(at(deeper), 1);
        // Kills the level 1 room's monsters but leaves the restless ones from level 0.
        mobs("crawlspace_mob").stream().filter(x -> !x.entityTags().contains(Forbidden.RESTLESS)).forEach(this::kill);
        tomb = at(find(Trigger.Kind.FORBIDDEN, 1, null));
        m.run("use " + tomb.getX() + " " + tomb.getY() + " " + tomb.getZ());
        go(at(deeper), 240);
        // Only level 1's restless remain; level 0's left once the player left that level.
        assertEquals(deeper.targets().length, mobs(Forbidden.RESTLESS).size(), "the first level's lie still, not the second's");
        go(new BlockPos(256, 64, 256), 240);
        // Back at the surface, none of the restless remain.
        assertTrue(mobs(Forbidden.RESTLESS).isEmpty());
    }

    /** A replay tablet of these traits ("BOON:BANE"). */
    static ItemStack tablet(String traits) {
        // The traits string is stored under Tablets.TAG in the sherd's custom data.
        CompoundTag tag = new CompoundTag();
        tag.putString(Tablets.TAG, traits);
        ItemStack tablet = new ItemStack(Items.FLOW_POTTERY_SHERD);
        tablet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return tablet;
    }

    /** Reads a replay tablet of these traits where the player stands. */
    private void read(String traits) {
        hold(tablet(traits));
        // useitem must report success, or the test fails here.
        assertEquals("used: SUCCESS", m.run("useitem"));
    }

    /** The cells laid as this part. */
    private List<BlockPos> cells(Part part) {
        // Every cell of the part in blueprint order, across all levels.
        List<BlockPos> out = new ArrayList<>();
        site.built().blueprint().forEachColumn(c -> {
            for (int i = 0; i < c.codes().length; i++)
                if (c.codes()[i] != 0 && Blueprint.part(c.codes()[i]) == part) out.add(site.origin().offset(c.x(), c.y0() + i, c.z()));
        });
        return out;
    }

    /** Leaves the spawner one spawn short of spent. */
    private void spend(BlockPos spawner) {
        ((SpawnerBlockEntity) m.level.getBlockEntity(spawner)).getPersistentData().putInt("crawlspace_spawns", Bestiary.SPAWNS - 1);
    }

    @Test
    void theRestockClockRefillsRoomsAndChestsAndMendsDoorsAndSpawners() throws Exception {
        // The first and second spawners, the first door and the first chest, are the cells used
        // below.
        start(Set.of());
        BlockPos spawner = cells(Part.SPAWNER).get(0), standing = cells(Part.SPAWNER).get(1);
        BlockPos door = cells(Part.DOOR_LOWER).get(0), chest = cells(Part.CHEST).get(0);
        // One spawn short, the first spawner spends itself within 21 ticks and becomes mossy
        // cobblestone.
        spend(spawner);
        go(spawner.above(), 21);
        assertTrue(m.level.getBlockState(spawner).is(Blocks.MOSSY_COBBLESTONE), "spent");
        m.run("use " + door.getX() + " " + door.getY() + " " + door.getZ());
        assertTrue(m.level.getBlockState(door).getValue(DoorBlock.OPEN));
        String look = "block " + chest.getX() + " " + chest.getY() + " " + chest.getZ();
        assertTrue(m.run(look).contains("holding\n"));
        ((RandomizableContainerBlockEntity) m.level.getBlockEntity(chest)).clearContent();
        // Firing the room before the restock leaves its first wave alive.
        Trigger room = find(Trigger.Kind.ENCOUNTER, 0, Role.ROOM);
        go(at(room), 1);
        // Setting the clock's mark to "0" makes the restock due on the next return.
        CrawlState.of(m.level).put("restockAt:" + site.origin().asLong(), "0");
        spend(standing);
        // Leaving far away and coming back triggers the restock.
        go(new BlockPos(2000, 64, 2000), 1);
        assertTrue(go(at(room), 1).contains("The dungeon has stirred since anyone was last here"));
        // The first wave plus a refilled second.
        assertEquals(2 * room.targets().length, mobs("crawlspace_mob").size(), "the room woke again");
        // Visiting mends the spent spawner and shuts the opened door.
        go(spawner.above(), 1);
        go(door.above(), 1);
        assertTrue(m.level.getBlockState(spawner).is(Blocks.SPAWNER) && !m.level.getBlockState(door).getValue(DoorBlock.OPEN));
        // The standing spawner was spent before the restock, yet 800 ticks later it still stands
        // because its count was reset.
        go(standing.above(), 800);
        assertTrue(m.level.getBlockState(standing).is(Blocks.SPAWNER), "a standing spawner forgets its count");
        // Opening the emptied chest rolls its loot afresh.
        m.run("use " + chest.getX() + " " + chest.getY() + " " + chest.getZ());
        assertTrue(m.run(look).contains("holding\n"), "rolled afresh");
    }

    @Test
    void aReplayTabletReadInsideRestocksTheDungeonWithItsTraits() throws Exception {
        start(Set.of());
        Trigger room = find(Trigger.Kind.ENCOUNTER, 0, Role.ROOM);
        BlockPos again = at(room).offset(1, 0, 0);
        go(at(room), 1);
        List<Mob> plain = mobs("crawlspace_mob");
        plain.forEach(this::kill);
        // Experience per kill of a plain monster, the baseline for the TOUGH check.
        int xp = m.player.totalExperience / plain.size();
        read("GOLD:HORDE");
        assertTrue(m.run("msgs").contains("(1 rooms full again)"));
        go(again, 1);
        List<Mob> horde = mobs("crawlspace_mob");
        // Integer maths: for example 4 * 3 / 2 = 6.
        assertEquals(plain.size() * 3 / 2, horde.size(), "half again as many");
        horde.forEach(this::kill);
        assertTrue(items().stream().anyMatch(i -> i.getItem().is(Items.GOLD_NUGGET)), "its monsters carry gold");
        read("XP:TOUGH");
        go(again, 1);
        Mob tough = mobs("crawlspace_mob").get(0);
        assertEquals(1.5f * plain.get(0).getMaxHealth(), tough.getMaxHealth(), 0.01, "half again their health");
        int before = m.player.totalExperience;
        kill(tough);
        // The XP boon doubles the experience per kill.
        assertEquals(2 * xp, m.player.totalExperience - before, "twice the experience");
        mobs("crawlspace_mob").forEach(this::kill);
        read("LOOT:FIERCE");
        go(again, 1);
        assertEquals(1.5 * plain.get(0).getAttribute(Attributes.ATTACK_DAMAGE).getValue(),
                mobs("crawlspace_mob").get(0).getAttribute(Attributes.ATTACK_DAMAGE).getValue(), 0.01, "half again as hard");
        // Level 0's first chest is broken and mended anew, its second opened and rolled afresh: each a tier richer.
        String tier2 = Files.readString(Path.of("src/main/resources/data/crawlspace/loot_table/chests/tier2.json"));
        // k = 0 breaks the first chest and k = 1 opens the second; standing by each then lets it
        // be mended or rolled.
        for (int k = 0; k < 2; k++) {
            BlockPos c = cells(Part.CHEST).get(k);
            String xyz = c.getX() + " " + c.getY() + " " + c.getZ();
            m.run((k == 0 ? "break " : "use ") + xyz);
            go(c.above(), 1);
            // The first element is the block's header; each later one is an item line whose second
            // word is checked against tier 2's table text.
            String[] loot = m.run("block " + xyz).split("\n  ");
            assertTrue(loot.length > 1);
            for (int i = 1; i < loot.length; i++) assertTrue(tier2.contains(loot[i].split(" ")[1]), loot[i]);
        }
    }

    /** Genera looks ZombieMod up once a run; each server here is a run of its own. */
    private static void forgetZombieMod() throws ReflectiveOperationException {
        // Resets the static flag and hook through reflection so the next server looks ZombieMod up
        // again.
        for (String f : new String[] {"looked", "apply"}) {
            var field = Genera.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, f.equals("looked") ? false : null);
        }
    }

    @Test
    void aThemesGenusMonsterSpawnsThroughZombieModElsePlainWithOneWarning() throws Exception {
        // Crypt's only monster is a zombie that ZombieMod should turn into a plague rat.
        String crypt = "{\"monsters\": [{\"id\": \"minecraft:zombie\", \"genus\": \"zombiemod:plague_rat\"}]}";
        forgetZombieMod();
        // Here zombiemod is declared present.
        start(Set.of("zombiemod"), "themes/crypt.json", crypt);
        Trigger room = find(Trigger.Kind.ENCOUNTER, 0, Role.ROOM);
        go(at(room), 1);
        List<Mob> rats = mobs("crawlspace_mob");
        assertEquals(room.targets().length, rats.size());
        for (Mob z : rats) {
            assertTrue(z.getCustomName().getString().equals("Plague Rat") && z.entityTags().contains("zombiemod.genus.plague_rat"));
        }
        // The first server is stopped before start replaces m.
        m.stop();
        forgetZombieMod();
        PrintStream was = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // Without zombiemod, the zombies spawn plain.
            start(Set.of(), "themes/crypt.json", crypt);
            go(at(room), 1);
        } finally {
            System.setErr(was);
        }
        for (Mob z : mobs("crawlspace_mob")) assertTrue(z.getType() == EntityTypes.ZOMBIE && !z.hasCustomName());
        // Splitting with -1 counts every occurrence: exactly one warning, however many zombies
        // spawned.
        assertEquals(1, err.toString().split("was not applied", -1).length - 1, err.toString());
    }
}
