package com.ralrorix.http;

import java.io.InputStream;
import java.util.Map;

public interface HttpConnection {

	/**
	 * Sends the request and tells the listener of the answer, both on the calling thread.
	 */
	void connect();

	int getResponseCode();

	/**
	 * The response's headers, found by name whatever its case.
	 */
	Map<String, String> getHeaders();

	/**
	 * Null unless the answer was 2xx.
	 */
	InputStream getInputStream();

	HttpRequest getRequest();

	/**
	 * Set only when the code is -3 or -4.
	 */
	Exception getException();

	void setListener(ResponseListener listener);

	void close();
}
