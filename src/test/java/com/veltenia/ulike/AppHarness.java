/*
 * Test helpers that start the shared backend once and route the app's HTTP through it as the
 * proxy. They also set the device id both in the system settings and in Config, and run the main
 * looper while polling a condition, so that Volley replies get delivered. register chains these
 * steps: it sets the id, fetches an image code id, registers with the code the backend last
 * issued, then waits for the token and stores it in UserCenter.
 */
package com.veltenia.ulike;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.android.volley.VolleyError;
import com.veltenia.ulike.base.VolleyRequest;
import com.veltenia.ulike.user.GetImageVerificationCodeRequest;
import com.veltenia.ulike.user.RegisterDeviceRequest;
import com.veltenia.ulike.user.UserCenter;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;
import roboguice.RoboGuice;

/** What the tests share: the backend stand-in, this device's id, waiting for the app's threads. */
public final class AppHarness {
	/**
	 * Shared by every test in this class loader and created on the first backend() call.
	 */
	private static Backend backend;

	private AppHarness() {
	}

	/** Starts the stand-in once; the app reaches it as the JVM's HTTP proxy. */
	public static Backend backend() {
		if (backend == null) {
			backend = Backend.start();
		}
		// A new Robolectric sandbox starts its own stand-in; the proxy follows the one in use.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		return backend;
	}

	/** Gives this device an ANDROID_ID, as every real device has. */
	public static void deviceId(String id) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
		// Both copies are kept equal, so code reading either source sees the same id.
		Config.deviceId = id;
	}

	/** Runs the main looper until the condition holds; the app's requests run on other threads. */
	public static void idleUntil(BooleanSupplier condition) {
		// Allows at most 15 seconds, checking every 20 ms after letting due main-thread work run;
		// past the deadline, the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Registers this device under a new ANDROID_ID through the app's own requests, and stores the
	 * nickname and token as the registration screens do. Returns the token.
	 */
	public static String register(String deviceId, String nickname) throws Exception {
		Backend backend = backend();
		deviceId(deviceId);
		String codeId = new GetImageVerificationCodeRequest().execute().first;
		// A one-element array lets the callback hand the token back to this method.
		final String[] token = new String[1];
		Ulike.getInstance().addToRequestQueue(new RegisterDeviceRequest(nickname, codeId, backend.lastCode, deviceId,
				new VolleyRequest.Callbacks<String>() {
					@Override
					public void onResponse(String response) {
						token[0] = response;
					}

					@Override
					public void onError(VolleyError error) {
						// An error fails registration at once by throwing from the callback,
						// instead of leaving idleUntil to time out.
						throw new AssertionError(error);
					}
				}).createRequest());
		// Volley delivers replies on the main looper, so it has to be idled until the token
		// arrives.
		idleUntil(() -> token[0] != null);
		userCenter().setNickname(nickname);
		userCenter().setToken(token[0]);
		return token[0];
	}

	/**
	 * Taken from the application's RoboGuice injector.
	 */
	public static UserCenter userCenter() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserCenter.class);
	}
}
