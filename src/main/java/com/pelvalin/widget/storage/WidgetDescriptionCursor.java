/*
 * Writes WidgetDescription objects to the store in one native collect call, then attaches the
 * store to the entity and saves pending changes to its two to-many lists. Property ids are read
 * once from WidgetDescription_ so they match the model.
 */
package com.pelvalin.widget.storage;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor implementation for "WidgetDescription". Used internally for all kinds of DB operations.
 */
public final class WidgetDescriptionCursor extends Cursor<WidgetDescription> {

    private final static WidgetDescription_.WidgetDescriptionIdGetter ID_GETTER = WidgetDescription_.__ID_GETTER;

    private final static int __ID_iconPath = WidgetDescription_.iconPath.id;
    private final static int __ID_title = WidgetDescription_.title.id;
    private final static int __ID_username = WidgetDescription_.username.id;
    private final static int __ID_iconByteArray = WidgetDescription_.iconByteArray.id;
    private final static int __ID_creationTime = WidgetDescription_.creationTime.id;
    private final static int __ID_uniqueID = WidgetDescription_.uniqueID.id;
    private final static int __ID_descriptionID = WidgetDescription_.descriptionID.id;
    private final static int __ID_editable = WidgetDescription_.editable.id;


    public WidgetDescriptionCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, WidgetDescription_.__INSTANCE, boxStore);
    }
    
    @Override
    public final long getId(WidgetDescription entity) {
        return ID_GETTER.getId(entity);
    }

    /**
	 * @return New ID assigned implicitly
	 */
	@Override
	public final long put(WidgetDescription entity) {
		// Each string or byte array gets its property id only when non-null; id 0 leaves that slot
		// without a value, so null fields are not written.
		String name = entity.getIconPath();
		int __id3 = name != null ? __ID_iconPath : 0;
		String name1 = entity.getTitle();
		int __id4 = name1 != null ? __ID_title : 0;
		String name2 = entity.getUsername();
		int __id5 = name2 != null ? __ID_username : 0;
		byte[] byteArray = entity.getIconByteArray();
		int __id2 = byteArray != null ? __ID_iconByteArray : 0;
		long id = entity.id;

		boolean boolean1 = entity.isEditable();

		// The four scalar fields are always passed with their real ids; editable is sent as 1 or
		// 0, and the unused slots are filled with zeros.
		entity.id = collect313311(cursor, id, 3,
				__id3, name, __id4, name1, __id5, name2, __id2, byteArray,
				__ID_creationTime, entity.getCreationTime(), __ID_uniqueID, entity.getUniqueID(),
				__ID_descriptionID, entity.getDescriptionID(), __ID_editable, boolean1 ? 1 : 0, 0, 0,
				0, 0, 0, 0, 0, 0
		);
		// Gives the entity the store so its ToMany lists can work with it after this put.
		attachEntity(entity);
		// Applied after the id is assigned, so relation entries can refer to this description's
		// id.
		checkApplyToManyToDb(entity.getFeatures(), WidgetFeature.class);
		checkApplyToManyToDb(entity.getWidgetIds(), WidgetID.class);
		return entity.id;
    }

    private void attachEntity(WidgetDescription entity) {
        entity.__boxStore = boxStoreForEntities;
    }
    
    @Internal
    static final class Factory implements CursorFactory<WidgetDescription> {
        @Override
        public Cursor<WidgetDescription> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new WidgetDescriptionCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
