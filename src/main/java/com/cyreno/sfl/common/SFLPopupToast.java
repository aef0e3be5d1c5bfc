/*
 * Shows a non-interactive, single-line toast that slides up from below the bottom of the screen,
 * stays up, then slides back down and removes itself. show adds the toast to SFLPopupViewManager
 * and schedules the exit slide for 3000 ms later. layoutViews places the content from the in-game
 * layout and runs the 500 ms entry slide only on the first layout after show. There is no
 * background dimming, and the standard show and hide animations are switched off.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

public class SFLPopupToast extends SFLPopupView
{
	private static final int DEFAULT_DURATION_MILLIS = 3000;

	private MWXmlLayout inGameLayout;
	private AbsoluteLayout contentLayout;
	private TextView textView;

	private boolean firstLayout;
	/**
	 * The content container's layout y, used to push the content so its top sits at the root's
	 * bottom edge.
	 */
	private int contentY;

	public SFLPopupToast(Context context, MWXmlLayout inGameLayout, String text)
	{
		super(context);

		this.inGameLayout = inGameLayout;

		contentLayout = new AbsoluteLayout(context);
		addView(contentLayout);

		textView = new TextView(context);
		textView.setSingleLine();
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		contentLayout.addView(textView);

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
				// The exit slide uses the root height at that moment, and the toast is removed
				// only when the slide ends.
				contentLayout.animate()
						.translationY(currRootHeight - contentY)
						.setDuration(500L)
						.setListener(new Shared.AnimatorListenerAdaptor()
						{
							@Override
							public void onAnimationEnd(Animator animator)
							{
								SFLPopupViewManager.instance().removePopupView(SFLPopupToast.this);
							}
						});
			}
		}, DEFAULT_DURATION_MILLIS);
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean changed)
	{
		inGameLayout.setViewParams(contentLayout, "img_ingame_toast_bg_", true);
		inGameLayout.setTextViewParams(textView, "text_toast_", true);

		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)contentLayout.getLayoutParams();
		contentY = params.y;
		// Moves the text from root coordinates into the container's coordinates; for example, a
		// container at y 900 and text at y 920 give the text y 20.
		Shared.offsetAbsLayoutRect(textView, 0, -contentY);

		// Layout can run again, for instance on a size change, so this flag keeps the entry slide
		// from replaying.
		if (firstLayout)
		{
			contentLayout.setTranslationY(rootHeight - contentY);
			contentLayout.animate().translationY(0).setDuration(500L);
			firstLayout = false;
		}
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
