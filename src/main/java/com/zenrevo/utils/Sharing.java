/*
 * Shares files out of the app and reads content back in for native code. createShareIntent turns a
 * local file path into a content URI through the app's FileProvider and wraps it in a chooser.
 * load reads a whole content URI into memory.
 */
package com.zenrevo.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.qtproject.qt5.android.QtNative;

public class Sharing
{
    private static String LOG_TAG = "free@home";
    private static String FILEPROVIDER_AUTHORITY = "com.zenrevo.freeathomeflex.fileprovider";

    /**
     * Returns null if the file lies outside the paths the FileProvider exposes. The read grant
     * lets the chosen app open the URI, and a null title leaves the chooser at its default title.
     */
    public static Intent createShareIntent(String filename, String mimeType) {
        Intent i = ShareCompat.IntentBuilder.from(QtNative.activity()).getIntent();
        i.setAction(Intent.ACTION_SEND);

        File f = new File(filename);
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(QtNative.activity(), FILEPROVIDER_AUTHORITY, f);
        } catch (IllegalArgumentException e) {
             Log.i(LOG_TAG, "Could not create URI for sharing file: " + e);
             return null;
        }

        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.setType(mimeType);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(i, null);
    }

    /**
     * Returns null when the URI cannot be opened, the resolver gives no stream, or reading fails
     * partway. Each read takes at most 16384 bytes, so a 40000-byte file needs at least three
     * reads.
     */
    public static byte[] load(Context context, String fileUri) {
        Uri uri = Uri.parse(fileUri);
        byte[] bytes = null;
        // The stream is closed whether reading succeeds or fails.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            // read the whole stream in chunks instead of relying on is.available()
            if (null != is) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[16384];

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                bytes = buffer.toByteArray();
            }
        } catch (FileNotFoundException e) {
            Log.i(LOG_TAG, "could not open file " + fileUri);
        } catch (IOException e) {
            Log.i(LOG_TAG, "catched io exception");
        }
        return bytes;
    }
}
