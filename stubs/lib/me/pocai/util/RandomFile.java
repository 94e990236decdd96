// Stand-in for me.pocai.util.RandomFile (pocai's utility, served by no registry):
// the app's own folder and writing a file into it (Scan's ulike.json cache).
package me.pocai.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RandomFile {

	/** The app's private files folder, created if missing. */
	public static File getApproot(Context context) {
		File dir = context.getFilesDir();
		dir.mkdirs();
		return dir;
	}

	/** Writes data to dir/name, replacing the file. */
	public static void write(File dir, String name, byte[] data) throws IOException {
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
