/*
 * Stand-in for ObjectBox 2.8 (io.objectbox), used where the served library has no native library for this machine
 * (Arm). Written from the calls of com.pelvalin.widget; not the library's code.
 */
package io.objectbox.relation;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The targets of one source object: read from the store on first use, written by applyChangesToDb (or by putting the
 * source). New targets are put into their own box first.
 */
public class ToMany<TARGET> extends AbstractList<TARGET> {
    private final Object entity;
    private final RelationInfo<?, TARGET> relationInfo;
    private List<TARGET> targets;
    private boolean changed;

    public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = relationInfo;
    }

    @Override
    public TARGET get(int index) {
        return loaded().get(index);
    }

    @Override
    public int size() {
        return loaded().size();
    }

    @Override
    public void add(int index, TARGET target) {
        loaded().add(index, target);
        changed = true;
    }

    @Override
    public TARGET set(int index, TARGET target) {
        changed = true;
        return loaded().set(index, target);
    }

    @Override
    public TARGET remove(int index) {
        changed = true;
        return loaded().remove(index);
    }

    public void applyChangesToDb() {
        BoxStore store = BoxStore.storeOf(entity);
        if (store == null) {
            throw new IllegalStateException("The object is not attached to a box store; put or attach it first");
        }
        if (!changed) {
            return;
        }
        long sourceId = sourceId();
        if (sourceId == 0) {
            throw new IllegalStateException("The source object has no id yet; put it first");
        }
        Box<TARGET> targetBox = store.boxFor(relationInfo.targetInfo.getEntityClass());
        ArrayList<Long> ids = new ArrayList<>();
        for (TARGET target : loaded()) {
            long id = relationInfo.targetInfo.getIdGetter().getId(target);
            if (id == 0) {
                id = targetBox.put(target);
            }
            ids.add(id);
        }
        changed = false;
        store.setLinks(relationInfo.relationId, sourceId, ids);
    }

    private List<TARGET> loaded() {
        if (targets == null) {
            targets = new ArrayList<>();
            BoxStore store = BoxStore.storeOf(entity);
            long sourceId = sourceId();
            if (store != null && sourceId != 0) {
                targets.addAll(store.readLinks(relationInfo.relationId, sourceId, relationInfo.targetInfo));
            }
        }
        return targets;
    }

    @SuppressWarnings("unchecked")
    private long sourceId() {
        return ((io.objectbox.EntityInfo<Object>) relationInfo.sourceInfo).getIdGetter().getId(entity);
    }
}
