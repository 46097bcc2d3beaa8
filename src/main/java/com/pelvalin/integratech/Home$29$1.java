/*
 * Receives the resolved XMPP server address for a user jid and token, and saves it as login data
 * unless the XMPP service is already connected. Each result clears Home's reference to this
 * pending callback, so results relayed to it later find no callback.
 */
package com.pelvalin.integratech;

import android.support.annotation.NonNull;

import com.pelvalin.logger.Log;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.network.ResolveType;
import com.pelvalin.network.ServiceInfo;
import com.pelvalin.xmpp.smack.SmackService;
import com.pelvalin.xmppservice.StatusCodes;

import java.util.concurrent.TimeoutException;

class Home$29$1 implements DomainResolver.DomainResolverResponse {
    final Home$29 outer;
    final String userJid;
    final String authToken;
    final String boshService;

    Home$29$1(Home$29 outer, String userJid, String authToken, String boshService) {
        this.outer = outer;
        this.userJid = userJid;
        this.authToken = authToken;
        this.boshService = boshService;
    }

    public void onResponse(@NonNull ServiceInfo serviceInfo, boolean isSrvRecordPresent, ResolveType resolveType) {
        Log.d(outer.home.TAG, "[xmppDomainResolverResponse - onResponse]");
        outer.home.xmppDomainResolverResponse = null;
        // Host, port and domain come from the resolver, while the jid, token and BOSH service come
        // from the configuration that created this callback.
        if (outer.home.serviceState != SmackService.State.CONNECTED) {
            outer.home.saveXMPPLoginData(serviceInfo.getHost(), userJid, authToken, serviceInfo.getPort(), serviceInfo.getDomain(), boshService, outer.home.setAccountResult);
        }

    }

    public void onError(Exception e) {
        outer.home.xmppDomainResolverResponse = null;
        // Errors are ignored while the service is connected or connecting; otherwise they are
        // logged, and only a timeout is reported to the account result, as ERROR_TIMEOUT.
        if (outer.home.serviceState != SmackService.State.CONNECTED && outer.home.serviceState != SmackService.State.CONNECTING) {
            Log.e(outer.home.TAG, "[xmppDomainResolverResponse - onError] " + e);
            if (e instanceof TimeoutException) {
                outer.home.setAccountResult.onError(e, StatusCodes.ERROR_TIMEOUT);
            }

        }
    }
}
