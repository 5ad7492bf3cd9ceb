// Stand-in for the Minecraft server (Paper/Bukkit implementation), written for this plug-in: an entity's persistent
// data container. Values are kept as their primitive type; saved as "Type:value" text so that they come back with
// the same type after a chunk reload or a restart.
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.toPrimitive(value));
    }

    /** @throws IllegalArgumentException if the value under the key has another type */
    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public synchronized Set<NamespacedKey> getKeys() {
        return new HashSet<>(values.keySet());
    }

    /** The values as "namespace:key" to "Type:value". */
    synchronized Map<String, String> save() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.toString(), value.getClass().getSimpleName() + ":" + value));
        return out;
    }

    synchronized void load(Map<?, ?> saved) {
        saved.forEach((k, v) -> {
            String[] key = k.toString().split(":", 2);
            String[] typed = v.toString().split(":", 2);
            values.put(new NamespacedKey(key[0], key[1]), switch (typed[0]) {
                case "Byte" -> Byte.valueOf(typed[1]);
                case "Short" -> Short.valueOf(typed[1]);
                case "Integer" -> Integer.valueOf(typed[1]);
                case "Long" -> Long.valueOf(typed[1]);
                case "Float" -> Float.valueOf(typed[1]);
                case "Double" -> Double.valueOf(typed[1]);
                case "Boolean" -> Boolean.valueOf(typed[1]);
                default -> typed[1];
            });
        });
    }
}
