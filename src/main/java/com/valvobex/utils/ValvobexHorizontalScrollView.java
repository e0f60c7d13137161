/*
 * Detects when this horizontal scroll view comes to rest after the user lifts a finger. A touch
 * listener starts a delayed task that checks the scroll offset every 200 ms. The task reposts
 * itself while the offset keeps changing and calls the registered listener once two checks match.
 * initialPosition is shared between the method that starts the task and the task itself.
 */
package com.valvobex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ValvobexHorizontalScrollView extends HorizontalScrollView {
	public interface ValvobexHorizontalScrollViewListener {
		public void onScrollStopped();
	}

	protected int initialPosition;

	protected static final long CHECK_INTERVAL = 200;

	ValvobexHorizontalScrollViewListener listener;

	public ValvobexHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(new OnTouchListener() {// 判读 滑动 状态的监听 ，这里是滑动一次返回 一次状态。

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					startScrollerTask();
				}
				// Returning false leaves the touch to the scroll view's own handling, so scrolling
				// and flinging still work.
				return false;
			}
		});
	}

	public void setListener(ValvobexHorizontalScrollViewListener listener) {
		this.listener = listener;
	}

	Runnable scrollerTask = new Runnable() {

		@Override
		public void run() {
			int newPosition = getScrollX();
			if (initialPosition - newPosition == 0) {// has stopped
				if (listener != null) {
					listener.onScrollStopped();
				}
			} else {
				// For example, checks reading 120 and then 340 mean the view is still moving, so
				// 340 becomes the baseline for the next check 200 ms later.
				initialPosition = getScrollX();
				ValvobexHorizontalScrollView.this.postDelayed(scrollerTask,
						CHECK_INTERVAL);
			}
		}
	};

	public void startScrollerTask() {
		// The baseline is taken before the first check, so a view that never moves reports a stop
		// after one interval.
		initialPosition = getScrollX();
		ValvobexHorizontalScrollView.this
				.postDelayed(scrollerTask, CHECK_INTERVAL);
	}
}
