/*
 * Checks the scoring of the five exercise types. Each test builds one exercise from an inline JSON
 * string, calls calc with the inputs in field order and asserts the score and, for some, the
 * result JSON. The tests share nothing but the list helper, and their expectations fix how
 * trimming, letter case, field position and whole words count.
 */
package de.tordelio.epb.leo.Exercises;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scoring rules of the five exercise types.
 */
@RunWith(RobolectricTestRunner.class)
public class ExercisesTest {

	/**
	 * Copies the arguments into a new ArrayList, the type the calc methods take; Arrays.asList
	 * alone returns another List class.
	 */
	private static ArrayList<String> list(String... items) {
		return new ArrayList<String>(Arrays.asList(items));
	}

	@Test
	public void aphorismGivesAPointForTheWordInAnyCaseAndOneForItsSpelling() {
		Aphorism aphorism = new Aphorism("{\"type\":\"Aphorism\",\"id\":7,\"audioFile\":\"a.wav\",\"answers\":["
				+ "{\"word\":\"Hund\",\"text\":\"bellt\",\"mappingLogit\":-1,\"spellingLogit\":0},"
				+ "{\"word\":\"laufen\",\"text\":\"Beine\",\"mappingLogit\":0.5,\"spellingLogit\":1},"
				+ "{\"word\":\"Haus\",\"text\":\"Dach\",\"mappingLogit\":0.2,\"spellingLogit\":0.3}]}");
		ArrayList<AphorismAnswer> answers = aphorism.getAphorismAnswer();

		// Trace: "  Hund " trimmed is exact and earns word and spelling, 2 points; "LAUFEN"
		// matches laufen only ignoring case, 1 point; the empty field earns none, 3 in all.
		CalculatedResult result = aphorism.calc(list("  Hund ", "LAUFEN", ""), answers);
		assertEquals(3, result.getScore());
		assertTrue(result.getResultJSONObject().toString().startsWith("{\"exercise_id\":7,"));
		// The result JSON keeps the inputs as typed, untrimmed and in their own case.
		assertTrue(result.getResultJSONObject().toString().endsWith("\"answers\":[\"Hund\",\"LAUFEN\",\"\"]}"));

		// The fields follow the unshuffled answers, whatever order the words were shown in.
		ArrayList<AphorismAnswer> reversed = new ArrayList<AphorismAnswer>(answers);
		java.util.Collections.reverse(reversed);
		// Against the reversed list Haus, laufen, Hund only the first field matches exactly, 2
		// points; Hund and laufen sit in each other's fields and earn nothing.
		assertEquals(2, aphorism.calc(list("Haus", "Hund", "laufen"), reversed).getScore());
	}

	@Test
	public void gardenerGivesAPointForEachFieldWithAnAcceptedSpellingOfItsWord() {
		Gardener gardener = new Gardener("{\"type\":\"Gardener\",\"id\":3,\"audioFile\":\"g.wav\",\"imageFile\":\"g.png\","
				+ "\"answers\":[{\"audioFile\":\"1.wav\",\"logit\":0,\"answers\":[\"Rose\",\"Rosen\"]},"
				+ "{\"audioFile\":\"2.wav\",\"logit\":1,\"answers\":[\"Baum\"]}]}");

		// " Rosen  " trimmed is an accepted spelling for the first field and Baum fits the second,
		// 2 points; the next lines show that position and case both count.
		assertEquals(2, gardener.calc(list(" Rosen  ", "Baum")).getScore());
		assertEquals("a word in the other field", 0, gardener.calc(list("Baum", "Rose")).getScore());
		assertEquals("the case counts", 1, gardener.calc(list("rose", "Baum")).getScore());
		assertEquals(0, gardener.calc(list("", "")).getScore());
	}

	@Test
	public void shortNewsGivesAPointForEachTextWithItsOwnImage() {
		ShortNews shortNews = new ShortNews("{\"type\":\"ShortNews\",\"id\":5,\"audioFile\":\"k.wav\",\"answers\":["
				+ "{\"logit\":0,\"imageFile\":\"sonne.png\",\"text\":\"warm\"},"
				+ "{\"logit\":1,\"imageFile\":\"regen.png\",\"text\":\"nass\"}]}");

		assertEquals(2, shortNews.calc(list("warm", "nass"), list("sonne.png", "regen.png")).getScore());
		// nass with regen.png earns the one point; warm paired with a name that is no image of
		// this exercise earns none.
		assertEquals(1, shortNews.calc(list("nass", "warm"), list("regen.png", "Destination")).getScore());
		CalculatedResult swapped = shortNews.calc(list("warm", "nass"), list("regen.png", "sonne.png"));
		assertEquals(0, swapped.getScore());
		// The result JSON records the chosen images, not the texts.
		assertTrue(swapped.getResultJSONObject().toString().endsWith("\"answers\":[\"regen.png\",\"sonne.png\"]}"));
	}

	@Test
	public void visualTestComparesOnlyTheUnderlinableCharacters() {
		VisualTest visualTest = new VisualTest("{\"type\":\"VisualTest\",\"id\":4,\"audioFile\":\"s.wav\","
				+ "\"text\":\"Der Hund.\",\"logit\":0.2,\"answers\":[\"Hund\",\"Hunde\"]}");

		// The second argument holds the characters that may be marked: Hu.nd reduced to them is
		// Hund, an accepted answer; Hun stays Hun, which matches neither answer.
		assertEquals(1, visualTest.calc("Hu.nd", "HundDer").getScore());
		assertEquals(1, visualTest.calc("Hunde", "HundeDr").getScore());
		assertEquals(0, visualTest.calc("Hun", "HundDer").getScore());
		assertEquals(0, visualTest.calc("", "HundDer").getScore());
	}

	@Test
	public void wanderlustGivesEachSetAPointForAWholeWordInAnyField() {
		Wanderlust wanderlust = new Wanderlust("{\"type\":\"Wanderlust\",\"id\":5,\"audioFile\":\"w.wav\",\"sets\":["
				+ "{\"example\":true,\"audioFiles\":[\"1.wav\",\"2.wav\"],\"imageFile\":\"k.png\",\"answers\":[\"Koffer\"]},"
				+ "{\"logit\":0,\"audioFile\":\"z.wav\",\"imageFile\":\"z.png\",\"answers\":[\"Zug\"]},"
				+ "{\"logit\":1,\"audioFile\":\"b.wav\",\"imageFile\":\"b.png\",\"answers\":[\"Berg\"]}]}");
		// The example set's audioFiles array is joined with commas into one string.
		assertEquals("1.wav,2.wav", wanderlust.getArrayListWanderLustAnswer().get(0).getAudioFileString());

		ArrayList<String> inputs = list(" der  Zug ", "BERG");
		assertEquals(2, wanderlust.calc(inputs).getScore());
		// calc rewrites the list it is given: the input is trimmed and its inner run of spaces
		// shrinks to one, so " der  Zug " becomes "der Zug", which holds Zug as a whole word.
		assertEquals("der Zug", inputs.get(0));
		assertEquals("part of a word", 0, wanderlust.calc(list("Zugspitze", "berg")).getScore());
	}
}
