package jp.selmelor.base.io;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations of the backups; each returns true on success.
 */
public final class FileUtils {

    /**
     * Deletes a file, or a folder with its contents.
     */
    public static boolean delete(final File file) {
        // Children go first because a folder deletes only when empty. A plain file lists null.
        final File[] children = file.listFiles();
        if (children != null)
            for (final File child : children)
                delete(child);
        // The result is this entry's delete alone, but a child left behind makes a folder's delete
        // fail.
        return file.delete();
    }

    public static boolean copyFromUri(final Context context, final Uri uri, final String path) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            // A null stream from openInputStream counts as failure. The output file has already
            // been created or truncated by then.
            return in != null && copy(in, out);
        } catch (IOException | SecurityException e) {
            e.toString();
            return false;
        }
    }

    public static boolean copy(final File source, final File dest) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            return copy(in, out);
        } catch (IOException e) {
            e.toString();
            return false;
        }
    }

    private static boolean copy(final InputStream in, final OutputStream out) throws IOException {
        // Reads 1 KiB at a time until end of stream. I/O errors propagate to the callers, which
        // return false.
        final byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
        return true;
    }
}
