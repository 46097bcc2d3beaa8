/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Query<T> {
    private final Box<T> box;
    private final List<Object[]> conditions;

    Query(Box<T> box, List<Object[]> conditions) {
        this.box = box;
        this.conditions = conditions;
    }

    /**
     * The matching objects in id order.
     */
    public List<T> find() {
        List<T> result = new ArrayList<>();
        for (T entity : box.getAll()) {
            if (matches(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    private boolean matches(T entity) {
        for (Object[] condition : conditions) {
            Object value = valueOf(entity, (Property) condition[0]);
            if (value == null || !value.toString().equalsIgnoreCase((String) condition[1])) {
                return false;
            }
        }
        return true;
    }

    private static Object valueOf(Object entity, Property property) {
        try {
            Field field = entity.getClass().getDeclaredField(property.name);
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
