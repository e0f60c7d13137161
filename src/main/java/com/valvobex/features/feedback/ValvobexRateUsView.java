/*
 * A five-star rating picker. The constructor inflates its layout into this LinearLayout, finds the
 * five star images and gives each one a click listener that passes the star's position to
 * setRating. setRating stores the value and redraws the row, using the "on" drawable for stars up
 * to the rating and "off" for the rest. The initial rating is 5, so getRating returns 5 before any
 * tap.
 */
package com.valvobex.features.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.general.ValvobexResources;

public class ValvobexRateUsView extends LinearLayout {

	
	/**
	 * Used only in the constructor to inflate the layout.
	 */
	private LayoutInflater inflater;

	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;

	/**
	 * Set to 1 through 5 by the star listeners. Starts at 5 from the constructor.
	 */
	private int rating;
	
	public ValvobexRateUsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);

		// Passing this as the root attaches the layout's children directly to this view, which is
		// what lets the findViewById calls below find the stars.
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_rate_us"), this);
		star1 = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar1"));
		star2 = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar2"));
		star3 = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar3"));
		star4 = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar4"));
		star5 = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexRateUsStar5"));
		
		// Each listener passes a fixed position, from star1 giving 1 up to star5 giving 5.
		star1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(1);
			}
		});

		star2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(2);
			}
		});

		star3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(3);
			}
		});

		star4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(4);
			}
		});

		star5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRating(5);
			}
		});
		
		// Default state: all five stars drawn as on.
		setRating(5);
	}

	public int getRating() {
		return rating;
	}
	
	/**
	 * The value is stored before any branch runs. A value outside 1 to 5 is kept but matches no
	 * branch, so the images stay as they were. For example, setRating(0) after setRating(3) leaves
	 * three stars lit while getRating returns 0.
	 */
	protected void setRating(int rating) {
		this.rating = rating;
		
		// Each branch sets all five images, so no earlier state carries over. For example, a
		// rating of 3 turns stars 1 to 3 on and stars 4 and 5 off.
		if(this.rating==1) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if(this.rating==2) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if(this.rating==3) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if(this.rating==4) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if(this.rating==5) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
		}
	}

}
