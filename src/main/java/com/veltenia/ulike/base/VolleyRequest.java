/*
 * Turns a method, URL, headers and optional form fields into a Volley Request built by
 * createRequest(). The response is parsed on Volley's worker thread through convert, reusing
 * Request.unwrap and Request.typeArgument, and the result or error goes to Callbacks. Subclasses
 * add headers in their constructors and override postParams for a form body.
 */
package com.veltenia.ulike.base;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.veltenia.ulike.Consts;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to the server through Volley. The envelope is read as in {@link Request}; a refusal reaches
 * {@link Callbacks#onError} with its msg as the cause.
 */
public abstract class VolleyRequest<T> {

	/**
	 * Gives subclasses Volley's method constants as Method.POST, since Volley's Request class has
	 * the same simple name as this package's Request.
	 */
	protected interface Method extends com.android.volley.Request.Method {
	}

	public interface Callbacks<T> {
		void onResponse(T response);

		void onError(VolleyError error);
	}

	protected static final Gson gson = Consts.GSON;
	protected final JsonParser parser = new JsonParser();
	/**
	 * getHeaders returns this very map, so entries present when Volley reads the headers are sent.
	 */
	protected final Map<String, String> headers = new HashMap<String, String>();

	private final int method;
	private String url;
	private final Callbacks<T> callbacks;

	public VolleyRequest(int method, String url, Callbacks<T> callbacks) {
		this.method = method;
		this.url = url;
		this.callbacks = callbacks;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Null means Volley sends no form body.
	 */
	protected Map<String, String> postParams() {
		return null;
	}

	protected T convert(NetworkResponse response) throws IOException {
		String json = new String(response.data, "UTF-8");
		// The body is decoded as UTF-8 whatever charset the response declares; a status other than
		// 200 becomes an IOException carrying msg.
		return convertDataElement(Request.unwrap(parser.parse(json)));
	}

	protected T convertDataElement(JsonElement data) {
		return gson.fromJson(data, getType());
	}

	protected Type getType() {
		return Request.typeArgument(getClass(), VolleyRequest.class);
	}

	/**
	 * Each call builds a new Volley request from the current url, so setUrl affects only requests
	 * created after it.
	 */
	public com.android.volley.Request<T> createRequest() {
		return new com.android.volley.Request<T>(method, url, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callbacks.onError(error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return postParams();
			}

			@Override
			public Map<String, String> getHeaders() {
				return headers;
			}

			@Override
			protected Response<T> parseNetworkResponse(NetworkResponse response) {
				try {
					return Response.success(convert(response), HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return Response.error(new ParseError(e));
				}
			}

			@Override
			protected void deliverResponse(T response) {
				callbacks.onResponse(response);
			}
		};
	}
}
