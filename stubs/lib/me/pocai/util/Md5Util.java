// Stand-in for me.pocai.util.Md5Util (pocai's utility, served by no registry): a file's MD5.
package me.pocai.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

	/** Lowercase hex MD5 of the file content, null if it cannot be read. */
	public static String getMD5(File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
