// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataType: how a value is stored in a
// PersistentDataContainer.
package org.bukkit.persistence;

/**
 * Only BYTE, INTEGER and STRING are defined here, while Bukkit's interface also has types such as
 * LONG and DOUBLE.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type stored as itself. */
    final class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        PrimitivePersistentDataType(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
