package de.tordelio.epb.leo.Exercises;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exercise in which each short news text gets the picture that belongs to it.
 */
public class ShortNews extends Exercise {
	private ArrayList<ShortNewsAnswer> _shortNewsAnswerList = new ArrayList<ShortNewsAnswer>();

	/**
	 * A JSONException is only printed; answers parsed before the failure stay in the list.
	 */
	public ShortNews(String JSONObjectString) {
		try {
			JSONObject JSONObjectExerciseShortNews = new JSONObject(
					JSONObjectString);
			_type = ExerciseTypes.valueOf(JSONObjectExerciseShortNews
					.getString("type"));
			setId(JSONObjectExerciseShortNews.getInt("id"));
			setAudioFileName(JSONObjectExerciseShortNews.getString("audioFile"));

			JSONArray answers = JSONObjectExerciseShortNews.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject json_data = answers.getJSONObject(i);
				_shortNewsAnswerList.add(new ShortNewsAnswer(json_data
						.getDouble("logit"), json_data.getString("imageFile"),
						json_data.getString("text")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void examResult() {

	}

	/**
	 * Text i earns a point when the image dropped on it ("Destination" for none) is the image of
	 * the answer with that text.
	 */
	public CalculatedResult calc(ArrayList<String> texts,
			ArrayList<String> imageTagPerText) {
		StringBuilder stringBuilderDebug = new StringBuilder();
		int sumScore = 0;

		for (int i = 0; i < texts.size(); i++) {
			String imageTag = imageTagPerText.get(i);

			boolean correct = false;
			for (ShortNewsAnswer answer : _shortNewsAnswerList) {
				if (answer._text.equals(texts.get(i))
						&& answer._imageFileString.equals(imageTag)) {
					correct = true;
				}
			}
			if (correct) {
				sumScore++;
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat dem %d. Text das richtige Bild zugeordnet (%s).\n", i + 1, imageTag));
			} else {
				stringBuilderDebug.append(String.format(
						"Der Benutzer hat dem %d. Text ein falsches Bild zugeordnet (%s).\n", i + 1, imageTag));
			}
		}

		return calculatedResult(stringBuilderDebug, sumScore, imageTagPerText);
	}

	public ArrayList<ShortNewsAnswer> getShortNewsAnswerList() {
		return _shortNewsAnswerList;
	}
}
