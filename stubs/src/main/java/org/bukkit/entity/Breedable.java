// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity;

public interface Breedable extends Ageable {
    boolean canBreed();

    /** Setting true on a baby grows it up at once. */
    void setBreed(boolean breed);
}
