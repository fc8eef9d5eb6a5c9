package com.norvanex.crawlspace.neoforge;

import net.minecraft.core.BlockPos;

/** The ids that tie a seal or a token to one level of one dungeon: the site, a '/', the level. */
final class Keys {

    private Keys() {}

    static String id(Site site, int level) {
        BlockPos o = site.origin();
        return Long.toHexString(site.seed()) + "@" + o.getX() + "," + o.getY() + "," + o.getZ() + "/" + level;
    }

    static int levelOf(String id) {
        return Integer.parseInt(id.substring(id.lastIndexOf('/') + 1));
    }
}
