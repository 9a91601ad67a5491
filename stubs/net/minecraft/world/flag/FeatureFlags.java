// Stand-in for the game's (Minecraft's) FeatureFlags: the flags this project reads.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlag TRADE_REBALANCE = new FeatureFlag("trade_rebalance");
}
