package com.ralrorix.download;

/**
 * A task's saved record, from which DownloadManager rebuilds the task after the app restarts.
 */
public class DownloadConfig {
	public String url;
	public String file;
	/**
	 * Sizes are byte counts held as int.
	 */
	public int downloadedSize;
	public int totalSize;
	public int state;
	public String fileName;
	/**
	 * fileName, extraInfo and eTag may be null; a null is left out of the saved record and read
	 * back as null.
	 */
	public String extraInfo;
	public int mode;
	public String eTag;
}
