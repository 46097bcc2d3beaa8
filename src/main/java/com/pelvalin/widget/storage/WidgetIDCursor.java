/*
 * Writes WidgetID objects to ObjectBox with a single collect call flagged both first and complete,
 * because the entity has only one value besides its id. It sends widgetId under its property id
 * from WidgetID_. It then stores the returned id back into the entity, a new one when entity.id
 * was 0, and returns that id.
 */
package com.pelvalin.widget.storage;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for WidgetID.
 */
@SuppressWarnings("unused")
public final class WidgetIDCursor extends Cursor<WidgetID> {
    private final static WidgetID_.WidgetIDIdGetter ID_GETTER = WidgetID_.__ID_GETTER;

    private final static int __ID_widgetId = WidgetID_.widgetId.id;

    public WidgetIDCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, WidgetID_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(WidgetID entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(WidgetID entity) {
        int widgetId = entity.getWidgetId();
        long __id = entity.id;
        // The trailing zero pairs leave the remaining value slots unused.
        entity.id = collect004000(cursor, __id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
                __ID_widgetId, widgetId, 0, 0, 0, 0, 0, 0);
        return entity.id;
    }

    @Internal
    static final class Factory implements CursorFactory<WidgetID> {
        @Override
        public Cursor<WidgetID> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new WidgetIDCursor(tx, cursor, boxStore);
        }
    }
}
