/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps every entity as a row of property id to value, and every to-many relation as the ordered target ids of each
 * source, in memory and in one file that is written again after each change.
 */
public class BoxStore {

    /**
     * What the file holds.
     */
    private static class Data implements Serializable {
        // entity id -> object id -> property id -> value
        final HashMap<Integer, TreeMap<Long, HashMap<Integer, Object>>> rows = new HashMap<>();
        // relation id -> source object id -> target object ids
        final HashMap<Integer, HashMap<Long, ArrayList<Long>>> links = new HashMap<>();
        final HashMap<Integer, Long> lastIds = new HashMap<>();
    }

    private final Map<Class<?>, EntityInfo<?>> entities = new HashMap<>();
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();
    private final File file;
    private Data data;

    BoxStore(BoxStoreBuilder builder) {
        for (EntityInfo<?> info : builder.entities) {
            entities.put(info.getEntityClass(), info);
        }
        // When the builder was given no directory, file is null and this stub keeps its data only
        // in memory, so nothing lasts past the process. ObjectBox instead falls back to a default
        // "objectbox" folder and stores there.
        file = builder.directory == null ? null : new File(builder.directory, "data.ser");
        data = new Data();
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                data = (Data) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read " + file, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
            if (info == null) {
                throw new IllegalArgumentException(entityClass + " is not an entity of this store");
            }
            box = new Box<>(this, info);
            boxes.put(entityClass, box);
        }
        return box;
    }

    synchronized long putRow(EntityInfo<?> info, long id, HashMap<Integer, Object> row) {
        long last = data.lastIds.containsKey(info.getEntityId()) ? data.lastIds.get(info.getEntityId()) : 0;
        if (id == 0) {
            id = last + 1;
        }
        data.lastIds.put(info.getEntityId(), Math.max(last, id));
        rowsOf(info).put(id, row);
        return id;
    }

    synchronized boolean removeRow(EntityInfo<?> info, long id) {
        for (HashMap<Long, ArrayList<Long>> relation : data.links.values()) {
            relation.remove(id);
        }
        return rowsOf(info).remove(id) != null;
    }

    synchronized <T> List<T> readAll(EntityInfo<T> info) {
        List<T> result = new ArrayList<>();
        for (Map.Entry<Long, HashMap<Integer, Object>> row : rowsOf(info).entrySet()) {
            result.add(read(info, row.getKey(), row.getValue()));
        }
        return result;
    }

    /**
     * For ToMany: stores the ordered targets of one source.
     */
    public synchronized void setLinks(int relationId, long sourceId, ArrayList<Long> targetIds) {
        HashMap<Long, ArrayList<Long>> relation = data.links.get(relationId);
        if (relation == null) {
            relation = new HashMap<>();
            data.links.put(relationId, relation);
        }
        relation.put(sourceId, targetIds);
        save();
    }

    /**
     * For ToMany: the targets of one source in the order they were stored; targets removed since are left out.
     */
    public synchronized <T> List<T> readLinks(int relationId, long sourceId, EntityInfo<T> targetInfo) {
        List<T> result = new ArrayList<>();
        HashMap<Long, ArrayList<Long>> relation = data.links.get(relationId);
        if (relation != null && relation.get(sourceId) != null) {
            for (Long targetId : relation.get(sourceId)) {
                HashMap<Integer, Object> row = rowsOf(targetInfo).get(targetId);
                if (row != null) {
                    result.add(read(targetInfo, targetId, row));
                }
            }
        }
        return result;
    }

    synchronized void save() {
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(data);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    /**
     * In ObjectBox, close() releases the store, and later use of it or its boxes fails. In this
     * stub, close() only writes the file once more, and the store stays usable afterwards.
     */
    public void close() {
        save();
    }

    private TreeMap<Long, HashMap<Integer, Object>> rowsOf(EntityInfo<?> info) {
        TreeMap<Long, HashMap<Integer, Object>> rows = data.rows.get(info.getEntityId());
        if (rows == null) {
            rows = new TreeMap<>();
            data.rows.put(info.getEntityId(), rows);
        }
        return rows;
    }

    /**
     * Makes the object with its no-argument constructor and sets each property's field, then its __boxStore.
     */
    private <T> T read(EntityInfo<T> info, long id, Map<Integer, Object> row) {
        try {
            Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property property : info.getAllProperties()) {
                Object value = property.isId ? Long.valueOf(id) : row.get(property.id);
                Field field = info.getEntityClass().getDeclaredField(property.name);
                field.setAccessible(true);
                field.set(entity, convert(value, field.getType()));
            }
            attach(entity, this);
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read " + info.getEntityName() + " " + id, e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!type.isPrimitive()) {
            return value;
        }
        Number number = value == null ? Integer.valueOf(0) : (Number) value;
        if (type == boolean.class) {
            return number.longValue() != 0;
        } else if (type == int.class) {
            return number.intValue();
        } else if (type == long.class) {
            return number.longValue();
        } else if (type == float.class) {
            return number.floatValue();
        } else if (type == double.class) {
            return number.doubleValue();
        } else if (type == short.class) {
            return number.shortValue();
        }
        return number.byteValue();
    }

    static void attach(Object entity, BoxStore store) {
        try {
            Field field = entity.getClass().getDeclaredField("__boxStore");
            field.setAccessible(true);
            field.set(entity, store);
        } catch (NoSuchFieldException e) {
            // An entity without relations keeps no store.
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For ToMany: the store an object was read from, put into or attached to.
     */
    public static BoxStore storeOf(Object entity) {
        try {
            Field field = entity.getClass().getDeclaredField("__boxStore");
            field.setAccessible(true);
            return (BoxStore) field.get(entity);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
