// Stand-in for the workflow host's AEHttpClient (the host is not in this repo): a real Apache HttpClient that,
// like the host's, accepts the self-signed certificates of the servers the steps call.
package com.ixbenex.util;

import java.security.GeneralSecurityException;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class AEHttpClient {
	public static CloseableHttpClient getHttpClient(String uri) {
		try {
			return HttpClients.custom()
					.setSSLContext(SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build())
					.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to set up the HTTP client for " + uri, e);
		}
	}
}
