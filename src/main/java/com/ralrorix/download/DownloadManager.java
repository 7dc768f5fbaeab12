package com.ralrorix.download;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the queued tasks, runs their connections one at a time on a worker thread and keeps each
 * task's record in the "downloads" preferences until the task is removed.
 */
public class DownloadManager {
	/**
	 * Created lazily by getInstance, which is synchronized so two threads never build two
	 * managers.
	 */
	private static DownloadManager instance;

	Context context;
	private Vector<DownloadTask> tasks = new Vector<DownloadTask>();
	/**
	 * A single thread, so queued connections run one at a time in the order given.
	 */
	private ExecutorService worker = Executors.newSingleThreadExecutor();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Set once by the library's caller; the saved records come back as the manager's tasks.
	 */
	public void setContext(Context context) {
		this.context = context;
		tasks.clear();
		for (Object record : records().getAll().values()) {
			try {
				tasks.add(new DownloadTask(context, read((String) record)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up by equals and returns the manager's own instance, not the argument, or null when
	 * none matches.
	 */
	public DownloadTask findTask(DownloadTask task) {
		int i = tasks.indexOf(task);
		return i < 0 ? null : tasks.get(i);
	}

	public boolean contains(DownloadTask task) {
		return tasks.contains(task);
	}

	/**
	 * Takes a new task, in place of an equal one that finished or failed, and starts it.
	 */
	public void queue(DownloadTask task) {
		// Removing first drops an equal older task and puts this one at the end of the list.
		tasks.remove(task);
		tasks.add(task);
		enqueue(task);
	}

	public void enqueue(DownloadTask task) {
		// The task's connection is taken now, when queued, not when the worker reaches it.
		worker.execute(task.getConnection()::connect);
	}

	public void remove(DownloadTask task) {
		tasks.remove(task);
		// commit writes synchronously, so the record is gone before this returns.
		records().edit().remove(key(task)).commit();
	}

	public void update(DownloadTask task) {
		try {
			JSONObject record = new JSONObject()
					.put("url", task.getUrl())
					.put("file", task.getFile().getPath())
					.put("downloadedSize", task.getDownloadedSize())
					.put("totalSize", task.getTotalSize())
					.put("state", task.getState())
					.put("fileName", task.getFileName())
					.put("extraInfo", task.getExtraInfo())
					.put("mode", task.getMode())
					.put("eTag", task.getETag());
			records().edit().putString(key(task), record.toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean canComplete() {
		return true;
	}

	public boolean canFail() {
		return false;
	}

	private SharedPreferences records() {
		return context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
	}

	/**
	 * One record per URL and file path pair: a task for the same URL saved to another path gets
	 * its own key.
	 */
	private static String key(DownloadTask task) {
		return task.getUrl() + " " + task.getFile().getPath();
	}

	/**
	 * The url, file, sizes, state and mode fields must be present, or a JSONException is thrown.
	 */
	private static DownloadConfig read(String record) throws JSONException {
		JSONObject json = new JSONObject(record);
		DownloadConfig config = new DownloadConfig();
		config.url = json.getString("url");
		config.file = json.getString("file");
		config.downloadedSize = json.getInt("downloadedSize");
		config.totalSize = json.getInt("totalSize");
		config.state = json.getInt("state");
		config.fileName = json.optString("fileName", null);
		config.extraInfo = json.optString("extraInfo", null);
		config.mode = json.getInt("mode");
		config.eTag = json.optString("eTag", null);
		return config;
	}
}
