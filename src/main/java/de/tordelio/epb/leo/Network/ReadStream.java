/*
 * Reads an input stream to its end one byte at a time and returns the bytes as a string in the
 * platform default charset.
 */
package de.tordelio.epb.leo.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReadStream {

	public static String readStream(InputStream inputStream) {
		String inputString = "";
		
		// On an IOException the bytes read so far are dropped and the empty string is returned.
		try {
			ByteArrayOutputStream getChars = new ByteArrayOutputStream();

			int byteNumber;
			byteNumber = inputStream.read();
			while (byteNumber != -1) {

				getChars.write(byteNumber);
				byteNumber = inputStream.read();
			}
			inputString = getChars.toString();
		} catch (IOException e) {
		}
		return inputString;

	}
}
