/*
 * Opens an HttpURLConnection for the request's URL, copies the request's headers onto it, waits
 * for the status and hands the outcome to the listener given earlier. Everything in connect runs
 * on the caller's thread and ends by calling the listener, so setListener has to come first. After
 * that, the getters expose the mapped code, the first value of each response header, the body
 * stream for 2xx answers and any caught exception. close releases the stream and then the
 * connection.
 */
package com.ralrorix.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs an HttpRequest as a GET through java.net.HttpURLConnection.
 */
public class HttpClientConnection implements HttpConnection {
	private static final int TIMEOUT = 15 * 1000;

	private HttpRequest request;
	private ResponseListener listener;
	private HttpURLConnection connection;
	private InputStream inputStream;
	/**
	 * Case-insensitive keys let callers find a header such as ETag whatever case the server sent
	 * it in.
	 */
	private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	// -2 until an answer has come
	private int responseCode = -2;
	private Exception exception;

	public HttpClientConnection(Context context, HttpRequest request) {
		this.request = request;
	}

	@Override
	public void connect() {
		try {
			connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			int code = connection.getResponseCode();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				// HttpURLConnection reports the status line under a null key, and this comparator
				// cannot compare null.
				if (field.getKey() != null) {
					headers.put(field.getKey(), field.getValue().get(0));
				}
			}
			// Any 2xx answer, such as 206 for a byte range, is reported as 200, and only then is a
			// body stream opened.
			if (code / 100 == 2) {
				inputStream = connection.getInputStream();
				code = HttpURLConnection.HTTP_OK;
			}
			responseCode = code;
		} catch (SocketTimeoutException e) {
			exception = e;
			responseCode = -4;
		} catch (IOException e) {
			exception = e;
			responseCode = -3;
		}
		listener.onResponse(this, responseCode);
	}

	@Override
	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public HttpRequest getRequest() {
		return request;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void close() {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
