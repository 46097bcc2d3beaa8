/*
 * Describes the WidgetID entity to ObjectBox: its store name, entity id, an id property and one
 * int property, plus the shared id getter and the factory for WidgetIDCursor. The Property fields
 * serve as query handles. WidgetIDCursor reads widgetId's property id to address its column when
 * writing. All values are built during class initialisation and handed out unchanged by the
 * EntityInfo getters.
 */
package com.pelvalin.widget.storage;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * ObjectBox properties of WidgetID. Can be used for QueryBuilder.
 */
public final class WidgetID_ implements EntityInfo<WidgetID> {
    public static final String __DB_NAME = "WidgetID";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "WidgetID";
    public static final Class<WidgetID> __ENTITY_CLASS = WidgetID.class;
    public static final CursorFactory<WidgetID> __CURSOR_FACTORY = new WidgetIDCursor.Factory();

    /**
     * Must be created before the properties below, which take it as their entity, because static
     * fields initialise in textual order.
     */
    public final static WidgetID_ __INSTANCE = new WidgetID_();

    // Properties.
    public static final Property id = new Property(__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");
    /**
     * Position 1 and property id 2; WidgetIDCursor sends widgetId under this id.
     */
    public static final Property widgetId = new Property(__INSTANCE, 1, 2, Integer.TYPE, "widgetId");
    /**
     * Ordered by position, so id comes first and widgetId second.
     */
    public final static Property[] __ALL_PROPERTIES = {
            id,
            widgetId
    };

    public final static Property __ID_PROPERTY = id;

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public Class<WidgetID> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    /**
     * Reads the public id field; WidgetIDCursor uses this same instance in getId.
     */
    @Internal
    final static class WidgetIDIdGetter implements IdGetter<WidgetID> {
        @Override
        public long getId(WidgetID object) {
            return object.id;
        }
    }

    @Internal
    final static WidgetIDIdGetter __ID_GETTER = new WidgetIDIdGetter();

    @Override
    public IdGetter<WidgetID> getIdGetter() {
        return __ID_GETTER;
    }

    @Internal
    @Override
    public CursorFactory<WidgetID> getCursorFactory() {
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
