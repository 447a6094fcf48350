// Stand-in for the Paper server API, not the real one.
package org.bukkit.attribute;

public interface AttributeInstance {
    Attribute getAttribute();

    /** The value with modifiers applied; the stand-in keeps no modifiers, so the base value. */
    double getValue();
}
