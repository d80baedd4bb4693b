/*
 * Opens, downloads or copies game files for the emulator activity and reports each outcome to
 * script callbacks whose names are set through setCallback. openGame validates the game's storage
 * path, then opens a stored file, downloads the URL through DownloadManagerPro, or copies a
 * bundled asset. Each started download is recorded in a map from task id to DownState so that
 * listener callbacks can recover the game id. init must run before any download, since it sets the
 * storage folder and creates the manager.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.Log;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import nes.game.NESActivity;

import org.json.JSONObject;

public class NESDownMgr implements DownloadManagerListener {
	private static NESDownMgr _inst;
	private DownloadManagerPro dm = null;
	private String folderStorage = "";
	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";
	private static final int MAX_FILE_DOWNLOAD = 10;
	/**
	 * Keyed by the manager's task token widened to long, matching the taskId the listener
	 * callbacks receive; entries are removed on completion or when starting fails.
	 */
	private Map<Long, DownState> downloads;
	
	public static NESDownMgr instance() {
		if (_inst == null) _inst = new NESDownMgr();
		return _inst;
	}
	
	public NESDownMgr() {
		downloads = new HashMap<Long, DownState>();
	}
	
	@SuppressLint("SdCardPath") public void init(){
		// Every game, slot and image path resolves under this folder inside the app's private data
		// directory.
		folderStorage = "/data/data/" + NESActivity.instance.getPackageName() + "/download/";
		dm = new DownloadManagerPro(NESActivity.instance.getApplicationContext());
		dm.init(folderStorage, MAX_FILE_DOWNLOAD, this);
	}
	
	public void setCallback(String sCB, String pCB, String cCB, String fCB){
		startCB = sCB;
		progressCB = pCB;
		successCB = cCB;
		failCB = fCB;
	}
	
	public void openGame(String id, String url){
		try {
			// Called only to validate the id; a path that would leave the storage folder reports
			// failure and stops here.
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		if (isGameExists(id)) {
			NESActivity.instance.openGame(getGamePath(id));
		}else if (isGameDownload(url)) {
			downloadFile(id, url);
		}else {
			moveFile(id, url);
		}
	}
	
	public void downloadFile(String id, String url){
		Log.i("NES","DownloadFile " + id + " : " + url);
		try {
			getGamePath(id);
		} catch (IllegalArgumentException e) {
			failDownloadCB(id);
			return;
		}
		int token = dm.addTask(id, url, true, true);
		DownState nState = new DownState(id, url);
		// The int token is widened to long so the listener's long taskId finds this entry; an
		// Integer key would never equal a Long lookup.
		downloads.put((long)token, nState);
		try {
			dm.startDownload(token);
			Log.i("NES","StartDownload " + token + " | " + nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			// Drops the entry so a task that never started leaves no stale state behind.
			downloads.remove((long)token);
			failDownloadCB(id);
		}
	}
	
	public void moveFile(String id, String url){
		Log.i("NES","MoveFile " + id + " : " + url);
		try {
			AssetManager aMgr = NESActivity.instance.getAssets();
			// A successful copy opens the game; any failure, including an invalid path, falls
			// through to the fail callback.
			boolean res = copyAsset(aMgr, url, getGamePath(id));
			if (res) {
				NESActivity.instance.openGame(getGamePath(id));
				return;
			}
		} catch (Exception e) {}
		failDownloadCB(id);
	}
	
	public String getFolderStorage() {
		return folderStorage;
	}
	
	public String getGamePath(String id) {
		return storagePath(id + ".nes");
	}
	
	public String getGameSlotPath(String id, String slot) {
		return storagePath(id + "_" + slot + ".bin");
	}
	
	public String getGameImageSlotPath(String id, String slot) {
		return storagePath(id + "_" + slot + ".png");
	}
	
	private String storagePath(String name) {
		String fPath = folderStorage + name;
		try {
			String basePath = new File(folderStorage).getCanonicalPath();
			String targetPath = new File(fPath).getCanonicalPath();
			// Canonicalising resolves ".." segments, so an id like "../x" yields a path outside
			// the folder and is rejected; the added separator also keeps a sibling folder such as
			// "download2" from matching.
			if (!targetPath.startsWith(basePath + File.separator)) {
				throw new IllegalArgumentException("Path outside storage folder: " + name);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: " + name, e);
		}
		return fPath;
	}
	
	private boolean isGameExists(String id) {
		File file = new File(getGamePath(id));
		return file.exists();
	}
	
	private boolean isGameDownload(String url) {
		// True whenever "http" appears anywhere in the string, so both http and https URLs are
		// downloaded.
		return url.indexOf("http")>-1;
	}
	
	public void startDownloadCB(String id){
		NESActivity.instance.callJS(startCB, id);
	}
	
	public void progressDownloadCB(String id, double percent){
		try {
			// Sends the progress callback a JSON string holding the id and percentage, for example
			// id "g1" with per 42.5.
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per", percent);
			NESActivity.instance.callJS(progressCB, obj.toString());
		} catch (Exception e) {
		}
	}

	public void successDownloadCB(String id, String url){
		NESActivity.instance.callJS(successCB, id);
	}
	
	public void failDownloadCB(String id){
		NESActivity.instance.callJS(failCB, id);
	}
	
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		Log.i("NES","Copy assest " + fromAssetPath + " -> " + toPath);
	    try {
	        InputStream in = assetManager.open(fromAssetPath);
	        // Creates the target file if it is missing before writing; any exception yields false
	        // instead of propagating.
	        new File(toPath).createNewFile();
	        OutputStream out = new FileOutputStream(toPath);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	        return true;
	    } catch(Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	}
	
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    // Reads up to 1024 bytes at a time until end of stream, writing only the count read so the
	    // last partial chunk is not padded.
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	// DownloadManagerListener
	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i("NES","OnDownloadStarted " + taskId + " vs " + downloads.toString());
		// Looks up the state recorded by downloadFile to translate the task id into the game id.
		DownState nState = downloads.get(taskId);
		startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i("NES","OnDownloadPaused " + taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
		Log.i("NES","onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);
		DownState nState = downloads.get(taskId);
		// Keeps the latest percentage in the state, which its toString includes when the map is
		// logged.
		nState.per = percent;
		progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i("NES","OnDownloadFinished " + taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i("NES","OnDownloadRebuildStart " + taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i("NES","OnDownloadRebuildFinished " + taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i("NES","OnDownloadCompleted " + taskId);
		DownState nState = downloads.get(taskId);
		successDownloadCB(nState.id, nState.url);
		downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i("NES","connectionLost " + taskId);
	}
}
