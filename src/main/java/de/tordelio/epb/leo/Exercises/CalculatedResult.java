package de.tordelio.epb.leo.Exercises;

import android.util.Log;

import de.tordelio.epb.leo.Util.JSON.JSONObject;

/**
 * Score of one exercise and the result object that is uploaded for it.
 */
public class CalculatedResult {
	public JSONObject _resultJSONObject;
	public int _score;

	public CalculatedResult(StringBuilder stringBuilderDebug,
			JSONObject resultJSONObject, int score) {
		Log.d("LEO", stringBuilderDebug.toString());
		_resultJSONObject = resultJSONObject;
		_score = score;
	}

	public JSONObject getResultJSONObject() {
		return _resultJSONObject;
	}

	public int getScore() {
		return _score;
	}
}
