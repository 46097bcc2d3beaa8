/*
 * Receives the XMPP configuration from the REST client and starts resolving the XMPP server for
 * the logged-in account. It stores the jid, registers Home$29$1 as Home's pending resolver
 * callback and resets the shared DomainResolver. It resolves over mDNS when the account's saved
 * resolve type says so, and otherwise over SRV, with Home$29$2 handling the SRV result. On a REST
 * error it either starts an incremental reconnect or maps the code to a message and logs out.
 */
package com.pelvalin.integratech;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.pelvalin.integratech.rest.RESTClient;
import com.pelvalin.logger.Log;
import com.pelvalin.network.DomainResolver;
import com.pelvalin.network.ResolveType;
import com.pelvalin.xmpp.smack.SmackService;

class Home$29 implements RESTClient.XMPPConfigurationReceiver {
    final Home home;
    final boolean reconnecting;

    Home$29(Home home, boolean reconnecting) {
        this.home = home;
        this.reconnecting = reconnecting;
    }

    public void onXMPPConfig(String userJID, String authToken, String host, int port, String boshService) {
        Log.d(home.TAG, "[startXMPPService] onXMPPConfig host: " + host + " jid: " + userJID + " port: " + port);
        // Without an account nothing is stored or resolved.
        if (home.account == null) {
        } else {
            home.am.setUserData(home.account, "key_user_jid", userJID);
            home.xmppDomainResolverResponse = new Home$29$1(this, userJID, authToken, boshService);
            DomainResolver domainResolver = DomainResolver.getInstance(home.getApplicationContext());
            // The resolver is a shared instance, so its XMPP state and pending callbacks are reset
            // before this request registers new ones.
            domainResolver.resetXMPP();
            WifiManager wifiManager = (WifiManager) home.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                domainResolver.setWifiManager(wifiManager);
            } else {
                Log.w(home.TAG, "[onXMPPConfig] The wifi manager is null");
            }

            domainResolver.removeCallbacks();
            ResolveType type = null;

            try {
                // A missing or unknown saved value makes valueOf throw; the exception is logged
                // and type stays null, which selects the SRV path.
                type = ResolveType.valueOf(home.am.getUserData(home.account, "key_resolve_type"));
                Log.d(home.TAG, "[onXMPPConfig] resolve type: " + type);
            } catch (Exception e) {
                Log.w(home.TAG, "[onXMPPConfig] Cannot set the resolve type. Exception:  " + e);
            }

            if (ResolveType.MDNS == type) {
                domainResolver.resolveXMPPMDNS(host, home.xmppDomainResolverResponse, true);
            } else {
                // The SRV lookup runs while login data is also saved straight away, using the
                // configured host, or the user-defined host when one is set, and the jid's domain
                // part.
                String[] tokens = userJID.split("@");
                domainResolver.resolveXMPPSRV(host, new Home$29$2(this, tokens, authToken, domainResolver, host), true);
                Log.i(home.TAG, "[onXMPPConfig] Try to login without srv or mDNS.");
                if (home.userDefinedHost != null) {
                    host = home.userDefinedHost;
                }

                // A jid without a domain part is reported by the SRV resolver callback
                if (tokens.length > 1) {
                    home.saveXMPPLoginData(host, userJID, authToken, port, tokens[1], boshService, home.setAccountResult);
                }
            }

        }
    }

    public void onError(int code, String message) {
        // The reconnect flag is cleared before the error is handled.
        home.isReconnecting = false;
        Log.e(home.TAG, "[startXMPPService] [getXMPPConfiguration - onError] service state = " + home.serviceState + ", code: " + code + ", message: " + message);
        // stay_connected defaults to true, so unless the user pressed log out, a failure starts an
        // incremental reconnect instead of a logout.
        if (!home.logOutButtonPressed && home.prefs.getBoolean("stay_connected", true)) {
            if (home.reconnectManager != null) {
                home.reconnectManager.startIncrementalReconnect();
            }

        } else {
            Bundle bundle = new Bundle();
            // Codes 0, 400, 401 and 403 map to fixed messages and lead to a logout; any other code
            // shows an error layout and returns without logging out.
            switch (code) {
                case 0:
                    bundle.putString("error_message", home.getString(R.string.error_timeout_exception));
                    break;
                case 400:
                    bundle.putString("error_message", home.getString(R.string.error_auth_bad_request));
                    break;
                case 401:
                    bundle.putString("error_message", home.getString(R.string.error_http_unauthorized));
                    break;
                case 403:
                    bundle.putString("error_message", home.getString(R.string.warning_session_expired));
                    break;
                default:
                    // With no service state yet, or while the service waits to retry, a
                    // waiting-for-network error is shown and the map view is destroyed.
                    if (home.serviceState == null || home.serviceState == SmackService.State.WAITING_FOR_RETRY) {
                        home.layoutManager.showErrorLayout(home, home.getString(R.string.status_waiting_network), home.getString(R.string.status_not_running));
                        if (home.mapView != null) {
                            home.mapView.destroy(home);
                        }

                        return;
                    }

                    // Example: code 500 shows the retrieve-XMPP error text followed by a line with
                    // the error-code label, ' = ' and 500.
                    String errorMessage = home.getString(R.string.error_retrieve_xmpp) + "\n" + home.getString(R.string.error_code) + " = " + code;
                    Log.e(home.TAG, errorMessage);
                    home.layoutManager.showErrorLayout(home, errorMessage);
                    bundle.putString("error_message", errorMessage);
                    return;
            }

            // Logout runs on the UI thread with the chosen error message in the bundle.
            home.runOnUiThread(() -> {
                home.logout(bundle);
            });
        }
    }
}
