/*
 * Static helpers used across the app: network and screen queries, dp conversion, MD5 hex digests,
 * choosing the "2x" image file by screen density, mapping a logit estimate to a level from 1 to 5,
 * and drawing a bold label onto an image or onto a transparent overlay of its size. Nothing is
 * kept between calls; each method works only from its arguments and the current resources.
 */
package de.tordelio.epb.leo.Util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.tordelio.epb.leo.Activity.MainFragmentActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Static helpers of the exercise screens, the download and the result screen.
 */
public class Util {

	/** Screens from this diagonal on count as tablets. */
	private static final double TABLET_MIN_INCH = 7.0;

	/**
	 * Upper bounds, in logits, of the person estimates of levels 1 to 4; higher estimates are
	 * level 5.
	 */
	private static final double[] ALPHA_LEVEL_UPPER_BOUNDS = { -2.0, -1.0, 0.0, 1.0 };

	public static boolean haveNetworkConnection(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static int getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * The MD5 digest of the bytes as 32 lower-case hex digits.
	 */
	public static String getMD5EncryptedString(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				// b & 0xff turns the signed byte into 0 to 255, so (byte) -1 prints as "ff" and
				// not as a sign-extended value; %02x pads 0x0a to "0a", so 16 bytes always give 32
				// digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected; it is rethrown
			// unchecked so callers need no catch.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keeps only the characters of text that occur in allowedCharacters, in their order.
	 */
	public static String filterInavlidChars(String text, String allowedCharacters) {
		StringBuilder filtered = new StringBuilder();
		for (char c : text.toCharArray()) {
			// One indexOf per character; an empty allowedCharacters gives an empty result.
			if (allowedCharacters.indexOf(c) >= 0) {
				filtered.append(c);
			}
		}
		return filtered.toString();
	}

	/**
	 * The bitmap scaled by factor in both directions; null stays null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float factor, Context context) {
		if (bitmap == null) {
			return null;
		}
		// Rounding can reach 0 for small bitmaps or factors, e.g. 3 px × 0.1 = 0.3 rounds to 0,
		// and createScaledBitmap rejects a zero size, so each side is kept at least 1.
		int width = Math.max(1, Math.round(bitmap.getWidth() * factor));
		int height = Math.max(1, Math.round(bitmap.getHeight() * factor));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Whether the screen is a tablet's.
	 */
	public static boolean isTablet(Context context) {
		// A diagonal computing to exactly 7.0 counts as a tablet.
		return getInchForDevice(context) >= TABLET_MIN_INCH;
	}

	/**
	 * The screen's diagonal in inches.
	 */
	public static double getInchForDevice(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// xdpi and ydpi are the physical pixels per inch on each axis; 1280 × 800 px at 160 dpi
		// gives 8 × 5 in and a diagonal of √89 ≈ 9.43 in.
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}

	public static Spannable getSpannableForTextStringWithRelativeSize(Context context,
			float relativeSize, String text) {
		SpannableString spannable = new SpannableString(text);
		// The span covers the whole text, so all of it is scaled; relativeSize 1.5 draws it at one
		// and a half times the view's text size.
		spannable.setSpan(new RelativeSizeSpan(relativeSize), 0, spannable.length(), 0);
		return spannable;
	}

	public static int computeDP(int dp, Resources resources) {
		// applyDimension multiplies by the display density and the cast drops the fraction: 100 dp
		// at density 1.5 gives 150 px, 5 dp gives 7 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
	}

	public static Drawable getImageDrawableAcordingToResulution(Context context, String imageName) {
		return new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeFile(getFilePathAcordingToResulution(context, imageName)));
	}

	/**
	 * The image's path in getFilesDir(): its "2x" variant ("baum.png" gives "baum2x.png"), except
	 * at the densities on which SaveFilesAsyncTask downloads no "2x" files.
	 */
	public static String getFilePathAcordingToResulution(Context context, String imageName) {
		String fileName = imageName;
		int density = getScreenDensity(context);
		// Low and 400-dpi screens keep the plain name; every other density, including values
		// between the named steps, takes the "2x" file.
		if (density != DisplayMetrics.DENSITY_LOW && density != DisplayMetrics.DENSITY_400) {
			int dot = imageName.lastIndexOf('.');
			// The suffix goes before the last dot, so "a.b.png" becomes "a.b2x.png"; a name
			// without a dot gets it at the end, "baum" giving "baum2x".
			fileName = dot < 0 ? imageName + "2x" : imageName.substring(0, dot) + "2x"
					+ imageName.substring(dot);
		}
		return context.getFilesDir() + File.separator + fileName;
	}

	/**
	 * An exercise found files missing: the exam is given up and looked up on the server again.
	 * May be called from a background thread.
	 */
	public static void exersiceNotCompleteReset(final MainFragmentActivity activity) {
		// runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
		// posts it, so resetExam always runs on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.resetExam();
			}
		});
	}

	public static LinearLayout.LayoutParams getLayoutParamsForEditText(Resources resources) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				computeDP(200, resources), LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		return layoutParams;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public static int getActionBarHeight(SherlockFragmentActivity activity) {
		return activity.getSupportActionBar().getHeight();
	}

	public static int getStatusBarHeight(Resources resources) {
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the platform has no such dimension, and the height is then
		// taken as 0.
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	/**
	 * Whether the screen point (x, y) lies in the view.
	 */
	public static boolean coordinatesinViewBounds(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Both the point and the view's location are in screen coordinates; Rect.contains includes
		// the left and top edges and excludes the right and bottom, so a view 100 px wide at x 50
		// contains x 50 to 149.
		return new Rect(location[0], location[1], location[0] + view.getWidth(),
				location[1] + view.getHeight()).contains(x, y);
	}

	/**
	 * The level, 1 to 5, of a person estimate in logits.
	 */
	public static int getAlphaLevelForWLE(double wle) {
		// Counts how many bounds the estimate reaches: wle -1.5 passes -2.0 and stops at -1.0,
		// giving 2; a value exactly on a bound goes to the higher level, so 0.0 gives 4; 1.0 and
		// above give 5. The length check keeps level - 1 inside the array.
		int level = 1;
		while (level <= ALPHA_LEVEL_UPPER_BOUNDS.length
				&& wle >= ALPHA_LEVEL_UPPER_BOUNDS[level - 1]) {
			level++;
		}
		return level;
	}

	public static void linkifyPhonenumber(TextView textView) {
		// Matches a digit, then at least four digits, spaces, slashes or hyphens, then a digit, so
		// runs under six characters stay plain; matches are linked with the tel: scheme.
		Linkify.addLinks(textView, Pattern.compile("\\d[\\d /-]{4,}\\d"), "tel:");
	}

	/**
	 * The letters A, B, C... that mark count answers; after Z they start again at A.
	 */
	public static String[] getLetterArray(int count) {
		String[] letters = new String[count];
		for (int i = 0; i < count; i++) {
			// i % 26 wraps after Z, so the 27th letter (i = 26) is A again and the 28th is B; a
			// negative count throws NegativeArraySizeException.
			letters[i] = String.valueOf((char) ('A' + i % 26));
		}
		return letters;
	}

	/**
	 * The image with the text written into its top left corner, and true; where the image can't
	 * be written on, the image as decoded and false; where it can't be read, null and false.
	 */
	public static Pair<Bitmap, Boolean> writeTextOnDrawable(String filePath, String text,
			Resources resources, boolean bigText, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A mutable bitmap lets the Canvas draw into it; a Canvas over an immutable bitmap throws
		// IllegalStateException, which the catch below turns into the false result.
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return new Pair<Bitmap, Boolean>(null, false);
		}
		try {
			drawCharacter(new Canvas(bitmap), text, resources, bigText);
			return new Pair<Bitmap, Boolean>(bitmap, true);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return new Pair<Bitmap, Boolean>(bitmap, false);
		}
	}

	/**
	 * A transparent bitmap of the image's size with only the text in its top left corner, to lay
	 * over the image where writeTextOnDrawable could not write on it.
	 */
	public static Bitmap bitmapWithCarackter(String filePath, String text, Resources resources,
			boolean bigText, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the size is read; a file that can't be decoded leaves outWidth and outHeight at -1,
		// so Math.max makes the overlay 1 × 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, options.outWidth),
				Math.max(1, options.outHeight), Bitmap.Config.ARGB_8888);
		drawCharacter(new Canvas(bitmap), text, resources, bigText);
		return bitmap;
	}

	private static void drawCharacter(Canvas canvas, String text, Resources resources,
			boolean bigText) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// 48 or 32 dp converted to pixels, so the label keeps its physical size on every density.
		paint.setTextSize(computeDP(bigText ? 48 : 32, resources));
		int margin = computeDP(4, resources);
		// drawText puts the baseline at y and ascent() is negative, so margin - ascent places the
		// tops of the letters margin pixels below the top edge; margin 8 and ascent -45 give a
		// baseline at 53.
		canvas.drawText(text, margin, margin - paint.ascent(), paint);
	}
}
