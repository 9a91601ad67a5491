// Stand-in for the game's (Minecraft's) FeatureFlag: one experimental feature.
package net.minecraft.world.flag;

public record FeatureFlag(String name) {}
