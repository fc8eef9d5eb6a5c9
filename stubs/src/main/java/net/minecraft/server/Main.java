// Stand-in for Minecraft's dedicated server (net.minecraft.server.Main): a console server. It makes the
// overworld of a seed, loads the mod as a loader does (its @Mod class, built with a mod bus), posts the
// server's lifecycle events, adds one player and reads console lines (see README.md). A tick posts the
// server tick event and moves nothing by itself. A restart stops and starts it on the same world.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Main {
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;

    /** mods: the other mods present beside CrawlSpace, e.g. "zombiemod" */
    public Main(long seed, Path gameDir, Set<String> mods) throws ReflectiveOperationException {
        Set<String> all = new HashSet<>(mods);
        all.addAll(Set.of("minecraft", "neoforge", "crawlspace"));
        ModList.of(all);
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        server = new MinecraftServer(seed, gameDir);
        level = server.overworld();
        IEventBus modBus = BusBuilder.builder().build();
        Class.forName("com.norvanex.crawlspace.CrawlSpace").getConstructor(IEventBus.class).newInstance(modBus);
        // Only ServerStartedEvent marks the start, whereas NeoForge also posts
        // ServerAboutToStartEvent and ServerStartingEvent before it, so listeners on those never
        // run here.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(level);
        player.snapTo(0.5, level.getHeight(Heightmap.Types.WORLD_SURFACE, 0, 0), 0.5, 0, 0);
        level.addFreshEntity(player);
    }

    /** runs one console line; returns what it printed */
    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "tp" -> player.teleportTo(level, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        Set.of(), player.getYRot(), player.getXRot(), false);
                case "give" -> player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(a[1]))
                        .orElseThrow(() -> new IllegalArgumentException("no item " + a[1])), a.length > 2 ? Integer.parseInt(a[2]) : 1));
                case "hold" -> player.getInventory().setSelectedSlot(Integer.parseInt(a[1]));
                case "pickup" -> {
                    // Every item entity within two blocks of the player's box is taken at once,
                    // with none of the pickup delay that Minecraft's touch-based pickup waits out.
                    for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(2), e -> true))
                        if (player.getInventory().add(e.getItem())) e.discard();
                }
                case "sneak" -> player.setShiftKeyDown(a[1].equals("on"));
                case "difficulty" -> server.setDifficulty(Difficulty.valueOf(a[1].toUpperCase(Locale.ROOT)), true);
                case "gamemode" -> player.setGameMode(GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                case "use" -> {
                    BlockPos p = pos(a);
                    var e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, p));
                    if (e.isCanceled()) return "used: " + e.getCancellationResult();
                    // With no listener cancelling, only a door reacts, its open state flipped; in
                    // Minecraft the clicked block's own use action runs for any block, and the
                    // held item's use follows when that does nothing.
                    BlockState s = level.getBlockState(p);
                    if (s.getBlock() instanceof DoorBlock d) d.setOpen(player, level, s, p, !s.getValue(DoorBlock.OPEN));
                    return "used " + block(p);
                }
                case "useitem" -> {
                    var e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
                    return e.isCanceled() ? "used: " + e.getCancellationResult() : "nothing happens";
                }
                case "attack" -> {
                    // The amount goes straight to hurtServer, 1 when none is given, and a target
                    // that is not living is skipped; Minecraft's player attack first posts
                    // AttackEntityEvent and scales damage by the weapon and the attack cooldown.
                    if (entity(a[1]) instanceof LivingEntity l)
                        l.hurtServer(level, level.damageSources().playerAttack(player), a.length > 2 ? Float.parseFloat(a[2]) : 1);
                }
                case "interact" -> {
                    var e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, entity(a[1])));
                    return e.isCanceled() ? "used: " + e.getCancellationResult() : "nothing happens";
                }
                case "break" -> {
                    BlockPos p = pos(a);
                    if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, p, player)).isCanceled()) return "it holds";
                    level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
                case "drop" -> {
                    BlockPos p = pos(a);
                    ItemStack held = player.getMainHandItem();
                    if (held.isEmpty()) return "nothing held";
                    // Minecraft throws a dropped stack from the player's eyes with some speed;
                    // here a copy lands at the horizontal centre of block p at its base, and
                    // setCount(0) then empties the held stack.
                    level.addFreshEntity(new ItemEntity(level, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, held.copy()));
                    held.setCount(0);
                }
                case "tick" -> {
                    for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) server.tickServer();
                    return "time " + level.getGameTime();
                }
                case "block" -> {
                    return block(pos(a));
                }
                case "near" -> {
                    double r = a.length > 1 ? Double.parseDouble(a[1]) : 16;
                    StringBuilder b = new StringBuilder(describe(player));
                    level.getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(r), e -> e != player).stream()
                            .sorted(Comparator.comparingDouble(player::distanceToSqr)).forEach(e -> b.append('\n').append(describe(e)));
                    return b.toString();
                }
                case "inv" -> {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++)
                        if (!player.getInventory().getItem(i).isEmpty()) b.append(i).append(": ").append(player.getInventory().getItem(i)).append('\n');
                    return b.append("held: ").append(player.getMainHandItem()).toString();
                }
                case "msgs" -> {
                    String m = String.join("\n", player.messages);
                    player.messages.clear();
                    return m;
                }
                case "stop" -> stop();
                case "restart" -> restart();
                default -> {
                    return "unknown command: " + a[0];
                }
            }
            return "ok";
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    /** the player leaves, and the server stops */
    public void stop() {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // NeoForge posts ServerStoppingEvent before this one, whereas here only the stopped event
        // is posted.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** the server stops and starts on the same world: the level's saved data is written and read back, its entities load again */
    public void restart() {
        stop();
        level.getDataStorage().close();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // each entity joins again with its join event, as loaded ones do; last the player logs back in where it stood
        for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(-3e7, -1e4, -3e7, 3e7, 1e4, 3e7), e -> true).stream()
                .sorted(Comparator.comparing(e -> e == player)).toList()) {
            level.removeEntity(e);
            level.addFreshEntity(e);
        }
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private Entity entity(String id) {
        int n = Integer.parseInt(id.replace("#", ""));
        return level.getEntitiesOfClass(Entity.class, new AABB(-3e7, -1e4, -3e7, 3e7, 1e4, 3e7), e -> e.getId() == n).stream()
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no entity #" + n));
    }

    private String block(BlockPos p) {
        var be = level.getBlockEntity(p);
        if (!(be instanceof Container c)) return level.getBlockState(p) + (be == null ? "" : " " + be);
        StringBuilder b = new StringBuilder(level.getBlockState(p).toString()).append(" holding");
        for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) b.append("\n  ").append(c.getItem(i));
        return b.toString();
    }

    private static String describe(Entity e) {
        return e + (e instanceof LivingEntity l ? String.format(" health %.1f/%.1f", l.getHealth(), l.getMaxHealth())
                + (l.getActiveEffects().isEmpty() ? "" : " " + l.getActiveEffects()) : "")
                + (e instanceof ServerPlayer p ? " xp " + p.totalExperience : "");
    }

    /** args: seed [game directory] [other mods, comma-separated]; then one command a line from standard input */
    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "0";
        long seed;
        try {
            seed = Long.parseLong(text);
        } catch (NumberFormatException e) {
            seed = text.hashCode();
        }
        Main m = new Main(seed, Path.of(args.length > 1 ? args[1] : "."),
                args.length > 2 ? new HashSet<>(Arrays.asList(args[2].split(","))) : Set.of());
        System.out.println("CrawlSpace console server, seed " + seed + ": " + m.run("near"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); )
            if (!line.isBlank()) System.out.println(m.run(line));
        m.stop();
    }
}
