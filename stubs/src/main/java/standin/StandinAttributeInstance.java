// Stand-in for the Paper server API, not the real one.
package standin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public final class StandinAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public StandinAttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    @Override
    public Attribute getAttribute() {
        return attribute;
    }

    /**
     * Gives the base value only and ignores modifiers, unlike Paper.
     */
    @Override
    public double getValue() {
        return baseValue;
    }
}
