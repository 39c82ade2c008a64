/*
 * Creates a Jersey client configuration whose HTTPS connections use a TLS context built with a
 * trust manager that returns without checking any certificate chain, and a host name verifier
 * lambda that returns true for every host.
 */
package com.ixbenex.ps.workflow.steps.solarwinds.utils;

import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the Jersey client configuration for the SolarWinds Information Service, whose
 * certificate is usually self-signed: the server's certificate and host name are trusted as given.
 */
public class Trustcertificates {

	public static ClientConfig configClientObj() throws GeneralSecurityException {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers give the context no client certificate to present; the one-element
		// array supplies its only trust manager.
		sslContext.init(null, trustAll, new java.security.SecureRandom());
		ClientConfig clientConfig = new DefaultClientConfig();
		// Jersey's URLConnection client handler reads its HTTPS settings from this property key.
		clientConfig.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
				new HTTPSProperties((hostname, session) -> true, sslContext));
		return clientConfig;
	}
}
