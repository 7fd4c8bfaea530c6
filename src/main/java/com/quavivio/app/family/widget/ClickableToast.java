/*
 * Lays a clickable view over an activity's window and removes it after a delay or when it is
 * tapped. show inflates the view against the decor view and wires the tap. It then posts the add
 * and the timed removal to the decor view's message queue, and both use the same dismiss Runnable.
 */
package com.quavivio.app.family.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavivio.app.family.R;

/**
 * A toast that can be clicked: the layout_clickable_toast view is laid over the activity's decor
 * view for DURATION ms, and a click closes it and calls the listener. show may be called from
 * onCreate: the view is added once the decor view is attached.
 */
public class ClickableToast {
	private static final int DURATION = 3500;
	private Activity mActivity;
	private View.OnClickListener mListener;

	public ClickableToast(Context context) {
		// The context must be an Activity; any other Context fails this cast.
		mActivity = (Activity) context;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public void show() {
		final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
		// The view is inflated with decor as its parent but not attached, so its layout params
		// come from decor's type.
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_clickable_toast, decor, false);
		final Runnable dismiss = new Runnable() {
			@Override
			public void run() {
				decor.removeView(view);
			}
		};
		view.findViewById(R.id.ll_toast).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending timed removal is cancelled first, so it does not run again later
				// after this tap has already removed the view.
				decor.removeCallbacks(dismiss);
				dismiss.run();
				if (mListener != null) {
					mListener.onClick(v);
				}
			}
		});
		decor.post(new Runnable() {
			@Override
			public void run() {
				decor.addView(view);
				decor.postDelayed(dismiss, DURATION);
			}
		});
	}
}
