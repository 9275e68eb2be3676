/*
 * Builds a listening exercise screen: a picture, the exercise audio handed to the activity's
 * player, and one row per answer with a play button and a text field. Each answer has its own
 * MediaPlayer, and may be played at most three times. The player, button and field lists are
 * filled together, so index i in each belongs to the same row, and handlers find their row by
 * looking the view or player up with indexOf. The activity's _mediaPlayerIsPlaying flag is shared
 * by every row, so a second answer can't start while one plays. calculateScore reads the fields in
 * row order and hands them to Gardener.calc. Keyboard and editor events move the answer block to
 * the top while typing and center it again afterwards.
 */
package de.tordelio.epb.leo.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Exercises.CalculatedResult;
import de.tordelio.epb.leo.Exercises.Gardener;
import de.tordelio.epb.leo.Exercises.GardenerAnswer;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.SoftKeyboardHandledLinearLayout;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class GardenerFragment extends SherlockFragment implements
		ExerciseFragment {
	/**
	 * Exercise string from the "GaertnerExercise" argument, kept unchanged for getAufgabenString
	 * while _gardener holds the parsed form.
	 */
	private String _jsonObjectExerciseGardener = "";
	private ImageView _standardImageView;
	/**
	 * Plays left per answer, indexed like the player list; created and set to 3 only after every
	 * row is built.
	 */
	private int[] _counter;
	private Gardener _gardener;
	/**
	 * Player, button and field lists are parallel by row, because all three are added in one place
	 * at the end of each loop pass.
	 */
	private ArrayList<MediaPlayer> _arrayListMediaPlayer = new ArrayList<MediaPlayer>();
	private ArrayList<EditText> _arrayListAnswersEditTexts = new ArrayList<EditText>();
	private ArrayList<ImageButton> _arrayListImageButtons = new ArrayList<ImageButton>();
	/**
	 * Ids of the row layouts in build order; the one before the newest anchors the new row below
	 * it.
	 */
	private ArrayList<Integer> _viewIDs = new ArrayList<Integer>();
	private String _tag = "";
	/**
	 * Kept as a field so the Done editor action can call its hide method directly.
	 */
	private SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener _onSoftKeyboardListener;
	private RelativeLayout relativeLayoutAnswer;
	private boolean _isTablet;

	@Override
	public void setCustomTag(String tag) {
		_tag = tag;
	}

	@Override
	public String getCustomTag() {
		return _tag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments must contain the exercise under "GaertnerExercise".
		Bundle arguments = getArguments();
		_jsonObjectExerciseGardener = arguments.getString("GaertnerExercise");
		_gardener = new Gardener(arguments.getString("GaertnerExercise"));
		_isTablet = Util.isTablet(getSherlockActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every view already in the container is removed before this layout is inflated.
		container.removeAllViews();

		View rootview = inflater.inflate(R.layout.gardener_layout, container,
				false);

		// Übergebenes Layout wird geladen
		_standardImageView = (ImageView) rootview
				.findViewById(R.id.gardenerLayoutImageView);
		_standardImageView.setImageDrawable(Util
				.getImageDrawableAcordingToResulution(getSherlockActivity(),
						_gardener.getImageFileName()));

		((MainFragmentActivity) getSherlockActivity())
				.setMediaPlayerSong(_gardener.getAudioFileName());

		ArrayList<GardenerAnswer> gardenerAnswers = _gardener
				.getArrayListGardenerAnswer();

		relativeLayoutAnswer = (RelativeLayout) rootview
				.findViewById(R.id.gardenerLayoutAnswerLayout);

		// Rows are built in answer order, which is the order calculateScore later passes the typed
		// texts in.
		for (GardenerAnswer gardenerAnswer : gardenerAnswers) {
			ImageButton imageButton = new ImageButton(getSherlockActivity());
			imageButton.setImageResource(R.drawable.play_button);
			imageButton.setBackgroundColor(Color.TRANSPARENT);
			imageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ImageButton imageButton = (ImageButton) v;
					// The row is recovered from the button's position in the button list, and the
					// same index picks its player.
					int index = _arrayListImageButtons.indexOf(imageButton);
					MediaPlayer mp = _arrayListMediaPlayer.get(index);
					// Stopping leaves the player in the stopped state, so it must be prepared
					// again before it can restart; seekTo(0) rewinds it. Stopping gives no play
					// back.
					if (mp.isPlaying()) {
						mp.stop();
						((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
						imageButton.setImageResource(R.drawable.play_button);
						try {
							mp.prepare();
							mp.seekTo(0);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// If any player is marked as playing, the press does nothing; e.g. while
						// answer 1 plays, pressing answer 2's button is ignored.
						if (!((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying) {

							// Each start uses one play: starting from 3, the first three presses
							// start playback and the fourth, with 0 left, shows the limit dialog
							// instead.
							if (_counter[_arrayListImageButtons
									.indexOf(imageButton)] > 0) {
								_counter[_arrayListImageButtons
										.indexOf(imageButton)] -= 1;
								try {
									mp.start();
									((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = true;
									imageButton
											.setImageResource(R.drawable.pause_button);
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
							} else {
								
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getSherlockActivity());
								alertBuilder
										.setMessage(
												R.string.MaximaleAnzahlWiedergabenNachricht)
										.setTitle(
												R.string.MaximaleAnzahlWiedergabenTitel);
								// Add a button
								alertBuilder
										.setPositiveButton(
												getString(R.string.Okay),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// Cancel
														dialog.cancel();
													}
												});

								// Get the AlertDialog from create()
								AlertDialog dialog = alertBuilder.create();
								dialog.setCancelable(true);
								dialog.show();

							}
			
						}
					}
				}
			});

			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				// Answer audio is looked up by file name in the app's internal files directory.
				File file = new File(getSherlockActivity().getFilesDir()
						+ File.separator + gardenerAnswer._AudioFileString);
				if (!file.exists()) {
					Util.exersiceNotCompleteReset((MainFragmentActivity) this
							.getActivity());
					// If any answer's audio file is missing, the exercise is reset and no view is
					// returned. Rows after this one are never built, and the players made so far
					// are released.
					mediaPlayer.release();
					releaseMemory();
					return null;
				}
				FileInputStream is = new FileInputStream(file);
				try {
					// The stream is closed in the finally block whether or not setting the source
					// succeeds.
					mediaPlayer.setDataSource(is.getFD());
				} finally {
					is.close();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
							// On completion the shared flag is cleared and the finished row's
							// button shows the play icon again.
							int index = _arrayListMediaPlayer.indexOf(mp);
							_arrayListImageButtons.get(index)
									.setImageResource(R.drawable.play_button);
						}
					});

			// Preparation finishes asynchronously. A press before it completes makes start throw
			// IllegalStateException, which is caught above. A player whose source could not be set
			// can't be prepared, and its presses throw the same way.
			try {
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			final EditText editText = new EditText(getSherlockActivity());
			editText.setTag("EditText");
			editText.setBackgroundResource(R.drawable.rounded_edit_text);
			editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// The visible-password variation shows plain text, and keyboards usually offer no
			// suggestions for it.
			editText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

			// Without this flag, landscape keyboards may replace the screen with a full-screen
			// editor.
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			editText.setLayoutParams(Util
					.getLayoutParamsForEditText(getResources()));
			editText.addTextChangedListener(new TextWatcher() {
				// Caret position after the latest edit: typing one character at offset 4 gives
				// start 4 + after 1 = 5.
				int position = 0;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					position = start + after;
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The watcher is detached while setText runs, otherwise replacing the text
					// would call afterTextChanged again and loop.
					editText.removeTextChangedListener(this);
					// On tablets the text is swapped for a 1.5-times-size span; setText moves the
					// caret, so it is put back at the saved position.
					if (_isTablet) {
						Spannable changeSpannable = Util
								.getSpannableForTextStringWithRelativeSize(
										getSherlockActivity(), 1.5f,
										s.toString());
						editText.setText(changeSpannable);
						editText.setSelection(position);
					}
					editText.addTextChangedListener(this);
				}
			});

			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Focus on any answer field pins the answer block to the top, above the
					// keyboard.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					params.gravity = Gravity.TOP;
					relativeLayoutAnswer.setLayoutParams(params);
				}
			});
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					// Done recenters the block and then runs the keyboard-hide handler, which sets
					// the centered parameters as well.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.CENTER;
						relativeLayoutAnswer.setLayoutParams(params);
						_onSoftKeyboardListener.onSoftKeyboardHide();
					} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
						int id = _arrayListAnswersEditTexts.indexOf(v);
						if (id > -1  && id+1 < _arrayListAnswersEditTexts.size()) {
								EditText edit = _arrayListAnswersEditTexts.get(id + 1);
								if (edit != null) {
									edit.setFocusableInTouchMode(true);
									edit.requestFocus();
							}
						}
					}
					// Returning false leaves the action unconsumed, so the platform's default
					// handling also runs.
					return false;
				}
			});

			_arrayListMediaPlayer.add(mediaPlayer);
			_arrayListImageButtons.add(imageButton);
			_arrayListAnswersEditTexts.add(editText);

			LinearLayout linearLayoutHorizontalAnswer = new LinearLayout(
					getSherlockActivity().getApplicationContext());
			linearLayoutHorizontalAnswer
					.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams aLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			aLP.gravity = Gravity.CENTER;
			linearLayoutHorizontalAnswer.setLayoutParams(aLP);
			linearLayoutHorizontalAnswer.addView(imageButton);
			linearLayoutHorizontalAnswer.addView(editText);

			int id = Util.generateViewId();
			linearLayoutHorizontalAnswer.setId(id);
			_viewIDs.add(id);

			// The first row takes default placement; each later row is placed below the previous
			// one. For the third row, _viewIDs holds 3 ids and get(1) is the second row's.
			if (relativeLayoutAnswer.getChildCount() > 0) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.BELOW,
						_viewIDs.get(_viewIDs.size() - 2));
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				relativeLayoutAnswer.addView(linearLayoutHorizontalAnswer, lp);
			} else {
				relativeLayoutAnswer.addView(linearLayoutHorizontalAnswer);
			}

		}

		// Done after the loop so there is exactly one counter per created player.
		_counter = new int[_arrayListMediaPlayer.size()];
		for (int j = 0; j < _arrayListMediaPlayer.size(); j++) {
			_counter[j] = 3;
		}

		_onSoftKeyboardListener = new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
			@Override
			public void onSoftKeyboardShow() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.TOP;
				relativeLayoutAnswer.setLayoutParams(params);
			}

			@Override
			public void onSoftKeyboardHide() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER;
				relativeLayoutAnswer.setLayoutParams(params);
			}
		};
		((SoftKeyboardHandledLinearLayout) rootview)
				.setOnSoftKeyboardVisibilityChangeListener(_onSoftKeyboardListener);
		return rootview;
	}

	/**
	 * This pauses the activity's player, which holds the exercise audio set in onCreateView. The
	 * answer players are stopped in onStop and prepared again, so they play after a return.
	 */
	@Override
	public void onPause() {
		((MainFragmentActivity) getSherlockActivity()).pauseMediaPlayer();
		super.onPause();
	}

	/********************************************
	 * Übungsfragmentfunktionen*
	 ***********************************************/

	@Override
	public float calculateScore() {
		// Texts are collected in row order so they line up with the answers Gardener.calc compares
		// them to.
		ArrayList<String> arrayListAnswersEditTextsChanged = new ArrayList<String>();
		for (EditText edit : this._arrayListAnswersEditTexts) {
			arrayListAnswersEditTextsChanged.add(edit.getText().toString());
		}
		CalculatedResult result = _gardener.calc(arrayListAnswersEditTextsChanged);
		((MainFragmentActivity) getActivity()).appendUploadExerciseResultObject("exercise_results_attributes", result._resultJSONObject);
		return result._score;
	}

	@Override
	public boolean isSomethingEntered() {
		// True only if no field is empty; with no fields it stays true, and a field holding only
		// spaces counts as entered.
		boolean isSomethingEntered = true;
		for (EditText editText : this._arrayListAnswersEditTexts) {
			if (editText.getText().toString().equals(""))
				isSomethingEntered = false;
		}
		return isSomethingEntered;
	}

	@Override
	public ArrayList<Double> getLogits() {
		// One logit per answer, in answer order.
		ArrayList<Double> logits = new ArrayList<Double>();
		ArrayList<GardenerAnswer> answerList = _gardener.getArrayListGardenerAnswer();
		for (int i = 0; i < answerList.size(); i++) {
			logits.add(answerList.get(i)._logit);
		}
		return logits;
	}

	@Override
	public boolean releaseMemory() {
		// Returns true if at least one player was released.
		boolean released = false;
		// Referenz auf _standardImageView auf null setzen
		if (_standardImageView != null) {
			_standardImageView = null;
		}
		// aktuelle MediaPlayer freigeben und Liste zurücksetzen
		if (_arrayListMediaPlayer != null && !_arrayListMediaPlayer.isEmpty()) {
			for (MediaPlayer mp : _arrayListMediaPlayer) {
				if (mp != null) {
					mp.release();
					released = true;
				}
			}
		}
		// The list is replaced with an empty one, so later loops over players, such as onStop's,
		// find nothing.
		_arrayListMediaPlayer = new ArrayList<MediaPlayer>();
		return released;
	}

	@Override
	public void onStop() {
		// Only players that are playing are stopped and prepared again synchronously; index i also
		// picks the matching button to reset.
		for (int i = 0; i < _arrayListMediaPlayer.size(); i++) {
			MediaPlayer mp = _arrayListMediaPlayer.get(i);
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				((MainFragmentActivity) getSherlockActivity())._mediaPlayerIsPlaying = false;
				_arrayListImageButtons.get(i).setImageResource(R.drawable.play_button);
				try {
					mp.prepare();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onStop();
	}

	@Override
	public String getAufgabenString() {
		return _jsonObjectExerciseGardener;
	}

	@Override
	public boolean isEveryFileAvailable(Context context) {
		// Checks the exercise audio and every answer's audio in the files directory; with no
		// parsed exercise the result stays true.
		boolean everyThingAvailable = true;
		if(_gardener != null){
			File file = new File(context.getFilesDir() + File.separator
					+ _gardener.getAudioFileName());
			if (!file.exists())
				everyThingAvailable = false;
			for (GardenerAnswer answer : _gardener.getArrayListGardenerAnswer()) {
				if (!new File(context.getFilesDir(), answer._AudioFileString).exists())
					everyThingAvailable = false;
			}
		}
		return everyThingAvailable;
	}

}
