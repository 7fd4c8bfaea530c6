/*
 * An avatar view whose background takes the place of its image: setting a background drawable also
 * clears the image drawable, so only the background stays visible.
 */
package com.quavivio.app.family.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * The head (avatar) image on the profile, settings and message screens. A head that the screen sets
 * as background (a newly chosen photo) shows in place of the loaded head or placeholder.
 */
public class HeadImageView extends AsynImageView {

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
		setImageDrawable(null);
	}
}
