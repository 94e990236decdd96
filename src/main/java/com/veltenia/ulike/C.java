/*
 * Holds the legacy server address and builds request signatures from a timestamp.
 */
package com.veltenia.ulike;

import roboguice.util.Strings;

/** The legacy API. */
public class C {
	public static final String BASE_URL = "http://legacy.ulike.example:7890/";
	private static final String APP_KEY = "ulike";

	/** The signature of a request made at time t (seconds). */
	public static String getSig(long t) {
		// The number and key are joined as text before hashing, e.g. t=1000 hashes "1000ulike".
		return Strings.md5(t + APP_KEY);
	}
}
