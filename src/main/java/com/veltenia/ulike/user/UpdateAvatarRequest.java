/*
 * Uploads an avatar image file as a multipart POST, with the file in the pic part and the session
 * token in a token header. The path is not checked here; it is only wrapped in a File when
 * getHttpUriRequest builds the request, and the content is read when the entity is written.
 */
package com.veltenia.ulike.user;

import com.veltenia.ulike.base.Request;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicHeader;

public class UpdateAvatarRequest extends Request<String> {
	
	private static final String URL_PATH = "/needauth/device/avatar/update";
	
	private String avatarPath;
	private String token;
	
	public UpdateAvatarRequest(String avatarPath, String token) {
		this.avatarPath = avatarPath;
		this.token = token;
	}
	
	@Override
	protected HttpUriRequest getHttpUriRequest() {
		HttpPost request = new HttpPost("http://api.server.example:7890" + URL_PATH);
		MultipartEntity entity = new MultipartEntity();
		
		File file = new File(avatarPath);
		// FileBody takes its file name from the File, so the upload carries the local file's name
		// along with its bytes.
		entity.addPart("pic", new FileBody(file));
		
		request.setEntity(entity);
		Header header = new BasicHeader("token", token);
		request.setHeader(header);
		return request;
	}
	
}
