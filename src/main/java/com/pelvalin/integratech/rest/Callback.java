/*
 * Adapts the OkHttp callback so that subclasses implement onFailed instead: failures whose
 * exception message is exactly "Canceled" are dropped, and all other failures are passed on.
 */
package com.pelvalin.integratech.rest;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;

public abstract class Callback implements okhttp3.Callback {

    public abstract void onFailed(@NonNull Call call, @NonNull IOException e);

    @Override
    public final void onFailure(@NonNull Call call, @NonNull IOException e) {

        // Canceled calls do not result in onFailed being called.
        if (!"Canceled".equals(e.getMessage())) {
            onFailed(call, e);
        }
    }
}
