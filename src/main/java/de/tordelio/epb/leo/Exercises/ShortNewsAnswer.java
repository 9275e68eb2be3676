/*
 * Holds one answer option as public fields: a logit that may be null, an image file reference and
 * its text.
 */
package de.tordelio.epb.leo.Exercises;

public class ShortNewsAnswer {
	public Double _logit;
	public String _imageFileString;
	public String _text;

	public ShortNewsAnswer(Double logit, String imageFileString, String text) {
		_logit = logit;
		_imageFileString = imageFileString;
		_text = text;
	}

}
