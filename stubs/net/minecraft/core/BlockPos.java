// Stand-in for the game's (Minecraft's) BlockPos: a block's coordinates.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public String toShortString() {
        return x + ", " + y + ", " + z;
    }
}
