/*
 * Builds a search box from search_bar_layout: an EditText and a delete button. A text watcher
 * shows the button only while there is text, and it reports when the text becomes empty. An
 * editor-action listener turns the keyboard's search or done action, or an Enter key press, into a
 * single callback and consumes it. Callbacks are skipped while no listener is set.
 */
package com.quavivio.app.family.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.family.R;

/**
 * A search box with a clear button. onInputClear runs whenever the text becomes empty (also via
 * the clear button); onIMESearchClick on the keyboard's search/done action or Enter.
 */
public class SearchBar extends LinearLayout {
	private EditText mInput;
	private View mDelButton;
	private SearchbarEventListener mListener;

	public interface SearchbarEventListener {
		void onInputClear();

		void onIMESearchClick();
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.search_bar_layout, this);
		// The inflated layout must put the EditText at child index 0 of this view; any other view
		// there fails this cast.
		mInput = (EditText) getChildAt(0);
		mDelButton = findViewById(R.id.del_button);
		mDelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged, which hides this button and, when
				// the text was not already empty, calls onInputClear.
				mInput.setText("");
			}
		});
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mDelButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				if (s.length() == 0 && mListener != null) {
					mListener.onInputClear();
				}
			}
		});
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// && binds tighter than ||, so the Enter test forms one group: the event is
				// non-null, the key is Enter and the action is ACTION_DOWN. The matching ACTION_UP
				// is not consumed here.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (mListener != null) {
						mListener.onIMESearchClick();
					}
					// Returning true consumes the action, so the keyboard's default handling for
					// it does not run.
					return true;
				}
				return false;
			}
		});
	}

	public EditText getInputEditText() {
		return mInput;
	}

	public void setSearchbarEventListener(SearchbarEventListener listener) {
		mListener = listener;
	}
}
