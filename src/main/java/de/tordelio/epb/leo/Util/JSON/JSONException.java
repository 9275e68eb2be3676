package de.tordelio.epb.leo.Util.JSON;

/**
 * Thrown when a value can't be stored in or written as JSON.
 */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(String message) {
		super(message);
	}
}
