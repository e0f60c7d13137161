package com.valvobex.utils.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A container that holds an activity's content above a menu. The content slides aside to show the
 * menu behind it, by a drag or by showMenu/showContent.
 * 
 * Modes: LEFT (0) keeps the menu on the left, so the content slides right; RIGHT (1) the other
 * way. Touch modes for opening by a drag on the content: MARGIN (0) only from the content's edge,
 * FULLSCREEN (1) anywhere, NONE (2) never. An open menu always closes on a tap or drag on the
 * content.
 */
public class ValvobexSlidingMenu extends RelativeLayout {

	public interface OnOpenedListener {
		public void onOpened();
	}

	public interface OnClosedListener {
		public void onClosed();
	}

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_DURATION = 250;
	private static final int SHAKE_PERIOD = 600;
	private static final int MARGIN_DP = 48;
	private static final int SHAKE_DP = 30;

	private FrameLayout behind;
	private FrameLayout above;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindWidth;
	private float behindScrollScale;
	private int shadowWidth;
	private Drawable shadowDrawable;

	/** 0 when the content covers the menu, 1 when the menu is fully shown. */
	private float openness;
	private boolean menuShowing;
	private ValueAnimator animator;
	private ValueAnimator shakeAnimator;

	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	private int touchSlop;
	private float downX;
	private float downY;
	private float downOpenness;
	private boolean dragging;
	private boolean tracking;

	public ValvobexSlidingMenu(Activity activity) {
		super(activity);

		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		behind = new FrameLayout(activity);
		above = new FrameLayout(activity);
		// The menu starts 0 wide; updateBehindLayout sets its width and side. It is added first,
		// so the content draws above it.
		addView(behind, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setWillNotDraw(false);
		updateBehindLayout();
		applyOpenness();
	}

	/**
	 * Moves the activity's views into the content part of this menu and puts this menu in their
	 * place: SLIDING_CONTENT takes the content view (below the title), SLIDING_WINDOW the whole
	 * window.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent;
		if (slideStyle == SLIDING_WINDOW) {
			parent = (ViewGroup) activity.getWindow().getDecorView();
		} else {
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		}

		// Always takes index 0, since each removal shifts the rest down; this keeps the children's
		// order.
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			above.addView(child);
		}

		// This menu takes their place as the parent's only child.
		parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateBehindLayout();
		applyOpenness();
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindWidth(int behindWidth) {
		this.behindWidth = behindWidth;
		updateBehindLayout();
		applyOpenness();
	}

	/**
	 * The menu moves along with the content at this fraction of its speed (0 keeps it still).
	 */
	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
		applyOpenness();
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		animateTo(1);
	}

	public void showContent() {
		animateTo(0);
	}

	/**
	 * Nudges the closed content toward the side it opens to and back, once per 600 ms, the given
	 * number of times, to point at the menu. Opening the menu or stopShake ends it.
	 */
	public void shake(boolean opensRight, int times) {
		stopShake();
		if (menuShowing || times <= 0) {
			return;
		}

		// 30 dp in pixels, negated when the content should move left. For example, at density 2
		// the peek is 60 px.
		final float peek = SHAKE_DP * getResources().getDisplayMetrics().density * (opensRight ? 1 : -1);
		shakeAnimator = ValueAnimator.ofFloat(0, 1, 0);
		shakeAnimator.setDuration(SHAKE_PERIOD);
		// The repeat count excludes the first run, so times 3 gives three 600 ms runs.
		shakeAnimator.setRepeatCount(times - 1);
		shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				above.setTranslationX(peek * (Float) animation.getAnimatedValue());
				invalidate();
			}
		});
		shakeAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clears the field only if it still refers to this animator, so a newer shake is
				// kept.
				if (shakeAnimator == animation) {
					shakeAnimator = null;
				}
				// Puts the content back where openness places it, replacing the shake's
				// translation.
				applyOpenness();
			}
		});
		shakeAnimator.start();
	}

	public void stopShake() {
		if (shakeAnimator != null) {
			// Cleared before cancel so that applyOpenness, run by the end callback, is not skipped
			// by its shake check.
			ValueAnimator a = shakeAnimator;
			shakeAnimator = null;
			a.cancel();
		}
	}

	private void updateBehindLayout() {
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.width = behindWidth;
		// A rule value of 0 removes the rule, so only the current mode's side stays set.
		params.addRule(ALIGN_PARENT_LEFT, mode == LEFT ? TRUE : 0);
		params.addRule(ALIGN_PARENT_RIGHT, mode == RIGHT ? TRUE : 0);
		behind.setLayoutParams(params);
	}

	/** +1 when the content moves right to open (menu on the left), -1 otherwise. */
	private int direction() {
		return mode == LEFT ? 1 : -1;
	}

	private void applyOpenness() {
		// While a shake runs on the closed menu, the shake sets the content's translation. Once
		// openness leaves 0, normal positioning takes over.
		if (shakeAnimator != null && openness == 0) {
			return;
		}
		// Example: a 300 px menu on the left at openness 0.5 moves the content 150 px right. With
		// scroll scale 0.25 the menu sits at -37.5 px, and it reaches 0 only when fully open.
		above.setTranslationX(direction() * openness * behindWidth);
		behind.setTranslationX(-direction() * (1 - openness) * behindWidth * behindScrollScale);
		invalidate();
	}

	private void setOpenness(float value) {
		// Clamped so drags past either end stop at fully closed or fully open.
		openness = Math.max(0, Math.min(1, value));
		applyOpenness();
	}

	private void animateTo(final float target) {
		stopShake();
		if (animator != null) {
			animator.cancel();
		}

		// Starts from the current openness, so a drag or an interrupted animation continues
		// without a jump.
		animator = ValueAnimator.ofFloat(openness, target);
		animator.setDuration(ANIMATION_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenness((Float) animation.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled animation has been replaced by a drag or a new animation. It must
				// neither jump to its own target nor report a change.
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (cancelled) {
					return;
				}
				animator = null;
				setOpenness(target);
				settled(target == 1);
			}
		});
		animator.start();
	}

	private void settled(boolean open) {
		// Listeners fire only when the settled side differs from the last one; settling on the
		// side already shown reports nothing.
		boolean changed = open != menuShowing;
		menuShowing = open;
		if (changed) {
			if (open && onOpenedListener != null) {
				onOpenedListener.onOpened();
			} else if (!open && onClosedListener != null) {
				onClosedListener.onClosed();
			}
		}
	}

	/** True when x lies on the part of the content that is on screen. */
	private boolean isOnContent(float x) {
		// Uses the translated position, because opening moves the content by translation, not by
		// layout.
		float left = above.getLeft() + above.getTranslationX();
		return x >= left && x < left + above.getWidth();
	}

	/** Whether a touch at x may start a drag. */
	private boolean mayDrag(float x) {
		// When open, only touches on the visible content may drag; touches on the menu go to the
		// menu's own views.
		if (menuShowing) {
			return isOnContent(x);
		}
		// A menu with no width can't be dragged open.
		if (touchModeAbove == TOUCHMODE_NONE || behindWidth <= 0) {
			return false;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			// A 48 dp strip along the edge the content moves away from: the left edge in LEFT
			// mode, the right edge in RIGHT mode.
			float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
			return mode == LEFT ? x < margin : x > getWidth() - margin;
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downOpenness = openness;
			dragging = false;
			tracking = mayDrag(downX);
			// A touch on the content of an open menu belongs to this menu: it closes it.
			return tracking && menuShowing;
		case MotionEvent.ACTION_MOVE:
			if (tracking && startsDrag(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			break;
		}
		return false;
	}

	private boolean startsDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// A drag needs a mostly horizontal move past the slop. It stops any shake or animation and
		// rebases downX and downOpenness on the current position, so the content doesn't jump.
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			stopShake();
			if (animator != null) {
				animator.cancel();
				animator = null;
			}
			downX = ev.getX();
			downOpenness = openness;
		}
		// Once set, stays true until the gesture ends.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Declines touches that may not drag, leaving them to the views below.
		if (!tracking) {
			return false;
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				// Reached when no child took the touch, so the drag was not started by
				// onInterceptTouchEvent.
				startsDrag(ev);
			}
			if (dragging && behindWidth > 0) {
				// Openness changes by the finger's movement over the menu width. From closed, 150
				// px right on a 300 px LEFT menu gives 0.5; in RIGHT mode the same move closes it.
				setOpenness(downOpenness + direction() * (ev.getX() - downX) / behindWidth);
			}
			break;
		case MotionEvent.ACTION_UP:
			tracking = false;
			if (dragging) {
				dragging = false;
				// Settles on the nearer side; exactly 0.5 closes.
				animateTo(openness > 0.5f ? 1 : 0);
			} else if (menuShowing) {
				showContent();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			dragging = false;
			// A cancelled gesture returns to the side that was settled before it.
			animateTo(menuShowing ? 1 : 0);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The shadow is drawn after the children so it lies over the menu. It is skipped while the
		// content is at rest.
		super.dispatchDraw(canvas);

		// The shadow falls on the menu, along the edge of the content that faces it.
		if (shadowDrawable != null && shadowWidth > 0 && above.getTranslationX() != 0) {
			// shadowWidth px wide, just left of the content in LEFT mode and just right of it in
			// RIGHT mode.
			int left = (int) (above.getLeft() + above.getTranslationX());
			if (mode == LEFT) {
				shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			} else {
				int right = left + above.getWidth();
				shadowDrawable.setBounds(right, 0, right + shadowWidth, getHeight());
			}
			shadowDrawable.draw(canvas);
		}
	}
}
