/*
 * Feeds a list with ten fixed rows; each row inflates the timer item layout and shows its own
 * position number, while item and id lookups return null and 0.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

public class ValvobexQuizTimerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * One field for the whole adapter, overwritten on every getView call, so it only ever holds
	 * the most recent row's holder.
	 */
	private ViewHolder viewHolder;

	public ValvobexQuizTimerAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return 10;
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated once and its TextView is cached in the view's tag; a recycled
		// row skips the lookup by reading that tag back.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_timer_item"), null);

			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Example: position 3 shows "3".
		viewHolder.text.setText("" + position);

		return convertView;
	}

	public class ViewHolder {
		public TextView text;
	}

}
