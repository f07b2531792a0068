/*
 * Serves as both the trust manager and the hostname verifier for a connection. getSocketFactory
 * wires it into a fresh TLS context, and each check delegates to the platform defaults.
 * getSocketFactory must run before any check because it sets platform; until then the checks throw
 * a NullPointerException. untrusted is set by a failed check and never reset.
 */
package com.rsa.securidlib.android.security;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificate and host name of an https server against the platform's trust store.
 * With acceptUntrustedCert a server that fails the check is accepted; without it the connection
 * fails and {@link #isUntrusted()} tells that the certificate was the cause.
 */
public final class ServerCertificateValidator implements X509TrustManager, HostnameVerifier {
	private final boolean acceptUntrustedCert;
	private boolean untrusted;
	private X509TrustManager platform;

	public ServerCertificateValidator(boolean acceptUntrustedCert) {
		this.acceptUntrustedCert = acceptUntrustedCert;
	}

	/**
	 * A socket factory whose connections are checked by this validator.
	 */
	public SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
		if (platform == null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store. If several
			// X509 managers come back, the last one is kept.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					platform = (X509TrustManager) tm;
				}
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// This object is the only trust manager installed, so every server check goes through
		// checkServerTrusted.
		context.init(null, new TrustManager[] { this }, null);
		return context.getSocketFactory();
	}

	public boolean isUntrusted() {
		return untrusted;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			platform.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// When untrusted certificates are accepted, the failure is swallowed and the handshake
			// continues.
			if (!acceptUntrustedCert) {
				untrusted = true;
				throw e;
			}
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		// The platform's default verifier decides, and acceptUntrustedCert skips it entirely.
		if (acceptUntrustedCert || HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
			return true;
		}
		untrusted = true;
		return false;
	}
}
