// Stand-in for me.pocai.net.NetworkTask (pocai's download task, served by no registry):
// a synchronous GET whose body AsyncUserInfo reads with getResponseContent().
package me.pocai.net;

import android.content.Context;

import java.io.IOException;

public class NetworkTask {
	public static final int STATUS_START = 0;
	public static final int STATUS_DONE = 1;
	public static final int STATUS_ERROR = -1;

	public interface Listener {
		void statusChanged(NetworkTask task, int status);
	}

	private final String url;
	private final Listener listener;
	private byte[] content;

	public NetworkTask(Context context, String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	/** Fetches url on the calling thread: STATUS_START, then STATUS_DONE or STATUS_ERROR. */
	public void run() {
		listener.statusChanged(this, STATUS_START);
		try {
			content = NetworkUtil.fetch(url, null);
			listener.statusChanged(this, STATUS_DONE);
		} catch (IOException e) {
			content = null;
			listener.statusChanged(this, STATUS_ERROR);
		}
	}

	/** The response body of run(), null before it or after a failure. */
	public byte[] getResponseContent() {
		return content;
	}
}
