package com.ralnevan.android.cn.nativelogin.http;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The https socket factory of VolleyManager's http client. The trust store VolleyManager gives is
 * empty, so on its own it would refuse every server; this factory trusts the certificates of the
 * given store plus the certification authorities the platform trusts. Server certificates are
 * still checked: nothing is trusted blindly. The host name check is the one the caller sets.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(withPlatformAuthorities(truststore));
	}

	/**
	 * A new store holding the certificates of the given store (may be null) and the platform's
	 * trusted authorities.
	 */
	private static KeyStore withPlatformAuthorities(KeyStore truststore)
			throws KeyStoreException, NoSuchAlgorithmException {
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		try {
			store.load(null, null);
		} catch (IOException e) {
			throw new KeyStoreException(e);
		} catch (CertificateException e) {
			throw new KeyStoreException(e);
		}

		if (truststore != null) {
			Enumeration<String> aliases = truststore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (truststore.isCertificateEntry(alias)) {
					store.setCertificateEntry("given-" + alias, truststore.getCertificate(alias));
				}
			}
		}

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		int n = 0;
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
					store.setCertificateEntry("platform-" + (n++), ca);
				}
			}
		}
		return store;
	}
}
