// Stand-in for NeoForge's NeoForge: the game's event bus (the real net.neoforged:bus). Not final here:
// each console server starts with a fresh bus, so a second server in one run does not inherit the
// first one's listeners.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
