package com.ralrorix.http;

/**
 * Called once per connect, on the thread that ran connect.
 */
public interface ResponseListener {

	/**
	 * code is HttpURLConnection.HTTP_OK for any 2xx answer, -3 when the request could not connect
	 * or read, -4 when it timed out, otherwise the status itself.
	 */
	void onResponse(HttpConnection connection, int code);
}
