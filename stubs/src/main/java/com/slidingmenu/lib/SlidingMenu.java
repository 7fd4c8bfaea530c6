// Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout that holds the activity's content and, over its
// left part, a menu view shown or hidden by toggle (no dragging, no animation).
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_NONE = 2;
	private View menu;
	private float behindWidth = 1f;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Only LEFT exists here: the menu always sits at the left. */
	public void setMode(int mode) {
	}

	/** The content never opens the menu by dragging here, so every touch mode acts as TOUCHMODE_NONE. */
	public void setTouchModeAbove(int mode) {
	}

	/** The fade only shows while the menu slides, and nothing slides here. */
	public void setFadeDegree(float degree) {
	}

	/** fraction: the menu's share of this view's width. */
	public void setBehindWidth(float fraction) {
		behindWidth = fraction;
		requestLayout();
	}

	/** Moves the activity's content view into this view and puts this view in its place (SLIDING_CONTENT). */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so only the content view is ever moved, unlike the library, where
		// SLIDING_WINDOW moves the decor view's child, title bar included.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		menu.setVisibility(GONE);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return menu;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (menu != null)
			menu.getLayoutParams().width = (int) (MeasureSpec.getSize(widthMeasureSpec) * behindWidth);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		menu.setVisibility(VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(GONE);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}
}
