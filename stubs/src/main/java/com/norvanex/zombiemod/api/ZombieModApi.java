// Stand-in for ZombieMod's API (the maker's other mod): a genus in the zombiemod namespace makes a
// zombie that genus, named from the genus path and tagged with it. Any other genus or mob: false.
package com.norvanex.zombiemod.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;

public final class ZombieModApi {
    public static boolean applyGenus(Mob mob, Identifier genus) {
        if (!genus.getNamespace().equals("zombiemod") || mob.getType() != EntityTypes.ZOMBIE) return false;
        StringBuilder name = new StringBuilder();
        for (String w : genus.getPath().split("_"))
            if (!w.isEmpty()) name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        mob.setCustomName(Component.literal(name.toString()));
        mob.addTag("zombiemod.genus." + genus.getPath());
        return true;
    }
}
