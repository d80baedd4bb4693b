package com.valranex.download.report.listener;

/**
 * Told by DownloadManagerPro how each task, named by its token, goes. Calls come from the
 * download's worker thread.
 */
public interface DownloadManagerListener {
	/**
	 * Tokens are DownloadManagerPro's ints widened to long; DownloadManagerPro never calls the
	 * paused or rebuild methods.
	 */
	void OnDownloadStarted(long taskId);

	void OnDownloadPaused(long taskId);

	void onDownloadProcess(long taskId, double percent, long downloadedLength);

	void OnDownloadFinished(long taskId);

	void OnDownloadRebuildStart(long taskId);

	void OnDownloadRebuildFinished(long taskId);

	void OnDownloadCompleted(long taskId);

	void connectionLost(long taskId);
}
