/*
 * Opens a book file in whatever app handles its MIME type, showing a toast when no app does.
 */
package com.veltenia.ulike.book;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public class BookOpenHelper {

    /** Asks another app to show the book file. */
    public static void openBook(Context context, String path) {
        // Only EPUB gets its own type; TXT and every other file go out as text/plain.
        String mimeType = BookExt.fromFileName(path) == BookExt.EPUB ? "application/epub+zip" : "text/plain";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此书的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
