/*
 * Describes where a server can be reached: domain, host, port, scheme, how the host was resolved,
 * and a flag marking the entry as used. Instances are built from another instance, from JSON
 * written by getJSON, from an SRV record or from a JmDNS result. getJSON and the JSON constructor
 * share the KEY_ constants but not the used flag. compareTo gives an order over all six fields.
 */
package com.pelvalin.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jivesoftware.smack.util.dns.SRVRecord;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class contains a service information.
 */
public class ServiceInfo implements Comparable<ServiceInfo>{
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_HOST = "key_host";
    public static final String KEY_RESOLVE_TYPE = "key_resolve_type";
    public static final String KEY_PORT = "key_port";
    public static final String KEY_PROTOCOL = "key_protocol";
    public static final String KEY_USER_JID = "key_user_jid";
    private String domain;
    @Nullable private String host;
    private Integer port;
    private ResolveType type;
    @Nullable
    private Protocol protocol;
    /**
     * Not written by getJSON, so an entry read back from JSON is always unused.
     */
    private boolean used = false;

    /**
     * Unlike the other constructors, this one keeps the used flag of the source.
     */
    public ServiceInfo(ServiceInfo serviceInfo) {
        this(serviceInfo.protocol, serviceInfo.domain, serviceInfo.port, serviceInfo.host,
                serviceInfo.type);
        setUsed(serviceInfo.used);
    }

    /**
     * A missing key throws JSONException. The resolve type must match a constant name exactly, or
     * valueOf throws IllegalArgumentException. A protocol stored as "null" comes back as HTTPS.
     */
    public ServiceInfo(JSONObject json) throws JSONException {
        this(Protocol.getProtocol(json.getString(KEY_PROTOCOL)), json.getString(KEY_DOMAIN),
                json.getInt(KEY_PORT), json.getString(KEY_HOST),
                ResolveType.valueOf(json.getString(KEY_RESOLVE_TYPE)));
        setUsed(false);
    }

    public ServiceInfo(SRVRecord srvRecord) {
        // The record's FQDN serves as both domain and host, and HTTPS is assumed.
        this(Protocol.HTTPS, srvRecord.getFQDN(), srvRecord.getPort(), srvRecord.getFQDN(),
                ResolveType.SRV);
        setUsed(false);
    }

    public ServiceInfo(javax.jmdns.ServiceInfo jmdnsServiceInfo) {
        // The host is the first IPv4 address as a dotted string, or null when there is none.
        this(Protocol.HTTPS, jmdnsServiceInfo.getDomain(), jmdnsServiceInfo.getPort(),
                jmdnsServiceInfo.getInet4Addresses().length > 0
                        ? jmdnsServiceInfo.getInet4Addresses()[0].getHostAddress() : null,
                ResolveType.MDNS);
        setUsed(false);
    }

    public ServiceInfo(@Nullable Protocol protocol, String domain, Integer port, @Nullable String host,
                @Nullable ResolveType type) {
        this.protocol = protocol;
        this.domain = domain;
        this.port = port;
        this.host = host;
        this.type = type;
        used = false;
    }

    /**
     * Fields are compared in this order: host and domain ignoring case, then port, then protocol
     * (HTTP before HTTPS), then unused before used, then type with null first. For example, two
     * entries that differ only in port 443 versus 8443 compare as negative.
     */
    @Override
    public int compareTo(@NonNull ServiceInfo serviceInfo) {
        // A null on either side never compares as equal
        if (host == null || serviceInfo.host == null) {
            return -1;
        }
        int result = host.compareToIgnoreCase(serviceInfo.host);
        if (result != 0) {
            return result;
        }

        if (domain == null || serviceInfo.domain == null) {
            return -1;
        }
        result = domain.compareToIgnoreCase(serviceInfo.domain);
        if (result != 0) {
            return result;
        }

        result = port - serviceInfo.port;
        if (result != 0) {
            return result;
        }

        if (protocol == null || serviceInfo.protocol == null) {
            return -1;
        }
        if (protocol != serviceInfo.protocol) {
            return protocol.compareTo(serviceInfo.protocol);
        }
        if (used != serviceInfo.used) {
            return used ? 1 : -1;
        }
        if (type == serviceInfo.type) {
            return 0;
        }
        if (type == null || serviceInfo.type == null) {
            return type == null ? -1 : 1;
        }
        return type.compareTo(serviceInfo.type);
    }

    public String getDomain() {
        return domain;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    @Nullable
    public Protocol getProtocol() {
        return protocol;
    }

    public ResolveType getType() {
        return this.type;
    }

    public boolean isUsed() {
        return used;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setHost(@Nullable String host) {
        this.host = host;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setProtocol(@Nullable Protocol protocol) { this.protocol = protocol; }

    public void setType(ResolveType type) {
        this.type = type;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    @Override
    public String toString() {
        return "ServiceInfo{" +
                "domain='" + domain + '\'' +
                ", host='" + host + '\'' +
                ", type=" + type +
                ", port=" + port +
                ", protocol='" + protocol + '\'' +
                ", used=" + used +
                '}';
    }

    JSONObject getJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_DOMAIN, domain);
        json.put(KEY_HOST, host);
        json.put(KEY_RESOLVE_TYPE, type.name());
        json.put(KEY_PORT, port);
        // A null protocol is written as the string "null", which the JSON constructor reads back
        // as HTTPS.
        json.put(KEY_PROTOCOL, protocol == null ? "null" : protocol.name());
        return json;
    }
}
