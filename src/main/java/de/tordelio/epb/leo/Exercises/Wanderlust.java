/*
 * Builds a word-writing exercise from JSON and scores free-text inputs against it. Each entry of
 * "sets" becomes one WanderlustAnswer holding accepted spellings, an image and audio. calc first
 * normalises whitespace in the caller's list in place. It then gives each set one point if any
 * input contains any of its spellings as a whole word. It returns a debug log, a JSON object with
 * the normalised inputs, and the point total.
 */
package de.tordelio.epb.leo.Exercises;

import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wanderlust extends Exercise {
	/**
	 * One entry per JSON set, in JSON order; the position plus one is the word number printed in
	 * calc's debug lines.
	 */
	private ArrayList<WanderlustAnswer> _arrayListWanderLustAnswer = new ArrayList<WanderlustAnswer>();

	public Wanderlust(String JSONObjectString){
		try {

			JSONObject JSONObjectExerciseWanderlust = new JSONObject(
					JSONObjectString);
			_type = ExerciseTypes.valueOf(JSONObjectExerciseWanderlust
					.getString("type"));
			setId(JSONObjectExerciseWanderlust.getInt("id"));
			setAudioFileName(JSONObjectExerciseWanderlust
					.getString("audioFile"));

			JSONArray answerSets = JSONObjectExerciseWanderlust
					.getJSONArray("sets");
		
			for (int i = 0; i < answerSets.length(); i++) {
				
				JSONObject json_data = answerSets.getJSONObject(i);
				Log.d("Leo", "JsonStringWanderlust" + json_data.toString());
				// Stays null when a set has no "logit", so consumers of getLogit must handle null.
				Double logit = null;
				if (json_data.has("logit")) {
					logit = json_data.getDouble("logit");
				} 
				String imageFileString = json_data.getString("imageFile");
				JSONArray answerJSONArray = json_data.getJSONArray("answers");
				ArrayList<String> validAnswersArray = new ArrayList<String>();
				for (int l = 0; l < answerJSONArray.length(); l++) {
					validAnswersArray.add(answerJSONArray.getString(l));
				}
				boolean example = false;
				String audioFileString = "";

				// Only the presence of "example" picks this branch, so "example": false still
				// requires an "audioFiles" array. Example sets get their files joined by commas,
				// e.g. ["a.mp3","b.mp3"] becomes "a.mp3,b.mp3". Other sets use the single
				// "audioFile".
				if (json_data.has("example")) {
					example = json_data.getBoolean("example");

					JSONArray audioFilesJSONArray = json_data
							.getJSONArray("audioFiles");


					for (int j = 0; j < audioFilesJSONArray.length(); j++) {
						if (j != 0) {
							audioFileString = audioFileString + ",";
						}
						audioFileString = audioFileString
								+ audioFilesJSONArray.getString(j);
					}
				} else {
					audioFileString = json_data
							.getString("audioFile");
				}

					
				// Sets are appended as parsed, so a JSONException midway leaves only the earlier
				// sets in the list.
				getArrayListWanderLustAnswer().add(
						new WanderlustAnswer(logit, audioFileString,
								imageFileString, validAnswersArray, example));				
				
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void examResult() {

	}

	public CalculatedResult calc(ArrayList<String> arrayListAnswersString) {
		StringBuilder stringBuilderDebug = new StringBuilder();
		int sumScore = 0;

		/*
		 * Unnecessary whitespaces of the user's input are removed.
		 */
		for (int i = 0; i < arrayListAnswersString.size(); i++) {
			// The character class matches whitespace and '+', so each run of either becomes one
			// space. For example, "  Haus +Baum " becomes " Haus Baum ", and the two checks below
			// trim it to "Haus Baum".
			String editTextString = arrayListAnswersString.get(i).replaceAll("[\\s+]+",
					" ");
			if (editTextString.startsWith(" ")) {
				editTextString = editTextString.substring(1,
						editTextString.length());
			}
			if (editTextString.endsWith(" ")) {
				editTextString = editTextString.substring(0,
						editTextString.length() - 1);
			}
			// Writing back changes the caller's list, and the normalised strings are what later
			// appear under "answers".
			arrayListAnswersString.set(i, editTextString);
		}
		ArrayList<WanderlustAnswer> wanderlustAnswers = getArrayListWanderLustAnswer();
		/*
		 * Computing the score.
		 */
		for (int j = 0; j < wanderlustAnswers.size(); j++) {
			WanderlustAnswer wanderlustAnswer = wanderlustAnswers.get(j);
			ArrayList<String> validAnswersArray = wanderlustAnswer
					.getValidAnswersArray();
			
			boolean correct = false;
			for (String validAnswer : validAnswersArray) {
				for (String editTextString : arrayListAnswersString) {

					// The answer is quoted, so its characters are matched as they are written.
					Pattern p = Pattern.compile("([.*\\s]|^)(" + Pattern.quote(validAnswer)
							+ ")(\\s|$)");
					Matcher m = p.matcher(editTextString);

					// A second pattern with the answer upper-cased in the default locale also
					// accepts all-caps input. Other case variants, such as "haus" for "Haus",
					// still fail.
					Pattern p2 = Pattern.compile("([.*\\s]|^)(" + Pattern.quote(validAnswer.toUpperCase(Locale.getDefault()))
							+ ")(\\s|$)");
					Matcher m2 = p2.matcher(editTextString);

					/*
					 * The string given by user just needs to contain the key
					 * (including space to ensure whole words and not just a
					 * substring from a word), otherwise he will not get
					 * he point.
					 */
					if (editTextString.equals(validAnswer) || m.find()
							|| m2.find() || editTextString.equals(validAnswer.toUpperCase(Locale.getDefault()))) {
						correct = true;
						sumScore++;
						stringBuilderDebug
								.append(String
										.format("Der Benutzer hat das %d. gesuchte Wort korrekt geschrieben (%s).\n",
												j + 1, validAnswer));
						break;
					}

				}
				if (correct) {
					break;
				}

				// Reached for each spelling that matched no input, so a set solved by its second
				// spelling logs one "falsch" line before the "korrekt" line.
				stringBuilderDebug
						.append(String
								.format("Der Benutzer hat das %d. gesuchte Wort falsch geschrieben (%s).\n",
										j + 1, validAnswer));				
			}
			
		}

		stringBuilderDebug.append(String.format("sumScore =  %d.\n", sumScore));

		de.tordelio.epb.leo.Util.JSON.JSONObject resultJSONObject = new de.tordelio.epb.leo.Util.JSON.JSONObject();
		de.tordelio.epb.leo.Util.JSON.JSONArray answerArray = new de.tordelio.epb.leo.Util.JSON.JSONArray();
		
		try {
			resultJSONObject.put("exercise_id", getId());
			resultJSONObject.put("debug", stringBuilderDebug.toString());

			for(String editText:arrayListAnswersString){
				answerArray.put(editText);
			}
			resultJSONObject.put("answers", answerArray);		
		} catch (de.tordelio.epb.leo.Util.JSON.JSONException e) {
			e.printStackTrace();
		}

		return new CalculatedResult(stringBuilderDebug,
				resultJSONObject, sumScore);
	}
	
	public ArrayList<WanderlustAnswer> getArrayListWanderLustAnswer() {
		return _arrayListWanderLustAnswer;
	}
	
	/**
	 * Replacing the list changes what calc scores against, since calc reads through the getter.
	 */
	public void setArrayListWanderLustAnswer(
			ArrayList<WanderlustAnswer> _arrayListWanderLustAnswer) {
		this._arrayListWanderLustAnswer = _arrayListWanderLustAnswer;
	}
}
