/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox;

import io.objectbox.query.QueryBuilder;

import java.util.Collection;

public class Box<T> {
    private final BoxStore store;
    final EntityInfo<T> entityInfo;

    Box(BoxStore store, EntityInfo<T> entityInfo) {
        this.store = store;
        this.entityInfo = entityInfo;
    }

    public BoxStore getStore() {
        return store;
    }

    /**
     * Binds the object to the store, so that its relations can be read and written before it is put.
     */
    public void attach(T entity) {
        BoxStore.attach(entity, store);
    }

    public long put(T entity) {
        long id = cursor().put(entity);
        store.save();
        return id;
    }

    public void put(Collection<T> entities) {
        Cursor<T> cursor = cursor();
        for (T entity : entities) {
            cursor.put(entity);
        }
        store.save();
    }

    public boolean remove(T entity) {
        boolean removed = store.removeRow(entityInfo, entityInfo.getIdGetter().getId(entity));
        store.save();
        return removed;
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /**
     * Every object of this box, in id order.
     */
    public java.util.List<T> getAll() {
        return store.readAll(entityInfo);
    }

    private Cursor<T> cursor() {
        return entityInfo.getCursorFactory().createCursor(new Transaction(store), 0, store);
    }
}
