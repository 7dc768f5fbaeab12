package com.ralrorix.download;

/**
 * Calls can come from the download worker thread, so a listener must not assume the main thread.
 */
public interface DownloadListener {

	/**
	 * bytes is what was written since the last call.
	 */
	void onProgress(DownloadTask task, int bytes);

	void onStateChanged(DownloadTask task, int state);
}
