// Stand-in for the Bukkit API type org.bukkit.inventory.meta.BookMeta: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean hasPages();

    List<String> getPages();

    void setPages(List<String> pages);
}
