/*
 * Two image helpers: clipping a bitmap to rounded corners, and copying a gallery pick into the
 * file the upload expects.
 */
package com.quavivio.app.family.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

	/** Returns a new bitmap; the source is left as it is. */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is drawn first as a mask. With SRC_IN, the bitmap drawn next keeps
		// only the pixels inside that mask, so the corners become transparent.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * A gallery that ignores the output file it was given hands back its pick instead. The pick is
	 * then copied into that file, which the upload reads.
	 */
	public static void keepPick(Context context, Intent data, File file) throws IOException {
		// A file that already has content means the gallery wrote to it, so nothing is copied.
		// Nothing is copied either when no content URI came back.
		if (data == null || data.getData() == null || file.length() > 0)
			return;
		// A URI that cannot be opened throws FileNotFoundException, which the caller receives as
		// an IOException.
		InputStream in = context.getContentResolver().openInputStream(data.getData());
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		out.close();
	}
}
