/*
 * Static helpers for files and streams: zipping files and flat directories, copying, hashing and
 * deleting files, closing readers, streams, cursors and HTTP responses without throwing, and
 * mapping file names to image suffixes and bitmap compress formats. The closeQuietly overloads
 * release the output in zip on both its success and failure paths. getFileSuffix feeds
 * getImageFileSuffixName, whose lowercase "png" or "jpg" result matches the exact strings
 * getImageCompressFormat compares against.
 */
package com.xiaomi.smarthome.library.common.util;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Response;

public class IOUtils {
    /**
     * Compared case-insensitively by isSupportImageSuffix; any suffix outside these five is
     * rejected.
     */
    public static final String[] SUPPORTED_IMAGE_FORMATS = {"jpg", "png", "bmp", "gif", "webp"};

    /**
     * Writes each listed file as one entry named by its bare file name, copying through a
     * 2048-byte buffer. Any Exception is printed and turns into false, while Errors are rethrown
     * after the output is closed. Two sources with the same name give duplicate entry names, which
     * ZipOutputStream rejects with an exception, so the call returns false.
     */
    public static boolean zip(List<File> srcFiles, String zipFilename) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFilename)));
            byte[] buf = new byte[2048];
            for (File srcFile : srcFiles) {
                if (srcFile.isDirectory()) {
                    // Only the directory's direct children are stored, under "<dir>/<name>"
                    for (File f : srcFile.listFiles()) {
                        out.putNextEntry(new ZipEntry(srcFile.getName() + "/" + f.getName()));
                        // A child that is itself a directory cannot be opened by FileInputStream,
                        // so a nested directory ends the whole call with false.
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(f), 2048);
                        while (true) {
                            int len = in.read(buf, 0, 2048);
                            if (len == -1) {
                                break;
                            }
                            out.write(buf, 0, len);
                        }
                        in.close();
                    }
                } else {
                    BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(srcFile), 2048);
                    out.putNextEntry(new ZipEntry(srcFile.getName()));
                    while (true) {
                        int fileLen = fileIn.read(buf, 0, 2048);
                        if (fileLen == -1) {
                            break;
                        }
                        out.write(buf, 0, fileLen);
                    }
                    fileIn.close();
                }
            }
            out.close();
            closeQuietly((OutputStream) out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly((OutputStream) out);
            return false;
        } catch (Throwable th) {
            closeQuietly((OutputStream) out);
            throw th;
        }
    }

    public static void closeQuietly(Reader is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    public static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Flushes before closing so buffered bytes reach the target; each step swallows its own
     * failure, so a failed flush still lets close run.
     */
    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch (Exception e) {
            }
            try {
                os.close();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Unlike the stream overloads, an exception from close is not caught here.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A response without a body is left as is.
     */
    public static void closeResponseQuietly(Response response) {
        if (response != null && response.body() != null) {
            response.close();
        }
    }

    private static final int BUFFER_SIZE = 1024;

    /**
     * Overwrites tofile with the bytes of srcfile in 1024-byte chunks. Both streams are closed in
     * finally even when a read or write throws, and the IOException still reaches the caller.
     */
    public static void copyFile(File srcfile, File tofile) throws IOException {
        // Opening a FileOutputStream on the same path would truncate the source before it is read,
        // so copying a file onto itself returns early and leaves it untouched.
        if (srcfile.getAbsolutePath().equals(tofile.getAbsolutePath())) {
            return;
        }
        InputStream fis = null;
        OutputStream fos = null;
        try {
            fis = new FileInputStream(srcfile);
            fos = new FileOutputStream(tofile);
            int len = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int read = fis.read(buffer);
                len = read;
                if (read < 0) {
                    return;
                }
                fos.write(buffer, 0, len);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Places an empty ".nomedia" file in dir; an existing file is kept, and a failure to create it
     * is ignored.
     */
    public static void hideFromMediaScanner(File dir) {
        File stub = new File(dir, ".nomedia");
        if (!stub.exists() || !stub.isFile()) {
            try {
                stub.createNewFile();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Streams the file through SHA1 in 4096-byte blocks and returns the 20-byte digest; a missing
     * file throws from the FileInputStream constructor.
     */
    public static byte[] getFileSha1Digest(String sourcePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest messagedigest = MessageDigest.getInstance("SHA1");
        File f = new File(sourcePath);
        FileInputStream in = new FileInputStream(f);
        byte[] buffer = new byte[4096];
        while (true) {
            int len = in.read(buffer);
            if (len != -1) {
                messagedigest.update(buffer, 0, len);
            } else {
                in.close();
                return messagedigest.digest();
            }
        }
    }

    /**
     * Deletes children before their parent, since a directory must be empty to be deleted. A path
     * that is not a directory is left alone, and failed deletions are not reported.
     */
    public static void deleteDirs(File path) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else {
                        deleteDirs(f);
                    }
                }
            }
            path.delete();
        }
    }

    /**
     * Returns the text after the last dot, e.g. "photo.tar.gz" gives "gz". The dot may sit in a
     * directory part, so "dir.v2/file" gives "v2/file". With no dot, or a dot only at index 0 as
     * in ".nomedia", the result is "".
     */
    public static String getFileSuffix(String url) {
        int n = url.lastIndexOf('.');
        return n > 0 ? url.substring(n + 1) : "";
    }

    public static boolean isSupportImageSuffix(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return false;
        }
        for (String i : SUPPORTED_IMAGE_FORMATS) {
            if (i.equalsIgnoreCase(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a raw resource as text and joins its lines with no separator, so "a\nb" becomes "ab".
     * A negative id returns null, and on an IOException the lines read so far are returned.
     */
    public static String getRawTxtString(Resources resources, int id) {
        if (id < 0) {
            return null;
        }
        InputStream in = resources.openRawResource(id);
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        try {
            while (true) {
                String line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                result.append(line);
            }
            bufReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Gives "png" when the suffix is png in any case, e.g. "x.PNG", and "jpg" for everything else,
     * including names with no suffix.
     */
    public static String getImageFileSuffixName(String url) {
        String suffix = getFileSuffix(url);
        if (suffix != null && suffix != "" && suffix.toLowerCase().equals("png")) {
            return "png";
        }
        return "jpg";
    }

    /**
     * The match is exact and case-sensitive, so "PNG" maps to JPEG; the lowercase value from
     * getImageFileSuffixName fits it.
     */
    public static Bitmap.CompressFormat getImageCompressFormat(String suffix) {
        return suffix.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
    }
}
