/*
 * Shows a welcome screen with a character image, and on the first call to moveImage flies a copy
 * of that image up and across before handing control back to the activity. The copy is placed over
 * the original in the container, the original is hidden, and the copy scales to half size, fades
 * slightly and moves for 1700 ms. When the flight ends, the activity is asked to change its icon
 * and load the next fragment. _animationAllowed is cleared on the first call, so later calls do
 * nothing.
 */
package de.tordelio.epb.leo.Fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.Util;

public class InfoApp extends SherlockFragment {

	/**
	 * Reused buffer for the image's window position, read when the flight starts.
	 */
	private int[] _location = new int[2];
	/**
	 * Kept so moveImage can add the flying copy to the same container.
	 */
	private ViewGroup _container;
	private ImageView _leoPersonImageView;
	private boolean _animationAllowed = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		// Lets children draw outside their bounds, so the moving copy is not clipped by its
		// parent.
		container.setClipChildren(false);
		_container = container;
		// Inflate the layout for this fragment
		View baseView = inflater.inflate(R.layout.herzlich_willkommen,
				_container);
		_leoPersonImageView = (ImageView) baseView
				.findViewById(R.id.leoPerson);
		_leoPersonImageView.setImageBitmap(Util.scaleBitmap(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.leo_person2x), 3.0f, getSherlockActivity()));
		// Asks for a fresh layout pass on the next layout request.
		baseView.forceLayout();
		return super.onCreateView(inflater, _container, savedInstanceState);
	}

	public void moveImage(final int[] xy) {
		/* the animation always starts where the cached image is, */
		/* so we create a cached copy of that image */
		if(_animationAllowed){
			_animationAllowed = false;
		// The true argument makes all three animations share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.9f);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		alphaAnimation.setRepeatCount(0);
		alphaAnimation.setDuration(1700);

		// With no pivot given, scaling is about the view's top-left corner, ending at half width
		// and height.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f);
		scaleAnimation.setInterpolator(new LinearInterpolator());
		scaleAnimation.setRepeatCount(0);
		scaleAnimation.setDuration(1700);

		_leoPersonImageView.getLocationInWindow(_location);
		// Moves right by xy[0] and up by the image's window y; an image at window y 400 ends 400
		// pixels higher, at the window's top edge.
		TranslateAnimation translateAnimation = new TranslateAnimation(0f,
				xy[0], 0f, -_location[1]);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setRepeatCount(0);
		translateAnimation.setDuration(1700);

		set.addAnimation(scaleAnimation);
		set.addAnimation(translateAnimation);
		set.addAnimation(alphaAnimation);

		set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A fragment that was detached during the flight has no activity to go on with.
				if (getSherlockActivity() == null) {
					return;
				}
				((MainFragmentActivity) getSherlockActivity()).changeLeoIcon();
				((MainFragmentActivity) getSherlockActivity())
						.loadingNextFragment();
			}
		});

		_container.setDrawingCacheEnabled(true);
		ImageView ghostImage = new ImageView(getSherlockActivity());
		ghostImage.setImageBitmap(Util.scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.leo_person2x), 3.0f, getSherlockActivity()));
		ghostImage.setLayoutParams(new FrameLayout.LayoutParams(_leoPersonImageView
				.getLayoutParams()));
		int[] locationOnscreenOld = new int[2];
		_leoPersonImageView.getLocationOnScreen(locationOnscreenOld);
		// The copy starts where the original stands, measured from the container's corner.
		int[] locationOnscreenContainer = new int[2];
		_container.getLocationOnScreen(locationOnscreenContainer);
		// E.g. the image at screen x 300 in a container starting at x 100 gives the copy x 200.
		ghostImage.setX(locationOnscreenOld[0] - locationOnscreenContainer[0]);
		ghostImage.setY(locationOnscreenOld[1] - locationOnscreenContainer[1]);
		
		FrameLayout frameLayoutGhostImage = new FrameLayout(getSherlockActivity());
		frameLayoutGhostImage.addView(ghostImage);

		frameLayoutGhostImage.bringToFront();
		frameLayoutGhostImage.requestLayout();
		frameLayoutGhostImage.invalidate();
		this._container.addView(frameLayoutGhostImage);
		this._container.invalidate();

		// The original is hidden so only the moving copy is seen.
		_leoPersonImageView.setVisibility(ImageView.INVISIBLE);
		ghostImage.startAnimation(set);
		}
	}
}
