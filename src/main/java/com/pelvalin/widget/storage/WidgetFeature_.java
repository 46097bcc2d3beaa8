/*
 * Describes the WidgetFeature entity to ObjectBox: its store name and entity id, one Property per
 * persisted field, the attributes to-many relation, and the objects the library uses to read ids
 * and create cursors. The static Property fields double as query handles. WidgetFeatureCursor
 * reads their ids to address columns when it writes. Everything is built once during class
 * initialisation and returned unchanged by the EntityInfo getters.
 */
package com.pelvalin.widget.storage;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.List;

/**
 * ObjectBox properties of WidgetFeature. Can be used for QueryBuilder.
 */
public final class WidgetFeature_ implements EntityInfo<WidgetFeature> {
    public static final String __DB_NAME = "WidgetFeature";
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "WidgetFeature";
    public static final Class<WidgetFeature> __ENTITY_CLASS = WidgetFeature.class;
    public static final CursorFactory<WidgetFeature> __CURSOR_FACTORY = new WidgetFeatureCursor.Factory();

    /**
     * Must come before the properties, which take it as their entity; static fields initialise in
     * textual order, so moving it below them would hand them null.
     */
    public final static WidgetFeature_ __INSTANCE = new WidgetFeature_();

    // Properties.
    public static final Property id = new Property(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Arguments are entity, position, property id, Java type and name. Positions run from 0 to 17
     * and ids from 1 to 18, so each id is one above its position; for example, widgetTitle is at
     * position 17 with id 18. After id, the fields are listed alphabetically.
     */
    public static final Property alertMessage = new Property(__INSTANCE, 1, 2, String.class, "alertMessage");
    public static final Property alertShowing = new Property(__INSTANCE, 2, 3, Boolean.TYPE, "alertShowing");
    public static final Property audioJid = new Property(__INSTANCE, 3, 4, String.class, "audioJid");
    public static final Property feature = new Property(__INSTANCE, 4, 5, String.class, "feature");
    public static final Property featureOrder = new Property(__INSTANCE, 5, 6, Integer.TYPE, "featureOrder");
    public static final Property isFailed = new Property(__INSTANCE, 6, 7, Boolean.TYPE, "isFailed");
    public static final Property jid = new Property(__INSTANCE, 7, 8, String.class, "jid");
    public static final Property label = new Property(__INSTANCE, 8, 9, String.class, "label");
    public static final Property lastUpdateTime = new Property(__INSTANCE, 9, 10, String.class, "lastUpdateTime");
    public static final Property layoutIndex = new Property(__INSTANCE, 10, 11, Integer.TYPE, "layoutIndex");
    public static final Property layoutType = new Property(__INSTANCE, 11, 12, String.class, "layoutType");
    public static final Property namespace = new Property(__INSTANCE, 12, 13, String.class, "namespace");
    public static final Property order = new Property(__INSTANCE, 13, 14, Integer.TYPE, "order");
    public static final Property state = new Property(__INSTANCE, 14, 15, String.class, "state");
    public static final Property temporaryValue = new Property(__INSTANCE, 15, 16, String.class, "temporaryValue");
    public static final Property videoJid = new Property(__INSTANCE, 16, 17, String.class, "videoJid");
    public static final Property widgetTitle = new Property(__INSTANCE, 17, 18, String.class, "widgetTitle");

    /**
     * Kept in position order, so index i holds the property declared with position i; id sits at
     * index 0.
     */
    public final static Property[] __ALL_PROPERTIES = {
            id,
            alertMessage,
            alertShowing,
            audioJid,
            feature,
            featureOrder,
            isFailed,
            jid,
            label,
            lastUpdateTime,
            layoutIndex,
            layoutType,
            namespace,
            order,
            state,
            temporaryValue,
            videoJid,
            widgetTitle
    };

    /**
     * The id property is the first entry of __ALL_PROPERTIES, flagged as the id by its
     * constructor's true argument.
     */
    public final static Property __ID_PROPERTY = id;

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Links WidgetFeature to Attributes. The getter returns the entity's own attributes list, the
     * same list WidgetFeatureCursor applies after a put.
     */
    public static final RelationInfo<WidgetFeature, Attributes> attributes = new RelationInfo<>(WidgetFeature_.__INSTANCE,
            Attributes_.__INSTANCE,
            new ToManyGetter<WidgetFeature>() {
                @Override
                public List<Attributes> getToMany(WidgetFeature entity) {
                    return entity.attributes;
                }
            }, 3);

    @Override
    public Class<WidgetFeature> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Reads the public id field directly; one shared instance serves both getIdGetter and
     * WidgetFeatureCursor.
     */
    @Internal
    final static class WidgetFeatureIdGetter implements IdGetter<WidgetFeature> {
        @Override
        public long getId(WidgetFeature object) {
            return object.id;
        }
    }

    @Internal
    final static WidgetFeatureIdGetter __ID_GETTER = new WidgetFeatureIdGetter();

    @Override
    public IdGetter<WidgetFeature> getIdGetter() {
        return __ID_GETTER;
    }

    @Internal
    @Override
    public CursorFactory<WidgetFeature> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

}
