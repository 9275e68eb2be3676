package de.tordelio.epb.leo.Exercises;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exercise in which each word is written into the field of the text it belongs to.
 */
public class Aphorism extends Exercise {
	private ArrayList<AphorismAnswer> _aphorismAnswer = new ArrayList<AphorismAnswer>();

	/**
	 * A JSONException is only printed; answers parsed before the failure stay in the list.
	 */
	public Aphorism(String JSONObjectString) {
		try {
			JSONObject JSONObjectExerciseAphorism = new JSONObject(
					JSONObjectString);
			_type = ExerciseTypes.valueOf(JSONObjectExerciseAphorism
					.getString("type"));
			setId(JSONObjectExerciseAphorism.getInt("id"));
			setAudioFileName(JSONObjectExerciseAphorism.getString("audioFile"));

			JSONArray answers = JSONObjectExerciseAphorism.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject json_data = answers.getJSONObject(i);
				_aphorismAnswer.add(new AphorismAnswer(json_data
						.getString("word"), json_data.getString("text"),
						json_data.getDouble("mappingLogit"), json_data
								.getDouble("spellingLogit")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void examResult() {

	}

	/**
	 * Input i answers unshuffled answer i and can earn two points: one for the mapping, when it
	 * is the answer's word in any case, and one for the spelling, when it is the word exactly.
	 */
	public CalculatedResult calc(ArrayList<String> arrayListAnswersString,
			ArrayList<AphorismAnswer> aphorismAnswersUnshuffled) {
		StringBuilder stringBuilderDebug = new StringBuilder();
		int sumScore = 0;
		ArrayList<String> answers = new ArrayList<String>();

		for (int i = 0; i < aphorismAnswersUnshuffled.size(); i++) {
			String word = aphorismAnswersUnshuffled.get(i)._word;
			String input = removeUnnecessaryWhitespace(arrayListAnswersString.get(i));
			answers.add(input);

			if (input.toLowerCase(Locale.GERMAN).equals(word.toLowerCase(Locale.GERMAN))) {
				sumScore++;
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort richtig zugeordnet (%s).\n", i + 1, word));
			} else {
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort falsch zugeordnet (%s).\n", i + 1, word));
			}
			if (input.equals(word)) {
				sumScore++;
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort korrekt geschrieben (%s).\n", i + 1, word));
			} else {
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat das %d. Wort falsch geschrieben (%s).\n", i + 1, word));
			}
		}

		return calculatedResult(stringBuilderDebug, sumScore, answers);
	}

	public ArrayList<AphorismAnswer> getAphorismAnswer() {
		return _aphorismAnswer;
	}
}
