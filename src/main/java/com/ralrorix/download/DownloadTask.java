/*
 * Downloads one URL into a target file by streaming into a sibling ".tmp" file that is renamed on
 * completion; mode 1 resumes from the partial length through a Range header. start queues the task
 * with the DownloadManager, and the connection calls back onResponse. An HTTP 200 moves the task
 * to state 2 and runs writeToFile, which validates resume headers and copies 4096-byte chunks.
 * Errors go through handleError, which restarts with a new connection up to maxRetries times
 * before marking failure. setState reports changes to the manager and the listener, and the copy
 * loop stops when state leaves 2.
 */
package com.ralrorix.download;

import android.content.Context;

import com.ralrorix.http.HttpClientConnection;
import com.ralrorix.http.HttpConnection;
import com.ralrorix.http.HttpRequest;
import com.ralrorix.http.ResponseListener;
import com.ralrorix.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Map;

public class DownloadTask implements ResponseListener {
	private DownloadManager downloadManager;
	
	private File file;
	private String fileName;
	
	private DownloadListener listener;
	
	// 0 idle, 1 waiting, 2 downloading, 3 paused, 4 complete, 5 failed
	private int state;
	/**
	 * Bytes already in the ".tmp" file; in resume mode initRange sets it to the temp file's
	 * length.
	 */
	private int downloadedSize;
	/**
	 * -1 means unknown until getTotalSize parses Content-Range.
	 */
	private int totalSize;
	// 1 resumes from the partial ".tmp" file, anything else downloads from the start
	private int mode;
	private Object tag;
	private Exception lastError;
	private String url;
	private HttpConnection connection;
	
	private BufferedInputStream inputBuffer;
	
	/**
	 * ETag of the server copy that the partial file belongs to; a different ETag discards the
	 * partial file.
	 */
	private String eTag;
	/**
	 * Counts consecutive failures seen by handleError; it returns to 0 once the limit is reached.
	 */
	private int retryCount = 0;
	private int maxRetries = 3;
	
	private String extraInfo;

	/**
	 * Rebuilds a task from a saved DownloadConfig, taking its state, sizes, mode and ETag as
	 * stored.
	 */
	DownloadTask(Context context, DownloadConfig config) {
		HttpRequest request = new HttpRequest(config.url);
		connection = new HttpClientConnection(context, request);
		this.downloadManager = DownloadManager.getInstance();
		this.url = config.url;
		this.file = new File(config.file);
		this.downloadedSize = config.downloadedSize;
		this.totalSize = config.totalSize;
		this.state = config.state;
		this.fileName = config.fileName;
		this.extraInfo = config.extraInfo;
		this.mode = config.mode;
		this.eTag = config.eTag;
	}
	
	public DownloadTask(String url, File file, int mode) {
		this.file = file;
		this.url = url;
		connection = new HttpClientConnection(DownloadManager.getInstance().context, new HttpRequest(url));
		this.totalSize = -1;
		this.state = 0;
		this.mode = mode;
		initRange();
	}
	
	private void writeToFile(InputStream tmpInputStream) {
		Logger.log("android__log","-------------writeFile with mode : " + mode);
		RandomAccessFile raf = null;
		File tmpFile = null;
		HttpConnection connection = this.connection;
		try {
			tmpFile = new File(file.getAbsolutePath() + ".tmp");
			raf = new RandomAccessFile(tmpFile, "rw");
			// Resume needs "Accept-Ranges: bytes", an unchanged ETag, and a range that starts
			// where the partial file ends. Otherwise the RuntimeException sends the task through
			// handleError.
			if (mode == 1) {
				String acceptRanges = connection.getHeaders().get(
						"Accept-Ranges");
				if (!"bytes".equalsIgnoreCase(acceptRanges)) {
					throw new RuntimeException("服务器出错，重新下载!");
				} else {
					if (eTag != null && eTag.length() != 0
							&& !eTag.equals(connection.getHeaders().get(
									"ETag"))) {
						// With the partial file gone, the next restart computes a Range start of
						// 0.
						deleteTempFile();
						eTag = null;
						throw new RuntimeException("服务器中文件eTag发生变化，重新下载!");
					} else {
						String contentRange = connection.getHeaders().get(
								"Content-Range");
						if (contentRange != null) {
							// Skips six characters and takes the first number, so "bytes
							// 1024-4095/4096" yields 1024, which must equal the current partial
							// length.
							int startPos = Integer.valueOf(contentRange
									.substring("bytes=".length()).split(
											"[-/]")[0]);
							if (startPos != raf.length()) {
								throw new RuntimeException("网络返回断点数据不正确");
							} else {
								raf.seek(raf.length());
							}
						}
					}
				}
			} else {
				// A full download truncates any leftover temp data.
				raf.setLength(0);
			}
			// Adopts the response ETag when none was stored or it differs, and lets the manager
			// record the change.
			if (mode == 1
					&& (eTag == null || eTag.length() == 0 || !eTag
							.equals(connection.getHeaders().get(
									"ETag")))) {
				eTag = connection.getHeaders().get("ETag");
				downloadManager.update(this);
			}

			Logger.log("android__log",
					"-----------------downloadsize == " + getDownloadedSize());
			Logger.log("android__log",
					"-----------------totalsize == " + getTotalSize());
			Logger.log("android__log", "url------------ "
					+ connection.getRequest().getUrl());
			Logger.log("android__log", "----------------mode == " + mode);
			byte[] b = new byte[4096];
			int n = 0;
			// Leaving state 2 stops the loop; the .tmp file is renamed and state 4 is set only when
			// the stream reached end of input.
			while (state == 2 && (n = tmpInputStream.read(b)) != -1) {
				raf.write(b, 0, n);
				downloadedSize += n;
				if (listener != null) {
					listener.onProgress(this, n);
				}
			}
			if (n == -1) {
				tmpFile.renameTo(file);
				setState(4);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleError(e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closes the connection on completion, pause or error, which is why restart builds a
			// new one.
			connection.close();
		}
	}
	
	private void handleError(Exception e) {
		Logger.log("android__log", "trytorecoverdownload");
		// With maxRetries 3, failures seen at counts 0, 1 and 2 restart the task, and the fourth
		// consecutive failure stores the error and sets state 5.
		if (retryCount++ < maxRetries)
			restart();
		else {
			retryCount = 0;
			lastError = e;
			setState(5);
		}
	}
	
	private void initRange() {
		connection.setListener(this);
		// Resume asks for bytes from the temp length; for example, a 1024-byte partial file sends
		// "bytes=1024-".
		if (mode == 1) {
			long tmpLength = getTempFileLength();
			this.downloadedSize = (int) tmpLength;
			String range = "bytes=" + tmpLength + "-";
			connection.getRequest().setHeader("Range", range);
		} else {
			this.downloadedSize = 0;
			connection.getRequest().setHeader("Range", "bytes=0-");
		}
		downloadManager = DownloadManager.getInstance();
	}
	
	/**
	 * Needs a fresh connection because writeToFile closes the old one. initRange re-reads the temp
	 * length, so progress carries over into the retry.
	 */
	private void restart() {
		connection = new HttpClientConnection(DownloadManager.getInstance().context, new HttpRequest(url));
		initRange();
		lastError = null;
		setState(1);
		downloadManager.enqueue(this);
	}
	
	private void deleteTempFile() {
		File temp = new File(file.getAbsoluteFile() + ".tmp");
		if (temp.exists() && temp.isFile()) {
			temp.delete();
		}
	}

	public String getETag() {
		return eTag;
	}
	
	void setState(int state) {
		Logger.log("android__log", "DownloadTask.java setState() "+state);
		// Repeated states are ignored. For 4 or 5, if the manager allows it, reset runs
		// setState(0) first, so the listener hears 0 before the final 4 or 5 and getState already
		// returns 0.
		if (state != this.state) {
			this.state = state;
			if ((state == 4 && downloadManager.canComplete())
					|| (state == 5 && downloadManager
							.canFail())) {
				reset();
			}else{
				downloadManager.update(this);
			}
			if (listener != null)
				listener.onStateChanged(this, state);
		}
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onResponse(HttpConnection connection, int code) {
		switch (state) {
		case 1:
		case 2: {
			// Only HTTP 200 starts streaming. -3 and -4 go to handleError with the connection's
			// exception, and -2 is ignored. Any other code closes the connection without changing
			// state.
			switch (code) {
			case -4:
			case -3:
				handleError(connection.getException());
				break;
			case HttpURLConnection.HTTP_OK: { // 马上开始下载
				setState(2);
				InputStream in = connection.getInputStream();
				inputBuffer = new BufferedInputStream(in, 4096);
				totalSize = -1; // 先清空，重新填入
				totalSize = getTotalSize();
				writeToFile(inputBuffer);
				break;
			}
			case -2: // 不作响应，等待响应
				break;
			default: {
				connection.close();
				break;
			}
			}
			break;
		}
		}
	}
	
	public void setTag(Object tag) {
		Logger.log("android__log","setTag : " + tag);
		this.tag = tag;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public HttpConnection getConnection() {
		return connection;
	}

	public File getFile() {
		return file;
	}

	public void start() {
		// An existing final file completes the task without a request.
		if (fileExists()) {
			setState(4);
		} else {
			switch (state) {
			case 0:
				// heldTask is dereferenced only when contains reports an equal task. A held task
				// blocks queuing unless it has completed or failed.
				DownloadTask heldTask = downloadManager.findTask(this);
				if (!downloadManager.contains(this)
						|| (heldTask.state == 4 || heldTask.state == 5)) {
					if (file != null) {
						// Only resume mode keeps the count set by initRange.
						if (mode != 1)
							downloadedSize = 0;
						setState(1);
						downloadManager.queue(this);
					}
				}
				break;
			}
		}
	}

	public void resume() { // 重新开始
		Logger.log("android__log","-------------task resume ++++++++" + state);
		// Only paused (3) or failed (5) tasks restart.
		switch (state) {
		case 3:
		case 5:
			restart();
			break;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DownloadTask) {
			DownloadTask task = (DownloadTask) obj;
			boolean b = false;
			String u = getUrl();
			// Identity is URL plus target file; a task with a null URL or file equals no task, not
			// even itself.
			if (u != null && file != null) {
				b = u.equals(task.getUrl()) && file.equals(task.getFile());
			}
			return b;
		} else
			return false;
	}

	public void reset() {
		setState(0);
		downloadManager.remove(this);
	}
	
	public int getState() {
		return state;
	}

	public int getTotalSize() {
		if (connection == null)
			return totalSize;
		// Parses the number after the last "/", so "bytes 0-99/5000" gives 5000; without that
		// header the total stays -1.
		if (totalSize == -1 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Map<String, String> headers = connection.getHeaders();
			if (headers != null) {
				String range = headers.get("Content-Range");
				if (range != null)
					totalSize = Integer.valueOf(range.substring(range
							.lastIndexOf("/") + 1).trim());
			}
		}
		return totalSize;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public String getFileName() {
		// Read from a "filename" response header only after a 200 response, then cached.
		if (fileName == null
				&& connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			Map<String, String> headers = connection.getHeaders();
			if (headers != null)
				fileName = headers.get("filename");
		}
		return fileName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public int getMode() {
		return mode;
	}

	public String getUrl() {
		return url;
	}

	public Object getTag() {
		Logger.log("android__log","getTag : " + tag);
		return tag;
	}

	public long getTempFileLength() {
		File file = new File(this.file.getAbsoluteFile() + ".tmp");
		// A missing temp file or a directory counts as 0 bytes.
		if (!file.exists())
			return 0;
		if (!file.isFile())
			return 0;
		else
			return file.length();
	}
	
	public boolean fileExists() {
		return file != null && file.exists();
	}

	@Override
	public String toString() {
		return "[" + getUrl() + " " + file + " " + state + " " + downloadedSize + " " + totalSize + "]";
	}
}
