/*
 * Starts the app's launcher activity under Robolectric with native graphics and prints what the
 * user would see: the fragment on screen, the title button's text, the menu item's title and any
 * alert dialog still showing. The launcher intent comes from the package manager, so the activity
 * starts exactly as the manifest declares it, and setup() runs it through its lifecycle before the
 * main looper is drained and the screen is read.
 */
package de.tordelio.epb.leo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start on this machine, where Robolectric is its host: starts MainFragmentActivity
 * through its launcher intent and prints what the screen shows. Not part of the test run; with
 * the stub server running: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		// Every sound plays for a second, as a device would play it.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.tordelio.epb.leo");
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class, launcher)
				.setup().get();
		// Work posted to the main looper during setup has not run yet; idling runs it so the lines
		// below read the settled screen.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Bildschirm: "
				+ activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass().getSimpleName());
		System.out.println("Titelknopf: " + activity._imageButtonTitle.getText());
		System.out.println("Menü: " + activity._menuItemWeiter.getTitle());
		// getLatestDialog returns the last dialog created even if it was dismissed, hence the
		// isShowing check; a showing dialog that is no AlertDialog prints nothing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / "
					+ shadowOf((AlertDialog) dialog).getMessage());
		}
	}
}
