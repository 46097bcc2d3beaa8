/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public interface EntityInfo<T> {
    String getEntityName();

    String getDbName();

    Class<T> getEntityClass();

    int getEntityId();

    Property[] getAllProperties();

    Property getIdProperty();

    IdGetter<T> getIdGetter();

    CursorFactory<T> getCursorFactory();
}
