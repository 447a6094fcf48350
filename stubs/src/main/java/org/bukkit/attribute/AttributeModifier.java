// Stand-in for the Paper server API, not the real one.
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public final class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = key;
        this.amount = amount;
        this.operation = operation;
        this.slotGroup = slotGroup;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slotGroup;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && Objects.equals(key, m.key) && amount == m.amount
                && operation == m.operation && slotGroup == m.slotGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slotGroup);
    }
}
