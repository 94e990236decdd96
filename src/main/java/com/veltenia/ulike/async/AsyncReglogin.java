package com.veltenia.ulike.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.veltenia.ulike.C;
import com.veltenia.ulike.bean.AccountInfo;
import com.veltenia.ulike.bean.WBUser;

import java.net.URLEncoder;
import java.util.ArrayList;

import me.pocai.net.NetworkUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runs one HTTP call, chosen by args[0], on a worker thread behind a progress dialog that cannot
 * be cancelled. The commands are register, getregcode, searchbook, searchbookgid and preview, and
 * args[1] carries the value where one is needed. The raw reply is kept in ret and handed to
 * IAsyncTask.complete on the UI thread, along with the taskid the caller gave, which the caller
 * uses to route it. Only complete is ever called; an unknown command or a caught exception leaves
 * ret null, and complete still receives that null.
 */
public class AsyncReglogin extends AsyncTask<String, Integer, Void> {
	private final ProgressDialog dialog;
	private Activity activity;
	private IAsyncTask task;
	private int taskid;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
	 * the UI thread.
	 */
	String ret = null;

	public AsyncReglogin(Activity activity, IAsyncTask task, int taskid) {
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
		// The time in whole seconds goes into the URL as t, and the same value is passed to
		// C.getSig.
		long curr = System.currentTimeMillis() / 1000;
		// Builds the user record from the stored account, with an empty describe and regcode and a
		// type of 2.
		if ("register".equals(args[0])) {
			String url = C.BASE_URL + "json/user?act=register&t=" + curr + "&sig=" + C.getSig(curr);
			WBUser wbu = AccountInfo.getInstance().getUser();
			String uid = wbu.getUid();
			String token = AccountInfo.getInstance().getToken();
			String nickname = wbu.getScreenname();
			String describe = "";
			int type = 2;
			String avatar = wbu.getImage();
			String regcode = "";
			JSONObject json = new JSONObject();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			try {
				json.put("uid", uid);
				json.put("token", token);
				json.put("nickname", nickname);
				json.put("describe", describe);
				json.put("type", type);
				json.put("avatar", avatar);
				json.put("regcode", regcode);
				// The whole JSON record is posted as one form field named userstr.
				BasicNameValuePair b = new BasicNameValuePair("userstr", json.toString());
				params.add(b);
			} catch (Exception e) {
			}
			ret = NetworkUtil.httpPost(activity, url, params);
		}else if ("getregcode".equals(args[0])) {
			String url = C.BASE_URL + "json/user?act=regcode&t=" + curr + "&sig=" + C.getSig(curr) + "&uid=" + args[1];
			ret = NetworkUtil.httpGet(activity, url);
		}else if ("searchbook".equals(args[0])) {
			try {
				// The key is URL-encoded as UTF-8, e.g. "a b" becomes "a+b", and sort=1 is always
				// sent.
				String url = C.BASE_URL + "json/book?act=search&t=" + curr + "&sig=" + C.getSig(curr) +"&key=" + URLEncoder.encode(args[1], "UTF-8")+"&sort=1";
				ret = NetworkUtil.httpGet(activity, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("searchbookgid".equals(args[0])) {
			try {
				String url = C.BASE_URL + "json/book?act=searchbook&t=" + curr + "&sig=" + C.getSig(curr) + "&gid=" + args[1];
				ret = NetworkUtil.httpGet(activity, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if ("preview".equals(args[0])) {
			try {
				String url = C.BASE_URL + "json/book?act=preview&t=" + curr + "&sig=" + C.getSig(curr) + "&id=" + args[1];
				ret = NetworkUtil.httpGet(activity, url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The dialog closes before the callback runs, and with a null task the reply is dropped.
		dialog.dismiss();
		if (task != null) {
			task.complete(taskid, ret);
		}
	}
}
