/*
 * Draws a centred row of page dots for ViewFlow, which pushes the page count and current page
 * through setPages; onMeasure sizes the view from the count and onDraw spaces the dots evenly
 * around the centre.
 */
package com.lorranix.android.widget.pagescroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots under a ViewFlow, one per page: the current page filled, the others outlined.
 */
public class CircleFlowIndicator extends View {

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int count = 0;
	private int current = 0;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Four density-independent pixels, e.g. 8 px at density 2.
		radius = 4 * density;
		activePaint.setColor(Color.WHITE);
		inactivePaint.setColor(Color.WHITE);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setStrokeWidth(density);
	}

	/**
	 * Layout is requested as well as a redraw because the measured width depends on count.
	 */
	void setPages(int count, int current) {
		this.count = count;
		this.current = current;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes its diameter plus a radius of space.
		int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(count * 3 * radius);
		// Dot diameter plus 2 px, e.g. 16 + 2 = 18 px at density 2.
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius) + 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float spacing = 3 * radius;
		// First centre, e.g. width 100, count 3, radius 8: spacing 24, (100 − 72) / 2 + 12 = 26,
		// giving centres 26, 50 and 74.
		float x = (getWidth() - count * spacing) / 2 + spacing / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// A current outside 0..count−1 leaves every dot outlined.
			canvas.drawCircle(x + i * spacing, y, radius, i == current ? activePaint : inactivePaint);
		}
	}
}
