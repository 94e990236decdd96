/*
 * Guice bindings that hand out the "user" SharedPreferences for @Named("user") injections and the
 * system DownloadManager, both resolved from the application context each time they are injected.
 */
package com.veltenia.ulike;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.name.Names;

/** Binds what RoboGuice does not bind by itself. Listed in the string-array roboguice_modules. */
public class UlikeModule extends AbstractModule {
	private final Context context;

	public UlikeModule(Context context) {
		// Only the application context is kept, so the module does not hold the passed context.
		this.context = context.getApplicationContext();
	}

	@Override
	protected void configure() {
		// This is the same "user" file that AccountInfo reads through Ulike.
		bind(SharedPreferences.class).annotatedWith(Names.named("user")).toProvider(new Provider<SharedPreferences>() {
			@Override
			public SharedPreferences get() {
				return context.getSharedPreferences("user", Context.MODE_PRIVATE);
			}
		});
		bind(DownloadManager.class).toProvider(new Provider<DownloadManager>() {
			@Override
			public DownloadManager get() {
				return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			}
		});
	}
}
