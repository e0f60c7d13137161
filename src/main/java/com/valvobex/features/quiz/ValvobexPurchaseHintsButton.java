/*
 * Purchase button inflated from a layout with two text lines, a title and a price. Its measured
 * width is capped at a fixed maximum. Disabling it greys both lines.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexPurchaseHintsButton extends RelativeLayout
{
	/**
	 * Measure spec sizes are in pixels, so this caps the width at 400 px whatever the screen
	 * density.
	 */
	static private final int MAX_WIDTH = 400;

	public ValvobexPurchaseHintsButton(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_purchase_hints_button"), this);
	}

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // The cap only lowers the size and keeps the parent's mode; a 1080 px EXACTLY spec becomes
        // 400 px EXACTLY, while a 300 px spec passes through unchanged.
        if (MAX_WIDTH < MeasureSpec.getSize(widthMeasureSpec))
        {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_WIDTH, mode);
        } 
            
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Only the disabled case changes the text colour; enabling leaves the current colours as
		// they are.
		if (!enabled)
		{
			TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPurchaseHintsText1"));
			text.setTextColor(Color.GRAY);
			text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPurchaseHintsText2"));
			text.setTextColor(Color.GRAY);
		}
	}
	
	public void setPrice(String s)
	{
		TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPurchaseHintsText2"));
		text.setText(s);
	}
	
	public void setText(String s)
	{
		TextView text = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPurchaseHintsText1"));
		text.setText(s);
	}
}
