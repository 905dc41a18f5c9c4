/*
 * Decodes image files into Bitmaps scaled down by a power-of-two sample size, so the larger side
 * ends near a size limit: either the fixed 720 or one the caller gives. Each method reads only the
 * image bounds first, then decodes the pixels with the chosen sample size. Any exception is
 * printed and null is returned.
 */
package com.aldavio.sdk.core.internal.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldavio.sdk.core.internal.util.Log;

public class ImageFactory {

    private static final String TAG = "ImageFactory";

    private static final int IMAGE_MAX_SIZE = 720;

    public static Bitmap createFromPath(String localPath) {
        Bitmap reducedSizeBitmap = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This decode only fills outWidth and outHeight without allocating pixels, so the flag
            // must be cleared before the second decode returns a real bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            double scale;
            if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
                // The exponent is the log base 1/2 of limit divided by the larger side, rounded to
                // the nearest integer, so the result can end above the limit. Example: 3000x2000
                // gives 720/3000 = 0.24, exponent 2.06, rounded to 2, sample size 4, about
                // 750x500. A 1000 px side gives exponent 0.47, rounded to 0, so it decodes at full
                // size.
                scale = Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            else {
                scale = 1;
            }
            options.inSampleSize = (int) (scale);
            options.inJustDecodeBounds = false;
            reducedSizeBitmap = BitmapFactory.decodeFile(localPath, options);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return reducedSizeBitmap;
    }

    public static Bitmap createCustomSizeFromPath(String localPath, int maxDimensionSize) {
        Bitmap reducedSizeBitmap = null;
        try {
            Log.i(TAG, "max size=" + maxDimensionSize);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            double scale;
            if (options.outHeight > maxDimensionSize || options.outWidth > maxDimensionSize) {
                // Same rounding as createFromPath but with the caller's limit. Example: a limit of
                // 1000 and a 4000 px side gives exponent exactly 2, sample size 4, and a 1000 px
                // result.
                scale = Math.pow(2, (int) Math.round(Math.log((double) maxDimensionSize/ (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            else {
                scale = 1;
            }
            options.inSampleSize = (int) (scale);
            options.inJustDecodeBounds = false;
            reducedSizeBitmap = BitmapFactory.decodeFile(localPath, options);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return reducedSizeBitmap;
    }

}
