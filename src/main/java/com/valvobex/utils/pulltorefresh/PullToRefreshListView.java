package com.valvobex.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that refreshes when pulled down. The pull header is the list's first header row, so
 * the positions the item-click listener gets count it: the first item is at position 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// Added as a non-selectable header with no data, so clicks on it are ignored and the items
		// start at position 1.
		listView.addHeaderView(headerContainer, null, false);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		// With no rows laid out there is nothing to scroll, so a pull may always start.
		if (refreshableView.getChildCount() == 0) {
			return true;
		}
		View first = refreshableView.getChildAt(0);
		// Position 0 must be the first visible row, and its top must not be scrolled above the
		// list's top padding.
		return refreshableView.getFirstVisiblePosition() == 0 && first.getTop() >= refreshableView.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		refreshableView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		refreshableView.setOnItemClickListener(listener);
	}
}
