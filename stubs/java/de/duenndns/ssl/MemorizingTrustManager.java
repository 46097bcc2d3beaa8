/*
 * Stand-in for MemorizingTrustManager (de.duenndns.ssl), which no registry serves here. Written from the calls of
 * security/SSLContextManager, not from the library's code.
 *
 * How a certificate is accepted: what the platform trusts is trusted. A server certificate that the platform does
 * not trust is accepted for a host the first time that host presents it (trust on first use), and kept, by host
 * name, in a key store of the app's own (files/KeyStore/KeyStore.keystore). From then on that host must present
 * the same certificate: a certificate that changed for a known host is refused.
 *
 * The wrapped hostname verifier gets a session whose legacy certificate chain (getPeerCertificateChain) is made from
 * the peer's certificates, as Android's is; a desktop JVM no longer builds that chain itself.
 */
package de.duenndns.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The library asks the user, in a dialog, whether to accept a certificate it cannot verify, and
 * remembers only what the user accepts; this stub shows nothing and keeps whatever a host presents
 * first.
 */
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
        // The library decides here, throwing when neither the platform, its own key store nor the
        // user accepts the chain; this stub throws only for an empty chain or a leaf certificate
        // outside its validity dates, and leaves the rest to the wrapped verifier.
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
                    // The library also asks the user when the given verifier rejects a host name,
                    // and can remember that answer; here a rejection from the given verifier is
                    // final.
                    if (!isPlatformTrusted(chain) && !isKnownFor(hostname, chain[0])) {
                        return false;
                    }
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                }
                return verifier.verify(hostname, withLegacyChain(session));
            }
        };
    }

    private static SSLSession withLegacyChain(final SSLSession session) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("getPeerCertificateChain".equals(method.getName())) {
                            Certificate[] chain = session.getPeerCertificates();
                            javax.security.cert.X509Certificate[] legacy = new javax.security.cert.X509Certificate[chain.length];
                            for (int i = 0; i < chain.length; i++) {
                                legacy[i] = new LegacyCertificate((X509Certificate) chain[i]);
                            }
                            return legacy;
                        }
                        try {
                            return method.invoke(session, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    /**
     * A certificate in the legacy javax.security.cert form, read from its java.security.cert form.
     */
    private static class LegacyCertificate extends javax.security.cert.X509Certificate {
        private final X509Certificate certificate;

        LegacyCertificate(X509Certificate certificate) {
            this.certificate = certificate;
        }

        @Override
        public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
            try {
                return certificate.getEncoded();
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new javax.security.cert.CertificateEncodingException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key) throws javax.security.cert.CertificateException, NoSuchAlgorithmException,
                InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                certificate.verify(key);
            } catch (CertificateException e) {
                throw new javax.security.cert.CertificateException(e.getMessage());
            }
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws javax.security.cert.CertificateException,
                NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
            try {
                certificate.verify(key, sigProvider);
            } catch (CertificateException e) {
                throw new javax.security.cert.CertificateException(e.getMessage());
            }
        }

        @Override
        public String toString() {
            return certificate.toString();
        }

        @Override
        public PublicKey getPublicKey() {
            return certificate.getPublicKey();
        }

        @Override
        public void checkValidity() throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException,
                javax.security.cert.CertificateNotYetValidException {
            try {
                certificate.checkValidity(date);
            } catch (java.security.cert.CertificateExpiredException e) {
                throw new javax.security.cert.CertificateExpiredException(e.getMessage());
            } catch (java.security.cert.CertificateNotYetValidException e) {
                throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
            }
        }

        @Override
        public int getVersion() {
            return certificate.getVersion() - 1;
        }

        @Override
        public BigInteger getSerialNumber() {
            return certificate.getSerialNumber();
        }

        @Override
        public Principal getIssuerDN() {
            return certificate.getIssuerDN();
        }

        @Override
        public Principal getSubjectDN() {
            return certificate.getSubjectDN();
        }

        @Override
        public Date getNotBefore() {
            return certificate.getNotBefore();
        }

        @Override
        public Date getNotAfter() {
            return certificate.getNotAfter();
        }

        @Override
        public String getSigAlgName() {
            return certificate.getSigAlgName();
        }

        @Override
        public String getSigAlgOID() {
            return certificate.getSigAlgOID();
        }

        @Override
        public byte[] getSigAlgParams() {
            return certificate.getSigAlgParams();
        }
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
