package de.tordelio.epb.leo.Util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until its longest line fits its width.
 */
public class FontFitTextView extends TextView {
	private float _maxTextSize;

	public FontFitTextView(Context context) {
		super(context);
		_maxTextSize = getTextSize();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_maxTextSize = getTextSize();
	}

	private void refitText(String text, int viewWidth) {
		int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		if (availableWidth <= 0) {
			return;
		}
		Paint paint = new Paint(getPaint());
		float size = _maxTextSize;
		paint.setTextSize(size);
		while (size > 1 && widestLine(paint, text) > availableWidth) {
			size -= 1;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private static float widestLine(Paint paint, String text) {
		float widest = 0;
		for (String line : text.split("\n")) {
			widest = Math.max(widest, paint.measureText(line));
		}
		return widest;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refitText(getText().toString(), w);
		}
	}
}
