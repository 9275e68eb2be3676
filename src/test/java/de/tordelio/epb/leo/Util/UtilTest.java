/*
 * Tests the Util helpers and the app's own JSON and view classes against Robolectric's application
 * context. File paths depend on the screen density, so one test pins ldpi while the rest run at
 * the default density. The view tests measure and lay out by hand, because no window does it for
 * them, and then drive the listeners through the ordinary view calls.
 */
package de.tordelio.epb.leo.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.tordelio.epb.leo.Util.JSON.JSONArray;
import de.tordelio.epb.leo.Util.JSON.JSONException;
import de.tordelio.epb.leo.Util.JSON.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void md5IsTheHexDigestTheServerSends() {
		// These are the well-known MD5 digests of the empty input and of "a", written in lowercase
		// hex.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.getMD5EncryptedString(new byte[0]));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Util.getMD5EncryptedString("a".getBytes()));
	}

	@Test
	public void imagesAreReadInTheirTwoXVariantWhereTheDownloadKeepsIt() {
		// At the default density "2x" goes in before the extension, and a name without a dot gets
		// it at the end.
		assertEquals(new File(context.getFilesDir(), "baum2x.png").getPath(),
				Util.getFilePathAcordingToResulution(context, "baum.png"));
		assertEquals(new File(context.getFilesDir(), "baum2x").getPath(),
				Util.getFilePathAcordingToResulution(context, "baum"));
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void imagesAreReadPlainAtDensity120WhereNoTwoXFilesAreDownloaded() {
		// ldpi is 120 dpi, and at that density the name is used unchanged.
		assertEquals(120, Util.getScreenDensity(context));
		assertEquals(new File(context.getFilesDir(), "baum.png").getPath(),
				Util.getFilePathAcordingToResulution(context, "baum.png"));
	}

	@Test
	public void filterKeepsOnlyTheAllowedCharactersInOrder() {
		// Characters not in the second string are dropped and the rest keep their order; with none
		// allowed the result is empty.
		assertEquals("Hund", Util.filterInavlidChars("H-u n.d!", "Hund"));
		assertEquals("", Util.filterInavlidChars("xyz", "Hund"));
	}

	@Test
	public void levelsChangeAtTheirBoundaries() {
		assertEquals(1, Util.getAlphaLevelForWLE(-20));
		// -2.0001 still gives level 1 while -2 gives 2, so -2 is the lowest value of level 2; -20
		// and 20 show that values beyond the ends stay at 1 and 5.
		assertEquals(1, Util.getAlphaLevelForWLE(-2.0001));
		assertEquals(2, Util.getAlphaLevelForWLE(-2));
		assertEquals(3, Util.getAlphaLevelForWLE(-0.5));
		assertEquals(4, Util.getAlphaLevelForWLE(0));
		assertEquals(5, Util.getAlphaLevelForWLE(1));
		assertEquals(5, Util.getAlphaLevelForWLE(20));
	}

	@Test
	public void lettersCountFromAAndStartAgainAfterZ() {
		assertArrayEquals(new String[] { "A", "B", "C" }, Util.getLetterArray(3));
		// With 27 labels, index 26 wraps back to A.
		assertEquals("A", Util.getLetterArray(27)[26]);
	}

	@Test
	public void letterIsWrittenOnTheImageOrOnABitmapOfItsSize() throws Exception {
		File image = new File(context.getFilesDir(), "bild.png");
		Bitmap blank = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(image)) {
			// The blank 60 by 40 image is written out as a real PNG, because the helpers read the
			// image from a path.
			blank.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Pair<Bitmap, Boolean> written = Util.writeTextOnDrawable(image.getPath(), "A", context.getResources(), false, context);
		assertTrue(written.second);
		// sameAs compares pixels, so any drawn letter makes the result differ from the blank
		// image.
		assertFalse("the letter is on the image", written.first.sameAs(blank));

		Bitmap letter = Util.bitmapWithCarackter(image.getPath(), "A", context.getResources(), false, context);
		// The letter bitmap takes the image's size, 60 by 40.
		assertEquals(60, letter.getWidth());
		assertEquals(40, letter.getHeight());

		Pair<Bitmap, Boolean> missing = Util.writeTextOnDrawable(new File(context.getFilesDir(), "fehlt.png").getPath(),
				"A", context.getResources(), false, context);
		// A path with no file gives a null bitmap and false rather than an exception.
		assertNull(missing.first);
		assertFalse(missing.second);
	}

	@Test
	public void jsonIsWrittenWithEscapesAndAppendGathersAnArray() throws Exception {
		JSONObject upload = new JSONObject();
		upload.append("results", new JSONObject().put("text", "a\"b\\c\nd"));
		upload.append("results", new JSONArray().put(1).put(null).put(true));
		// append on a key not yet present starts an array, and each later append adds to it; a
		// quote, a backslash and a newline are written escaped, and a null element is written as
		// null.
		assertEquals("{\"results\":[{\"text\":\"a\\\"b\\\\c\\nd\"},[1,null,true]]}", upload.toString());

		try {
			// NaN has no JSON form, so put rejects it with a JSONException.
			upload.put("wle", Double.NaN);
			throw new AssertionError("NaN is no JSON number");
		} catch (JSONException expected) {
		}
		try {
			// append onto a key that already holds a string is refused, since the value there is
			// no array.
			new JSONObject().put("text", "x").append("text", "y");
			throw new AssertionError("a string is no array");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void scrollViewTakesNoTouchWhileScrollingIsOffAndReportsScrolls() {
		CustomScrollView scrollView = new CustomScrollView(context);
		TextView content = new TextView(context);
		content.setHeight(5000);
		scrollView.addView(content);
		int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
		scrollView.measure(size, size);
		// An exact 100 by 100 pass gives the 5000-pixel child room to scroll; without it the child
		// has no height and scrollTo would stay at 0.
		scrollView.layout(0, 0, 100, 100);
		final int[] reported = new int[1];
		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(CustomScrollView view, int x, int y, int oldx, int oldy) {
				reported[0] = y;
			}
		});

		scrollView.setScrollingEnabled(false);
		// With scrolling off the view declines the touch and returns false; switching scrolling
		// back on makes it take the same event.
		assertFalse(scrollView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));
		scrollView.setScrollingEnabled(true);
		assertTrue(scrollView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0)));

		scrollView.scrollTo(0, 30);
		// scrollTo reaches the listener, which records the new y of 30, and the view then reports
		// that it is scrolling.
		assertEquals(30, reported[0]);
		assertTrue(scrollView.isScrolling());
	}

	@Test
	public void softKeyboardIsReportedWhenTheLayoutShrinksAndGrowsByALot() {
		SoftKeyboardHandledLinearLayout layout = new SoftKeyboardHandledLinearLayout(context);
		final StringBuilder events = new StringBuilder();
		layout.setOnSoftKeyboardVisibilityChangeListener(
				new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
					@Override
					public void onSoftKeyboardShow() {
						events.append("show ");
					}

					@Override
					public void onSoftKeyboardHide() {
						events.append("hide ");
					}
				});
		// The window lays the layout out again at each new height, as when the keyboard comes and goes.
		for (int height : new int[] { 800, 780, 400, 800 }) {
			// Each pass is marked as a new layout request, as a window would mark it, so measure
			// and layout really run again at every height.
			layout.requestLayout();
			layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 300, height);
		}

		assertEquals("show hide ", events.toString());
	}
}
