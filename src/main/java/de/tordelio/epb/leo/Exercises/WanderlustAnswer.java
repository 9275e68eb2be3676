/*
 * Holds one set of a Wanderlust exercise: the logit (which may be null), the audio and image file
 * names, the accepted spellings, and whether the set is an example. The constructor passes every
 * value through its setter.
 */
package de.tordelio.epb.leo.Exercises;

import java.util.ArrayList;

public class WanderlustAnswer {
	private Double _logit;
	/**
	 * For example sets, this holds several file names joined by commas rather than one name.
	 */
	private String _audioFileString = "";
	private String _imageFileString = "";
	/**
	 * The constructor's setter call replaces this initial list with the caller's list object, and
	 * the getter returns that same object.
	 */
	private ArrayList<String> _validAnswersArray = new ArrayList<String>();
	private boolean _example;

	public WanderlustAnswer(Double logit, String audioFileString,
			String imageFileString, ArrayList<String> validAnswersArray,
			boolean example) {
		setLogit(logit);
		setAudioFileString(audioFileString);
		setImageFileString(imageFileString);
		setValidAnswersArray(validAnswersArray);
		setExample(example);

	}

	public Double getLogit() {
		return _logit;
	}

	public void setLogit(Double _logit) {
		this._logit = _logit;
	}

	public String getAudioFileString() {
		return _audioFileString;
	}

	public void setAudioFileString(String _audioFileString) {
		this._audioFileString = _audioFileString;
	}

	public String getImageFileString() {
		return _imageFileString;
	}

	public void setImageFileString(String _imageFileString) {
		this._imageFileString = _imageFileString;
	}

	public ArrayList<String> getValidAnswersArray() {
		return _validAnswersArray;
	}

	public void setValidAnswersArray(ArrayList<String> _validAnswersArray) {
		this._validAnswersArray = _validAnswersArray;
	}

	public boolean isExample() {
		return _example;
	}

	public void setExample(boolean _example) {
		this._example = _example;
	}
}
