/*
 * Compound row view for a store option: it inflates its own layout into itself when constructed.
 * Its two setters then write a price and a description into text views looked up by resource id.
 */
package com.valvobex.features.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizStoreItem extends LinearLayout
{
	public ValvobexQuizStoreItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		// Inflating with this view as root attaches the layout's children here, so the setters
		// find their text views only after this constructor has run.
		li.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_store_item"), this);
	}

	public void setPrice(String price)
	{
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexStoreOptionPrice"))).setText(price);
	}

	public void setText(String text)
	{
		((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexStoreOptionDescription"))).setText(text);
	}

}
