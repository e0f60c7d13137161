/*
 * Draws the timer's progress as a filled pie wedge that grows clockwise from the top. setRatio
 * stores the fraction and triggers a redraw, and onDraw rebuilds the wedge path at that angle.
 * reset and setBlink only change the paint colour, between the base colour and two blink colours.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizTimerCircle extends View {
	
	private int baseColor, blink1Color, blink2Color;
	private RectF circle;
	private int height, width;
	private Paint paint;
	private Path path;
	private float ratio;

	public ValvobexQuizTimerCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		baseColor = context.getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizTimerBase"));
		blink1Color = context.getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizTimerBlink1"));
		blink2Color = context.getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizTimerBlink2"));

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		path = new Path();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The bounding rectangle is rebuilt only when the view's size changes.
		if (getWidth() != width || getHeight() != height) {
			width = getWidth();
			height = getHeight();
			
			circle = new RectF(0, 0, width, height);
		}
		
		// A ratio of 0 draws nothing, leaving the circle empty.
		if (this.ratio != 0) {		
			// Caps the ratio just under 1 and writes the cap back to the field, so the sweep stays
			// short of a full 360 degrees.
			if (this.ratio >= 1) {
				this.ratio = 0.999999f;
			}
			
			// Example: ratio 0.25 gives 90 degrees, sweeping from 270 (the top) clockwise to the
			// right-hand edge.
			float angle = 360f*this.ratio;
			path.reset();
			// The path runs centre, top, arc, centre, which closes it into a filled wedge.
			path.moveTo(width/2, height/2);
			path.lineTo(width/2, 0);
			path.arcTo(circle, 270f, angle);
			path.lineTo(width/2, height/2);
			path.close();
			
			canvas.drawPath(path, paint);
		}
	}
	
	public void reset() {
		paint.setColor(baseColor);
	}
	
	public void setBlink(boolean isDark) {
		if (isDark) {
			paint.setColor(blink1Color);
		} else {
			paint.setColor(blink2Color);
		}
	}
	
	public void setRatio(float ratio) {
		this.ratio = ratio;
		this.invalidate();
	}
}
