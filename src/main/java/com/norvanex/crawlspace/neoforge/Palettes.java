/*
 * Turns a dungeon part and the dressing flavour of its level into a block state. A part listed in
 * DRESSED takes the word at its index from its flavour's row in FLAVOURED, while any other part is
 * looked up in COMMON. The chosen spelling gets the vanilla namespace and goes with the facing to
 * StatueBlocks.state, which builds the state. TOWERS holds the wall, roof and height of each
 * entrance style that Dungeons builds over the shaft.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Part;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of each part, by the dressing flavour of its level, and the entrance styles. A
 * block is spelt facing north and turned to the part's facing.
 */
final class Palettes {

    private Palettes() {}

    /** The parts each flavour dresses in its own stone, in the order of FLAVOURED's rows. */
    private static final List<Part> DRESSED = List.of(Part.FLOOR, Part.FLOOR_ACCENT, Part.FLOOR_INLAY, Part.WALL,
            Part.WALL_ACCENT, Part.CEILING, Part.COVE, Part.PANEL, Part.DADO, Part.PILASTER, Part.PILLAR,
            Part.STAIRS, Part.STEP, Part.STEP_SLAB, Part.LANDING, Part.SECRET_WALL);

    /**
     * Each row is split on single spaces and must give exactly one word for each of DRESSED's 16
     * parts, in the same order. A block name therefore cannot hold a space, and a dropped word
     * shifts every later column. For example, WALL is index 3, which is stone_bricks in the crypt
     * row and stone in the old_mines row.
     */
    private static final Map<String, String[]> FLAVOURED = Map.of(
            "crypt", ("stone_bricks cracked_stone_bricks chiseled_stone_bricks stone_bricks mossy_stone_bricks"
                    + " stone_bricks stone_brick_stairs[facing=north,half=top] polished_andesite chiseled_stone_bricks"
                    + " stone_brick_wall polished_andesite stone_brick_stairs[facing=north] stone_brick_stairs[facing=north]"
                    + " stone_brick_slab polished_andesite stone_bricks").split(" "),
            "sunken_halls", ("prismarine_bricks prismarine dark_prismarine prismarine_bricks prismarine"
                    + " prismarine_bricks prismarine_brick_stairs[facing=north,half=top] dark_prismarine dark_prismarine"
                    + " prismarine_wall prismarine prismarine_brick_stairs[facing=north] prismarine_brick_stairs[facing=north]"
                    + " prismarine_brick_slab dark_prismarine prismarine_bricks").split(" "),
            "old_mines", ("coarse_dirt gravel spruce_planks stone andesite stone spruce_stairs[facing=north,half=top]"
                    + " spruce_planks stripped_spruce_log spruce_fence spruce_log cobblestone_stairs[facing=north]"
                    + " cobblestone_stairs[facing=north] cobblestone_slab spruce_planks stone").split(" "),
            "caverns", ("stone andesite tuff stone tuff stone stone dripstone_block stone cobblestone_wall dripstone_block"
                    + " stone_stairs[facing=north] stone_stairs[facing=north] stone_slab cobblestone stone").split(" "),
            "deep_halls", ("deepslate_tiles cracked_deepslate_tiles chiseled_deepslate deepslate_bricks"
                    + " cracked_deepslate_bricks deepslate_tiles deepslate_tile_stairs[facing=north,half=top]"
                    + " polished_deepslate chiseled_deepslate deepslate_tile_wall polished_deepslate"
                    + " deepslate_tile_stairs[facing=north] deepslate_tile_stairs[facing=north] deepslate_tile_slab"
                    + " polished_deepslate deepslate_bricks").split(" "));

    /** Every other part that is laid, the same in every flavour. */
    private static final Map<Part, String> COMMON = new EnumMap<>(Part.class);

    static {
        // The entries alternate between a Part constant's name and its spelling. Several spellings
        // repeat, such as air for AIR, PORTCULLIS_GAP and OBJ_CHASM, so these parts differ only in
        // what their part is, not in the block they lay.
        String[] pairs = {
            "AIR", "air", "MOSS_FLOOR", "moss_block", "DOOR_LOWER", "spruce_door[facing=north,half=lower]",
            "DOOR_UPPER", "spruce_door[facing=north,half=upper]", "LOCKED_LOWER", "iron_door[facing=north,half=lower]",
            "PORTCULLIS", "iron_bars", "PORTCULLIS_GAP", "air", "LADDER", "ladder[facing=north]", "RAIL", "rail",
            "CARPET", "red_carpet", "RUG", "brown_carpet", "MOSS", "moss_carpet", "PLANT", "fern",
            "MUSHROOM", "brown_mushroom", "VINE", "vine", "ROOTS", "hanging_roots", "TABLE_TOP", "spruce_slab[type=top]",
            "SHELF_UNIT", "chiseled_bookshelf[facing=north]", "LIGHT", "lantern[hanging=true]",
            "WALL_TORCH", "wall_torch[facing=north]", "CHAIN", "iron_chain", "BANNER", "black_wall_banner[facing=north]",
            "WATER", "water", "CHEST", "chest[facing=north]", "HOARD_CHEST", "chest[facing=north]",
            "BARREL", "barrel[facing=up]", "SPAWNER", "spawner", "BOSS_ALTAR", "lodestone",
            "FORBIDDEN", "reinforced_deepslate", "TP_PAD", "crying_obsidian", "EXIT_FRAME", "end_portal_frame[facing=north]",
            "OBJ_RELIC", "gilded_blackstone", "OBJ_TOMB", "chiseled_deepslate", "OBJ_LID", "deepslate_tile_slab",
            "OBJ_DRAGON", "dragon_wall_head[facing=north]", "OBJ_BASIN", "cauldron", "OBJ_RIM", "quartz_bricks",
            "OBJ_GLOW", "quartz_bricks", "OBJ_CORRUPT", "sculk", "OBJ_CHASM", "air", "OBJ_LAVA", "lava",
            "OBJ_PLANK", "oak_planks", "OBJ_ROTTEN", "oak_planks"};
        // The loop steps by two over the pairs. Part.valueOf throws on any name that is not
        // exactly a constant, and this stops Palettes from loading at all.
        for (int i = 0; i < pairs.length; i += 2) COMMON.put(Part.valueOf(pairs[i]), pairs[i + 1]);
    }

    /** The block of a part in a flavour, turned to its facing (0..3: north, east, south, west). */
    static BlockState state(String flavour, Part part, int facing) {
        // indexOf gives -1 for any part outside DRESSED, and that part then falls through to
        // COMMON.
        int row = DRESSED.indexOf(part);
        // An unknown flavour takes the caverns row. A part in neither DRESSED nor COMMON is laid
        // as air.
        String spelling = row >= 0
                ? FLAVOURED.getOrDefault(flavour, FLAVOURED.get("caverns"))[row]
                : COMMON.getOrDefault(part, "air");
        return StatueBlocks.state("minecraft:" + spelling, facing);
    }

    /**
     * The entrance styles: the wall, the floor and roof, and how many blocks high the walls stand.
     */
    static final Map<String, String[]> TOWERS = Map.of(
            "tower", new String[] {"stone_bricks", "stone_brick_slab", "6"},
            "ruin", new String[] {"mossy_cobblestone", "cobblestone", "2"},
            "shrine", new String[] {"cut_sandstone", "smooth_sandstone", "4"},
            "mine", new String[] {"spruce_log", "spruce_planks", "3"},
            "crypt", new String[] {"deepslate_bricks", "polished_deepslate", "4"});

    /** The entrance styles' ids. */
    static Set<String> towerStyles() {
        // Dungeons picks a style from its biome table, from a type's own entrance name or from the
        // tower default, and then reads three entries of that style's row here. Any style name it
        // can produce therefore needs a row in TOWERS.
        return TOWERS.keySet();
    }
}
