package de.tordelio.epb.leo.Exercises;

import de.tordelio.epb.leo.Util.JSON.JSONArray;
import de.tordelio.epb.leo.Util.JSON.JSONException;
import de.tordelio.epb.leo.Util.JSON.JSONObject;

import java.util.List;

/**
 * Base of every exercise: its type, id and instruction audio file, all read from the exercise
 * JSON by the subclass constructors.
 */
public abstract class Exercise {
	protected ExerciseTypes _type;
	private int _id;
	private String _audioFileName = "";

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getAudioFileName() {
		return _audioFileName;
	}

	public void setAudioFileName(String audioFileName) {
		_audioFileName = audioFileName;
	}

	public abstract void examResult();

	public void examResult(Boolean[] underlinedIndexes) {

	}

	/**
	 * Runs of whitespace and '+' become one space, and a leading or trailing space is dropped.
	 */
	protected static String removeUnnecessaryWhitespace(String input) {
		return input.replaceAll("[\\s+]+", " ").trim();
	}

	/**
	 * Ends the debug text with the score and returns the score with the result JSON of the
	 * exercise: its id, the debug text and the answers given.
	 */
	protected CalculatedResult calculatedResult(StringBuilder stringBuilderDebug, int sumScore,
			List<String> answers) {
		stringBuilderDebug.append(String.format("sumScore =  %d.\n", sumScore));

		JSONObject resultJSONObject = new JSONObject();
		JSONArray answerArray = new JSONArray();
		try {
			for (String answer : answers) {
				answerArray.put(answer);
			}
			resultJSONObject.put("exercise_id", getId());
			resultJSONObject.put("debug", stringBuilderDebug.toString());
			resultJSONObject.put("answers", answerArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new CalculatedResult(stringBuilderDebug, resultJSONObject, sumScore);
	}
}
