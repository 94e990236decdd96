/*
 * Subclasses supply the HTTP request; execute() sends it on a fresh client, reads the body as
 * UTF-8 JSON, unwraps the status envelope and lets Gson turn data into T. T is found from the
 * subclass's generic superclass. The static unwrap and typeArgument are shared with VolleyRequest,
 * so both transports read answers the same way.
 */
package com.veltenia.ulike.base;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltenia.ulike.Consts;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A synchronous call to the server. The answer is the envelope {"status":200,"msg":"...","data":...};
 * another status is thrown as an IOException with its msg.
 */
public abstract class Request<T> {
	protected static final Gson gson = Consts.GSON;

	protected abstract HttpUriRequest getHttpUriRequest();

	/**
	 * Each call builds and closes its own client, so no connection is reused between calls; the
	 * call blocks the calling thread.
	 */
	public T execute() throws IOException {
		// Built with the system properties, so the JVM's proxy settings apply. The app's URLs are all
		// plain http.
		CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
		try {
			return handleResponse(client.execute(getHttpUriRequest()));
		} finally {
			// Closing in finally releases the connection even when reading or converting the
			// answer throws.
			client.close();
		}
	}

	public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// A body that is not JSON makes JsonParser throw its own runtime exception, not an
		// IOException with msg.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		return convert(new JsonParser().parse(body));
	}

	protected T convert(JsonElement root) throws IOException {
		return convertDataElement(unwrap(root));
	}

	/** The data of the envelope; another status than 200 is thrown with its msg. */
	static JsonElement unwrap(JsonElement root) throws IOException {
		JsonObject json = root.getAsJsonObject();
		// e.g. {"status":404,"msg":"no book"} throws IOException("no book");
		// {"status":200,"data":[1]} returns [1]. A missing status or msg key throws
		// NullPointerException instead.
		if (json.get("status").getAsInt() != 200) {
			throw new IOException(json.get("msg").getAsString());
		}
		// Null when data is absent, and Gson then gives null for T.
		return json.get("data");
	}

	protected T convertDataElement(JsonElement data) {
		return gson.fromJson(data, getType());
	}

	protected Type getType() {
		return typeArgument(getClass(), Request.class);
	}

	/**
	 * Form-encodes params as UTF-8 into a POST body; UTF-8 is always supported, so the catch only
	 * turns a checked exception into an unchecked one.
	 */
	protected HttpUriRequest buildFormEntityRequest(String url, List<BasicNameValuePair> params) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return post;
	}

	/** The type that a subclass of base gives for T. */
	static Type typeArgument(Class<?> clazz, Class<?> base) {
		// Walks up to the direct child of base; e.g. for A extends B and B extends
		// Request<List<Book>>, the loop stops at B and gives List<Book>. The argument must be
		// written out in that class's extends clause, since a type variable there gives Gson
		// nothing concrete to build.
		while (clazz.getSuperclass() != base) {
			clazz = clazz.getSuperclass();
		}
		return ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
	}
}
