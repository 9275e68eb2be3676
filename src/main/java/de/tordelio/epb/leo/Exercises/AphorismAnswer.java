package de.tordelio.epb.leo.Exercises;

/**
 * One word of an Aphorism exercise and the text it belongs to. The word is scored twice: once
 * for being put to the right text (mapping) and once for being spelled right (spelling).
 */
public class AphorismAnswer {
	public String _word;
	public String _text;
	public Double _mappingLogit;
	public Double _spellingLogit;

	public AphorismAnswer(String word, String text, Double mappingLogit,
			Double spellingLogit) {
		_word = word;
		_text = text;
		_mappingLogit = mappingLogit;
		_spellingLogit = spellingLogit;
	}
}
