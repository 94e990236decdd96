package com.veltenia.ulike.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Base64;

import com.veltenia.ulike.bean.AccountInfo;
import com.veltenia.ulike.bean.WBUser;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import me.pocai.net.NetworkTask;

public class AsyncUserInfo extends AsyncTask<String, Integer, Void> {
	private final ProgressDialog dialog;
	private Activity activity;
	private IAsyncTask task;
	private int taskid;
	/**
	 * Replaced by the parsed user, or set to null on failure; this value is what complete
	 * receives.
	 */
	private WBUser user = new WBUser();

	public AsyncUserInfo(Activity activity, IAsyncTask task, int taskid) {
		super();
		this.activity = activity;
		this.task = task;
		this.taskid = taskid;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		dialog.setMessage("请稍等...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setMessage("请稍等..." + values[0]);
	}

	@Override
	protected Void doInBackground(String... args) {
		// args[0] is the id or screen name, and args[1] is the flag that picks between them.
		getUserByID(args[0],args[1]);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		dialog.dismiss();
		if (task != null) {
			task.complete(taskid, user);
		}
	}

	private String getUserByID(String id,String isid) {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", Weibo.getAppKey());
		if("1".equals(isid)){
			bundle.add("uid", id);
		}else{
			bundle.add("screen_name", id);
		}
		String url = Weibo.SERVER + "users/show.json";
		Weibo weibo = Weibo.getInstance();
		try {
			String resp = weibo.request(activity, url, bundle, "GET", weibo.getAccessToken());
			user = WBUser.parse(resp);
			String image = user.getImage();
			// Only this exact prefix triggers the download, so an https avatar keeps no image
			// data.
			if(image.startsWith("http://")){
				NetworkTask avatarTask = new NetworkTask(activity, image, new NetworkTask.Listener() {
					@Override
					public void statusChanged(NetworkTask task, int status) {}
				});
				// run is called on this worker thread and blocks until the bytes are fetched.
				avatarTask.run();
				byte[] abytes = avatarTask.getResponseContent();
				// NO_WRAP keeps the encoded avatar on a single line without newlines.
				user.setImagedata(Base64.encodeToString(abytes, Base64.NO_WRAP));
			}
			AccountInfo.getInstance().setUser(user);
			AccountInfo.getInstance().save();
		} catch (Exception e) {
			// Any failure, including the download or the save, discards the partly built user.
			user = null;
			if (task != null) {
				task.onError(taskid, ""+e.getMessage());
			}
		}
		return "";
	}
}
