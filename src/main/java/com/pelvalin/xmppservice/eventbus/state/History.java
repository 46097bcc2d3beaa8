/*
 * Answers to a History request posted on the event bus. HistorySuccess carries the events found,
 * and HistoryError carries an error type. Both repeat the request's jid, feature and clear-cache
 * flag, so a subscriber can match an answer to what it asked and know whether to replace its
 * cache. The two classes share no parent, so a subscriber of one does not get the other.
 */
package com.pelvalin.xmppservice.eventbus.state;

import com.pelvalin.protocol.history.HistoryIQ;
import com.pelvalin.xmppservice.DeviceErrorType;

import java.util.Date;
import java.util.List;

/**
 * The outcome of a History request, with the request's jid, feature and clear-cache flag.
 */
public class History {

    public static class HistorySuccess {
        private final String jid;
        private final Date timestamp;
        private final String feature;
        private final List<HistoryIQ.Event> eventList;
        /**
         * The request's flag, passed back so the receiver decides between replacing and adding
         * without keeping the request.
         */
        private final boolean clearCache;

        public HistorySuccess(String jid, Date timestamp, String feature, List<HistoryIQ.Event> eventList,
                              boolean clearCache) {
            this.jid = jid;
            this.timestamp = timestamp;
            this.feature = feature;
            this.eventList = eventList;
            this.clearCache = clearCache;
        }

        public String getJid() {
            return jid;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getFeature() {
            return feature;
        }

        public List<HistoryIQ.Event> getEventList() {
            return eventList;
        }

        public boolean isClearCache() {
            return clearCache;
        }
    }

    public static class HistoryError {
        private final String jid;
        private final Date timestamp;
        private final String feature;
        /**
         * A single error type: unlike Device.DeviceError, there is no list of the device's own
         * errors here.
         */
        private final DeviceErrorType error;
        private final boolean clearCache;

        public HistoryError(String jid, Date timestamp, String feature, DeviceErrorType error, boolean clearCache) {
            this.jid = jid;
            this.timestamp = timestamp;
            this.feature = feature;
            this.error = error;
            this.clearCache = clearCache;
        }

        public String getJid() {
            return jid;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getFeature() {
            return feature;
        }

        public DeviceErrorType getError() {
            return error;
        }

        public boolean isClearCache() {
            return clearCache;
        }
    }
}
