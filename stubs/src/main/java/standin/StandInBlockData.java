// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: a block's data. Leaf
// materials get Leaves data (distance to a log, persistent).
package standin;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;

public class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** The default data of the material. */
    public static BlockData of(Material material) {
        return Tag.LEAVES.isTagged(material) ? new LeavesData(material) : new StandInBlockData(material);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String toString() {
        return material.name();
    }

    /** Leaves: distance 1-7 to the nearest log (7 = none near), persistent when placed by a player. */
    public static class LeavesData extends StandInBlockData implements Leaves {
        private int distance = 7;
        private boolean persistent;

        LeavesData(Material material) {
            super(material);
        }

        @Override
        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }

        @Override
        public boolean isPersistent() {
            return persistent;
        }

        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }
    }
}
