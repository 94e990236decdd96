/*
 * Application object that publishes itself through a static instance and, at start, fills Config
 * with the device ID and a books directory on external storage.
 */
package com.veltenia.ulike;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;

public class Ulike extends Application {
	private static Ulike instance;
	private RequestQueue requestQueue;

	public static Ulike getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Config.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		File booksDir = new File(Environment.getExternalStorageDirectory(), "ulike/books");
		booksDir.mkdirs();
		Config.BOOKS_DIR = booksDir.getPath();
	}

	public <T> void addToRequestQueue(Request<T> request) {
		// The Volley queue is made on first use and reused after that.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		requestQueue.add(request);
	}
}
