// Plain stand-in for Minecraft's SynchedEntityData: an entity's values that the server keeps and the client sees.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** Ids count on from the ids of the class's supertypes, so a subclass never reuses one. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> owner) {
        if (NEXT_ID.containsKey(owner)) {
            return NEXT_ID.get(owner);
        }
        return owner == Entity.class || owner.getSuperclass() == null ? 0 : nextId(owner.getSuperclass());
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        // No upper id limit, unlike Minecraft's 254.
        if (values.containsKey(key.id())) {
            throw new IllegalArgumentException("Duplicate id value for " + key.id() + " on " + entity.getClass().getSimpleName());
        }
        values.put(key.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalStateException("Unknown data id " + key.id() + " on " + entity.getClass().getSimpleName());
        }
        return (T) values.get(key.id());
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        m_135370_(key);
        // Only stores, unlike Minecraft, which on a changed value also calls the entity's
        // onSyncedDataUpdated and marks it dirty.
        values.put(key.id(), value);
    }
}
