package de.tordelio.epb.leo.Exercises;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exercise with a picture and several recorded words; each word is written into its own field.
 */
public class Gardener extends Exercise {
	private String _imageFileName = "";
	private ArrayList<GardenerAnswer> _arrayListGardenerAnswer = new ArrayList<GardenerAnswer>();

	/**
	 * A JSONException is only printed; answers parsed before the failure stay in the list.
	 */
	public Gardener(String JSONObjectString) {
		try {
			JSONObject JSONObjectExerciseGardener = new JSONObject(
					JSONObjectString);
			_type = ExerciseTypes.valueOf(JSONObjectExerciseGardener
					.getString("type"));
			setId(JSONObjectExerciseGardener.getInt("id"));
			setAudioFileName(JSONObjectExerciseGardener.getString("audioFile"));
			_imageFileName = JSONObjectExerciseGardener.getString("imageFile");

			JSONArray answers = JSONObjectExerciseGardener.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject json_data = answers.getJSONObject(i);
				JSONArray answerJSONArray = json_data.getJSONArray("answers");
				ArrayList<String> validAnswersArray = new ArrayList<String>();
				for (int l = 0; l < answerJSONArray.length(); l++) {
					validAnswersArray.add(answerJSONArray.getString(l));
				}
				_arrayListGardenerAnswer.add(new GardenerAnswer(json_data
						.getDouble("logit"), json_data.getString("audioFile"),
						validAnswersArray));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void examResult() {

	}

	/**
	 * Input i answers GardenerAnswer i and earns a point when, without its extra whitespace, it
	 * is one of that answer's accepted spellings.
	 */
	public CalculatedResult calc(ArrayList<String> arrayListAnswersString) {
		StringBuilder stringBuilderDebug = new StringBuilder();
		int sumScore = 0;
		ArrayList<String> answers = new ArrayList<String>();

		for (int i = 0; i < _arrayListGardenerAnswer.size(); i++) {
			ArrayList<String> validAnswers = _arrayListGardenerAnswer.get(i)._validAnswers;
			String input = removeUnnecessaryWhitespace(arrayListAnswersString.get(i));
			answers.add(input);

			if (validAnswers.contains(input)) {
				sumScore++;
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort korrekt geschrieben (%s).\n", i + 1, input));
			} else {
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort falsch geschrieben (%s).\n", i + 1, input));
			}
		}

		return calculatedResult(stringBuilderDebug, sumScore, answers);
	}

	public String getImageFileName() {
		return _imageFileName;
	}

	public ArrayList<GardenerAnswer> getArrayListGardenerAnswer() {
		return _arrayListGardenerAnswer;
	}
}
