// Stand-in for the Paper server API, not the real one.
package org.bukkit.persistence;

/** P is the stored (primitive) type, C the type callers read and write. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
