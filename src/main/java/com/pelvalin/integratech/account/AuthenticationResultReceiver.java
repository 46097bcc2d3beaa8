package com.pelvalin.integratech.account;

import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.network.Protocol;
import com.pelvalin.network.ResolveType;

/**
 * Interface providing callback on Authentication.
 */
public interface AuthenticationResultReceiver extends RESTClient.RestErrorInterface {
    /**
     * Callback called on Success of some operations.
     * @param operation int the operation that succeeded
     * @param result String the result of the operation
     * @param port Integer port for the selected protocol
     * @param protocol {@link Protocol} protocol of the requested service.
     * @param authToken authToken obtained for the requested operation
     * @param expiresIn long expiration of the auth token
     * @param serviceType {@link ResolveType} the service type of the requested service
     */
    void onSuccess(int operation, String result, Integer port, Protocol protocol,
                   String authToken, long expiresIn, ResolveType serviceType);
}
