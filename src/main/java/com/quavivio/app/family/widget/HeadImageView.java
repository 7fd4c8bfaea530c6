package com.quavivio.app.family.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The head (avatar) image on the profile, settings and message screens. */
public class HeadImageView extends AsynImageView {

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
