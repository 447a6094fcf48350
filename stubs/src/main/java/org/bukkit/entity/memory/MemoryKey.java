// Stand-in for the Paper server API, not the real one.
package org.bukkit.entity.memory;

import org.bukkit.Location;

/** A key of a mob's brain memory; {@code T} is the type of its value. */
public final class MemoryKey<T> {
    public static final MemoryKey<Location> POTENTIAL_JOB_SITE = new MemoryKey<>("potential_job_site");

    private final String name;

    private MemoryKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
