/*
 * Bitmap helpers for decoding, rotating by an angle or by the EXIF orientation of a file, scaling
 * to a target length, center-cropping or padding to a fixed size, and masking to a circle. rotate
 * and rotateBitmap recycle their input when they produce a new bitmap, so callers must then use
 * only the returned one. transform and resizeBitmap leave the source alive. getExifOrientation
 * feeds rotateBitmap by turning the EXIF tag into degrees.
 */
package com.xiaomi.smarthome.library.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;

public class ImageUtils {
    /**
     * Tolerances for doubleEquals and floatEquals.
     */
    private static final double epsf = 1.0E-7d;
    private static final float eps = 1.0E-7f;

    private ImageUtils() {
    }

    /**
     * Rotates about the center, with degrees reduced modulo 360 keeping their sign, so 450 becomes
     * 90 and -90 stays -90. A multiple of 360, a null bitmap or an OutOfMemoryError returns the
     * input unchanged.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        Bitmap result = b;
        int normalizedDegrees = degrees % 360;
        if (normalizedDegrees != 0 && result != null) {
            Matrix m = new Matrix();
            m.setRotate(normalizedDegrees, ((float) b.getWidth()) / 2.0f, ((float) b.getHeight()) / 2.0f);
            try {
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap may hand back the same instance, and recycling it then would
                // destroy the result.
                if (b != rotated) {
                    b.recycle();
                    result = rotated;
                }
            } catch (OutOfMemoryError e) {
            }
        }
        return result;
    }

    /**
     * Returns null for a null or nonexistent path; otherwise it returns the decoder's result,
     * which can also be null.
     */
    public static Bitmap decodeFile(String path) {
        if (path == null) {
            return null;
        }
        if (new File(path).exists()) {
            return BitmapFactory.decodeFile(path);
        }
        return null;
    }

    /**
     * Makes a targetWidth by targetHeight bitmap. When scaling is allowed, it scales so the source
     * covers the target on the tighter axis and then center-crops. Otherwise it centers the source
     * on a blank bitmap. The passed scaler is overwritten with the chosen scale.
     */
    public static Bitmap transform(Matrix scaler, Bitmap source, int targetWidth, int targetHeight, boolean scaleUp) {
        int dstY;
        int dstX;
        int outWidth = targetWidth;
        int outHeight = targetHeight;
        int deltaX = source.getWidth() - outWidth;
        int deltaY = source.getHeight() - outHeight;
        if (scaleUp || (deltaX >= 0 && deltaY >= 0)) {
            float scale = 1.0f;
            float width = (float) source.getWidth();
            float height = (float) source.getHeight();
            float targetRate = ((float) outWidth) / ((float) outHeight);
            // Scales close to 1 are skipped and the source is only cropped
            if (width / height > targetRate) {
                scale = ((float) outHeight) / height;
                // Scales from 0.9 to 1.0 inclusive are skipped. For example, 105x105 into 100x100
                // gives about 0.952, so the source is cropped from (2,2) without scaling.
                if (scale < 0.9f || scale > 1.0f) {
                    scaler.setScale(scale, scale);
                } else {
                    scaler = null;
                }
            } else {
                scale = ((float) outWidth) / width;
                if (scale < 0.9f || scale > 1.0f) {
                    scaler.setScale(scale, scale);
                } else {
                    scaler = null;
                }
            }
            // With scaleUp, a scale above 1 enlarges a small source so the crop region fits inside
            // it.
            Bitmap b1 = scaler != null ? Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scaler, true) : source;
            int cropX = Math.max(0, b1.getWidth() - outWidth);
            int cropY = Math.max(0, b1.getHeight() - outHeight);
            Bitmap cropped = Bitmap.createBitmap(b1, cropX / 2, cropY / 2, outWidth, outHeight);
            if (b1 != source) {
                b1.recycle();
            }
            return cropped;
        }
        // Source is smaller than the target and may not be scaled up: center it on a blank bitmap
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // Example: a 60x200 source into 100x100 takes the source rect (0,50)-(60,150) and draws it
        // at x 20 to 80, leaving the sides blank.
        int srcX = Math.max(0, deltaX / 2);
        int srcY = Math.max(0, deltaY / 2);
        Rect src = new Rect(srcX, srcY, Math.min(outWidth, source.getWidth()) + srcX, Math.min(outHeight, source.getHeight()) + srcY);
        if (deltaX < 0) {
            dstX = (outWidth - src.width()) / 2;
        } else {
            dstX = 0;
        }
        if (deltaY < 0) {
            dstY = (outHeight - src.height()) / 2;
        } else {
            dstY = 0;
        }
        c.drawBitmap(source, src, new Rect(dstX, dstY, outWidth - dstX, outHeight - dstY), (Paint) null);
        return result;
    }

    /**
     * Returns the first index whose element equals obj, or -1; a null element reached before a
     * match throws NullPointerException.
     */
    public static <T> int indexOf(T[] array, T obj) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats values within 1e-7 of each other, inclusive, as equal.
     */
    public static boolean floatEquals(float a, float b) {
        return Math.abs(a - b) <= eps;
    }

    public static boolean doubleEquals(double a, double b) {
        return Math.abs(a - b) <= epsf;
    }

    /**
     * Draws into circle a disc whose diameter is the shorter side of original, placed at the
     * top-left corner. SRC_IN then keeps original's pixels only inside that disc. The same
     * top-left square serves as source and destination, so the crop is not centered. circle must
     * be mutable for the Canvas, and an OutOfMemoryError is ignored.
     */
    public static void getCircleBitmap(Bitmap original, Bitmap circle) {
        try {
            Canvas canvas = new Canvas(circle);
            Paint paint = new Paint();
            int width = original.getWidth() < original.getHeight() ? original.getWidth() : original.getHeight();
            Rect rect = new Rect(0, 0, width, width);
            RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(-12434878);
            canvas.drawRoundRect(rectF, (float) (width / 2), (float) (width / 2), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(original, rect, rect, paint);
        } catch (OutOfMemoryError e) {
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Rotates by the file's EXIF orientation and recycles the input when a new bitmap results; at
     * 0 degrees the input is returned as is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
        int rotate = getExifOrientation(path);
        if (rotate > 0) {
            Matrix m = new Matrix();
            m.postRotate((float) rotate);
            Bitmap b1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (b1 != null) {
                Bitmap tmp = bitmap;
                bitmap = b1;
                if (tmp != bitmap) {
                    tmp.recycle();
                }
            }
        }
        return bitmap;
    }

    /**
     * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Any other value, a missing tag
     * or an unreadable file gives 0.
     */
    public static int getExifOrientation(String file) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (Exception e) {
        }
        if (exif != null) {
            int degree = exif.getAttributeInt("Orientation", -1);
            if (degree != -1) {
                if (degree == 3) {
                    return 180;
                }
                if (degree == 6) {
                    return 90;
                }
                if (degree == 8) {
                    return 270;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Scales so the longer side equals targetLength while keeping the aspect ratio; a square uses
     * its height. Example: 800x600 with 400 gives scale 0.5 and 400x300. The input is not
     * recycled.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int targetLength) {
        if (bitmap == null) {
            return null;
        }
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        if (originWidth > originHeight) {
            float scale = (float) targetLength / originWidth;
            matrix.postScale(scale, scale);
        } else {
            float heightScale = (float) targetLength / originHeight;
            matrix.postScale(heightScale, heightScale);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, true);
    }
}
