package com.pelvalin.xmppservice.eventbus.event;

import com.pelvalin.protocol.history.HistoryIQ;

import java.util.Date;

/**
 * Asks for the history of a device feature: from the event with the given id or between two dates, skipping
 * offset events, at most count, in order, matching criteria.
 */
public class History {
    private final String jid;
    private final String id;
    private final String feature;
    private final Date begin;
    private final Date end;
    private final Integer offset;
    private final Integer count;
    private final HistoryIQ.Order order;
    private final String criteria;
    private final Integer total;
    private final boolean clearCache;

    public History(String jid, String id, String feature, Date begin, int offset, int count, String criteria) {
        this(jid, id, feature, begin, null, offset, count, null, criteria, null, false);
    }

    public History(String jid, String id, String feature, Date begin, Date end, int offset, int count,
                   HistoryIQ.Order order, String criteria, Integer total, boolean clearCache) {
        this.jid = jid;
        this.id = id;
        this.feature = feature;
        this.begin = begin;
        this.end = end;
        this.offset = offset;
        this.count = count;
        this.order = order;
        this.criteria = criteria;
        this.total = total;
        this.clearCache = clearCache;
    }

    public String getJid() {
        return jid;
    }

    public String getId() {
        return id;
    }

    public String getFeature() {
        return feature;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getCount() {
        return count;
    }

    public HistoryIQ.Order getOrder() {
        return order;
    }

    public String getCriteria() {
        return criteria;
    }

    public Integer getTotal() {
        return total;
    }

    /**
     * Whether the receiver replaces what it has cached with the result.
     */
    public boolean isClearCache() {
        return clearCache;
    }
}
