package cz.aldetor.cpsk.lib.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Creates the HTTP client the web-service requests share.
 */
public class HttpClientFactory {
	/**
	 * Timeouts in milliseconds.
	 */
	public static OkHttpClient create(int connectTimeout, int readTimeout) {
		return new OkHttpClient.Builder()
				.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
				.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
				.writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
				.build();
	}
}
