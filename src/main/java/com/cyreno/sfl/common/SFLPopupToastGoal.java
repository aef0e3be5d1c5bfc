/*
 * Shows a goal toast with a background, a goal-number image, the number as text and a one-line
 * description, and it slides in and out like SFLPopupToast but stays for 4000 ms. show adds it to
 * SFLPopupViewManager and schedules the exit slide, which removes the toast when it ends.
 * layoutViews places the container in root coordinates and then sets the layout's root origin to
 * that container, so the children are placed relative to it. At the end it puts the origin back to
 * (0, 0), so later lookups on the same in-game layout are not shifted.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

public class SFLPopupToastGoal extends SFLPopupView
{
	private static final int DEFAULT_DURATION_MILLIS = 4000;

	private MWXmlLayout inGameLayout;
	/**
	 * Sets the number text, its colour and the image node; for example 2 picks
	 * img_ingame_toast_goal_2_.
	 */
	private int goalNum;
	private AbsoluteLayout contentLayout;
	private ImageView backgroundView;
	private ImageView goalNumView;
	private TextView descriptionTextView;
	private TextView goalNumTextView;

	private boolean firstLayout;
	private int contentY;

	public SFLPopupToastGoal(Context context, MWXmlLayout inGameLayout, int goalNum, String descriptionText)
	{
		super(context);

		this.inGameLayout = inGameLayout;
		this.goalNum = goalNum;

		contentLayout = new AbsoluteLayout(context);
		addView(contentLayout);

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		contentLayout.addView(backgroundView);

		goalNumView = new ImageView(context);
		goalNumView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		contentLayout.addView(goalNumView);

		descriptionTextView = new TextView(context);
		descriptionTextView.setSingleLine();
		descriptionTextView.setText(descriptionText);
		descriptionTextView.setGravity(Gravity.CENTER);
		contentLayout.addView(descriptionTextView);

		goalNumTextView = new TextView(context);
		goalNumTextView.setSingleLine();
		goalNumTextView.setText(String.valueOf(goalNum));
		goalNumTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		contentLayout.addView(goalNumTextView);

		setClickable(false);
	}

	public void show()
	{
		firstLayout = true;
		SFLPopupViewManager.instance().addPopupView(this);

		Shared.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				contentLayout.animate()
						.translationY(currRootHeight - contentY)
						.setDuration(500L)
						.setListener(new Shared.AnimatorListenerAdaptor()
						{
							@Override
							public void onAnimationEnd(Animator animator)
							{
								SFLPopupViewManager.instance().removePopupView(SFLPopupToastGoal.this);
							}
						});
			}
		}, DEFAULT_DURATION_MILLIS);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean changed)
	{
		inGameLayout.setViewParams(contentLayout, "container_toast_goal_");
		// Read before setRootOrigin, while the container's y is still in root coordinates, for use
		// by both slide animations.
		contentY = Shared.getAbsParamY(contentLayout);
		inGameLayout.setRootOrigin(contentLayout);

		inGameLayout.setTextViewParams(descriptionTextView, "text_toast_goal_copy_", true);
		// Replaces the layout's gravity, shadow and colour with left-aligned black text that has
		// no shadow.
		descriptionTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		descriptionTextView.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		descriptionTextView.setTextColor(Color.BLACK);

		inGameLayout.setTextViewParams(goalNumTextView, "text_toast_goal_", false, false);
		// Only goals 1 to 3 get a colour here; any other number keeps the colour from the layout.
		switch (goalNum)
		{
			case 1:
				goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_1_COLOR);
				break;
			case 2:
				goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_2_COLOR);
				break;
			case 3:
				goalNumTextView.setTextColor(SFLGoalsScreen.GOAL_3_COLOR);
				break;
		}
		// Nudge the goal number up by a tenth of its height
		Shared.offsetAbsLayoutRect(goalNumTextView, 0, -Math.round(goalNumTextView.getLayoutParams().height * 0.1f));

		inGameLayout.setImageViewParams(backgroundView, "img_ingame_toast_goal_bg_");

		inGameLayout.setViewParams(goalNumView, "omit_img_ingame_toast_goal_");
		goalNumView.setImageDrawable(SFLFancyPants.getDrawable(String.format("img_ingame_toast_goal_%d_", goalNum), true, goalNumView));

		// Applies the entry slide only once after show, even if layout runs again.
		if (firstLayout)
		{
			contentLayout.setTranslationY(rootHeight - contentY);
			contentLayout.animate().translationY(0).setDuration(500L);
			firstLayout = false;
		}
		// Done after every child is placed, because other users of this in-game layout expect the
		// root origin at zero.
		inGameLayout.setRootOrigin(0, 0);
	}

	@Override
	protected BackgroundDimType getBackgroundDimType()
	{
		return BackgroundDimType.NONE;
	}

	@Override
	protected boolean useStandardShowAnimation()
	{
		return false;
	}

	@Override
	protected boolean useStandardHideAnimation()
	{
		return false;
	}
}
