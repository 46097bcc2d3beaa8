/*
 * Describes WidgetDescription to ObjectBox: the nine stored properties with their ordinals and
 * ids, the id property, the id getter, the cursor factory, and the two to-many relations to
 * WidgetFeature and WidgetID. The RelationInfo getters hand the entity's own ToMany objects to the
 * store. The numbers must match MyObjectBox, where this is entity 2.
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
 * Properties for entity "WidgetDescription".
 * <p/>
 * Can be used for QueryBuilder and for referencing DB names.
 */
public final class WidgetDescription_ implements EntityInfo<WidgetDescription> {

    public final static String __DB_NAME = "WidgetDescription";

    /**
     * Matches entityBuilder.id(2, ...) for "WidgetDescription" in MyObjectBox.
     */
    public final static int __ENTITY_ID = 2;
    public final static String __ENTITY_NAME = "WidgetDescription";

    public final static Class<WidgetDescription> __ENTITY_CLASS = WidgetDescription.class;

    public final static CursorFactory<WidgetDescription> __CURSOR_FACTORY = new WidgetDescriptionCursor.Factory();
    @Internal
    final static WidgetDescriptionIdGetter __ID_GETTER = new WidgetDescriptionIdGetter();

    /**
     * Declared before the Property and RelationInfo fields because each of them is constructed
     * with it, so it must stay above them.
     */
    public final static WidgetDescription_ __INSTANCE = new WidgetDescription_();

    /**
     * Ordinals run 0 to 8 in the order of __ALL_PROPERTIES, and ids 1 to 9 match those in
     * MyObjectBox; after id the properties follow alphabetical order.
     */
    public final static Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");
    public final static Property creationTime = new Property(__INSTANCE, 1, 2, long.class, "creationTime");
    public final static Property descriptionID = new Property(__INSTANCE, 2, 3, int.class, "descriptionID");
    public final static Property editable = new Property(__INSTANCE, 3, 4, boolean.class, "editable");
    public final static Property iconByteArray = new Property(__INSTANCE, 4, 5, byte[].class, "iconByteArray");
    public final static Property iconPath = new Property(__INSTANCE, 5, 6, String.class, "iconPath");
    public final static Property title = new Property(__INSTANCE, 6, 7, String.class, "title");
    public final static Property uniqueID = new Property(__INSTANCE, 7, 8, long.class, "uniqueID");
    public final static Property username = new Property(__INSTANCE, 8, 9, String.class, "username");

    /**
     * Each property's ordinal is its index here, for example iconPath at 5.
     */
    public final static Property[] __ALL_PROPERTIES = new Property[]{
            id,
            creationTime,
            descriptionID,
            editable,
            iconByteArray,
            iconPath,
            title,
            uniqueID,
            username
    };

    public final static Property __ID_PROPERTY = id;

    @Override
    public Class<WidgetDescription> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<WidgetDescription> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<WidgetDescription> getCursorFactory() {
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

    @Internal
    static final class WidgetDescriptionIdGetter implements IdGetter<WidgetDescription> {
        @Override
        public long getId(WidgetDescription object) {
            // Reads the public id field directly; the cursor writes the assigned id back there
            // after put.
            return object.id;
        }
    }

    /**
     * Relation id 1 matches the "features" relation in MyObjectBox; the getter returns the
     * description's own ToMany, so the store sees the same list the app edits.
     */
    public static final RelationInfo<WidgetDescription, WidgetFeature> features = new RelationInfo<>(__INSTANCE, WidgetFeature_.__INSTANCE,
            new ToManyGetter<WidgetDescription>() {
                @Override
                public List<WidgetFeature> getToMany(WidgetDescription entity) {
                    return entity.getFeatures();
                }
            }, 1);

    /**
     * Relation id 2 matches "widgetIds" in MyObjectBox.
     */
    public static final RelationInfo<WidgetDescription, WidgetID> widgetIds = new RelationInfo<>(__INSTANCE, WidgetID_.__INSTANCE,
            new ToManyGetter<WidgetDescription>() {
                @Override
                public List<WidgetID> getToMany(WidgetDescription entity) {
                    return entity.getWidgetIds();
                }
            }, 2);
}
