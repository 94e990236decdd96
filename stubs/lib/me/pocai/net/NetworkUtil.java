// Stand-in for me.pocai.net.NetworkUtil (pocai's network helper, served by no registry):
// the GET and form POST that AsyncReglogin calls, over HttpURLConnection (honours http.proxyHost).
package me.pocai.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NetworkUtil {

	/** GET url; the response body (UTF-8), null on failure. */
	public static String httpGet(Context context, String url) {
		try {
			return new String(fetch(url, null), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** UTF-8 form POST of params to url; the response body (UTF-8), null on failure. */
	public static String httpPost(Context context, String url, List<BasicNameValuePair> params) {
		try {
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair p : params) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
			}
			return new String(fetch(url, form.toString().getBytes("UTF-8")), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** GET (form == null) or form POST; the body bytes. An HTTP error status throws. */
	static byte[] fetch(String url, byte[] form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form);
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) body.write(buf, 0, n);
			in.close();
			return body.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
