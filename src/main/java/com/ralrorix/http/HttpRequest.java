package com.ralrorix.http;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET request: the URL and the headers that go with it.
 */
public class HttpRequest {
	private String url;
	private Map<String, String> headers = new HashMap<String, String>();

	public HttpRequest(String url) {
		this.url = url;
	}

	/**
	 * Setting a name again replaces its value; names here match case-sensitively.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getUrl() {
		return url;
	}
}
