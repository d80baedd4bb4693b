/*
 * Holds one download's identifier, source URL, progress percentage and one of four state codes,
 * which toString joins with pipes for logging.
 */
package com.valranex.download;

public class DownState {
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_FAIL = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_PAUSE = 3;
	
	public String id;
	public String url;
	public double per;
	public int state;
	
	public DownState(String _id, String _url) {
		id = _id;
		url = _url;
		per = 0;
		state = STATE_DOWNLOADING;
	}
	
	@Override
	public String toString() {
		return id + "|" + per + "|" + state;
	}
}
