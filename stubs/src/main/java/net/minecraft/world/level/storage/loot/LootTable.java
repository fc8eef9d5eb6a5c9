// Stand-in for Minecraft's LootTable, read from data/<ns>/loot_table/<path>.json: pools of weighted
// item entries (or empty ones), rolled "rolls" times each, with "minecraft:set_count". Other functions
// and conditions are not read.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());
    private final JsonObject json;

    public LootTable(JsonObject json) {
        this.json = json;
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        return roll(params.level().getRandom());
    }

    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        return roll(RandomSource.create(seed));
    }

    private List<ItemStack> roll(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        JsonArray pools = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement p : pools) {
            JsonArray entries = p.getAsJsonObject().getAsJsonArray("entries");
            // bonus_rolls is not read here, while Minecraft adds it scaled by luck.
            for (int r = number(p.getAsJsonObject().get("rolls"), random); r > 0; r--) {
                double total = 0;
                for (JsonElement e : entries) total += weight(e);
                double pick = random.nextDouble() * total;
                for (JsonElement e : entries) {
                    if ((pick -= weight(e)) >= 0) continue;
                    JsonObject o = e.getAsJsonObject();
                    // Entries of other types, such as tag or nested table entries, add nothing
                    // here, while Minecraft expands them into items.
                    if (o.get("type").getAsString().endsWith("item")) out.add(stack(o, random));
                    break;
                }
            }
        }
        return out;
    }

    private static double weight(JsonElement e) {
        return e.getAsJsonObject().has("weight") ? e.getAsJsonObject().get("weight").getAsDouble() : 1;
    }

    private static ItemStack stack(JsonObject entry, RandomSource random) {
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())));
        if (entry.has("functions"))
            for (JsonElement f : entry.getAsJsonArray("functions"))
                if (f.getAsJsonObject().get("function").getAsString().endsWith("set_count"))
                    s.setCount(number(f.getAsJsonObject().get("count"), random));
        return s;
    }

    /** a number, or a uniform {min, max} (both ends included) */
    private static int number(JsonElement n, RandomSource random) {
        if (n == null) return 1;
        if (n.isJsonPrimitive()) return n.getAsInt();
        // Only constants and uniform ranges are read; Minecraft also takes binomial and other
        // number providers.
        int min = (int) Math.floor(n.getAsJsonObject().get("min").getAsDouble());
        int max = (int) Math.floor(n.getAsJsonObject().get("max").getAsDouble());
        return min + random.nextInt(max - min + 1);
    }
}
