/*
 * Stand-in for MemorizingTrustManager (de.duenndns.ssl), which no registry serves here. Written from the calls of
 * security/SSLContextManager, not from the library's code.
 *
 * How a certificate is accepted: what the platform trusts is trusted. A server certificate that the platform does
 * not trust is accepted for a host the first time that host presents it (trust on first use), and kept, by host
 * name, in a key store of the app's own (files/KeyStore/KeyStore.keystore). From then on that host must present
 * the same certificate: a certificate that changed for a known host is refused.
 */
package de.duenndns.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MemorizingTrustManager implements X509TrustManager {

    private final X509TrustManager platform;
    private final KeyStore keyStore;
    private final File keyStoreFile;

    public MemorizingTrustManager(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                }
            }
            platform = found;
            keyStoreFile = new File(context.getDir("KeyStore", Context.MODE_PRIVATE), "KeyStore.keystore");
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (keyStoreFile.exists()) {
                try (InputStream in = new FileInputStream(keyStoreFile)) {
                    keyStore.load(in, null);
                }
            } else {
                keyStore.load(null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up the trust store", e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    /**
     * Lets a certificate the platform does not trust through the handshake; the hostname verifier that
     * wrapHostnameVerifier returns then decides on it for its host.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No server certificate");
        }
        chain[0].checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }

    /**
     * A host passes when the platform trusts its chain, or when its certificate is the one kept for it (or none is
     * kept yet, and this one is then kept); the given verifier must then accept it too.
     */
    public HostnameVerifier wrapHostnameVerifier(final HostnameVerifier verifier) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    Certificate[] chain = session.getPeerCertificates();
                    if (!isPlatformTrusted(chain) && !isKnownFor(hostname, chain[0])) {
                        return false;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
                return verifier.verify(hostname, session);
            }
        };
    }

    private boolean isPlatformTrusted(Certificate[] chain) {
        X509Certificate[] x509 = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            x509[i] = (X509Certificate) chain[i];
        }
        try {
            platform.checkServerTrusted(x509, x509[0].getPublicKey().getAlgorithm());
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    private synchronized boolean isKnownFor(String hostname, Certificate certificate) {
        try {
            Certificate kept = keyStore.getCertificate(hostname);
            if (kept != null) {
                return kept.equals(certificate);
            }
            keyStore.setCertificateEntry(hostname, certificate);
            try (OutputStream out = new FileOutputStream(keyStoreFile)) {
                keyStore.store(out, new char[0]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
