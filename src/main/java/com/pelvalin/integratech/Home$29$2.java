/*
 * Handles the result of the SRV lookup for the XMPP server. A found record is relayed to Home's
 * pending resolver callback, and a failure is handled case by case. userAddress holds the jid
 * split at '@', so a jid with two parts allows a retry, and any other shape is treated as invalid.
 */
package com.pelvalin.integratech;

import android.support.annotation.NonNull;

import com.pelvalin.logger.Log;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.network.ResolveType;
import com.pelvalin.network.ServiceInfo;

class Home$29$2 implements DomainResolver.DomainResolverResponse {
    final Home$29 outer;
    final String[] userAddress;
    final String authToken;
    final DomainResolver domainResolver;
    final String serverHost;

    Home$29$2(Home$29 outer, String[] userAddress, String authToken, DomainResolver domainResolver, String serverHost) {
        this.outer = outer;
        this.userAddress = userAddress;
        this.authToken = authToken;
        this.domainResolver = domainResolver;
        this.serverHost = serverHost;
    }

    public void onResponse(@NonNull ServiceInfo serviceInfo, boolean isSrvRecordPresent, ResolveType resolveType) {
        // The relay target may already have been cleared by an earlier result, in which case the
        // answer is only logged.
        if (outer.home.xmppDomainResolverResponse == null) {
            Log.e(outer.home.TAG, "[resolveXMPPSRV - onResponse] Cannot return value. XMPP response callback is null!");
        } else {
            outer.home.xmppDomainResolverResponse.onResponse(serviceInfo, isSrvRecordPresent, resolveType);
        }
    }

    public void onError(Exception e) {
        Log.d(outer.home.TAG, "[resolveXMPPSRV - onError] " + e);
        // During a logout that is finishing the activity, the error is only logged and no fallback
        // starts.
        if (outer.home.isFinishing() && outer.home.logOutButtonPressed) {
            Log.e(outer.home.TAG, "[resolveXMPPSRV] onError: " + e);
        } else {
            if (userAddress.length == 2) {
                // On a reconnect the account is updated with the token instead of resolving again;
                // on a first connect the same host is retried over mDNS with the same pending
                // callback.
                if (outer.reconnecting) {
                    outer.home.XMPPServiceManager.updateAccount(outer.home.getApplicationContext(), authToken, outer.home.setAccountResult);
                } else {
                    domainResolver.resolveXMPPMDNS(serverHost, outer.home.xmppDomainResolverResponse, true);
                }
            } else {
                // A jid without exactly one '@', such as 'user', 'user@' or 'a@b@c', shows an
                // error and forwards an IllegalArgumentException to the pending callback.
                outer.home.layoutManager.showErrorLayout(outer.home, outer.home.getString(R.string.error_invalid_user_jid));
                if (outer.home.xmppDomainResolverResponse == null) {
                    Log.e(outer.home.TAG, "[resolveXMPPSRV - onError] Cannot return value. XMPP response callback is null!");
                } else {
                    outer.home.xmppDomainResolverResponse.onError(new IllegalArgumentException("Invalid user jid"));
                }
            }

        }
    }
}
