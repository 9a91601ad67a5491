// Stand-in for the game's (Minecraft's) ServerLevel: a world with its enabled feature flags.
package net.minecraft.server.level;

import net.minecraft.world.flag.FeatureFlagSet;

public class ServerLevel {
    private final FeatureFlagSet features;

    public ServerLevel(FeatureFlagSet features) {
        this.features = features;
    }

    public FeatureFlagSet enabledFeatures() {
        return features;
    }
}
