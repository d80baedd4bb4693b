package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over http into one folder. Each task is named by a token; the transfer runs on a
 * worker thread and reports to the listener.
 */
public class DownloadManagerPro {
	private final Map<Integer, Task> tasks = new HashMap<Integer, Task>();
	private int lastToken = 0;
	private String folder;
	private DownloadManagerListener listener;
	private ExecutorService workers;

	private static class Task {
		final String url;
		final File file;
		final boolean overwrite;

		Task(String url, File file, boolean overwrite) {
			this.url = url;
			this.file = file;
			this.overwrite = overwrite;
		}
	}

	/**
	 * Files go to the folder given to init, so the context is not kept.
	 */
	public DownloadManagerPro(Context context) {
	}

	/**
	 * Makes the folder when it is missing; at most maxDownloads transfers run at once.
	 */
	public void init(String folder, int maxDownloads, DownloadManagerListener listener) {
		this.folder = folder;
		this.listener = listener;
		new File(folder).mkdirs();
		workers = Executors.newFixedThreadPool(maxDownloads);
	}

	/**
	 * The file is the folder + saveName + the extension of the url's file name. Priority is taken
	 * and has no effect: every task starts when startDownload is called.
	 */
	public synchronized int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		// The dot must come after the first character, so "rom" and ".nes" both give no extension
		// and the file is just saveName.
		String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
		// Tokens start at 1 and only rise, so a token is never handed out twice.
		tasks.put(++lastToken, new Task(url, new File(folder, saveName + extension), overwrite));
		return lastToken;
	}

	/**
	 * Connects on the calling thread and throws when the url can't be reached or doesn't answer
	 * 200; the body is then copied on a worker thread.
	 */
	public void startDownload(final int token) throws IOException {
		// A task is started once, so it leaves the list here.
		final Task task;
		synchronized (this) {
			task = tasks.remove(token);
		}
		// A kept file is reported as completed on the calling thread, with no request and no
		// OnDownloadStarted.
		if (!task.overwrite && task.file.exists()) {
			listener.OnDownloadCompleted(token);
			return;
		}
		URLConnection connection = new URL(task.url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an http url: " + task.url);
		}
		final HttpURLConnection http = (HttpURLConnection) connection;
		int code = http.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			http.disconnect();
			throw new IOException("HTTP " + code + " for " + task.url);
		}
		workers.execute(new Runnable() {
			public void run() {
				transfer(token, task, http);
			}
		});
	}

	/**
	 * Writes to a part file that is renamed only once the whole body is in, so a broken transfer
	 * never leaves a file under the task's name.
	 */
	private void transfer(int token, Task task, HttpURLConnection http) {
		listener.OnDownloadStarted(token);
		File part = new File(task.file.getPath() + ".part");
		// This is -1 when the server sends no length; progress then stays at 0 percent.
		long length = http.getContentLengthLong();
		long done = 0;
		try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// The percent is taken from the bytes so far: 8208 of 16400 bytes gives 50.0.
				listener.onDownloadProcess(token, length > 0 ? 100.0 * done / length : 0, done);
			}
		} catch (IOException e) {
			// -1 marks a failed read for the check below, which then drops the part file.
			done = -1;
		} finally {
			// This runs on success and failure alike, so the connection is always closed before
			// the rename.
			http.disconnect();
		}
		// An unknown length (-1) skips the size check, so any body that reads to its end is kept;
		// a known length must match exactly.
		if ((length >= 0 && done != length) || done < 0 || !part.renameTo(task.file)) {
			part.delete();
			listener.connectionLost(token);
			return;
		}
		// Finished always comes before Completed.
		listener.OnDownloadFinished(token);
		listener.OnDownloadCompleted(token);
	}
}
