// Stand-in for the WorldEdit API type com.sk89q.worldedit.math.BlockVector3: an immutable block position.
package com.sk89q.worldedit.math;

/**
 * No equals here, unlike WorldEdit's coordinate-based one.
 */
public final class BlockVector3 {
    private final int x;
    private final int y;
    private final int z;

    private BlockVector3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }
}
