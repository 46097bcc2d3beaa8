/*
 * Holds the process-wide set of notifications that NotificationAdapter displays, in insertion
 * order, with lookups by position and index. The set is a CopyOnWriteArraySet, so each iteration
 * walks a snapshot and reads need no lock. addAll merges by id: known ids are updated in place,
 * only unknown ones are appended, and it returns how many were appended.
 */
package com.pelvalin.integratech.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvalin.integratech.data.NotificationData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Manage all Notification instances to be linked to {@link NotificationFragment}
 */
public class NotificationInstanceManager {
    /**
     * Created lazily by getInstance.
     */
    private static NotificationInstanceManager self = null;

    @NonNull
    private final CopyOnWriteArraySet<NotificationData> notificationDataSet = new CopyOnWriteArraySet<>();

    /**
     * Returns the live set, not a copy, so changes made through it are seen by every user of the
     * manager.
     */
    @NonNull
    public CopyOnWriteArraySet<NotificationData> getNotificationDataSet() {
        return notificationDataSet;
    }

    private NotificationInstanceManager() {
    }

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationInstanceManager getInstance() {
        if (self == null) {
            self = new NotificationInstanceManager();
        }
        return self;
    }

    /**
     * Adds the notification to {@link NotificationInstanceManager#notificationDataSet}
     *
     * @param notifications A Collection of Notification data
     */
    public int addAll(Collection<NotificationData> notifications) {
        int numberOfElements = 0;
        List<NotificationData> repeatedElements = new ArrayList<>();

        // Locks the set so that two concurrent merges cannot both treat the same id as new. clear,
        // remove and direct access to the set do not take this lock.
        synchronized (notificationDataSet) {

            for (NotificationData incomingNotification : notifications) {
                boolean alreadyAdded = false;

                for (NotificationData myNotification : notificationDataSet) {
                    // Ids are compared with ==, and every stored item with this id is updated, not
                    // just the first one.
                    if (myNotification.getId() == incomingNotification.getId()) {
                        alreadyAdded = true;
                        // Which copy method runs depends only on whether the stored item's token
                        // is null or empty.
                        if(TextUtils.isEmpty(myNotification.getToken())) {
                            myNotification.copy(incomingNotification);
                        } else {
                            myNotification.copyWithoutToken(incomingNotification);
                        }
                    }
                }

                if (!alreadyAdded) {
                    // Collects incoming items with no matching id; they are appended together
                    // after the scan. For example, with stored ids 5 and 7 and incoming ids 7 and
                    // 9, item 7 is updated, 9 is appended, and the method returns 1.
                    repeatedElements.add(incomingNotification);
                }
            }

            if (repeatedElements.size() > 0) {
                numberOfElements = repeatedElements.size();
                notificationDataSet.addAll(repeatedElements);
            }
        }
        return numberOfElements;
    }

    public void clear() {
        notificationDataSet.clear();
    }

    @Nullable
    public NotificationData get(int position) {
        // A position at or past the end gives null. The array copy keeps insertion order, so each
        // call copies the whole set.
        if (size() <= position) {
            return null;
        }
        return notificationDataSet.toArray(new NotificationData[size()])[position];
    }

    /**
     * Walks the set comparing with equals, and returns -1 when nothing matches.
     */
    public int indexOf(@NonNull NotificationData data) {
        int index = 0;
        for (NotificationData item : notificationDataSet) {
            if (item.equals(data)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same walk as above, but matching on the JID string.
     */
    public int indexOf(@NonNull String jid) {
        int index = 0;
        for (NotificationData item : notificationDataSet) {
            if (item.getJid().equals(jid)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public boolean remove(NotificationData data) {
        // Returns true only if an equal item was present.
        return notificationDataSet.remove(data);
    }

    public int size() {
        return notificationDataSet.size();
    }
}
