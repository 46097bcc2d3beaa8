/*
 * Writes Attributes objects into the ObjectBox store: put reads the value field, passes it with
 * its property id to the native collect call, and stores the returned id back into key. The
 * Factory lets the store create one such cursor per transaction handle.
 */
package com.pelvalin.widget.storage;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "Attributes". Used internally for all kinds of DB operations.
 */
public final class AttributesCursor extends Cursor<Attributes> {

    /**
     * Looked up from Attributes_ once at class load, so this cursor uses the same id getter and
     * property id as the entity info.
     */
    private final static Attributes_.AttributesIdGetter ID_GETTER = Attributes_.__ID_GETTER;

    private final static int __ID_value = Attributes_.value.id;

    public AttributesCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Attributes_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(Attributes entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * @return New ID assigned implicitly
     */
    @Override
    public final long put(Attributes entity) {
        String value = entity.value;
        // A null value gets property id 0 instead of its real id, so that slot carries nothing to
        // write.
        int __id_value = value != null ? __ID_value : 0;

        entity.key = collect313311(cursor, entity.key, 3,
                __id_value, value, 0, null, 0, null,
                0, null, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                0, 0);
        return entity.key;
    }

    @Internal
    static final class Factory implements CursorFactory<Attributes> {
        @Override

        public Cursor<Attributes> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AttributesCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
