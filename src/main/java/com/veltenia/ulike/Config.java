/*
 * Static fields filled in Ulike.onCreate; they stay null until that has run.
 */
package com.veltenia.ulike;

public class Config {
	/** ANDROID_ID of this device, set by {@link Ulike}. */
	public static String deviceId;
	/** Where downloaded books go, on external storage; set and made by {@link Ulike}. */
	public static String BOOKS_DIR;
}
