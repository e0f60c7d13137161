/*
 * Answer button for a quiz question, inflated from a layout with text, a result background, a
 * disabled overlay and a hint bar. onMeasure caps the width. setCorrectMode swaps the background
 * to green or red. showHint reads the ValvobexAnswer stored in the view tag to draw a percentage
 * bar proportional to the button width.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexQuiz.ValvobexQuestion.ValvobexAnswer;
import com.valvobex.general.ValvobexResources;

/**
 * Quiz answer button; the caller stores its ValvobexAnswer in the view tag, and showHint reads it
 * from there.
 */
public class ValvobexQuizAnswerButton extends RelativeLayout
{
	/**
	 * Same width-capping scheme as the purchase button but with an 800 px cap; a 1200 px spec is
	 * measured as 800 px in the same mode.
	 */
	static private final int MAX_WIDTH = 800;

	public ValvobexQuizAnswerButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_button"), this);
	}

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        if (MAX_WIDTH < MeasureSpec.getSize(widthMeasureSpec))
        {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, mode);
        } 
            
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	public void setCorrectMode(boolean correct)
	{
		View view = findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonLayout"));
		if (correct == false)
		{
			view.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_red_big_normal"));
		}
		else
		{
			view.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_green_normal"));
		}
		// Padding is cleared after the swap because setting a background resource can apply that
		// drawable's own padding.
		view.setPadding(0, 0, 0, 0);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// The overlay is toggled before the base enabled state is set, so the look matches the
		// state even for views that inherit enabled from it.
		View disabledLayout = findViewById(ValvobexResources.getResourceId("id/valvobexQuizDisabled"));
		if (enabled == false)
		{
			disabledLayout.setVisibility(View.VISIBLE);
		}
		else 
		{
			disabledLayout.setVisibility(View.GONE);
		}
		
		super.setEnabled(enabled);
	}
	
	public void setText(String s)
	{
		TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonText"));
		text.setText(s);
	}
	
	public void showHint(boolean doHint)
	{
		TextView percent = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonPercent"));
		ImageView percentImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexQuizButtonPercentImage"));
		if (!doHint)
		{
			percent.setVisibility(View.GONE);
			percentImage.setVisibility(View.GONE);
		}
		else
		{
			// Throws ClassCastException if the tag is not a ValvobexAnswer, and
			// NullPointerException if no tag was set.
			ValvobexAnswer answer = (ValvobexAnswer)getTag();
			
			percent.setVisibility(View.VISIBLE);
			percentImage.setVisibility(View.VISIBLE);
			percent.setText("" + answer.hits + "%");
			
			// Bar width is the hit percentage of the current width: 600 px wide at 35 hits gives
			// 210 px. Before layout getWidth is 0, so the bar gets zero width.
			int width = (getWidth() * answer.hits)/100;
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)percentImage.getLayoutParams();
			params.width = width;
			
			percentImage.setLayoutParams(params);
		}
	}
}
