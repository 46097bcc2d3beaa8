package com.pelvalin.network;

import android.support.annotation.NonNull;

/**
 * This class provides the types for host resolving,
 * used as json field of ServiceInfo object.
 */

public enum  ResolveType {
    MDNS, SRV, ARECORD;

    @NonNull
    public static ResolveType getResolveType(String type) {
        switch (type) {
            case "MDNS":
                return MDNS;
            case "SRV":
                return SRV;
            default:
                return ARECORD;
        }
    }
}
