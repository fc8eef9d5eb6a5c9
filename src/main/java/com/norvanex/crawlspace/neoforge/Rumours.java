/*
 * Turns the dungeon's blueprint triggers into sentences a freed prisoner can tell, one kind of
 * trigger at a time, and then adds one about the seals the bottom altar wants.
 */
package com.norvanex.crawlspace.neoforge;

import com.norvanex.crawlspace.build.Trigger;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What a freed prisoner knows: true sentences about the dungeon it was held in. */
public final class Rumours {

    private Rumours() {}

    /** Every true rumour of this dungeon, each said once. */
    static List<String> truths(Site site, Site.Built built) {
        // A LinkedHashSet drops repeated sentences, such as two decoys on one level, and keeps the
        // order in which they were first made.
        Set<String> out = new LinkedHashSet<>();
        int bottom = built.plan().levels().size() - 1;
        for (Trigger t : built.blueprint().triggers()) {
            // Trigger levels count from 0 and players count from 1, so a trigger on level 2 reads
            // "on level 3".
            String on = " on level " + (t.level() + 1);
            switch (t.kind()) {
                case BOSS -> {
                    String boss = Altars.name(site, t.level());
                    // The altar check comes first, so a boss that is also a sleeper gets only the
                    // altar sentence.
                    if (Altars.sleeps(site, t)) out.add(boss + " sleeps until its altar is given gold.");
                    else if (Sleepers.sleeps(site, t)) out.add(boss + on + " is asleep. Creep past and it will not stir.");
                }
                case DECOY -> out.add("The lord that waits" + on + " is only a pretender. The real one is elsewhere.");
                case FORBIDDEN -> out.add("A sealed tomb lies" + on + ". Open it, and the dead you cleared there rise again.");
                case TOKEN_VAULT -> out.add("The vault" + on + " opens for " + t.targets()[0][0]
                        + " tokens. The monsters of a guard room there carry them.");
                case OBJECTIVE -> out.add("On level " + (t.level() + 1) + " lies " + ObjectiveRooms.describe(t) + ". "
                        + ObjectiveRooms.jobText(t));
                case ENCOUNTER -> {
                    if (Sentries.posts(site, t)) out.add("A sentry keeps watch" + on + ". Kill it before it sounds its horn.");
                }
                default -> { }
            }
        }
        int seals = Seals.sources(site).size();
        // The seal sentence needs at least one seal source and an altar on the last level.
        if (seals > 0 && Altars.altarOf(site, bottom) != null) {
            out.add("The altar at the bottom wants " + seals + (seals == 1 ? " seal" : " seals") + " before it takes gold.");
        }
        return List.copyOf(out);
    }
}
