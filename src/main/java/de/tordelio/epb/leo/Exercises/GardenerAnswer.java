package de.tordelio.epb.leo.Exercises;

import java.util.ArrayList;

/**
 * One word of a Gardener exercise: the recording that says it and the accepted spellings.
 */
public class GardenerAnswer {
	public Double _logit;
	public String _AudioFileString;
	public ArrayList<String> _validAnswers;

	public GardenerAnswer(Double logit, String audioFileString,
			ArrayList<String> validAnswers) {
		_logit = logit;
		_AudioFileString = audioFileString;
		_validAnswers = validAnswers;
	}
}
