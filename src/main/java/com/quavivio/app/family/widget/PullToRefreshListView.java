/*
 * Adds a pull-down refresh header above the first row of a ListView and drives it from the list's
 * own touch events. While hidden, the header has a negative top padding equal to its height.
 * onTouchEvent turns the vertical drag into padding and a state (DONE, PULL, RELEASE or
 * REFRESHING), and setState sets the arrow, the progress bar and the tip text to match. Every
 * event is still passed on to the ListView, so normal scrolling keeps working.
 */
package com.quavivio.app.family.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.app.family.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A ListView with a pull-down header. Pulling the header fully into view (the finger moves twice
 * the header's height) and releasing calls onRefresh; the header stays until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	private View mHeader;
	private View mArrow;
	private View mProgress;
	private TextView mTips;
	private TextView mLastUpdated;
	private int mHeaderHeight;
	private int mState = DONE;
	/** Where the pull started, or -1 when no pull is being tracked. */
	private float mStartY = -1;
	private OnRefreshListener mListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pulltorefreshlist_header, this, false);
		mArrow = mHeader.findViewById(R.id.head_arrowImageView);
		mProgress = mHeader.findViewById(R.id.head_progressBar);
		mTips = (TextView) mHeader.findViewById(R.id.head_tipsTextView);
		mLastUpdated = (TextView) mHeader.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with specs of 0 (UNSPECIFIED) makes the header report its natural height
		// before any layout. That height sets both the hidden padding and the release threshold.
		mHeader.measure(0, 0);
		mHeaderHeight = mHeader.getMeasuredHeight();
		// The header is added with null data and as not selectable, so it cannot be clicked or
		// selected as a list item.
		addHeaderView(mHeader, null, false);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mLastUpdated.setText("最近更新:" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only when the touch starts while the top row is showing; otherwise
			// -1 marks that nothing is being tracked.
			mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower in the list starts a pull once the list has scrolled back to
			// its top row.
			if (mStartY < 0 && getFirstVisiblePosition() == 0) {
				mStartY = ev.getY();
			}
			if (mStartY >= 0 && mState != REFRESHING) {
				// The drag is halved, so the header moves at half the finger's speed. With a 60 px
				// header, a 120 px drag gives pull 60, padding 0 and RELEASE. A 40 px drag gives
				// pull 20, padding -40 and PULL.
				int pull = (int) (ev.getY() - mStartY) / 2;
				if (pull > 0) {
					setState(pull >= mHeaderHeight ? RELEASE : PULL);
					mHeader.setPadding(0, pull - mHeaderHeight, 0, 0);
				} else if (mState != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			// Only RELEASE starts a refresh. A pull that stayed in PULL just snaps the header
			// shut.
			if (mState == RELEASE) {
				setState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (mState == PULL) {
				setState(DONE);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		mState = state;
		mArrow.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		mArrow.setRotation(state == RELEASE ? 180 : 0);
		mProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mTips.setText(state == RELEASE ? R.string.pull_to_refresh_release_label
				: state == REFRESHING ? R.string.pull_to_refresh_refreshing_label : R.string.pull_to_refresh_pull_label);
		// PULL and RELEASE keep the padding the last move set; only DONE and REFRESHING place the
		// header themselves.
		if (state == DONE) {
			mHeader.setPadding(0, -mHeaderHeight, 0, 0);
		} else if (state == REFRESHING) {
			mHeader.setPadding(0, 0, 0, 0);
		}
	}
}
