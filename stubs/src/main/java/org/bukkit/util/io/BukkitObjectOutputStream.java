// Stand-in for the Bukkit API type org.bukkit.util.io.BukkitObjectOutputStream: Java serialization that writes item
// stacks as their serialized values.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ItemStack stack) {
            return new LinkedHashMap<>(stack.serialize());
        }
        return super.replaceObject(obj);
    }
}
