// Stand-in for the Bukkit API's org.bukkit.configuration.MemorySection (only the members LuckTAB and bStats call).
package org.bukkit.configuration;

import java.util.*;

/** A section of dotted paths over an ordered map; getters without a default fall back to the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String path;

    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.path = "";
    }

    protected MemorySection(MemoryConfiguration root, String path) {
        this.root = root;
        this.path = path;
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /** The value in the defaults at this section's path + key, or null. */
    protected Object getDefault(String key) {
        MemoryConfiguration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(full(key), null);
    }

    private boolean copyDefaults() {
        return root.options().copyDefaults() && root.getDefaults() != null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (copyDefaults()) {
            Object defaults = path.isEmpty() ? root.getDefaults() : root.getDefaults().get(path, null);
            if (defaults instanceof ConfigurationSection section) {
                result.putAll(section.getValues(deep));
            }
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                section.getValues(true).forEach((k, v) -> result.put(entry.getKey() + "." + k, v));
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path, null) != null || copyDefaults() && getDefault(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // The separator here is always '.', where Bukkit reads it from the root's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        // Unlike Bukkit, an empty path is not rejected here, and a section or Map value is copied
        // into a new child section rather than stored as given.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = createSection(head);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof ConfigurationSection section) {
            fill(createSection(path), section.getValues(false));
        } else if (value instanceof Map<?, ?> values) {
            fill(createSection(path), values);
        } else {
            map.put(path, value);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            ConfigurationSection section = child instanceof ConfigurationSection s ? s : createSection(path.substring(0, dot));
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(root, full(path));
        map.put(path, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        // Every non-null element is added through String.valueOf, where Bukkit keeps only strings
        // and primitive wrappers, so a nested map or list yields its toString here.
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value != null) {
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> values) {
                    result.add(values);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        // As in Bukkit: a section found only in the defaults is created empty, its getters read the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /** This section as nested plain maps, for dumping. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> result = new LinkedHashMap<>();
        getValues(false).forEach((k, v) -> result.put(k, v instanceof MemorySection s ? s.toPlain() : v));
        return result;
    }
}
