/*
 * Robolectric tests of the exam app from start to result, each driving a fresh ExamRun: the
 * welcome screen, the exam check and download against an ExamServer or a hand-made server on the
 * same port, each exercise type's input and scoring as seen in the upload string, playback across
 * leaving and returning, and the weighted likelihood estimate. State is read through the
 * activity's fields such as _menuItemWeiter and _mediaPlayerIsPlaying and through Robolectric
 * shadows of dialogs, toasts and players.
 */
package de.tordelio.epb.leo.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.tordelio.epb.leo.Fragment.AphorismFragment;
import de.tordelio.epb.leo.Fragment.GardenerFragment;
import de.tordelio.epb.leo.Fragment.InfoApp;
import de.tordelio.epb.leo.R;
import de.tordelio.epb.leo.Util.CustomScrollView;
import de.tordelio.epb.leo.Util.Util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stubs.ExamServer;

/**
 * Native graphics gives real text layout and bitmaps, which the tap offsets, screen positions and
 * bitmap checks below read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityTest {
	private ExamRun run;

	@Before
	public void setUp() throws Exception {
		run = new ExamRun();
	}

	@After
	public void tearDown() {
		// Frees the fixed port for the next test, also when a test fails.
		run.stop();
	}

	private static String upload(Fragment result) {
		// The result fragment carries the upload as the argument "JSONUploadString"; tests look in
		// it for the answers and for "sumScore =  N.".
		return result.getArguments().getString("JSONUploadString");
	}

	private static void fill(List<EditText> fields, String... texts) {
		// Fills the first texts.length fields in order and leaves the rest; more texts than fields
		// throws IndexOutOfBoundsException.
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	@Test
	public void startShowsWelcomeWithTitleButtonAndWeiter() {
		MainFragmentActivity activity = run.launch();

		assertTrue(run.current() instanceof InfoApp);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.leoPerson).getVisibility());
		assertEquals(activity.getString(R.string.Anleitung), activity._imageButtonTitle.getText().toString());
		assertTrue(activity._menuItemWeiter.isVisible());
		assertEquals(activity.getString(R.string.weiter), activity._menuItemWeiter.getTitle().toString());

		// "weiter": the flying copy starts where the figure stands.
		run.weiter();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// After "weiter" the last child of the content view is the layer whose first child is the
		// flying copy.
		View copy = ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		int[] figureAt = new int[2];
		int[] copyAt = new int[2];
		activity.findViewById(R.id.leoPerson).getLocationOnScreen(figureAt);
		copy.getLocationOnScreen(copyAt);
		assertArrayEquals(figureAt, copyAt);
	}

	@Test
	public void newExamIsDownloadedWithItsMd5sAndStartsAtTheFirstExercise() throws Exception {
		run.serve(ExamRun.EXAM, null);
		run.startExam();

		assertNotNull("the figure flew to the title button", run.activity._imageButtonTitle.getCompoundDrawables()[0]);
		// Each served entry is a file name and its expected MD5; every such file must be on the
		// device with that digest.
		for (String[] served : run.server.files()) {
			File file = new File(run.activity.getFilesDir(), served[0]);
			assertEquals(served[0], served[1], Util.getMD5EncryptedString(Files.readAllBytes(file.toPath())));
		}
		assertTrue(run.current() instanceof GardenerFragment);
	}

	@Test
	public void sameExamVersionStartsWithoutAskingToDownload() throws Exception {
		run.serve(ExamRun.EXAM, null);
		run.startExam();

		// A second launch against the same exam id: the check finds nothing new, so the latest
		// dialog is still the search dialog and no download was asked for.
		run.launch();
		run.weiter();
		run.idleUntil(() -> run.current() instanceof GardenerFragment);
		assertEquals(run.activity.getString(R.string.searchForNewExam), ExamRun.title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void postponedNewVersionGoesOnWithTheExamOnTheDevice() throws Exception {
		run.serve(ExamRun.EXAM, null);
		run.startExam();
		// The server now reports exam id "2", so the next check sees a newer version.
		run.serve(ExamRun.EXAM, "2");

		run.launch();
		run.weiter();
		// The negative button postpones the download and keeps the exam already on the device.
		run.click(run.dialog(R.string.newExamAlertViewTitle), AlertDialog.BUTTON_NEGATIVE);
		run.idleUntil(() -> run.current() instanceof GardenerFragment);
	}

	@Test
	public void withoutServerTheAppOffersARetryAndClosesWhenDeclined() throws Exception {
		run.launch();
		run.weiter();
		// Nothing listens on the port, so the check fails; the negative button declines the retry.
		run.click(run.dialog(R.string.searchForNewExamErrorTitle), AlertDialog.BUTTON_NEGATIVE);

		assertTrue(run.activity.isFinishing());
	}

	@Test
	public void cancelledExamCheckClosesTheAppWithoutExam() throws Exception {
		// A server that takes the connection and never answers keeps the check running.
		try (ServerSocket silent = new ServerSocket(ExamServer.DEFAULT_PORT, 50, InetAddress.getByName("localhost"))) {
			// The backlog accepts the connection although nothing reads it, so the search dialog
			// stays open until it is cancelled.
			run.launch();
			run.weiter();
			run.dialog(R.string.searchForNewExam).cancel();
			run.click(run.dialog(R.string.askForAbortTitle), AlertDialog.BUTTON_POSITIVE);

			assertTrue(run.activity.isFinishing());
		}
	}

	@Test
	public void examCheckThatEndsWhileAbortIsAskedClosesTheAppOnYes() throws Exception {
		try (ServerSocket silent = new ServerSocket(ExamServer.DEFAULT_PORT, 50, InetAddress.getByName("localhost"))) {
			run.launch();
			run.weiter();
			run.dialog(R.string.searchForNewExam).cancel();
			AlertDialog abort = run.dialog(R.string.askForAbortTitle);
			// The server drops the connection, so the check ends with its error.
			silent.close();
			// The dropped connection ends the check with its error dialog while the abort question
			// is still open; yes on that question must still close the app.
			run.dialog(R.string.searchForNewExamErrorTitle);
			run.click(abort, AlertDialog.BUTTON_POSITIVE);

			assertTrue(run.activity.isFinishing());
		}
	}

	@Test
	public void aFileWhoseMd5DoesNotMatchIsNotKeptAndTheDownloadIsOfferedAgain() throws Exception {
		CountDownLatch abortAsked = new CountDownLatch(1);
		HttpServer wrongMd5 = HttpServer.create(new InetSocketAddress("localhost", ExamServer.DEFAULT_PORT), 0);
		// /exam is answered at once with one file whose md5 "00" can never equal a 32-digit
		// digest; every other path waits up to 10 s on abortAsked before sending "abc", so the
		// file download stays open until the abort question shows.
		wrongMd5.createContext("/", exchange -> {
			boolean exam = exchange.getRequestURI().getPath().equals("/exam");
			byte[] body = (exam
					? "{\"id\":\"1\",\"exercises\":[],\"files\":[{\"file\":\"a.wav\",\"md5\":\"00\"}]}"
					: "abc").getBytes("UTF-8");
			try {
				abortAsked.await(exam ? 0 : 10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		wrongMd5.start();
		try {
			run.launch();
			run.weiter();
			run.click(run.dialog(R.string.newExamAlertViewTitle), AlertDialog.BUTTON_POSITIVE);
			// The person asks to abort, and the download ends while the question is open.
			run.dialog(R.string.downloadNewExam).cancel();
			// The download dialog was cancelled while the file request is held, so the abort
			// question shows.
			AlertDialog abort = run.dialog(R.string.askForAbortTitle);
			// Releases the held response, so the download finishes, fails its MD5 comparison and
			// shows its error above the abort question.
			abortAsked.countDown();
			AlertDialog error = run.dialog(R.string.errorDownloadingFileTitle);

			assertEquals(run.activity.getString(R.string.errorDownloadingFileMssage),
					shadowOf(error).getMessage().toString());
			// The file whose digest differs was not kept.
			assertFalse(new File(run.activity.getFilesDir(), "a.wav").exists());
			run.click(abort, AlertDialog.BUTTON_POSITIVE);
		} finally {
			// stop(0) closes at once, freeing the port for later tests.
			wrongMd5.stop(0);
		}
	}

	@Test
	public void missingFilesOfAnExerciseFetchTheExamAgain() throws Exception {
		run.serve(ExamRun.EXAM, null);
		run.startExam();
		File aphorismAudio = new File(run.activity.getFilesDir(), "sprichwort.wav");
		// Deleting a sound that a later exercise plays: when weiter reaches it, the exam is reset
		// and the download is offered again, which brings the file back.
		assertTrue(aphorismAudio.delete());

		// Both Gardener fields are filled, so weiter leaves the exercise instead of showing the
		// fill-in toast.
		fill(run.editTexts(), "Rose", "Baum");
		run.weiter();
		run.click(run.dialog(R.string.newExamAlertViewTitle), AlertDialog.BUTTON_POSITIVE);
		run.idleUntil(() -> run.current() instanceof GardenerFragment);
		assertTrue(aphorismAudio.exists());
	}

	/** Taps the field where the screen shows it and types the text, as a person would. */
	private void typeOnScreen(EditText field, String text) {
		View window = run.activity.getWindow().getDecorView();
		int[] at = new int[2];
		field.getLocationInWindow(at);
		// The field must lie wholly inside the window vertically and start left of its right edge,
		// so a field laid over another row or pushed off screen fails here.
		assertTrue("the field is on the screen", field.getHeight() > 0 && at[1] >= 0
				&& at[1] + field.getHeight() <= window.getHeight() && at[0] < window.getWidth());
		// x is the middle of the field's visible part: a field at 600 px, 300 px wide, in an 800
		// px window gives (600 + 800) / 2 = 700.
		float x = (at[0] + Math.min(at[0] + field.getWidth(), window.getWidth())) / 2f;
		float y = at[1] + field.getHeight() / 2f;
		// Events enter through the activity, so any view on top, overlays included, gets the
		// chance to take the tap before the field.
		run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		run.activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		run.idle();
		// Focus shows the tap reached this field and not a view above it.
		assertTrue("the tap reached the field", field.hasFocus());
		field.setText(text);
	}

	@Test
	public void gardenerIsScoredThroughWeiterOnceEveryFieldIsFilled() throws Exception {
		// A third word, so that the third row has to lie below the second and not on it.
		Path exam = ExamRun.examWith("Gardener");
		JSONArray exercises = new JSONArray(new String(Files.readAllBytes(exam.resolve("exercises.json")), "UTF-8"));
		// Adds a third answer with its own sound, logit 0.5 and expected word "Tulpe", so three
		// rows must be laid out one below the other.
		exercises.getJSONObject(0).getJSONArray("answers").put(new JSONObject().put("audioFile", "gaertner_rose.wav")
				.put("logit", 0.5).put("answers", new JSONArray().put("Tulpe")));
		Files.write(exam.resolve("exercises.json"), exercises.toString().getBytes("UTF-8"));
		run.serve(exam, null);
		run.startExam();
		List<EditText> fields = run.editTexts();
		assertEquals(3, fields.size());

		typeOnScreen(fields.get(0), "Rose");
		run.weiter();
		assertTrue(run.current() instanceof GardenerFragment);
		// With a field still empty, weiter stays on the exercise and shows the fill-in toast.
		assertEquals(run.activity.getString(R.string.BitteAllesAusfuellen), ShadowToast.getTextOfLatestToast());

		typeOnScreen(fields.get(1), " Baun ");
		typeOnScreen(fields.get(2), "Tulpe");
		String upload = upload(run.finishToResult());
		assertTrue(upload, upload.contains("\"answers\":[\"Rose\",\"Baun\",\"Tulpe\"]"));
		// The upload holds " Baun " without its surrounding spaces, and a sum score of 2.
		assertTrue(upload, upload.contains("sumScore =  2."));
	}

	@Test
	public void titleButtonPlaysAndPausesTheInstructions() throws Exception {
		run.serve(ExamRun.examWith("Gardener"), null);
		run.startExam();
		Button title = run.activity._imageButtonTitle;

		// Each press toggles: play, pause, then play again.
		title.performClick();
		assertTrue(run.activity._mediaPlayerIsPlaying);
		title.performClick();
		assertFalse(run.activity._mediaPlayerIsPlaying);

		title.performClick();
		// Every sound lasts 500 ms in ExamRun, so one second of looper time lets it finish and
		// clears the flag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse("the instructions played to their end", run.activity._mediaPlayerIsPlaying);
	}

	/** The play button of the Gardener's answer row. */
	private View gardenerPlayButton(int row) {
		ViewGroup answers = (ViewGroup) run.activity.findViewById(R.id.gardenerLayoutAnswerLayout);
		// Each answer row holds its play button as its first child.
		return ((ViewGroup) answers.getChildAt(row)).getChildAt(0);
	}

	@Test
	public void eachGardenerWordPlaysThreeTimesAndOneAtATime() throws Exception {
		run.serve(ExamRun.examWith("Gardener"), null);
		run.startExam();
		View first = gardenerPlayButton(0);
		View second = gardenerPlayButton(1);

		for (int play = 0; play < 3; play++) {
			first.performClick();
			assertTrue(run.activity._mediaPlayerIsPlaying);
			// A second word can't start while the first plays, and the press costs it no play.
			second.performClick();
			// One second ends the 500 ms sound, so the next round starts with nothing playing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(run.activity._mediaPlayerIsPlaying);
		}
		first.performClick();
		// A fourth press on the first word shows the maximum-plays dialog instead of playing.
		run.dialog(R.string.MaximaleAnzahlWiedergabenTitel);
		for (int play = 0; play < 3; play++) {
			// The second word still has three plays, since its presses while the first word played
			// did not count.
			second.performClick();
			assertTrue("the second word has all its plays", run.activity._mediaPlayerIsPlaying);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void aGardenerWordPlaysAgainAfterTheAppWasLeftWhileItPlayed() throws Exception {
		run.serve(ExamRun.examWith("Gardener"), null);
		run.startExam();
		View first = gardenerPlayButton(0);
		first.performClick();

		// Leaving while the word plays; on return the flag is cleared, and a new press must play
		// although players now fail when called in the wrong state.
		run.leaveAndComeBack();
		assertFalse(run.activity._mediaPlayerIsPlaying);
		first.performClick();
		run.idle();
		assertTrue("the word plays", run.activity._mediaPlayerIsPlaying);
	}

	@Test
	public void aphorismScoresMappingAndSpellingOfEachWord() throws Exception {
		run.serve(ExamRun.examWith("Aphorism"), null);
		run.startExam();
		assertTrue(run.current() instanceof AphorismFragment);

		// The words are uploaded as typed, lower case kept, and score 3 in sum.
		fill(run.editTexts(), "hund", "laufen");
		String upload = upload(run.finishToResult());
		assertTrue(upload, upload.contains("\"answers\":[\"hund\",\"laufen\"]"));
		assertTrue(upload, upload.contains("sumScore =  3."));
	}

	/** Drags the image with that tag onto the answer row, as a finger would. */
	private void drag(String imageTag, View row) {
		// Images are found by tag in the right-hand list; the tag is the image's file name.
		View source = run.activity.findViewById(R.id.shortNewsayoutLinearLayoutRight).findViewWithTag(imageTag);
		int[] location = new int[2];
		row.getLocationOnScreen(location);
		// The finger goes down at the source's origin and comes up at the row's centre in screen
		// coordinates, carried as the up event's position.
		source.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		run.idle();
		source.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP,
				location[0] + row.getWidth() / 2f, location[1] + row.getHeight() / 2f, 0));
		run.idle();
	}

	@Test
	public void shortNewsScoresTheImagesDroppedOnTheTexts() throws Exception {
		// On a landscape phone the images are taller than their list, which scrolls.
		RuntimeEnvironment.setQualifiers("+land");
		run.serve(ExamRun.examWith("ShortNews"), null);
		run.startExam();
		ViewGroup rows = (ViewGroup) run.activity.findViewById(R.id.shortNewsayoutLinearLayoutLeft);

		// A finger that came down while the images scrolled drops nothing.
		CustomScrollView images = (CustomScrollView) run.activity.findViewById(R.id.shortNewsLayoutScrollViewRight);
		// Scrolling by one pixel marks the list as scrolling, so the next drag starts while it
		// scrolls.
		images.scrollTo(0, 1);
		assertTrue(images.isScrolling());
		drag("regen.png", rows.getChildAt(1));
		// Nothing was dropped, so weiter shows the fill-in toast.
		run.weiter();
		assertEquals(run.activity.getString(R.string.BitteAllesAusfuellen), ShadowToast.getTextOfLatestToast());

		drag("regen.png", rows.getChildAt(1));
		drag("sonne.png", rows.getChildAt(0));
		// Only one child remains in the content view, so no dragged copy stayed behind after its
		// drop.
		assertEquals("no dragged copy is left", 1, ((ViewGroup) run.activity.findViewById(android.R.id.content)).getChildCount());
		String upload = upload(run.finishToResult());
		// Answers are listed by text row: row 0 got sonne.png, row 1 regen.png.
		assertTrue(upload, upload.contains("\"answers\":[\"sonne.png\",\"regen.png\"]"));
		assertTrue(upload, upload.contains("sumScore =  2."));
		// The drop zone drawable comes from resources, and its bitmap must not have been recycled
		// by the exercise.
		assertFalse("the drop zone picture stays usable", ((BitmapDrawable) run.activity.getResources()
				.getDrawable(R.drawable.short_news_exercise_dropzone2)).getBitmap().isRecycled());
	}

	/** Taps the text at the cursor offset, as a finger would. */
	private void tap(TextView text, int offset) {
		Layout layout = text.getLayout();
		// getPrimaryHorizontal gives the cursor's x before that offset, so the tap lands on that
		// character's left edge, one pixel below the top of its line.
		float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
		float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(offset)) + 1;
		text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void visualTestScoresTheUnderlinedWord() throws Exception {
		run.serve(ExamRun.examWith("VisualTest"), null);
		run.startExam();
		TextView text = (TextView) run.activity.findViewById(R.id.visualTestLayoutTextViewExercise);

		// Every tap changes the character's underline: a tap on the same character again, and the
		// first one after the restart button.
		tap(text, 8);
		run.activity.findViewById(R.id.visualTestLayoutButton).performClick();
		tap(text, 8);
		for (int offset = 5; offset <= 7; offset++) {
			tap(text, offset);
		}
		tap(text, 9);
		tap(text, 9);
		String upload = upload(run.finishToResult());
		assertTrue(upload, upload.contains("\"underlinedCharacters\":\"Hund\""));
		assertTrue(upload, upload.contains("sumScore =  1."));
	}

	@Test
	public void visualTestCountsTheFirstCharacterUnderlinedAtOffsetZero() throws Exception {
		run.serve(ExamRun.examWith("VisualTest"), null);
		run.startExam();

		// Offset 0 must count like any other; the text's first character is "D".
		tap((TextView) run.activity.findViewById(R.id.visualTestLayoutTextViewExercise), 0);
		String upload = upload(run.finishToResult());
		assertTrue(upload, upload.contains("\"underlinedCharacters\":\"D\""));
	}

	@Test
	public void wanderlustScoresTheAnswersButNotTheExample() throws Exception {
		run.serve(ExamRun.examWith("Wanderlust"), null);
		run.startExam();
		List<EditText> fields = run.editTexts();
		assertEquals("the example and two answers", 3, fields.size());

		// Field 0 is the example, so the answers are fields 1 and 2; with field 1 still empty
		// weiter shows the toast.
		fields.get(2).setText("berg");
		run.weiter();
		assertEquals(run.activity.getString(R.string.BitteAllesAusfuellen), ShadowToast.getTextOfLatestToast());

		fields.get(1).setText("Zug");
		String upload = upload(run.finishToResult());
		// Only the two answer fields are uploaded, not the example.
		assertTrue(upload, upload.contains("\"answers\":[\"Zug\",\"berg\"]"));
		assertTrue(upload, upload.contains("sumScore =  1."));
		assertFalse("the placeholder picture stays usable", ((BitmapDrawable) run.activity.getResources()
				.getDrawable(R.drawable.ab_stacked_solid_example)).getBitmap().isRecycled());
	}

	@Test
	public void wanderlustComesBackWithOnePlayerAnAnswerAndIsFetchedAgainWithoutItsExampleSound() throws Exception {
		run.serve(ExamRun.examWith("Wanderlust"), null);
		run.startExam();
		((ViewGroup) run.editTexts().get(1).getParent()).getChildAt(0).performClick();
		assertTrue(run.activity._mediaPlayerIsPlaying);
		// The players not released.
		long held = run.players.size() - run.players(ShadowMediaPlayer.State.END);

		run.leaveAndComeBack();
		assertFalse(run.activity._mediaPlayerIsPlaying);
		// Coming back leaves as many unreleased players as before leaving.
		assertEquals(held, run.players.size() - run.players(ShadowMediaPlayer.State.END));
		((ViewGroup) run.editTexts().get(1).getParent()).getChildAt(0).performClick();
		assertTrue("the answer plays", run.activity._mediaPlayerIsPlaying);

		// With the example's sound deleted, returning to the exercise offers the exam download
		// again.
		assertTrue(new File(run.activity.getFilesDir(), "beispiel_1.wav").delete());
		run.leaveAndComeBack();
		run.dialog(R.string.newExamAlertViewTitle);
	}

	@Test
	public void resultScreenStartsItsClipsAnewWhenThePersonComesBack() throws Exception {
		run.serve(ExamRun.examWith("Gardener"), null);
		run.startExam();
		fill(run.editTexts(), "Rose", "Baum");
		run.finishToResult();
		// Declining to send keeps the result screen showing.
		run.click(run.dialog(R.string.ErgebnisSendenTitle), AlertDialog.BUTTON_NEGATIVE);
		TextView alfa = (TextView) run.activity.findViewById(R.id.testErgebnistextViewAlfa);
		run.idleUntil(() -> alfa.getVisibility() == View.VISIBLE);
		ViewGroup content = (ViewGroup) run.activity.findViewById(android.R.id.content);
		// The layer count once the level text shows, compared after the clips play again.
		int layers = content.getChildCount();

		run.leaveAndComeBack();
		run.click(run.dialog(R.string.ErgebnisSendenTitle), AlertDialog.BUTTON_NEGATIVE);
		// After coming back exactly one clip is playing.
		assertEquals("a clip plays", 1, run.players(ShadowMediaPlayer.State.STARTED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Four seconds of looper time let the replay finish; the content view then has the same
		// number of layers as before leaving.
		assertEquals("one flag", layers, content.getChildCount());
	}

	@Test
	public void resultScreenPlacesThePersonAndSendsTheResults() throws Exception {
		run.serve(ExamRun.examWith("Gardener"), null);
		run.startExam();
		fill(run.editTexts(), "Rose", "Baum");
		Fragment result = run.finishToResult();

		// The estimate for 2 points over the Gardener logits -0.8 and 0.3 reaches the result
		// screen as "wle".
		assertEquals(MainFragmentActivity.weightedLikelihoodEstimate(2, Arrays.asList(-0.8, 0.3)),
				result.getArguments().getDouble("wle"), 1e-9);
		assertEquals(run.activity.getString(R.string.Testergebnis), run.activity._imageButtonTitle.getText().toString());
		// On the result screen the title button is disabled and weiter hidden.
		assertFalse(run.activity._imageButtonTitle.isEnabled());
		assertFalse(run.activity._menuItemWeiter.isVisible());

		run.click(run.dialog(R.string.ErgebnisSendenTitle), AlertDialog.BUTTON_POSITIVE);
		// Sending is accepted and the first-time question declined; the server then writes one
		// file to results whose content equals the upload string.
		run.click(run.dialog(R.string.TestErgebnisErstmalsSendenTitle), AlertDialog.BUTTON_NEGATIVE);
		run.idleUntil(() -> run.results.toFile().list().length == 1);
		File sent = run.results.toFile().listFiles()[0];
		assertEquals(upload(result), new String(Files.readAllBytes(sent.toPath()), "UTF-8"));

		TextView alfa = (TextView) run.activity.findViewById(R.id.testErgebnistextViewAlfa);
		run.idleUntil(() -> alfa.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, run.activity.findViewById(R.id.testErgebnisImageViewWLE).getVisibility());
		// The level text carries exactly one link.
		assertEquals(1, ((Spanned) alfa.getText()).getSpans(0, alfa.length(), URLSpan.class).length);
	}

	@Test
	public void weightedLikelihoodEstimateSolvesWarmsEquation() {
		// One item of difficulty 0: the estimate for a right answer is ln 3, for a wrong one -ln 3.
		assertEquals(Math.log(3), MainFragmentActivity.weightedLikelihoodEstimate(1, Arrays.asList(0.0)), 1e-9);
		assertEquals(-Math.log(3), MainFragmentActivity.weightedLikelihoodEstimate(0, Arrays.asList(0.0)), 1e-9);
		// Half the points on items placed evenly around 1 put the person at 1.
		assertEquals(1, MainFragmentActivity.weightedLikelihoodEstimate(2, Arrays.asList(-1.0, 0.5, 1.5, 3.0)), 1e-9);
		assertTrue(MainFragmentActivity.weightedLikelihoodEstimate(3, Arrays.asList(-1.0, 0.5, 1.5, 3.0))
				> MainFragmentActivity.weightedLikelihoodEstimate(2, Arrays.asList(-1.0, 0.5, 1.5, 3.0)));
		// With no items the estimate is 0.
		assertEquals(0, MainFragmentActivity.weightedLikelihoodEstimate(0, Arrays.<Double>asList()), 0);
	}
}
