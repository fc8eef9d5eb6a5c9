// Stand-in for Minecraft's ParticleOptions: nothing is seen here.
package net.minecraft.core.particles;

public class ParticleOptions {
}
