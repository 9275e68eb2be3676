package de.tordelio.epb.leo.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling by touch can be switched off, that tells whether it is scrolling and
 * hands each scroll change to its ScrollViewListener.
 */
public class CustomScrollView extends ScrollView {
	/** A scroll counts as going on until no change has come for this long. */
	private static final int SCROLL_END_DELAY_MS = 100;

	private ScrollViewListener _scrollViewListener;
	private boolean _scrollable = true;
	private boolean _scrolling = false;

	private final Runnable _scrollEnded = new Runnable() {
		@Override
		public void run() {
			_scrolling = false;
		}
	};

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		_scrollViewListener = scrollViewListener;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollable = enabled;
	}

	public boolean isScrollable() {
		return _scrollable;
	}

	public boolean isScrolling() {
		return _scrolling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return _scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return _scrollable && super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		_scrolling = true;
		removeCallbacks(_scrollEnded);
		postDelayed(_scrollEnded, SCROLL_END_DELAY_MS);
		if (_scrollViewListener != null) {
			_scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
