/*
 * Frees bitmap memory held by image views in a view tree, and builds new bitmaps by drawing a
 * drawable, scaling or cropping. The recycling methods catch and print every exception, so a view
 * with an unexpected drawable is skipped instead of stopping the traversal.
 */
package com.aldavio.sdk.core.internal.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldavio.sdk.core.internal.util.Log;

public class ImageHelper {

	private static final String TAG = "ImageHelper";

	public static void traverseViewAndRecycleBitmaps(ViewGroup viewGroup) {

		try {
			int childCount = viewGroup.getChildCount();
			for(int i=0; i < childCount; i++) {
				// The per-child try lets one failing child be skipped while its siblings are still
				// processed.
				try {

					View current = viewGroup.getChildAt(i);
					if(current instanceof ImageView) {
						Log.d(TAG, "Found an image view");
						recycleImageViewBitmap((ImageView)current);
					} else if(current instanceof ViewGroup) {

						Log.d(TAG, "Found a ViewGroup");
						traverseViewAndRecycleBitmaps((ViewGroup)current);

					}

				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	public static void recycleImageViewBitmap(ImageView imageView) {

		Bitmap recycleMe = null;

		try {
			// A drawable that is not a BitmapDrawable throws ClassCastException here and a missing
			// one a NullPointerException; both are caught below, leaving the view untouched.
			BitmapDrawable bmpDrawable = (BitmapDrawable)imageView.getDrawable();
			recycleMe = bmpDrawable.getBitmap();

			if(recycleMe!=null) {
				recycleMe.recycle();
				// The drawable is cleared right after recycling so the view never tries to draw
				// the recycled bitmap.
				imageView.setImageDrawable(null);
				imageView.destroyDrawingCache();
				recycleMe = null;

				Log.d(TAG, "Succesfully recycled bitmap id " + imageView.getId());
			}


		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	// converts a drawable to a bitmap so that it can be scaled or transformed, must supply size
	public static Bitmap drawDrawableToBitmap(Drawable drawable, int bmpWidth, int bmpHeight) {
		// ARGB_8888 takes 4 bytes per pixel; the drawable paints only inside its own bounds, so a
		// drawable whose bounds were never set draws nothing.
		Bitmap returnBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);

		Canvas c = new Canvas(returnBitmap);
		drawable.draw(c);

		return returnBitmap;
	}

	public static Bitmap scaleBitmap(Bitmap bmp, int width, int height, boolean recycleOldBitmap) {
		Bitmap returnBitmap = Bitmap.createScaledBitmap(bmp, width, height, false);

		// The platform may hand back the source itself, which must then stay usable.
		if(recycleOldBitmap && returnBitmap != bmp) {
			bmp.recycle();
		}

		return returnBitmap;
	}

	public static Bitmap scaleBitmap(Bitmap bmp, float scale, boolean recycleOldBitmap) {
		// Each side is multiplied and truncated, e.g. 101x50 at scale 0.5 becomes 50x25; filtering
		// is off, so pixels are sampled without smoothing.
		Bitmap returnBitmap = Bitmap.createScaledBitmap(bmp, (int)((float)bmp.getWidth() * scale), (int)((float)bmp.getHeight() * scale), false);

		// The platform may hand back the source itself, which must then stay usable.
		if(recycleOldBitmap && returnBitmap != bmp) {
			bmp.recycle();
		}

		return returnBitmap;
	}

	public static Bitmap cropBitmap(Bitmap bmp, int x, int y, int width, int height, boolean recycleOldBitmap)
	{
		Log.d(TAG,"old w = " + bmp.getWidth() + ", old h = " + bmp.getHeight() + ", new w = " + width + ", new h = " + height);
		// copy the requested region into a new bitmap
		Bitmap newBmp = Bitmap.createBitmap(bmp,x,y,width,height);

		// When the region covers the whole source, createBitmap can return the source itself, and
		// this check keeps it from being recycled.
		if(recycleOldBitmap && newBmp != bmp)
		{
			bmp.recycle();
		}

		return newBmp;
	}

}
