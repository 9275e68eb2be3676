package de.tordelio.epb.leo.Util;

/**
 * Told of every scroll change of a CustomScrollView.
 */
public interface ScrollViewListener {
	void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
}
