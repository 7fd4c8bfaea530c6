/*
 * Decodes drawable resources into bitmaps with a smaller pixel format.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

	/** Decodes with 2 bytes a pixel (RGB_565) to save memory for large backgrounds. */
	public static Bitmap decodeResource(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565 has no alpha channel, so transparent areas of the resource do not survive the
		// decode.
		return BitmapFactory.decodeResource(context.getResources(), resId, opts);
	}
}
