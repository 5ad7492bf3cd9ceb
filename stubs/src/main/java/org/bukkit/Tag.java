// Stand-in for the Bukkit API type org.bukkit.Tag: the vanilla block tags the plug-in asks about.
package org.bukkit;

import java.util.EnumSet;

public interface Tag<T> {
    Tag<Material> LEAVES = EnumSet.of(Material.OAK_LEAVES, Material.SPRUCE_LEAVES, Material.BIRCH_LEAVES,
            Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES, Material.MANGROVE_LEAVES,
            Material.CHERRY_LEAVES, Material.PALE_OAK_LEAVES, Material.AZALEA_LEAVES,
            Material.FLOWERING_AZALEA_LEAVES)::contains;

    /** Logs, wood, their stripped forms and the nether stems and hyphae. */
    Tag<Material> LOGS = logs();

    boolean isTagged(T item);

    private static Tag<Material> logs() {
        EnumSet<Material> set = EnumSet.of(Material.CRIMSON_STEM, Material.WARPED_STEM, Material.STRIPPED_CRIMSON_STEM,
                Material.STRIPPED_WARPED_STEM, Material.CRIMSON_HYPHAE, Material.WARPED_HYPHAE,
                Material.STRIPPED_CRIMSON_HYPHAE, Material.STRIPPED_WARPED_HYPHAE);
        String[] woods = {"OAK", "SPRUCE", "BIRCH", "JUNGLE", "ACACIA", "DARK_OAK", "MANGROVE", "CHERRY", "PALE_OAK"};
        for (String wood : woods) {
            for (String form : new String[] {"%s_LOG", "%s_WOOD", "STRIPPED_%s_LOG", "STRIPPED_%s_WOOD"}) {
                set.add(Material.valueOf(String.format(form, wood)));
            }
        }
        return set::contains;
    }
}
