/*
 * Static helpers for app files: reading an asset as text through the context held by Nix_Configs,
 * deleting files or whole trees, writing and reading raw bytes, totalling sizes into a readable
 * string, and looking up a MIME type from an extension. The methods share no state.
 * getFileOrDirSizeReadableString chains the recursive size walk into byteToReadableString, and
 * deleteFile relies on deleteForced for each single removal.
 */
package com.zalrolin.nix;

import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class Nix_FileUtils {
    /**
     * Each line is appended with a "\n" after it. Reading stops as soon as ready() reports no
     * buffered input.
     */
    public static String readAsset(String path) throws IOException {
        StringBuilder strBuilder = new StringBuilder();
        // The path is resolved inside the app's assets through the context that Nix_Configs holds.
        InputStream is = Nix_Configs.getContext().getAssets().open(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        while (reader.ready()) {
            strBuilder.append(reader.readLine()).append('\n');
        }
        // Closing the reader closes the asset stream too.
        reader.close();
        return strBuilder.toString();
    }

    /**
     * Removes a file, or a directory with everything below it, including the directory itself.
     */
    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * Returns true when the target is null, already missing or fully removed. A failure on any
     * single entry makes the result false, but the walk still tries the remaining entries.
     */
    public static boolean deleteFile(File file, boolean shouldRemoveDirs) {
        if (file == null) return true;
        if (!file.exists()) return true;

        boolean result = true;
        if (file.isDirectory()) {
            File[] content = file.listFiles();
            // listFiles gives null when the directory can't be listed, and then only the directory
            // itself is tried.
            if (content != null) {
                for (File f : content) {
                    // Children go through the one-argument overload, so subdirectories below are
                    // always removed. shouldRemoveDirs only decides whether this top directory
                    // stays as an empty folder.
                    boolean partial = deleteFile(f);
                    if (!partial) {
                        result = false;
                    }
                }
            }
            if (shouldRemoveDirs) {
                boolean partial = deleteForced(file);
                if (!partial) {
                    result = false;
                }
            }
        } else {
            result = deleteForced(file);
        }
        return result;
    }

    private static boolean deleteForced(File file) {
        if (file == null) return true;
        if (!file.exists()) return true;

        // Retries the delete up to ten times and returns on the first success. It gives false only
        // after all ten attempts fail.
        for (int i = 0; i < 10; i++) {
            if (file.delete()) {
                return true;
            }
        }
        return false;
    }

    public static boolean writeDataToFile(byte[] data, File file) {
        return writeDataToFile(data, file, false);
    }

    public static boolean writeDataToFile(byte[] data, File file, boolean append) {
        try {
            // With append false, an existing file is truncated. Any IOException, including one for
            // a missing parent directory, becomes false.
            FileOutputStream stream = new FileOutputStream(file, append);
            stream.write(data);
            stream.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String getFileOrDirSizeReadableString(File file) {
        long size = getFileOrDirSize(file);
        return byteToReadableString(size);
    }

    /**
     * @return The number of bytes the file takes.
     */
    public static long getFileOrDirSize(File file) {
        // Adds plain file lengths recursively. An unlistable directory, or a path that is neither
        // a file nor a directory, adds 0.
        long size = 0;
        if (file.isDirectory()) {
            File[] content = file.listFiles();
            if (content != null) {
                for (File f : content) {
                    size += getFileOrDirSize(f);
                }
            }
        } else if (file.isFile()) {
            size += file.length();
        }
        return size;
    }

    public static byte[] readDataFromFile(File file) {
        try {
            // The buffer is sized from file.length() before the file is opened. On failure the
            // stack trace is printed and null is returned.
            byte[] result = new byte[(int) file.length()];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(result, 0, result.length);
            buf.close();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String byteToReadableString(long bytes) {
        String[] units = new String[]{"", "KB", "MB", "GB", "TB", "PB", "EB"};
        // Zero returns "0 KB". Values below 1024 get "B" with no space. Larger values use the
        // biggest unit they reach, for example 1536 gives "1.50 KB".
        if (bytes == 0) return "0 KB";
        if (bytes < 1024) return bytes + "B";

        // Tries units from EB down to KB and picks the first power of 1024 the value reaches. For
        // example, 5368709120 is at least 1024^3, so it prints "5.00 GB".
        for (int i = 6; i > 0; i--) {
            double step = Math.pow(1024, i);
            if (bytes >= step) {
                return String.format("%3.2f %s", bytes / step, units[i]);
            }
        }
        DecimalFormat format = new DecimalFormat("0.###E0");
        return Long.toString(bytes);
    }

    public static String mimeFromURL(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        // A missing or unknown extension falls back to the generic binary type, so the result is
        // never null.
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

    public static String mimeFromFile(File file) {
        // The absolute path is handled like a URL, so only its extension decides the type.
        return mimeFromURL(file.getAbsolutePath());
    }
}
