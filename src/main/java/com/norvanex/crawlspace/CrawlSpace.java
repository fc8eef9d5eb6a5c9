/*
 * Hooks the mod into the server's game event bus: each handler is registered on NeoForge.EVENT_BUS
 * rather than on the mod bus it is given. When a server starts, theme data loads and then the
 * config; when it stops, nine managers are cleared. After every server tick, tick() advances the
 * timed managers and then, for each overworld player, raises dungeons and checks triggers. All
 * other events go straight to the handler registered for them.
 */
package com.norvanex.crawlspace;

import com.norvanex.crawlspace.neoforge.Altars;
import com.norvanex.crawlspace.neoforge.Bestiary;
import com.norvanex.crawlspace.neoforge.Bosses;
import com.norvanex.crawlspace.neoforge.CrawlConfig;
import com.norvanex.crawlspace.neoforge.Crumbles;
import com.norvanex.crawlspace.neoforge.Cubes;
import com.norvanex.crawlspace.neoforge.Dungeons;
import com.norvanex.crawlspace.neoforge.Forbidden;
import com.norvanex.crawlspace.neoforge.Heroic;
import com.norvanex.crawlspace.neoforge.ObjectiveRooms;
import com.norvanex.crawlspace.neoforge.Powers;
import com.norvanex.crawlspace.neoforge.Prisoners;
import com.norvanex.crawlspace.neoforge.Seals;
import com.norvanex.crawlspace.neoforge.Sentries;
import com.norvanex.crawlspace.neoforge.Sleepers;
import com.norvanex.crawlspace.neoforge.SurvivalRooms;
import com.norvanex.crawlspace.neoforge.TeleportMazes;
import com.norvanex.crawlspace.neoforge.ThemeData;
import com.norvanex.crawlspace.neoforge.Triggers;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod: loads the config when the server starts, raises dungeons near players and hands the
 * game's events to the rooms that act on them.
 */
@Mod("crawlspace")
public final class CrawlSpace {

    /**
     * Public, so other classes can log under the same name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("CrawlSpace");

    public CrawlSpace(IEventBus modBus) {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(ServerStartedEvent.class, e -> {
            // Both loads run on every server start, so a second world opened in the same process
            // loads them again.
            ThemeData.load(e.getServer());
            CrawlConfig.load(e.getServer());
        });
        bus.addListener(ServerStoppedEvent.class, e -> {
            // Only these nine managers are cleared on stop; Crumbles, Bosses and Powers also tick
            // but are not cleared here.
            Altars.clear();
            Cubes.clear();
            Forbidden.clear();
            ObjectiveRooms.clear();
            Seals.clear();
            Sentries.clear();
            Sleepers.clear();
            SurvivalRooms.clear();
            TeleportMazes.clear();
        });
        // On logout only TeleportMazes is told, and it is keyed by the player's UUID.
        bus.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> TeleportMazes.forget(e.getEntity().getUUID()));
        bus.addListener(ServerTickEvent.Post.class, e -> tick(e.getServer()));
        bus.addListener(PlayerInteractEvent.RightClickBlock.class, Triggers::use);
        bus.addListener(PlayerInteractEvent.RightClickItem.class, Heroic::onUseItem);
        bus.addListener(PlayerInteractEvent.EntityInteract.class, Prisoners::onInteract);
        bus.addListener(LivingDeathEvent.class, Triggers::died);
        bus.addListener(EntityJoinLevelEvent.class, Cubes::onJoin);
        bus.addListener(EntityJoinLevelEvent.class, Sleepers::onJoin);
        // Within one priority the bus calls listeners in the order they were registered, so damage
        // reaches Cubes first, then Prisoners, Sleepers and ObjectiveRooms.
        bus.addListener(LivingIncomingDamageEvent.class, Cubes::onHurt);
        bus.addListener(LivingIncomingDamageEvent.class, Prisoners::onHurt);
        bus.addListener(LivingIncomingDamageEvent.class, Sleepers::onHurt);
        bus.addListener(LivingIncomingDamageEvent.class, ObjectiveRooms::onHurt);
        bus.addListener(MobSplitEvent.class, Cubes::onSplit);
        bus.addListener(LivingExperienceDropEvent.class, Heroic::onExperience);
        bus.addListener(BreakBlockEvent.class, ObjectiveRooms::onBreak);
        bus.addListener(FinalizeSpawnEvent.class, Bestiary::onSpawn);
    }

    /**
     * Runs on the Post phase of each server tick. One timestamp, the overworld's game time, is
     * handed to the five managers that take a time; the three after them take the whole server.
     */
    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        Cubes.tick(now);
        Forbidden.tick(now);
        Sentries.tick(now);
        Sleepers.tick(now);
        SurvivalRooms.tick(now);
        Crumbles.tick(server);
        Bosses.tick(server);
        Powers.tick(server);
        // A copy: a room's event may move a player or spawn things while this runs.
        for (ServerPlayer player : List.copyOf(level.players())) {
            // Only overworld players are visited, and for each one Dungeons.raise runs before
            // Triggers.check.
            Dungeons.raise(level, player);
            Triggers.check(level, player);
        }
    }
}
