/*
 * Describes the Attributes entity to ObjectBox: its entity and database names, its two properties,
 * which of them is the id, how to read the id from an object, and which cursor factory to use. The
 * same numbers appear in MyObjectBox, where entity id 1 and property ids 1 and 2 are declared for
 * "Attributes", so both places must change together.
 */
package com.pelvalin.widget.storage;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "Attributes".
 * <p/>
 * Can be used for QueryBuilder and for referencing DB names.
 */
public final class Attributes_ implements EntityInfo<Attributes> {

    public final static String __DB_NAME = "Attributes";

    public final static int __ENTITY_ID = 1;
    public final static String __ENTITY_NAME = "Attributes";

    public final static Class<Attributes> __ENTITY_CLASS = Attributes.class;

    public final static CursorFactory<Attributes> __CURSOR_FACTORY = new AttributesCursor.Factory();
    @Internal
    final static AttributesIdGetter __ID_GETTER = new AttributesIdGetter();

    /**
     * Created before the properties, which take it as their entity.
     */
    public final static Attributes_ __INSTANCE = new Attributes_();

    /**
     * After the entity come the ordinal in __ALL_PROPERTIES, the property id, the Java type, the
     * name, the id flag and the database name; key is the only property flagged as id.
     */
    public final static Property key = new Property(__INSTANCE, 0, 1, long.class, "key", true, "key");
    public final static Property value = new Property(__INSTANCE, 1, 2, String.class, "value");

    public final static Property[] __ALL_PROPERTIES = new Property[]{key, value};
    public final static Property __ID_PROPERTY = key;

    @Override
    public Class<Attributes> getEntityClass() {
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
    public IdGetter<Attributes> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Attributes> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public String getDbName() {
        // Returns the same text as __DB_NAME.
        return "Attributes";
    }


    @Internal
    static final class AttributesIdGetter implements IdGetter<Attributes> {
        @Override
        public long getId(Attributes object) {
            // Reads key directly, so AttributesCursor.getId sees whatever key the caller assigned.
            return object.key;
        }
    }

}
