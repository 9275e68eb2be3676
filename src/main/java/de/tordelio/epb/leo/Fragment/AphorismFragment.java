/*
 * Shows an aphorism exercise as two columns and reports its score to the hosting activity. The
 * right column holds one input field above each answer text, in the original order. The left
 * column lists the answer words upper-cased and shuffled. Scoring pairs the field texts by index
 * with a copy of the answers taken before the shuffle. File checks, logits and the source JSON are
 * also exposed through the ExerciseFragment contract.
 */
package de.tordelio.epb.leo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Exercises.Aphorism;
import de.tordelio.epb.leo.Exercises.AphorismAnswer;
import de.tordelio.epb.leo.Exercises.CalculatedResult;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public class AphorismFragment extends SherlockFragment implements ExerciseFragment {
	private Aphorism _aphorism;
	/**
	 * Kept as the raw argument string so getAufgabenString can return the exercise source
	 * unchanged.
	 */
	private String _jsonObjectExerciseAphorism = "";
	/**
	 * Holds the list returned by getAphorismAnswer; onCreateView shuffles this very list in place.
	 */
	private ArrayList<AphorismAnswer> aphorismAnswers = new ArrayList<AphorismAnswer>();
	/**
	 * Index i matches index i of aphorismAnswersUnshuffled, because both follow the order before
	 * the shuffle.
	 */
	private ArrayList<EditText> aphorismAnswersEditTexts = new ArrayList<EditText>();
	private ArrayList<AphorismAnswer> aphorismAnswersUnshuffled = new ArrayList<AphorismAnswer>();
	private boolean _isTablet = false;
	private String _tag = "";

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
		// The arguments must contain "AphorismExercise"; the same string is both stored raw and
		// parsed.
		Bundle arguments = getArguments();
		_jsonObjectExerciseAphorism = arguments.getString("AphorismExercise");
		_aphorism = new Aphorism(arguments.getString("AphorismExercise"));
		_isTablet = Util.isTablet(getSherlockActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Dereferences container, so this fragment expects a non-null parent, and any views
		// already in it are cleared.
		container.removeAllViews();

		((MainFragmentActivity) getSherlockActivity())
				.setMediaPlayerSong(_aphorism.getAudioFileName());

		View baseView = inflater.inflate(R.layout.aphorism_layout, container,
				false);

		LinearLayout listViewLeft = (LinearLayout) baseView
				.findViewById(R.id.aphorismLayoutLinearLayoutLeft);
		
		LinearLayout linearLayoutRight = (LinearLayout) baseView
				.findViewById(R.id.aphorismLayoutLinearLayoutRight);

		aphorismAnswers = _aphorism.getAphorismAnswer();

		// Sized to the answer count and filled in shuffled order in the second loop.
		String[] valuesRight = new String[aphorismAnswers.size()];

		for (AphorismAnswer aphorismAnswer : aphorismAnswers) {

			TextView textViewAphorismAnswer = new TextView(
					getSherlockActivity());
			textViewAphorismAnswer.setText(Util
					.getSpannableForTextStringWithRelativeSize(
							getSherlockActivity(), 2.5f, aphorismAnswer._text));
			textViewAphorismAnswer.setPadding(Util.computeDP(10, getResources()), 0, Util.computeDP(10, getResources()), 0);			
			
			final EditText editTextAphorismAnswer = new EditText(
					getSherlockActivity());
			
			editTextAphorismAnswer.setTag("EditText");
			editTextAphorismAnswer.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// This later call sets the effective input type: plain text with the visible-password
			// variation.
			editTextAphorismAnswer.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			editTextAphorismAnswer.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			editTextAphorismAnswer.setBackgroundResource(R.drawable.rounded_edit_text);
			int editTextpadding = Util.computeDP(5, getResources());
			editTextAphorismAnswer.setPadding(editTextpadding, editTextpadding, editTextpadding, editTextpadding);
			
			editTextAphorismAnswer.addTextChangedListener(new TextWatcher() {
				// Holds the caret position after the pending edit; beforeTextChanged sets it to
				// start + after. For example, typing one character at index 3 gives 4.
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

					// remove the listener so it won't get called again.
					editTextAphorismAnswer.removeTextChangedListener(this);

					// On tablets the whole text is re-set as a 1.5x relative-size span. The caret
					// is then put back at the saved position, because setText moves it.
					if (_isTablet) {
						editTextAphorismAnswer
								.setText(Util
										.getSpannableForTextStringWithRelativeSize(
												getSherlockActivity(), 1.5f,
												s.toString()));
						editTextAphorismAnswer.setSelection(position);
					}
					
					editTextAphorismAnswer.addTextChangedListener(this);
				}
			});
			aphorismAnswersEditTexts.add(editTextAphorismAnswer);

			LinearLayout linearLayoutAphorismAnswer = new LinearLayout(getSherlockActivity());
			linearLayoutAphorismAnswer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linearLayoutAphorismAnswerLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
			
			linearLayoutAphorismAnswerLP.topMargin = Util.computeDP(5, getResources());
			linearLayoutAphorismAnswerLP.bottomMargin = Util.computeDP(5, getResources());
			linearLayoutAphorismAnswerLP.leftMargin = Util.computeDP(5, getResources());
			linearLayoutAphorismAnswerLP.rightMargin = Util.computeDP(5, getResources());
			linearLayoutAphorismAnswer.setLayoutParams(linearLayoutAphorismAnswerLP);
			linearLayoutAphorismAnswer.addView(editTextAphorismAnswer);
			linearLayoutAphorismAnswer.addView(textViewAphorismAnswer);
			
			linearLayoutRight.addView(linearLayoutAphorismAnswer);
		}

		// A nanoTime seed gives a new word order each time the view is created.
		long seed = System.nanoTime();
		Random rand = new Random(seed);

		// A shallow copy taken before the shuffle keeps the original order that calc needs for
		// scoring.
		aphorismAnswersUnshuffled = (ArrayList<AphorismAnswer>) aphorismAnswers
				.clone();
		
		/* Shuffle the array. */
		Collections.shuffle(aphorismAnswers, rand);

		StringBuilder stringBuilderSentence = new StringBuilder();

		// Words are upper-cased with the German locale, and each TextView gets weight 1, so all
		// rows share the column height equally.
		for (int i = 0; i < aphorismAnswers.size(); i++) {
			String word = aphorismAnswers.get(i)._word.toUpperCase(Locale.GERMAN);
			valuesRight[i] = word;

			if (i > 0) {
				stringBuilderSentence.append("\n\n");
			}
			stringBuilderSentence.append(word);

			TextView textView = new TextView(getSherlockActivity());
			textView.setText(Util
					.getSpannableForTextStringWithRelativeSize(
							getSherlockActivity(), 2.5f, word));
			LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(
			        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);  
			childLp.weight = 1.0f;  
			
			listViewLeft.addView(textView, childLp);			
		}
		
		return baseView;
	}

	@Override
	public float calculateScore() {
		/* Verify answers. */
		ArrayList<String> arrayListAnswersEditTextsChanged = new ArrayList<String>();

		for (EditText editText : aphorismAnswersEditTexts) {
			arrayListAnswersEditTextsChanged.add(editText.getText().toString());
		}
		
		// Inputs are in on-screen order, which matches the unshuffled answers index by index.
		CalculatedResult calcResult = _aphorism.calc(
				arrayListAnswersEditTextsChanged, aphorismAnswersUnshuffled);
		
		((MainFragmentActivity) getActivity()).appendUploadExerciseResultObject(
				"exercise_results_attributes",
				calcResult._resultJSONObject);
		
		// The result object is appended to the activity's upload data under
		// "exercise_results_attributes" before the score is returned.
		return calcResult._score;
	}

	@Override
	public boolean isSomethingEntered() {
		// Starts true, so with no fields at all the method reports that something was entered.
		boolean isSomethingEntered= true;
		
		for (EditText editText : aphorismAnswersEditTexts) {
			if (editText.getText().toString().equals("")) {
				isSomethingEntered = false;
				break;
			}
		}

		return isSomethingEntered;
	}

	@Override
	public ArrayList<Double> getLogits() {
		// Two logits per answer, mapping then spelling; for example, three answers give six values
		// in that order.
		ArrayList<Double> logits = new ArrayList<Double>();
		
		ArrayList<AphorismAnswer> answerList = _aphorism.getAphorismAnswer();
		for (int i = 0; i < answerList.size(); i++) {
			logits.add(answerList.get(i)._mappingLogit);
			logits.add(answerList.get(i)._spellingLogit);
		}
		
		return logits;
	}

	@Override
	public boolean releaseMemory() {
		return false;
	}

	@Override
	public String getAufgabenString() {
		return _jsonObjectExerciseAphorism;
	}

	@Override
	public boolean isEveryFileAvailable(Context context) {

		boolean everyThingAvailable = true;

		// Only the audio file is checked, and a null _aphorism counts as available.
		if (_aphorism != null && !(new File(
				(context).getFilesDir() + File.separator
						+ _aphorism.getAudioFileName()).exists())) {
			everyThingAvailable = false;
		} 

		return everyThingAvailable;
	}
}
