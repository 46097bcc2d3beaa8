/*
 * Builds one shared TLS context whose trust manager is a MemorizingTrustManager, along with a
 * hostname verifier wrapped by that same trust manager, and hands both out to network code through
 * getters. The first getInstance call creates the instance from the given context, and later calls
 * ignore their context and return that same instance. The verifier reads the domain set through
 * setDomain at each verification, so the domain can be set after the verifier has been handed out.
 * A separate static check asks Google Play Services to install an up-to-date security provider, or
 * passes an error code to a listener.
 */
package com.pelvalin.security;

import android.content.Context;
import android.net.TrafficStats;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pelvalin.logger.Log;

import de.duenndns.ssl.MemorizingTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

/**
 * TLS security
 * Singleton class
 *
 */
public class SSLContextManager {
    private static final String TAG = SSLContextManager.class.getName();
    private static final String SECURE_SOCKET_PROTOCOL = "TLS";
    private static final int NETWORK_THREAD_TAG = 442;

    /**
     * Initialised once in the constructor for the TLS protocol, with the memorizing trust manager
     * as its only trust manager.
     */
    private final SSLContext sslContext;
    private final MemorizingTrustManager mtm;
    private final HostnameVerifier hostnameVerifier;
    /**
     * Fallback certificate subject accepted by the verifier; while it is null, only the hostname
     * comparisons can succeed.
     */
    private String domain;
    private static SSLContextManager self = null;

    /** Constructor */
    private SSLContextManager(final Context context)
        throws NoSuchAlgorithmException, KeyManagementException {
        Log.d(TAG, "[SSLContextManager] Constructor");

        // Lets the verifier lambda read the domain through getDomain each time it runs, so
        // setDomain takes effect later.
        final SSLContextManager manager = this;

        this.sslContext = SSLContext.getInstance(SECURE_SOCKET_PROTOCOL);
        this.mtm = new MemorizingTrustManager(context);
        this.sslContext.init(null, new X509TrustManager[] { this.mtm }, new SecureRandom());

        // Accept the certificate when its CN matches the hostname or the configured domain
        this.hostnameVerifier =  this.mtm.wrapHostnameVerifier( (hostname,  session) -> {
            // Tags network traffic on the verifying thread with a fixed stats tag for traffic
            // accounting.
            TrafficStats.setThreadStatsTag(NETWORK_THREAD_TAG);

            try {
                // Only the leaf certificate, the first in the peer chain, is examined.
                X509Certificate dd = session.getPeerCertificateChain()[0];
                String subjectDN = dd.getSubjectDN().getName();
                // Example: subject "CN=alpha,O=beta" becomes "alpha,O=beta", whose first
                // comma-separated part is "alpha", so host "alpha" is accepted.
                subjectDN = subjectDN.replace("CN=", "");
                String domainName = subjectDN.split(",")[0];
                if (hostname.equals(domainName) || hostname.equals(subjectDN)) {
                    return true;
                } else if (subjectDN.equals(manager.getDomain())) {
                    return true;
                } else {

                    return false;
                }
            } catch (SSLPeerUnverifiedException e) {
                Log.e(TAG, "SSLContextManager certificate validation exception " + e);
                return false;
            }
        });
    }

    /**
     * Factory method
     *
     * @param context Android context
     */
    public static SSLContextManager getInstance(final Context context)
            throws KeyManagementException, NoSuchAlgorithmException {
        // Only the first call's context is used to build the trust manager.
        if (self == null) {
            self = new SSLContextManager(context);
        }

        return self;
    }

    /**
     * Verify all the availability for all the security components for the application
     *
     * @param context Activity context
     */
    public static void verifyGooglePlayServicesAvailability(
            @NonNull Context context, @Nullable SSLDialogListener resultListener) {
        int availabilityResult = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context);

        // Verify if the Google Play Services is available
        if (availabilityResult != ConnectionResult.SERVICE_MISSING
                && availabilityResult != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                && availabilityResult != ConnectionResult.SERVICE_DISABLED) {
            try {
                Log.d(TAG, "[verifyGooglePlayServicesAvailability] Try to install the 'provider'");
                // Runs synchronously and returns once the platform security provider is up to
                // date.
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException e) {
                // Indicates that Google Play Services is out of date, disabled, etc.
                if (resultListener != null) {
                    // The status code lets the caller show the matching Play Services error
                    // dialog.
                    resultListener.onGetErrorDialog(e.getConnectionStatusCode());
                } else {
                    Log.w(TAG, "[SSLContextManager] Cannot get error dialog");
                }
                Log.e(TAG, "[SSLContextManager] " + e);
            } catch (GooglePlayServicesNotAvailableException e) {
                // Indicates a non-recoverable error; the ProviderInstaller is not able
                // to install an up-to-date Provider.
                Log.e(TAG, "[SSLContextManager] " + e);
            }
        } else {
            if (resultListener != null) {
                // The raw availability code is passed on unchanged for the dialog.
                resultListener.onGetErrorDialog(availabilityResult);
            } else {
                Log.w(TAG, "[SSLContextManager] Cannot get error dialog. The result listener is null.");
            }
        }
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public SSLContext getSSLContext() {
        return this.sslContext;
    }

    public MemorizingTrustManager getTrustManager() {
        return this.mtm;
    }

    public void setDomain(String domain){
        this.domain = domain;
    }

    public String getDomain(){
        return this.domain;
    }

}
