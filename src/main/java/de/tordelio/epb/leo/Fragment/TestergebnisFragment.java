/*
 * Shows a test result as a staged sequence in which each audio clip's end triggers the next step.
 * onCreate reads the wle value and the upload JSON from the arguments and derives the alpha level.
 * onResume asks through dialogs whether to send the result, and each answer starts the first clip.
 * When that clip ends, onCompletion shows the tree graphic and plays a second clip. Its end starts
 * a flag flying to the point on the graphic chosen by the alpha level, and the end of that
 * animation reveals the text, enables scrolling and plays a final clip. _mediaPlayerPlayIndex
 * tracks the stage and _send records a started upload.
 */
package de.tordelio.epb.leo.Fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Network.PostAsyncTask;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.CustomScrollView;
import de.tordelio.epb.leo.Util.ScrollViewListener;
import de.tordelio.epb.leo.Util.Util;

public class TestergebnisFragment extends SherlockFragment implements MediaPlayer.OnCompletionListener, Animation.AnimationListener, ScrollViewListener
{

	private BitmapDrawable _bitmapDrawableResult; // Bild für das baumgrafik
	private ImageView _standardImageView; // Leo Person Bild
	private ImageView _resultImageView; // ImageView für die Baumgrafik
	private ImageView _imageViewFahne; // Fahnenbild für die Animation
	private int _alphaLevel = 0; // AlphaLevel fuer Ergebnis Bild
	private TextView _testErgebnistextViewAlfa;
	private ViewGroup _container;
	/**
	 * Value read from the arguments or restored state; only used to derive _alphaLevel and to be
	 * saved again.
	 */
	private double _wle;
	private MediaPlayer _mediaPlayer;
	/**
	 * Stage counter read by onCompletion: 0 means the first clip just ended, 1 means the second
	 * clip ended.
	 */
	private int _mediaPlayerPlayIndex = 0;
	private String _JSONUploadString;
	/**
	 * Becomes true once an upload task has been started; it stops a second upload and skips the
	 * send dialogs on later resumes.
	 */
	private boolean _send = false;
	private CustomScrollView _scrollView; // Eigenes ScrollView
	private FrameLayout _frameLayout; // Frame Layout mit Fahnenbild

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle arg = getArguments(); // bundle auslesen
		// The argument must be stored as a Double, because the value is cast and then unboxed into
		// the primitive field.
		_wle = (Double) arg.get("wle"); // lese wert von wle aus bundle aus
		_JSONUploadString = arg.getString("JSONUploadString");
		_alphaLevel = Util.getAlphaLevelForWLE(_wle); // berechne alphalevel für
														// wle wert

		_mediaPlayer = MediaPlayer.create(getSherlockActivity(), R.raw.audio_ergebnis_1);
		_mediaPlayer.setOnCompletionListener(this); // fuege listener hinzu bei
													// ende der wiedergabe

		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getSherlockActivity();

		// Turns the activity's title button into a disabled plain label, hides the Weiter menu
		// item and sets the activity's playing and finished flags.
		if (mainFragmentActivity != null)
		{
			Button imgBtnTitle = mainFragmentActivity._imageButtonTitle;
			if (imgBtnTitle != null)
			{
				mainFragmentActivity._mediaPlayerIsPlaying = true;
				imgBtnTitle.setBackgroundDrawable(null);
				imgBtnTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				imgBtnTitle.setText(R.string.Testergebnis);
				imgBtnTitle.setEnabled(false);

				if (mainFragmentActivity._menuItemWeiter != null)
					mainFragmentActivity._menuItemWeiter.setVisible(false);

				mainFragmentActivity._exerciseFinished = true;
			}
		}

		super.onCreate(savedInstanceState);
	}

	// zeige Alert dialog bei ende des Testes
	private void showAlertDialog()
	{
		// With nothing sent yet, playback waits for the dialog answers. Otherwise the first clip
		// starts at once.
		if (!_send)
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getSherlockActivity());
			alertBuilder.setMessage(R.string.ErgebnisSendenMessage).setTitle(R.string.ErgebnisSendenTitle);

			alertBuilder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{

					showAlertDialogErstmalsSenden();
					dialog.cancel();
				}
			});

			alertBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					_mediaPlayer.start();
				}
			});
			AlertDialog dialog = alertBuilder.create();
			// Not cancelable, so the only way out is a button, and every button path continues the
			// sequence.
			dialog.setCancelable(false);
			dialog.show();
		}
		else
		{
			_mediaPlayer.start();
		}
	}

	private void showAlertDialogErstmalsSenden()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getSherlockActivity());
		alertBuilder.setMessage(R.string.TestErgebnisErstmalsSendenMessage).setTitle(R.string.TestErgebnisErstmalsSendenTitle);
		// The positive button starts the clip without uploading.
		alertBuilder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				_mediaPlayer.start();
				dialog.cancel();
			}
		});

		alertBuilder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The negative button posts _JSONUploadString in the background once, then plays
				// the clip. If _send is already true, it only closes the dialog.
				if (!_send)
				{
					PostAsyncTask postAsyncTask = new PostAsyncTask(getSherlockActivity());
					postAsyncTask.execute(new String[]
					{ _JSONUploadString });
					_mediaPlayer.start();
					_send = true;
				}
				dialog.cancel();

			}
		});
		AlertDialog dialog = alertBuilder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The container is emptied first. Inflating with attach false leaves adding the returned
		// view to the framework.
		container.removeAllViews();
		_container = container;
		TextView testErgebnisTestGeschafft;
		View rootview = inflater.inflate(R.layout.testergebnis_layout, container, false);

		_standardImageView = (ImageView) rootview.findViewById(R.id.testErgebnisLeoPerson);
		_standardImageView.setImageDrawable(new BitmapDrawable(getResources(), Util.scaleBitmap(BitmapFactory.decodeResource(
				getResources(), R.drawable.leo_person2x), 2.0f, getSherlockActivity())));

		_resultImageView = (ImageView) rootview.findViewById(R.id.testErgebnisImageViewWLE);
		_testErgebnistextViewAlfa = (TextView) rootview.findViewById(R.id.testErgebnistextViewAlfa);
		testErgebnisTestGeschafft = (TextView) rootview.findViewById(R.id.testErgebnisTestGeschafft);

		if (Util.isTablet(getSherlockActivity()))
		{
			SpannableString ss = new SpannableString(testErgebnisTestGeschafft.getText());
			ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
			testErgebnisTestGeschafft.setText(ss);
		}

		_scrollView = (CustomScrollView) rootview.findViewById(R.id.testErgebniscrollView1);
		_scrollView.setScrollViewListener(this);
		// Scrolling stays off until onAnimationEnd, so the flag target is computed against an
		// unscrolled layout.
		_scrollView.setScrollingEnabled(false);

		if (savedInstanceState != null) // beginne von vorn wenn aus onsaveinstansestate
										// wieder herzu gestellt wird
		{
			// State restored here is read again by onActivityCreated, and onResume replaces this
			// player once more.
			_alphaLevel = savedInstanceState.getInt("_alphaLevel");
			_wle = savedInstanceState.getDouble("_wle");
			_mediaPlayer.release();
			_mediaPlayer = MediaPlayer.create(getSherlockActivity(), R.raw.audio_ergebnis_1);
			_mediaPlayer.setOnCompletionListener(this); // fuege listener hinzu bei ende der wiedergabe
			_mediaPlayer.start();
		}
		return rootview;
	}

	// berechnet die koordinaten an denen die Fahne hinfliegen soll
	public int[] calculateCoordinatesForResultAlphaLevel(ImageView imageView, int alphaLevel, Bitmap bitmap,
			int resultflagheight)
	{
		int[] inWindowCoordinates =
		{ -1, -1 };
		int[] coordinates =
		{ -1, -1 };

		double proportional = 0.0f;
		int imageViewWidth = imageView.getWidth();
		int imageViewHeight = imageView.getHeight();

		imageView.getLocationInWindow(inWindowCoordinates); // x,y koordinate in
															// window
		int widthBitmap = bitmap.getWidth(); // breite der baumgrafik
		// proportionen berechnen um punkt auf baumgrafik zu bestimmen (bezogen
		// auf die breite der baumgrafik)
		switch (alphaLevel)
		{
		case 1:
			proportional = 0.0795;
			break;
		case 2:
			proportional = 0.2032;
			break;
		case 3:
			proportional = 0.3516;
			break;
		case 4:
			proportional = 0.5265;
			break;
		case 5:
			proportional = 0.8151;
			break;
		}

		if (imageViewWidth > widthBitmap) // falls die imageView breiter als die baumgrafik ist, wird diese zentriert
		{
			// The graphic is centered, so half the spare width is added. Example: view width 600,
			// bitmap 500, window x 20, level 3 gives 500*0.3516 + 20 + 50 = 245.8, cast to 245. An
			// odd difference loses half a pixel through integer division.
			coordinates[0] = (int) ((widthBitmap * proportional) + inWindowCoordinates[0] + ((imageViewWidth - widthBitmap) / 2));
		}
		else
		{
			// Example: view width 400, bitmap 500, window x 20, level 3 gives 400*0.3516 + 20 =
			// 160.64, which becomes 160.
			coordinates[0] = (int) ((imageViewWidth * proportional) + inWindowCoordinates[0]);
		}

		// The flag's height is subtracted so that its bottom edge, not its top, lands at the fixed
		// fraction of the view height. The action bar and status bar heights are subtracted as
		// well. Example: window y 100, height 550, bars 48 and 24, flag 60 gives 100 + 500 - 48 -
		// 60 - 24 = 468.
		coordinates[1] = (int) (inWindowCoordinates[1] + imageViewHeight * 0.90909091
				- Util.getActionBarHeight(getSherlockActivity()) - resultflagheight - Util.getStatusBarHeight(getResources()));

		return coordinates;
	}

	/**
	 * Builds the flag in a new FrameLayout added to the fragment's container, outside the scroll
	 * view, and animates it from its origin to the computed point. It relies on the tree graphic
	 * decoded in onCompletion.
	 */
	public void fahnenAnimation()
	{
		// A replayed sequence replaces the flag of the run before.
		_container.removeView(_frameLayout);
		_container.setDrawingCacheEnabled(true);
		ImageView imageViewFahne = new ImageView(getSherlockActivity());
		BitmapDrawable imageViewFahneBitmapDrawable = new BitmapDrawable(getResources(), Util.scaleBitmap(BitmapFactory
				.decodeResource(getResources(), R.drawable.resultflag_new), 1.0f, getSherlockActivity()));
		imageViewFahne.setImageDrawable(imageViewFahneBitmapDrawable);
		imageViewFahne.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		int[] coordinates = calculateCoordinatesForResultAlphaLevel(_resultImageView, _alphaLevel, _bitmapDrawableResult.getBitmap(),
				imageViewFahneBitmapDrawable.getBitmap().getHeight());

		// The offsets are relative to where the flag is first laid out in its frame.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, coordinates[0], 0, coordinates[1]);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setRepeatCount(0);
		translateAnimation.setDuration(1700);
		translateAnimation.setFillEnabled(true);
		// Fill-after keeps the flag at its end point once the 1700 ms animation stops.
		translateAnimation.setFillAfter(true);

		FrameLayout frameLayout = new FrameLayout(getSherlockActivity());
		frameLayout.addView(imageViewFahne);
		frameLayout.bringToFront();
		frameLayout.requestLayout();
		frameLayout.invalidate();
		_container.addView(frameLayout);
		_container.invalidate();
		// The listener routes the animation's end to onAnimationEnd, which runs the last stage.
		translateAnimation.setAnimationListener(this);
		// setAnimation only attaches the animation, which runs when the flag is next drawn after
		// being added above.
		imageViewFahne.setAnimation(translateAnimation);

		// Kept for onScrollChanged, which moves the frame along with the scroll view.
		_imageViewFahne = imageViewFahne;
		_frameLayout = frameLayout;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		switch (_mediaPlayerPlayIndex)
		{
		case 0:
			_mediaPlayerPlayIndex++;

			float scaleFactorResultView = 2.2f;
			// Devices under 3.3 inches get a larger scale factor of 3 instead of 2.2.
			if (Util.getInchForDevice(getSherlockActivity()) < 3.3)
				scaleFactorResultView = 3f;

			try
			{
				_bitmapDrawableResult = new BitmapDrawable(getResources(), Util.scaleBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.baumgrafik_new), scaleFactorResultView, getSherlockActivity()));
				_resultImageView.setImageDrawable(_bitmapDrawableResult);
			}
			catch (OutOfMemoryError err)
			{
				// If decoding runs out of memory, the view is still made visible without the
				// graphic and the sequence goes on.
				err.printStackTrace();
			}

			_resultImageView.setVisibility(View.VISIBLE);
			_mediaPlayer.reset();
			_mediaPlayer.release();
			_mediaPlayer = null;
			// The first clip's player is released before the second clip plays. The completion
			// listener is attached again, so the end of this clip reaches case 1.
			_mediaPlayer =  MediaPlayer.create(getSherlockActivity(), R.raw.audio_ergebnis_2);
			_mediaPlayer.start();
			_mediaPlayer.setOnCompletionListener(this);
			break;

		case 1:
			fahnenAnimation();
			break;

		default:
			break;

		}
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	//nach der Fahnen Animation
	@Override
	public void onAnimationEnd(Animation animation)
	{

		// Runs once the flag has landed and reveals the result text.
		_testErgebnistextViewAlfa.setVisibility(View.VISIBLE);

		if (Util.isTablet(getSherlockActivity()))
		{
			SpannableString ss = new SpannableString(_testErgebnistextViewAlfa.getText());
			ss.setSpan(new RelativeSizeSpan(2f), 0, ss.length(), 0);
			_testErgebnistextViewAlfa.setText(ss);
		}

		Util.linkifyPhonenumber(_testErgebnistextViewAlfa);

		_scrollView.setScrollingEnabled(true); // Ermögliche das scrollen

		// Posting lets the full scroll run after the newly visible text is laid out, so the scroll
		// reaches the real bottom.
		_scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				_scrollView.fullScroll(View.FOCUS_DOWN); // Scrolle zum ende des scrollviews
			}
		});
		_mediaPlayer.reset();
		_mediaPlayer.release();
		_mediaPlayer = null;
		// The final clip gets no completion listener, so onCompletion is not called again and the
		// sequence ends here.
		_mediaPlayer =  MediaPlayer.create(getSherlockActivity(), R.raw.audio_alphatelefon);
		_mediaPlayer.start();
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onPause()
	{
		_mediaPlayer.stop(); // breche sound ab
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		_mediaPlayer.release();
		super.onDestroy();
	}

	// scrollview listener
	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy)
	{
		// Acts only once scrolling has been enabled after the flag animation.
		if (scrollView.isScrollable())
		{
			scrollView.scrollTo(x, y);
			if (_imageViewFahne != null)
			{
				// The flag's frame sits outside the scroll view, so it is scrolled by the same
				// amounts to stay over the graphic.
				_frameLayout.scrollTo(x, y);
				_frameLayout.invalidate();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) // speichere alle wichtigen daten für recreateactivity
	{
		outState.putInt("_alphaLevel", _alphaLevel);
		outState.putDouble("_wle", _wle);
		// The send flag is stored under the key "Uploaded", which onActivityCreated reads.
		outState.putBoolean("Uploaded", _send);
		outState.putString("_JSONUploadString", _JSONUploadString);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) // beginne von vorn wenn aus onsaveinstansestate wieder herzugestellt wird
		{
			_alphaLevel = savedInstanceState.getInt("_alphaLevel");
			_wle = savedInstanceState.getDouble("_wle");
			// The player that onCreateView started is released, so the first clip plays once.
			_mediaPlayer.release();
			_mediaPlayer =  MediaPlayer.create(getSherlockActivity(), R.raw.audio_ergebnis_1);
			_mediaPlayer.setOnCompletionListener(this); // fuege listener
														// hinzu bei ende der
														// wiedergabe
			_mediaPlayer.start();
			// Only a stored true is copied, so a stored false leaves the current value unchanged.
			if (savedInstanceState.getBoolean("Uploaded"))
				_send = savedInstanceState.getBoolean("Uploaded");
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		// Every resume restarts the stage sequence at the first clip and asks about sending again.
		// A new player holds the first clip; the one before it, which onPause may have stopped on
		// any clip, is released.
		_mediaPlayerPlayIndex = 0;
		_mediaPlayer.release();
		_mediaPlayer = MediaPlayer.create(getSherlockActivity(), R.raw.audio_ergebnis_1);
		_mediaPlayer.setOnCompletionListener(this);
		showAlertDialog();
		super.onResume();

	}
}
