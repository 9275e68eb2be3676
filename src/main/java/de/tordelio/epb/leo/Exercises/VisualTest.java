/*
 * Builds a visual-test exercise from a JSON string and scores one user input against its accepted
 * answers. The constructor reads the type, id, audio file, text, logit and the "answers" array in
 * that order. If any key is missing, parsing stops there and the object keeps whatever was set
 * before it. calc filters the input and each answer with the same allowed-character set. It
 * returns a debug log, a result JSON object and a score of 0 or 1.
 */
package de.tordelio.epb.leo.Exercises;

import de.tordelio.epb.leo.Util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisualTest extends Exercise {
	private String _text = "";
	public Double _logit = 0.0;
	public ArrayList<String> _answerList = new ArrayList<String>();

	public VisualTest(String JSONObjectString) {
		try {
			JSONObject JSONObjectExerciseVisualTest = new JSONObject(
					JSONObjectString);
			_type = ExerciseTypes.valueOf(JSONObjectExerciseVisualTest
					.getString("type"));
			setId(JSONObjectExerciseVisualTest.getInt("id"));
			setAudioFileName(JSONObjectExerciseVisualTest
					.getString("audioFile"));
			setText(JSONObjectExerciseVisualTest.getString("text"));
			// getDouble throws when "logit" is absent, so the answers below are never read and
			// calc can then only score 0.
			_logit = JSONObjectExerciseVisualTest.getDouble("logit");

			JSONArray answerSets = JSONObjectExerciseVisualTest
					.getJSONArray("answers");

			// Answers keep their JSON order, but order does not matter for scoring, since any one
			// match counts.
			for (int i = 0; i < answerSets.length(); i++) {
				_answerList.add(answerSets.getString(i));
			}
			
		} catch (JSONException e) {
			// The exception is only printed, so a malformed string still yields an object,
			// possibly with an empty answer list.
			e.printStackTrace();
		}

	}

	@Override
	public void examResult(Boolean[] underlinedIndexes) {

	}

	public String getText() {
		return _text;
	}

	public void setText(String _text) {
		this._text = _text;
	}

	@Override
	public void examResult() {

	}
	
	/**
	 * Scores 0 or 1. Both the input and each accepted answer are passed through the same character
	 * filter before comparing, so characters outside allowedCharacters never affect the result.
	 * With an empty answer list the result is always wrong.
	 */
	public CalculatedResult calc(String underlined, String allowedCharacters) {
	
		StringBuilder stringBuilderDebug = new StringBuilder();
		int sumScore = 0;
		
		String underlinedFiltered = Util.filterInavlidChars(underlined,
				allowedCharacters);
		
		boolean correct = false;
			
		for (String answer : _answerList) {
			if (Util.filterInavlidChars(answer, allowedCharacters)
					.equals(underlinedFiltered)) {
				correct = true;
				sumScore++;
				
				stringBuilderDebug
				.append("Der Benutzer hat die Aufgabe korrekt beantwortet.\n");
				// Stopping at the first match keeps sumScore at most 1, even when several answers
				// filter to the same string.
				break;
			}

		}
		if (!correct) {
			stringBuilderDebug
			.append("Der Benutzer hat die Aufgabe falsch beantwortet.\n");
		}
		
		stringBuilderDebug.append(String.format("sumScore =  %d.\n", sumScore));

		de.tordelio.epb.leo.Util.JSON.JSONObject resultJSONObject = new de.tordelio.epb.leo.Util.JSON.JSONObject();
		try {
			resultJSONObject.put("exercise_id", getId());
			resultJSONObject.put("debug", stringBuilderDebug.toString());

			// The raw input is reported, not the filtered string that was actually compared.
			resultJSONObject.put("underlinedCharacters", underlined);	

		} catch (de.tordelio.epb.leo.Util.JSON.JSONException e) {
			e.printStackTrace();
		}

		return new CalculatedResult(stringBuilderDebug,
				resultJSONObject, sumScore);
	}

}
