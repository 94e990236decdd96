/*
 * Fetches a verification-code image with a plain GET. The response becomes a pair of the code's
 * id, read from the verification_code_id header, and the decoded bitmap. NicknameFragment loads it
 * through a RequestLoader and later sends the id back together with the typed code.
 */
package com.veltenia.ulike.user;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.veltenia.ulike.base.Request;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GetImageVerificationCodeRequest extends Request<Pair<String, Bitmap>> {

	private static final String URL_PATH = "/verification_code/get";

	public GetImageVerificationCodeRequest() {
	}

	@Override
	protected HttpUriRequest getHttpUriRequest() {
		return new HttpGet("http://api.server.example:7890" + URL_PATH);
	}

	@Override
	public Pair<String, Bitmap> handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// The id travels in a header, so the whole body can be decoded as the image.
		String id = response.getFirstHeader("verification_code_id").getValue();
		Bitmap bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
		return Pair.create(id, bitmap);
	}
}
