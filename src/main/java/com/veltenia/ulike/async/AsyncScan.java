package com.veltenia.ulike.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.veltenia.ulike.model.Scan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Waits for the shared Scan to finish, then signals success with a null result; callers read Scan
 * themselves.
 */
public class AsyncScan extends AsyncTask<String, String, Void> {
	private final ProgressDialog dialog;
	private Activity activity;
	private IAsyncTask task;
	private int taskid;
	private boolean success = false;
	private boolean silent;
	private volatile boolean cancelprocess = false;

	public AsyncScan(Activity activity, IAsyncTask task, int taskid, boolean silent) {
		super();
		this.activity = activity;
		this.task = task;
		this.taskid = taskid;
		this.silent = silent;
		dialog = new ProgressDialog(activity);
	}

	@Override
	protected void onPreExecute() {
		if(!silent){
			dialog.setMessage("请稍等...");
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelprocess = true;
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if(!silent){
			dialog.setMessage(values[0]);
		}
	}

	@Override
	protected Void doInBackground(String... args) {
		Scan scan = Scan.getInstance();
		
		while(!cancelprocess){
			if(!scan.finished()){
				try {
					// Polls every 500 ms; the loop ends when scan.finished() returns true or the
					// dialog is cancelled.
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else break;
		}
		
		try {
			JSONObject ret = scan.getData();
	        // This parses a copy of the data. A missing "data" array or a non-object entry throws
	        // here, leaving success false so onError is called instead of complete.
	        JSONArray array = new JSONObject(ret.toString()).optJSONArray("data");
		    for(int i=0;i<array.length();i++){
		    	array.getJSONObject(i).remove("path");
		    }
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			if(!cancelprocess) task.onError(taskid, e.toString());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// In silent mode the dialog was never shown, hence the check.
		if(dialog.isShowing()) dialog.dismiss();
		if(success && !cancelprocess){
			task.complete(taskid, null);
		}
	}
}
