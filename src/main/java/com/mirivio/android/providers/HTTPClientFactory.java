package com.mirivio.android.providers;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the HTTP clients of the XML content API and the social API. A client is shared by
 * several threads, so its connections come from a pool.
 */
public final class HTTPClientFactory {

	private HTTPClientFactory() {
	}

	public static DefaultHttpClient createHttpClient(int connectionTimeoutMillis, int socketTimeoutMillis) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
		HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
		return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
	}
}
