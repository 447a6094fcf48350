// Stand-in for the Paper server API, not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A configuration parsed by snakeyaml. */
public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<?, ?> root) {
        super(root);
    }

    /** Parses YAML text; empty text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object root = new Yaml().load(reader);
        return new YamlConfiguration(root instanceof Map<?, ?> map ? map : Map.of());
    }

    /** Parses a file; a missing file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration(Map.of());
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            // Paper logs read errors and returns an empty configuration instead of throwing.
            throw new UncheckedIOException(e);
        }
    }
}
