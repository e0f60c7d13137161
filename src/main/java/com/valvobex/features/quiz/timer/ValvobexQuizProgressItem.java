/*
 * Builds one score bubble for the progress strip: it shows a score with a font that shrinks as the
 * number grows, and it can hide its connecting dash.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizProgressItem extends LinearLayout {
	
	private TextView textView;
	
	public ValvobexQuizProgressItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_progress_item"), this);
		
		textView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerText"));
	}
	
	public void removeLine() {
		// GONE also removes the dash's space from the row, not just its drawing.
		findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
	}
	
	public void setText(int val) {
		textView.setText(val+"");
		
		// Example: 950 is drawn at 18 dip, 4500 at 14 and 12000 at 11.
		int fontSize = val<1000?18:val<10000?14:11;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}
}
