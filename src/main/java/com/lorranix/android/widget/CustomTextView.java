package com.lorranix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that, once addStrike is set, draws a line through the middle of its text in the text
 * colour, as used for a previous price. The flag is read on each draw, so set it before
 * invalidate().
 */
public class CustomTextView extends TextView {

	public boolean addStrike = false;

	private Paint strikePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strikePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (addStrike) {
			strikePaint.setColor(getCurrentTextColor());
			float y = getHeight() / 2f;
			canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, strikePaint);
		}
	}
}
