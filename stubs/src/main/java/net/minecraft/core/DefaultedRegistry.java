// Stand-in for Minecraft's DefaultedRegistry (the real game is not served here).
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byId = new ConcurrentHashMap<>();
    private final Map<T, Identifier> byValue = new ConcurrentHashMap<>();

    public DefaultedRegistry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * The game's built-in registries freeze after bootstrap and then reject new entries; this one
     * accepts registrations at any time.
     */
    public synchronized T register(Identifier id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration: " + id);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return value == null ? null : byValue.get(value);
    }

    public T getValue(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultKey);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }
}
