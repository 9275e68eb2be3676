package de.tordelio.epb.leo.Exercises;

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
}
