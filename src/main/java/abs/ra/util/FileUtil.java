/*
 * Turns a Uri into a real File by copying its bytes into the app cache directory, naming the copy
 * after the provider's display name or the Uri's last path segment.
 */
package abs.ra.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private FileUtil() {
    }

    /** Copies the content behind uri into the cache folder, under its display name. */
    public static File getFileFromUri(Context context, Uri uri) throws IOException {
        File file = new File(context.getCacheDir(), getFileName(context, uri));
        // A file with the same name already in the cache is overwritten.
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and only the n bytes actually read are written on
            // each pass.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        // getName drops any directory part, so a name like a/b.jpg becomes b.jpg and the copy
        // stays in the cache folder; a missing or empty name becomes image_ plus the current time
        // in milliseconds.
        return name == null || name.isEmpty() ? "image_" + System.currentTimeMillis() : new File(name).getName();
    }
}
