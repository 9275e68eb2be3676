package de.tordelio.epb.leo.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;
import de.tordelio.epb.leo.Exercises.CalculatedResult;
import de.tordelio.epb.leo.Exercises.VisualTest;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.FontFitTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Exercise in which characters are tapped to underline them. State is kept per cursor offset in
 * _underlinedIndexes: offset i marks character i-1, and offset 0 marks character 0.
 */
public class VisualTestFragment extends SherlockFragment implements ExerciseFragment
{
	private VisualTest _visualTest;							//Das VisualTestObjekt

	private String _exerciseText;							//Der Aufgabentext
	private FontFitTextView _exerciseTextView;				//Angezeigter Text
	private boolean[] _underlinedIndexes;					//Array mit allen unterstrichenen Indexen im Aufgabentext

	/**
	 * MOVE fires repeatedly over the same character; without this, the underline would flip on
	 * every event.
	 */
	private int _lastModifiedIndex = -1;					//Der zuletz veraenderte Index (zum Vermeiden von Doppelter Modifikation bei ueberfahren)

	private String _jsonObjectExerciseVisualTestExercise = "";	//aufgabenstringVisualTestExercise
	private String _tag = "";                    //CustomTag

	@Override
	public void setCustomTag(String tag)                       //Setzen von Tag VisualTestExercise
	{
		_tag = tag;
	}

	@Override
	public String getCustomTag()                             //Getten von Tag VisualTestExercise
	{
		return _tag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// The raw JSON is kept for getAufgabenString.
		_jsonObjectExerciseVisualTestExercise = args.getString("VisualTestExercise");
		_visualTest = new VisualTest(args.getString("VisualTestExercise"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout rootView;
		container.removeAllViews();

		rootView = (LinearLayout) inflater.inflate(R.layout.visual_test_layout, container,false);

		((MainFragmentActivity) getSherlockActivity()).setMediaPlayerSong(_visualTest.getAudioFileName());

		_exerciseText = _visualTest.getText();												//rufe Aufgabentext ab

		_exerciseTextView = (FontFitTextView) rootView.findViewById(R.id.visualTestLayoutTextViewExercise);
		_exerciseTextView.setText(getSpanableFromTextAndResetUnderlining(_exerciseText));

		_exerciseTextView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN){ // Checkt ob Touch-Event nur Tippen ist
					int offset;							//Der Offset vom Anfang
					Layout layout = ((TextView) v).getLayout();	//wird benötigt um das Layout zu ermitteln (z.B Zeile)
					int x = (int) event.getX();					//tatsächliche x-Koordinate
					int y = (int) event.getY();					//tatsächliche y-Koordinate

					if (layout != null)
					{
						offset = getIndexForCoordinates(x,y, _exerciseTextView);						// Bekomme den Index
						// Valid offsets run 0..length, since the offset after the last character
						// is length; this matches the array size of length+1.
						if ((offset <= _exerciseText.length()) && (offset >= 0))
							if (_lastModifiedIndex != offset) {
								setSpannableForTextView(offset);                                                                 //Setze das Spannable(rufe Methode auf)
								_lastModifiedIndex = offset;                                                                    //aktualisiere _lastModifiedIndex
							}
					}
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){ // Checkt ob Touch-Event nur Bewegen ist
					int offset;							//Der Offset vom Anfang
					Layout layout = ((TextView) v).getLayout();	//wird benötigt um das Layout zu ermitteln (z.B Zeile)
					int x = (int) event.getX();					//tatsächliche x-Koordinate
					int y = (int) event.getY();					//tatsächliche y-Koordinate

					if (layout != null)
					{
						offset = getIndexForCoordinates(x, y, _exerciseTextView);						// Bekomme den Index
						if ((offset <= _exerciseText.length()) && (offset >= 0))
							if (_lastModifiedIndex != offset) {
								setSpannableForTextView(offset);                                                                    //Setze das Spannable(rufe Methode auf)
								_lastModifiedIndex = offset;													//aktualisiere _lastModifiedIndex
							}
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){ // Checkt ob Touch-Event nur Loslassen ist
					int offset;							//Der Offset vom Anfang
					Layout layout = ((TextView) v).getLayout();	//wird benötigt um das Layout zu ermitteln (z.B Zeile)
					int x = (int) event.getX();					//tatsächliche x-Koordinate
					int y = (int) event.getY();					//tatsächliche y-Koordinate

					if (layout != null)
					{
						offset = getIndexForCoordinates(x, y, _exerciseTextView);						// Bekomme den Index
						if ((offset <= _exerciseText.length()) && (offset >= 0))
							if (_lastModifiedIndex != offset) {
								setSpannableForTextView(offset);                                                                        //Setze das Spannable(rufe Methode auf)
							}
						// Cleared on every release, so a later touch on the same offset is not
						// blocked by it.
						_lastModifiedIndex = -1;
					}
				}
				// Consuming the event keeps MOVE and UP coming to this listener.
				return true;
			}
		});

		Button restartButton = (Button) rootView.findViewById(R.id.visualTestLayoutButton); //Der Button um alles wieder zurück zu setzen
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the text without underlines and clears every flag and the last index, so
				// the first tap after it always underlines.
				_exerciseTextView.setText(getSpanableFromTextAndResetUnderlining(_exerciseText));
				_lastModifiedIndex = -1;
			}
		});
		return rootView;
	}

	/**
	 * Builds the display text: each line gets a size factor 0.3 smaller than the one before (2.0,
	 * 1.7, 1.4, ...). A span starts at the previous newline, so each newline sits in the next
	 * line's span. Text after the last newline gets no span. All underline flags are reset.
	 */
	public SpannableString getSpanableFromTextAndResetUnderlining(String exerciseText) 
	{
		SpannableString ss = new SpannableString(exerciseText);
		StringBuffer stringBuffer = new StringBuffer(exerciseText);

		float size = 2.0f;
		int lastPos = 0;// last position

		// jede Zeile wird etwas kleiner dargestellt als die vorherige
		int pos = stringBuffer.indexOf("\n");
		while (pos != -1)
		{
			ss.setSpan(new RelativeSizeSpan(size), lastPos, pos, 0);
			lastPos = pos;

			size -= 0.3f;
			
			pos = stringBuffer.indexOf("\n", pos + 1);
		}
		
		// One flag per cursor offset, length+1 in all; for empty text there is a single flag.
		_underlinedIndexes = new boolean[exerciseText.length() + 1];		//array anlegen der so gross ist, wie der String lang ist . +1 weil index 0
		for (int i = 0; i <= exerciseText.length(); i++)		//setze jeden Index auf false
		{
			_underlinedIndexes[i] = false;
		}
		return ss;
	}


	@Override
	public float calculateScore()
	{
		// Collects the underlined characters in text order; offset i above 0 adds the character
		// before it, and offset 0 adds character 0, as setSpannableForTextView underlines them.
		String underlines = "";							//String der alle unterstrichenen Zeichen enthaelt


		for(int i = 0; i < _underlinedIndexes.length; i++ )									//geht das Array durch
		{
			if(_underlinedIndexes[i])										//falls das Element i true ist
			{
				if(i > 0){
					underlines = underlines + _exerciseText.charAt(i - 1);	//dann haenge das Zeichen davor an
				}else if(i < _exerciseText.length()){
					underlines = underlines + _exerciseText.charAt(i);
				}
			}
		}

		// calc also receives the set of characters that may be underlined, read from resources.
		CalculatedResult calculatedResult = _visualTest.calc(underlines, getString(R.string.kVisualTextExerciseUnderlinableCharacters));
		
		MainFragmentActivity mainFragmentActivity = (MainFragmentActivity) getActivity();
		// Each call appends another result object to the upload, so this should run once per
		// submission.
		mainFragmentActivity.appendUploadExerciseResultObject("exercise_results_attributes", calculatedResult.getResultJSONObject());
		
		return calculatedResult.getScore(); //return score
	}

	@Override
	public boolean isSomethingEntered()
	{	
		// Null until onCreateView has built the text.
		if(_underlinedIndexes != null)
		{
			for(int i = 0; i < _underlinedIndexes.length; i++)
			{
				if(_underlinedIndexes[i])
				{
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Toggles one offset, then rebuilds every underline from the array so the display always
	 * matches it. Only UnderlineSpans are removed, so the line sizes stay.
	 */
	public void setSpannableForTextView(int index)
	{
		_underlinedIndexes[index] = !(_underlinedIndexes[index]);													//ändert den Index auf false, wenn er bisher true ist und andersrum

		SpannableString ss = new SpannableString(_exerciseTextView.getText());	//Für die Unterstrichungen

		UnderlineSpan[] toRemoveSpans = ss.getSpans(0, _exerciseTextView.getText().length(),UnderlineSpan.class);				//Listet alle UnderlineSpans auf

		for(int i = 0; i < toRemoveSpans.length; i++)														//jeder UnderlineSpan
		{
			ss.removeSpan(toRemoveSpans[i]);																					//wird entfernt
		}
		for(int i = 0; i < _underlinedIndexes.length; i++)												//überprüft ob ein Index true ist, wenn ja wird das Zeichen davor unterstrichen
		{
			if(_underlinedIndexes[i]) {
				// Offsets 0 and 1 both underline character 0.
				if(i == 0)
					ss.setSpan(new UnderlineSpan(), i, (i + 1), Spannable.SPAN_INCLUSIVE_INCLUSIVE);                //unterstrichen
				else
					ss.setSpan(new UnderlineSpan(), (i - 1), i, Spannable.SPAN_INCLUSIVE_INCLUSIVE);                //unterstrichen
			}
		}
		_exerciseTextView.setText(ss);
	}


	@Override
	public ArrayList<Double> getLogits() {
		ArrayList<Double> logits = new ArrayList<Double>();
		logits.add(_visualTest._logit);
		return logits;
	}

	/**
	 * Returns the index, where the specified coordinates are closest to in the text view.
	 *
	 * @param x The x coordinate
	 * @param y The y coordinate
	 * @return The closest index to the coordinates.
	 */
	public int getIndexForCoordinates(float x, float y, TextView textView) {
			// Find the line position
			float textY = Math.max(0, y - textView.getTotalPaddingTop());
			// Clamping maps touches in the padding to the first or last line; scroll is added
			// because layout coordinates are content-relative.
			textY = Math.min(textView.getHeight() - textView.getTotalPaddingBottom() - 1, textY);
			textY = textY + textView.getScrollY();
			int line = textView.getLayout().getLineForVertical((int) textY);

			// Find the character position
			float textX = Math.max(0, x - textView.getTotalPaddingLeft());
			textX = Math.min(textView.getWidth() - textView.getTotalPaddingRight() - 1, textX);
			textX = textX + textView.getScrollX();
			// Nearest cursor offset on that line, in 0..length.
			return textView.getLayout().getOffsetForHorizontal(line, textX);
	}

	@Override
	public boolean releaseMemory() {
		return false;
	}

	@Override
	public String getAufgabenString(){
		return _jsonObjectExerciseVisualTestExercise;
	}

	@Override
	public boolean isEveryFileAvailable(Context context){
		boolean everyThingAvailable = true;
		if (_visualTest != null) {
			File file;
			// Audio is expected in the app's internal files directory; with no test object, the
			// result is true.
			file = new File(context.getFilesDir() + File.separator + _visualTest.getAudioFileName());
			if (!file.exists())
				everyThingAvailable = false;
		}
		return everyThingAvailable;
	}

}
