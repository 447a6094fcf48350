// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    /** Negative for a baby. */
    int getAge();

    void setAge(int age);

    boolean isAdult();

    void setAdult();

    void setBaby();

    boolean getAgeLock();

    void setAgeLock(boolean lock);
}
