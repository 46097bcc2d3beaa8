/*
 * Writes WidgetFeature objects into an ObjectBox store. put reads each field through the entity's
 * getters and sends the values to the native cursor in four collect calls: the first is flagged
 * PUT_FLAG_FIRST, and the last is flagged PUT_FLAG_COMPLETE, which finishes the record and returns
 * its id. Property ids and the id getter both come from WidgetFeature_. After the write, the id
 * goes back into the entity, the store is attached, and the attributes to-many list is applied.
 */
package com.pelvalin.widget.storage;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for WidgetFeature.
 */
@SuppressWarnings("unused")
public final class WidgetFeatureCursor extends Cursor<WidgetFeature> {
    /**
     * The same instance WidgetFeature_ exposes; it reads the entity's public id field.
     */
    private final static WidgetFeature_.WidgetFeatureIdGetter ID_GETTER = WidgetFeature_.__ID_GETTER;

    /**
     * Column ids read once from the Property definitions in WidgetFeature_; alertMessage is
     * declared with id 2, so __ID_alertMessage is 2.
     */
    private final static int __ID_alertMessage = WidgetFeature_.alertMessage.id;
    private final static int __ID_audioJid = WidgetFeature_.audioJid.id;
    private final static int __ID_feature = WidgetFeature_.feature.id;
    private final static int __ID_jid = WidgetFeature_.jid.id;
    private final static int __ID_label = WidgetFeature_.label.id;
    private final static int __ID_lastUpdateTime = WidgetFeature_.lastUpdateTime.id;
    private final static int __ID_layoutType = WidgetFeature_.layoutType.id;
    private final static int __ID_namespace = WidgetFeature_.namespace.id;
    private final static int __ID_state = WidgetFeature_.state.id;
    private final static int __ID_temporaryValue = WidgetFeature_.temporaryValue.id;
    private final static int __ID_videoJid = WidgetFeature_.videoJid.id;
    private final static int __ID_widgetTitle = WidgetFeature_.widgetTitle.id;
    private final static int __ID_layoutIndex = WidgetFeature_.layoutIndex.id;
    private final static int __ID_featureOrder = WidgetFeature_.featureOrder.id;
    private final static int __ID_order = WidgetFeature_.order.id;
    private final static int __ID_isFailed = WidgetFeature_.isFailed.id;
    private final static int __ID_alertShowing = WidgetFeature_.alertShowing.id;

    public WidgetFeatureCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, WidgetFeature_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(WidgetFeature entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(WidgetFeature entity) {
        String alertMessage = entity.getAlertMessage();
        // A null string is sent with property id 0, so the collect call skips that slot instead of
        // writing a value.
        int __id2 = alertMessage != null ? __ID_alertMessage : 0;
        String audioJid = entity.getAudioJid();
        int __id3 = audioJid != null ? __ID_audioJid : 0;
        String feature = entity.getFeature();
        int __id4 = feature != null ? __ID_feature : 0;
        String jid = entity.getJid();
        int __id8 = jid != null ? __ID_jid : 0;

        // Only this first batch carries PUT_FLAG_FIRST; its key is 0 because the id is supplied on
        // the completing call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id2, alertMessage,
                __id3, audioJid,
                __id4, feature,
                __id8, jid);

        String label = entity.getLabel();
        int __id9 = label != null ? __ID_label : 0;
        String lastUpdateTime = entity.getLastUpdateTime();
        int __id10 = lastUpdateTime != null ? __ID_lastUpdateTime : 0;
        String layoutType = entity.getLayoutType();
        int __id12 = layoutType != null ? __ID_layoutType : 0;
        String namespace = entity.getNamespace();
        int __id13 = namespace != null ? __ID_namespace : 0;

        // Middle batches pass no flags and add four more strings to the same pending record.
        collect400000(cursor, 0, 0,
                __id9, label,
                __id10, lastUpdateTime,
                __id12, layoutType,
                __id13, namespace);

        String state = entity.getState();
        int __id15 = state != null ? __ID_state : 0;
        String temporaryValue = entity.getTemporaryValue();
        int __id16 = temporaryValue != null ? __ID_temporaryValue : 0;
        String videoJid = entity.getVideoJid();
        int __id17 = videoJid != null ? __ID_videoJid : 0;
        String widgetTitle = entity.getWidgetTitle();
        int __id18 = widgetTitle != null ? __ID_widgetTitle : 0;

        collect400000(cursor, 0, 0,
                __id15, state,
                __id16, temporaryValue,
                __id17, videoJid,
                __id18, widgetTitle);

        // The final call sends no strings, only the three ints and the two booleans, which are
        // stored as 1 or 0; the trailing slots are zeroed. PUT_FLAG_COMPLETE finishes the record
        // under entity.id and returns the id kept, a new one when entity.id was 0.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __ID_featureOrder, entity.getFeatureOrder(),
                __ID_layoutIndex, entity.getLayoutIndex(),
                __ID_order, entity.getOrder(),
                __ID_alertShowing, entity.getAlertShowing() ? 1 : 0,
                __ID_isFailed, entity.getIsFailed() ? 1 : 0,
                0, 0, 0, 0f, 0, 0);
        // The id is written back before the relation step so that the to-many update sees this
        // object's id.
        entity.id = __assignedId;

        attachEntity(entity);
        // Applies pending changes of the attributes list as part of this put.
        checkApplyToManyToDb(entity.attributes, Attributes.class);
        return __assignedId;
    }

    private void attachEntity(WidgetFeature entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Registered in WidgetFeature_ as __CURSOR_FACTORY; each call wraps the given native cursor
     * handle for the transaction.
     */
    @Internal
    static final class Factory implements CursorFactory<WidgetFeature> {
        @Override
        public Cursor<WidgetFeature> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new WidgetFeatureCursor(tx, cursor, boxStore);
        }
    }
}
