/*
 * One shared Gson that Request, VolleyRequest and BookStore all use.
 */
package com.veltenia.ulike;

import com.google.gson.Gson;

public class Consts {
	public static final Gson GSON = new Gson();
}
