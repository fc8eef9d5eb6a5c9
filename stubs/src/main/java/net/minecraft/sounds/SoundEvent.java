// Stand-in for Minecraft's SoundEvent: nothing plays here.
package net.minecraft.sounds;

public final class SoundEvent {
}
