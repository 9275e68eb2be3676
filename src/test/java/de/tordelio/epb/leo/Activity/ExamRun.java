/*
 * Drives MainFragmentActivity under Robolectric as a person would: it starts an ExamServer on a
 * fixed port over an exam folder, launches the app from its launcher intent, presses "weiter",
 * waits for dialogs by title and clicks their buttons. Time moves only as idle() advances the main
 * looper by 100 ms, and idleUntil repeats that while background threads work. Every MediaPlayer
 * the app creates is recorded, so tests can count players by state. A running server is stopped
 * before a new one takes the port, and tests call stop() when done.
 */
package de.tordelio.epb.leo.Activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ExamServer;

/**
 * Runs the app against the stub server as a person would: launcher intent, "weiter", dialogs.
 */
class ExamRun {
	/**
	 * The full exam's folder, resolved against the directory the tests run in.
	 */
	static final Path EXAM = Paths.get("stubs/exam").toAbsolutePath();

	ExamServer server;
	Path results;
	ActivityController<MainFragmentActivity> controller;
	MainFragmentActivity activity;
	/** Every player that the app made. */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	ExamRun() throws Exception {
		// Turns off HTTP connection reuse in this JVM, so each request opens a fresh connection to
		// whatever is listening on the port.
		System.setProperty("http.keepAlive", "false");
		results = Files.createTempDirectory("results");
		// Every sound plays for half a second, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Records every player as it is created, including ones later released, for players(State)
		// and leaveAndComeBack.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** An exam folder with only the exercise of the given type, and the stub exam's files. */
	static Path examWith(String type) throws Exception {
		Path dir = Files.createTempDirectory("exam");
		// The copy keeps, in their order, only the exercises whose "type" equals type and writes
		// id 1; files is a symbolic link, so every file of the full exam is served.
		JSONArray all = new JSONArray(new String(Files.readAllBytes(EXAM.resolve("exercises.json")), "UTF-8"));
		JSONArray one = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("type").equals(type)) {
				one.put(all.getJSONObject(i));
			}
		}
		Files.write(dir.resolve("exercises.json"), one.toString().getBytes("UTF-8"));
		Files.write(dir.resolve("id"), "1".getBytes("UTF-8"));
		Files.createSymbolicLink(dir.resolve("files"), EXAM.resolve("files"));
		return dir;
	}

	void serve(Path examDir, String examId) throws Exception {
		// The port is fixed, so the previous server has to release it before the new one binds.
		stop();
		server = new ExamServer(examDir, results, examId, ExamServer.DEFAULT_PORT);
	}

	void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	MainFragmentActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.tordelio.epb.leo");
		// setup() runs create, start, post-create, resume and visible, so the activity is on
		// screen when it returns.
		controller = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/**
	 * The person switches to another app and comes back. From then on, a player called in the wrong
	 * state fails as on a device, with an error in place of sound.
	 */
	void leaveAndComeBack() {
		// Players switch to emulated invalid states only after the pause and stop, so the app's
		// own teardown still meets the default behaviour.
		controller.pause().stop();
		idle();
		for (MediaPlayer player : players) {
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		}
		controller.restart().start().resume();
		idle();
	}

	/** The app's players in that state. */
	long players(ShadowMediaPlayer.State state) {
		return players.stream().filter(player -> shadowOf(player).getState() == state).count();
	}

	void idle() {
		// Runs the main looper's posted work that falls due within the next 100 ms of its clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of 100 ms looper time plus 20 ms real sleep, about 4 s of real time,
		// leaving room for background threads such as the download.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("the app did not get there in time", condition.getAsBoolean());
	}

	void weiter() {
		activity.onOptionsItemSelected(activity._menuItemWeiter);
		idle();
	}

	Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	static String title(Dialog dialog) {
		CharSequence title = shadowOf(dialog).getTitle();
		return title == null ? "" : title.toString();
	}

	/** Waits for a showing dialog with the title of that string resource. */
	AlertDialog dialog(int titleId) throws InterruptedException {
		String wanted = activity.getString(titleId);
		idleUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			// Only the latest dialog counts and it must still be showing, so an earlier dismissed
			// dialog with the same title does not match.
			return latest != null && latest.isShowing() && title(latest).equals(wanted);
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void click(AlertDialog dialog, int which) {
		assertNotNull(dialog.getButton(which));
		dialog.getButton(which).performClick();
		idle();
	}

	/** From the welcome screen through the exam check to the first exercise. */
	void startExam() throws InterruptedException {
		launch();
		weiter();
		click(dialog(de.tordelio.epb.leo.R.string.newExamAlertViewTitle), AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> current() instanceof de.tordelio.epb.leo.Fragment.ExerciseFragment);
		idle();
		// The latest dialog, from the check or the download, must be closed by the time the
		// exercise shows.
		assertFalse("every file of the exercise is there", ShadowDialog.getLatestDialog().isShowing());
	}

	/** The exercise's text fields, in the order they are shown. */
	List<EditText> editTexts() {
		List<EditText> fields = new ArrayList<EditText>();
		collect(activity.findViewById(android.R.id.content), fields);
		return fields;
	}

	private static void collect(View view, List<EditText> fields) {
		// Depth-first in child index order, so fields come in layout order; an EditText's own
		// children are not searched.
		if (view instanceof EditText) {
			fields.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), fields);
			}
		}
	}

	/** "weiter" on the last exercise: the result screen with its arguments. */
	Fragment finishToResult() throws InterruptedException {
		weiter();
		idleUntil(() -> current() instanceof de.tordelio.epb.leo.Fragment.TestergebnisFragment);
		return current();
	}
}
