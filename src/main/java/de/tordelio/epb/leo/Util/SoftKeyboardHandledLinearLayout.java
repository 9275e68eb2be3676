/*
 * Tells a listener when the soft keyboard appears or goes by comparing, on every measure pass, the
 * offered height with the current one: a drop of more than 100 dp counts as shown and a rise of as
 * much as hidden, each reported once per change.
 */
package de.tordelio.epb.leo.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard shows or hides: the keyboard takes
 * away a large part of the window's height, so the layout shrinks or grows by that much.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {
	/** Height changes smaller than this many dp are no keyboard. */
	private static final int KEYBOARD_MIN_HEIGHT_DP = 100;

	private SoftKeyboardVisibilityChangeListener _listener;
	/**
	 * Makes show and hide alternate, so several shrinking passes in a row call onSoftKeyboardShow
	 * only once.
	 */
	private boolean _keyboardShown = false;

	public interface SoftKeyboardVisibilityChangeListener {
		void onSoftKeyboardShow();

		void onSoftKeyboardHide();
	}

	public SoftKeyboardHandledLinearLayout(Context context) {
		super(context);
	}

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(
			SoftKeyboardVisibilityChangeListener listener) {
		_listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int newHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		int oldHeight = getHeight();
		int threshold = Util.computeDP(KEYBOARD_MIN_HEIGHT_DP, getResources());
		// Before the first layout getHeight() is 0, so that pass never reports; at density 2 the
		// threshold is 200 px, and a change from 1000 px to 700 px is a 300 px drop, so show is
		// reported.
		if (_listener != null && oldHeight > 0) {
			if (!_keyboardShown && oldHeight - newHeight > threshold) {
				_keyboardShown = true;
				_listener.onSoftKeyboardShow();
			} else if (_keyboardShown && newHeight - oldHeight > threshold) {
				_keyboardShown = false;
				_listener.onSoftKeyboardHide();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
