/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {
    private final Box<T> box;
    private final List<Object[]> conditions = new ArrayList<>();

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    /**
     * Matches a string property ignoring case, as the library's default string order does.
     */
    public QueryBuilder<T> equal(Property property, String value) {
        conditions.add(new Object[]{property, value});
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, conditions);
    }
}
