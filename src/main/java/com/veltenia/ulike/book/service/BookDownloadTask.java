/*
 * Downloads one shared book into the books directory as a background task and reports the outcome
 * as a string. doInBackground first checks that the target file resolves inside the books
 * directory. It then opens a connection with the download key and token, publishes a few timed
 * progress ticks, and streams the body to the file while reporting percentages. A file under 100
 * bytes is read back as a JSON status reply and deleted if it reports failure; otherwise the
 * server is told the download finished. A null result means success; any other value is a message
 * for the user.
 */
package com.veltenia.ulike.book.service;

import android.os.SystemClock;
import android.support.v4.content.ConcurrentTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltenia.ulike.Config;
import com.veltenia.ulike.book.request.NotifyBookDownloadedRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Progress values run from the timed ticks, up to 95 while streaming, and 100 at the very end; a
 * cancelled download also returns null.
 */
public class BookDownloadTask extends ConcurrentTask<Void, Integer, String> {
    private static final String URL = "http://api.bookshare.example:7890/needauth/book/download?key=%s";

    private String bookName;
    private String bookDownloadKey;
    private String token;

    public BookDownloadTask(String bookName, String bookDownloadKey, String token) {
        this.bookName = bookName;
        this.bookDownloadKey = bookDownloadKey;
        this.token = token;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;
        String filename = Config.BOOKS_DIR + "/" + bookName;
        try {
            // Runs before any connection is made, so a name resolving outside the books directory
            // fails through the catch block with no request sent and no file written.
            if (!isInsideBooksDir(filename)) {
                throw new IOException("Invalid book name: " + bookName);
            }
            URL url = new URL(String.format(URL, bookDownloadKey));
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("token", token);
            connection.connect();

            Random random = new Random();
            final int timeStep = 1 + random.nextInt(9);
            // Publish simulated progress while waiting for the response
            for (int i=0; !isCancelled() && i<= timeStep; i++) {
                // Integer division: with timeStep 3 each pause is 666 ms and four ticks (0 to 3)
                // are published, about 2 to 4 seconds in total whatever the random value.
                SystemClock.sleep(2000/timeStep);
                publishProgress(i);
            }

            // Expect the response code to be 200
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // This return happens before the output file is opened, so no partial file exists;
                // the finally block still disconnects.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // This will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(filename);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Returning null inside the try still runs the finally block, which closes the
                // output and disconnects.
                if (isCancelled()) {
                    // close async task if it has been marked as cancelled, dropping the partial file
                    input.close();
                    new File(filename).delete();
                    return null;
                }
                total += count;
                // Scales to 0..95 and only publishes once past the last timed tick, so progress
                // does not go backwards; e.g. fileLength 10000 and total 4096 give 95*4096/10000 =
                // 38. An unknown length (-1) skips reporting.
                if (fileLength > 0 && 95L * total / fileLength > timeStep) {
                    // publishing the progress....
                    publishProgress((int) (95L * total / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // output is assigned only after the file was created, so a failure before that leaves
            // nothing to remove.
            if (output != null) { // a partial file is no book
                new File(filename).delete();
            }
            return e.toString();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        // check file size
        File file = new File(filename);
        // A body under 100 bytes may be a JSON error reply rather than a book; a missing file
        // skips this check.
        if (file.exists() && file.length() < 100) {
            // file downloaded, check json
            FileReader reader = null;
            try {
                JsonParser parser = new JsonParser();
                reader = new FileReader(file);
                // A body that is not a JSON object throws here, is only logged, and the file is
                // kept as the book.
                JsonObject jsonObject = parser.parse(reader).getAsJsonObject();
                if (jsonObject.has("status")) {
                    int status = jsonObject.get("status").getAsInt();
                    if (status != 200) {
                        file.delete();
                        return jsonObject.get("msg").getAsString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        // notify book downloaded
        NotifyBookDownloadedRequest request = new NotifyBookDownloadedRequest(bookDownloadKey, token);
        // Only reached when the file stands as a book; an IOException here returns its message
        // while the file stays on disk.
        try {
            request.execute();
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }

        publishProgress(100);
        return null;
    }

    /**
     * Compares canonical paths so ../ segments are resolved first; e.g. a name of ../x resolves
     * beside the books directory and fails the prefix test.
     */
    private static boolean isInsideBooksDir(String filename) throws IOException {
        String basePath = new File(Config.BOOKS_DIR + "/").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = new File(filename).getCanonicalPath();
        // The length test rejects a name that resolves to the books directory itself.
        return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
    }
}
