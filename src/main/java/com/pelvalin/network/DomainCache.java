package com.pelvalin.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelvalin.logger.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory map of resolved services, mirrored in the "DomainCache" SharedPreferences file as JSON
 * strings. Both use the same key, which is type, service type and domain joined with no separator.
 */
public class DomainCache {
    private static final String PREFERENCE_DOMAIN_NAME = "DomainCache";
    private static final String TAG = DomainCache.class.getName();
    private static DomainCache self;
    private final HashMap<String, ServiceInfo> serviceCache = new HashMap<>();
    private final SharedPreferences sharedPref;

    /**
     * Create domain cache, loading the persisted entries
     */
    private DomainCache(@NonNull Context context) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Context cannot be null!");

        this.sharedPref = context.getSharedPreferences(PREFERENCE_DOMAIN_NAME, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();

        for (String key : allEntries.keySet()) {
            try {
                // Values are expected to be the JSON strings written by add. An entry that fails
                // to parse is logged and left out of the map, but it stays in the preferences.
                serviceCache.put(key, new ServiceInfo(new JSONObject((String) allEntries.get(key))));
            } catch (JSONException e) {
                Log.e(TAG, "DomainCache exception: " + e);
            }
        }
    }

    /**
     * Lazily created singleton. The context only matters on the first call; later arguments are
     * ignored.
     */
    public synchronized static DomainCache getInstance(Context context) throws IllegalArgumentException {
        if (self == null) {
            self = new DomainCache(context);
        }
        return self;
    }

    /**
     * Add {@link ServiceInfo} to cache
     *
     * @param type        - resolve type
     * @param serviceType - SRV service type or MDNS service name
     * @param serviceInfo - service the element to be cached
     */
    public void add(@NonNull String type, @NonNull String serviceType, @NonNull ServiceInfo serviceInfo) throws JSONException {
        if (serviceInfo == null || TextUtils.isEmpty(serviceInfo.getDomain()))
            return;
        // For example, "SRV" + "_https._tcp." + "example.com" gives "SRV_https._tcp.example.com".
        String key = type + serviceType + serviceInfo.getDomain();
        // A newly stored entry starts unused, so the next get returns it.
        serviceInfo.setUsed(false);
        serviceCache.put(key, serviceInfo);
        sharedPref.edit().putString(key, serviceInfo.getJSON().toString()).apply();
    }

    @Nullable
    public ServiceInfo get(@NonNull String type, @NonNull String serviceType, @NonNull String domain) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(serviceType) || TextUtils.isEmpty(domain))
            return null;
        ServiceInfo serviceInfo = serviceCache.get(type + serviceType + domain);
        // Each entry is handed out once. Until resetUsedStates runs, a second get for the same key
        // returns null.
        if (serviceInfo == null || serviceInfo.isUsed()) return null;
        serviceInfo.setUsed(true);

        return serviceInfo;
    }

    /**
     * Remove service with provided domain from cache
     *
     * @param domain - domain that will be removed from cache
     */
    public void invalidate(@NonNull String domain) {
        Log.d(TAG, "[invalidate] domain: " + domain);
        Iterator<Map.Entry<String, ServiceInfo>> iterator = serviceCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ServiceInfo> entry = iterator.next();
            // This is a substring match, so every key that contains the domain anywhere is
            // removed, in memory and in preferences.
            if (entry.getKey().contains(domain)) {
                iterator.remove();
                sharedPref.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * Remove service info from cache
     *
     * @param type        - resolve type
     * @param serviceType - SRV service type or MDNS service name
     * @param domain      - service domain
     */
    public void remove(@NonNull String type, @NonNull String serviceType, @NonNull String domain) {
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(serviceType) || TextUtils.isEmpty(domain))
            return;
        // The lookup reads the map directly, so an entry already handed out by get is removed as
        // well.
        ServiceInfo serviceInfo = serviceCache.get(type + serviceType + domain);
        String key = type + serviceType + domain;
        if (serviceInfo == null) return;
        serviceCache.remove(key);
        sharedPref.edit().remove(key).apply();
    }

    /**
     * Makes every entry returnable by get again. Only the in-memory flags change; the persisted
     * JSON is untouched.
     */
    public void resetUsedStates() {
        for (ServiceInfo serviceInfo : serviceCache.values()) {
            serviceInfo.setUsed(false);
        }
    }
}
