package com.valvobex.utils.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

/**
 * Wraps a scrolling view; pulling it down while it is at its top shows a header ("pull down to
 * refresh", then "release to refresh"), and releasing far enough calls the refresh listener. The
 * header then shows progress until onRefreshComplete is called.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh(PullToRefreshBase<?> refreshView);
	}

	static final int STATE_RESET = 0;
	static final int STATE_PULL_TO_REFRESH = 1;
	static final int STATE_RELEASE_TO_REFRESH = 2;
	static final int STATE_REFRESHING = 3;

	/** The pulled distance is this many times the finger's movement. */
	private static final float FRICTION = 0.5f;

	protected T refreshableView;

	/** Holds the header; its padding stretches while the pull goes beyond the header's height. */
	protected LinearLayout headerContainer;
	private View header;
	private ImageView headerImage;
	private View headerProgress;
	private TextView headerText;

	private OnRefreshListener onRefreshListener;
	private int state = STATE_RESET;

	private int touchSlop;
	private float downX;
	private float downY;
	private boolean pulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Movement within the system touch slop is not a pull, so taps and small jitters still
		// reach the wrapped view.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerContainer = new LinearLayout(context);
		headerContainer.setOrientation(VERTICAL);
		header = LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_pull_to_refresh_header"),
				headerContainer, false);
		headerContainer.addView(header);
		headerImage = (ImageView) header.findViewById(ValvobexResources.getResourceId("id/valvobexPullToRefreshImage"));
		headerProgress = header.findViewById(ValvobexResources.getResourceId("id/valvobexPullToRefreshProgress"));
		headerText = (TextView) header.findViewById(ValvobexResources.getResourceId("id/valvobexPullToRefreshText"));

		// This runs inside this constructor, before any subclass field initializers.
		// headerContainer must already exist because the subclass places it in the wrapped view.
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The header starts hidden, with no extra padding.
		setState(STATE_RESET);
	}

	/** Creates the wrapped view; it must place headerContainer at its top. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its very top, so a pull down can begin. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Ends the refresh and hides the header. */
	public void onRefreshComplete() {
		setState(STATE_RESET);
	}

	final void setState(int newState) {
		state = newState;
		switch (newState) {
		case STATE_RESET:
			// Drops any stretch left by a pull that went beyond the header's height.
			headerContainer.setPadding(0, 0, 0, 0);
			header.setVisibility(View.GONE);
			break;
		case STATE_PULL_TO_REFRESH:
		case STATE_RELEASE_TO_REFRESH:
			header.setVisibility(View.VISIBLE);
			headerImage.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			// The arrow points down while pulling and turns up once a release would refresh.
			headerImage.setRotation(newState == STATE_RELEASE_TO_REFRESH ? 180 : 0);
			headerText.setText(getContext().getString(ValvobexResources.getResourceId(newState == STATE_RELEASE_TO_REFRESH
					? "string/valvobex_text_release_to_refresh" : "string/valvobex_text_pull_down_to_refresh")));
			break;
		case STATE_REFRESHING:
			headerContainer.setPadding(0, 0, 0, 0);
			header.setVisibility(View.VISIBLE);
			headerImage.setVisibility(View.GONE);
			headerProgress.setVisibility(View.VISIBLE);
			headerText.setText(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_loading")));
			break;
		}
	}

	private int getHeaderHeight() {
		// Before the header has been laid out (it starts GONE), its height is 0. It is then
		// measured at most this view's width, with unbounded height.
		if (header.getHeight() > 0) {
			return header.getHeight();
		}
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return header.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			// Takes the gesture only for a mostly downward move past the slop, while the wrapped
			// view is at its top and no refresh is running. downY is then reset, so the pulled
			// distance counts from here and not from the touch-down.
			if (state != STATE_REFRESHING && dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isReadyForPull()) {
				pulling = true;
				downY = ev.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Handles only a pull that onInterceptTouchEvent started; anything else is declined.
		if (!pulling) {
			return false;
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Upward moves count as 0. Example: a finger 300 px below the start pulls 150 px. With
			// a 100 px header that means release-to-refresh, plus 50 px of top padding.
			int distance = Math.round(Math.max(0, ev.getY() - downY) * FRICTION);
			int headerHeight = getHeaderHeight();
			setState(distance >= headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
			headerContainer.setPadding(0, Math.max(0, distance - headerHeight), 0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			// A cancel never refreshes, even past the threshold.
			if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setState(STATE_REFRESHING);
				if (onRefreshListener != null) {
					// The state is already REFRESHING when the listener runs. New pulls are
					// refused until onRefreshComplete resets it.
					onRefreshListener.onRefresh(this);
				}
			} else {
				setState(STATE_RESET);
			}
			break;
		}
		return true;
	}
}
