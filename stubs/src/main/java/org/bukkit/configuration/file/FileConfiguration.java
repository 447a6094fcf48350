// Stand-in for the Paper server API, not the real one.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nested maps read from YAML; a dotted path walks them. A value missing here is looked up in the
 * defaults; a value missing there too, or of the wrong type, gives the caller's default.
 */
public abstract class FileConfiguration {
    private final Map<?, ?> root;
    private FileConfiguration defaults;

    protected FileConfiguration(Map<?, ?> root) {
        this.root = root;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            node = node instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return node == null && defaults != null ? defaults.get(path) : node;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** The list's entries as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) {
                    // Paper keeps only strings and primitive wrappers; here any entry, even a map,
                    // becomes text.
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }
}
