/*
 * Base class for full-screen popup overlays that fill their parent in an absolute layout and whose
 * children are placed by subclasses in layoutViews. Size changes from onSizeChanged and forced
 * layouts from SFLPopupViewManager both go through doViewLayout. doViewLayout sets the orientation
 * flags, calls layoutViews with whether the size differs from the last one, then records the new
 * size in currRootWidth and currRootHeight. The show and hide animations size their slide from
 * currRootHeight, so they rely on a layout having run first. A popup can also be hosted in its own
 * Dialog, which sends back presses to onBackPressed.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

public abstract class SFLPopupView extends AbsoluteLayout
{
	/**
	 * These are fractions of the root height: the view starts 7% below rest and overshoots to
	 * 1.35% above it. The duration is in milliseconds.
	 */
	private static final float SLIDE_ANIM_Y_DOWN_OFFSET = 0.07f;
	private static final float SLIDE_ANIM_Y_UP_OFFSET = 0.0135f;
	private static final int SLIDE_ANIM_DURATION = 330;

	protected Context context;
	protected boolean isLandscape;
	protected boolean isPortrait;

	/**
	 * This is the last root size passed to doViewLayout. Both start at 0, so the first layout
	 * always counts as a size change unless the root is 0 by 0.
	 */
	protected int currRootWidth;
	protected int currRootHeight;

	public SFLPopupView(Context context)
	{
		super(context);
		init(context);
	}

	public SFLPopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public SFLPopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context)
	{
		this.context = context;
		// The view fills its parent from the origin. Being clickable, it consumes taps that no
		// child handles instead of passing them to views behind it.
		setAbsParams(this, 0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setClickable(true);
	}

	/**
	 * Shows this view as the content of a new translucent full-screen dialog. The dialog is not
	 * cancelable, and its back presses go to this view's onBackPressed. Returns the shown dialog
	 * so the caller can dismiss it.
	 */
	protected Dialog showAsNewCustomDialog(final Activity activity, final boolean addStandardDim)
	{
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Masking with FLAG_FULLSCREEN below copies just that bit, so the dialog is
				// fullscreen exactly when the activity window is.
				int activityWindowFlags = activity.getWindow().getAttributes().flags;

				//  Clear the dialog's fullscreen flag if the activity is not in fullscreen.
				getWindow().setFlags(activityWindowFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

				if (addStandardDim) {
					// Here the dim is painted as this view's own background rather than by
					// SFLPopupViewManager's shared dim view.
					SFLPopupView.this.setBackgroundColor(SFLPopupViewManager.DEFAULT_DIM_COLOR);
				}
				setContentView(SFLPopupView.this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onBackPressed() {
				SFLPopupView.this.onBackPressed();
			}
		};
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/*
	 * Events Methods
	 */

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		// Skips the layout when the size equals the one doViewLayout last recorded, for example
		// after forceLayoutViews has already handled it.
		if ((w != currRootWidth) || (h != currRootHeight)) {
			doViewLayout(w, h);
		}
	}

	@Override
	public void bringToFront()
	{
		super.bringToFront();
		// Also moves this view to the end of the manager's list, which back handling and dimming
		// treat as the topmost popup.
		SFLPopupViewManager.instance().bringToFront(this);
	}

	/*
	 * "Public" Methods. (For the SFLPopupViewManager)
	 */

	protected void forceLayoutViews(int rootWidth, int rootHeight)
	{
		// SFLPopupViewManager calls this with the app's width and height. Unlike onSizeChanged, it
		// lays out even when the size is unchanged.
		doViewLayout(rootWidth, rootHeight);
	}

	/*
	 * Generally Overridable Methods
	 */

	protected enum BackgroundDimType {NONE, STANDARD, CUSTOM};

	/**
	 * STANDARD uses the manager's shared dim view. CUSTOM means the popup draws its own dim,
	 * switched through enableCustomBackgroundDim. NONE leaves the current dim as it is.
	 */
	protected BackgroundDimType getBackgroundDimType()
	{
		return BackgroundDimType.STANDARD;
	}

	protected void enableCustomBackgroundDim(boolean enable)
	{
	}

	/**
	 * Return true to consume the back press. The manager asks popups from the top down and stops
	 * at the first one that returns true.
	 */
	protected boolean onBackPressed()
	{
		return false;
	}

	protected boolean useStandardShowAnimation()
	{
		return true;
	}

	protected void performShowAnimation()
	{
		if (useStandardShowAnimation()) {
			// Standard show animation: slide up with a small bounce and alpha fade
			// With currRootHeight 1920, the view starts 134 px low, overshoots to 26 px above
			// rest, then settles. Both offsets are 0 until a first layout has set currRootHeight.
			int yDownOffset = Math.round(currRootHeight * SLIDE_ANIM_Y_DOWN_OFFSET);
			int yUpOffset = Math.round(currRootHeight * SLIDE_ANIM_Y_UP_OFFSET);

			ObjectAnimator a1 = ObjectAnimator.ofFloat(this, "translationY", yDownOffset, -yUpOffset);
			a1.setDuration(SLIDE_ANIM_DURATION);
			a1.setInterpolator(new DecelerateInterpolator(1));

			ObjectAnimator a2 = ObjectAnimator.ofFloat(this, "translationY", -yUpOffset, 0);
			a2.setDuration(SLIDE_ANIM_DURATION / 2);
			a2.setInterpolator(new DecelerateInterpolator(0.5f));

			ObjectAnimator a3 = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
			a3.setDuration(SLIDE_ANIM_DURATION);
			a3.setInterpolator(new LinearInterpolator());

			AnimatorSet animatorSet = new AnimatorSet();
			// a1 and a3 run together for 330 ms, then a2 settles the view from the overshoot to
			// rest over 165 ms.
			animatorSet.play(a1).with(a3).before(a2);
			animatorSet.start();
		}
	}

	protected boolean useStandardHideAnimation()
	{
		return true;
	}

	/**
	 * SFLPopupViewManager calls this only when useStandardHideAnimation is true. It relies on the
	 * action to detach the view once the animation ends.
	 */
	protected void performHideAnimation(final Runnable animFinishedAction)
	{
		if (useStandardHideAnimation()) {
			// Standard hide animation: quick slide down and fade out
			int yDownOffset = Math.round(currRootHeight * SLIDE_ANIM_Y_DOWN_OFFSET);

			ObjectAnimator a1 = ObjectAnimator.ofFloat(this, "translationY", 0, yDownOffset);
			a1.setInterpolator(new DecelerateInterpolator(1));

			ObjectAnimator a2 = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
			a2.setInterpolator(new LinearInterpolator());

			AnimatorSet animatorSet = new AnimatorSet();
			// The duration is set on the set, so it applies to both the slide and the fade.
			animatorSet.setDuration(SLIDE_ANIM_DURATION);
			animatorSet.play(a1).with(a2);
			animatorSet.start();
			animatorSet.addListener(new Shared.AnimatorListenerAdaptor() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (animFinishedAction != null) animFinishedAction.run();
				}
			});
		}
	}

	/*
	 * The Main Methods
	 */

	protected abstract void layoutViews(int rootWidth, int rootHeight, boolean rootSizeChanged); // the main function to override when subclassing

	/*
	 * Convenience / "Private" Methods
	 */

	private void doViewLayout(int rootWidth, int rootHeight)
	{
		// A square root size counts as landscape.
		isPortrait = (rootWidth < rootHeight);
		isLandscape = !isPortrait;

		boolean viewSizeChanged = ((rootWidth != currRootWidth) || (rootHeight != currRootHeight));

		this.layoutViews(rootWidth, rootHeight, viewSizeChanged);

		// The size is recorded after layoutViews, so subclasses can still read the previous size
		// while laying out.
		currRootWidth = rootWidth;
		currRootHeight = rootHeight;

		// Request a new layout pass after every layout.
		Shared.post(new Runnable() { public void run() {
			requestLayout();
		} });
	}

	/**
	 * These static helpers delegate to Shared so subclasses can position children in this absolute
	 * layout.
	 */
	protected static void setAbsParams(View view, int x, int y, int w, int h)
	{
		Shared.setAbsParams(view, x, y, w, h);
	}

	protected static void setAbsParams(View view, float x, float y, float w, float h)
	{
		Shared.setAbsParams(view, x, y, w, h);
	}

	protected static void setAbsParamX(View view, int x)
	{
		Shared.setAbsParamX(view, x);
	}

	protected static void setAbsParamY(View view, int y)
	{
		Shared.setAbsParamY(view, y);
	}

	protected static int getAbsParamX(View view)
	{
		return Shared.getAbsParamX(view);
	}

	protected static int getAbsParamY(View view)
	{
		return Shared.getAbsParamY(view);
	}
}
