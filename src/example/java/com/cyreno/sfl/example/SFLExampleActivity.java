package com.cyreno.sfl.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLGoalManager;
import com.cyreno.sfl.common.SFLGoalSlot;
import com.cyreno.sfl.common.SFLGoalsScreen;
import com.cyreno.sfl.common.SFLPlayMenu;
import com.cyreno.sfl.common.SFLPopupViewManager;
import com.cyreno.sfl.common.SFLStatsScreen;
import com.cyreno.sfl.common.SFLXPEarnedPopup;

import java.util.Arrays;
import java.util.List;

/**
 * Example host: the main activity of a solitaire game, reduced to what the library needs. It starts
 * SFLApp, forwards window, touch, Back and layout calls to the popup manager, and shows the play
 * menu, whose Goals and Statistics buttons open those screens.
 */
@SuppressWarnings("deprecation")
public class SFLExampleActivity extends Activity implements SFLPlayMenu.SFLPlayMenuListener
{
	private static final String TAG = "SFL.Example";

	public static final SFLPlayMenu.ButtonType[] MENU_BUTTONS = {SFLPlayMenu.ButtonType.RANDOM_DEAL,
			SFLPlayMenu.ButtonType.WINNING_DEAL, SFLPlayMenu.ButtonType.REPLAY_DEAL, SFLPlayMenu.ButtonType.GOALS};

	public AbsoluteLayout mainLayout;
	public SFLPlayMenu playMenu;
	public SFLGoalsScreen goalsScreen;
	public SFLStatsScreen statsScreen;
	public SFLXPEarnedPopup xpEarnedPopup;

	private int gamesPlayed;

	/** Redraws an open goals screen with the new goals when the goals' timer runs out, then waits for the next. */
	private final Runnable goalsTimerExpired = new Runnable()
	{
		public void run()
		{
			if (goalsScreen != null && goalsScreen.getParent() != null)
			{
				goalsScreen.onTimerExpired();
				scheduleGoalsTimer();
			}
		}
	};

	private void scheduleGoalsTimer()
	{
		mainLayout.removeCallbacks(goalsTimerExpired);
		mainLayout.postDelayed(goalsTimerExpired, Math.max(0, SFLGoalManager.instance().getNextTimerExpireTime() - System.currentTimeMillis()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A theme whose buttons draw flat, so the screens' texts and icons show over them.
		setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		super.onCreate(savedInstanceState);

		mainLayout = new AbsoluteLayout(this);
		mainLayout.setBackgroundColor(Color.rgb(0, 110, 50));
		setContentView(mainLayout);

		SFLApp.start(this);

		mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB)
			{
				// Only when the size changed: each call lays every popup out again.
				if (r - l != oldR - oldL || b - t != oldB - oldT)
				{
					SFLPopupViewManager.instance().layoutViews();
				}
			}
		});

		xpEarnedPopup = new SFLXPEarnedPopup(this);
		showPlayMenu();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		SFLPopupViewManager.instance().onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow()
	{
		SFLPopupViewManager.instance().onDetachedFromWindow();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return SFLPopupViewManager.instance().dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed()
	{
		if (!SFLPopupViewManager.instance().onBackPressed())
		{
			super.onBackPressed();
		}
	}

	public void showPlayMenu()
	{
		playMenu = new SFLPlayMenu(this, MENU_BUTTONS, this);
		SFLPopupViewManager.instance().addPopupView(playMenu);
	}

	public void showGoalsScreen()
	{
		goalsScreen = new SFLGoalsScreen(this, new SFLGoalsScreen.SFLGoalsScreenListener()
		{
			public boolean showLevelUpScreen()
			{
				return false;
			}

			public void onScreenDismissed()
			{
				SFLPopupViewManager.instance().removePopupView(goalsScreen);
			}

			public void onSkipButtonClicked(SFLGoalSlot slot)
			{
				Log.i(TAG, "Skip goal " + slot.getIndex());
			}

			public void onGoNowButtonClicked(SFLGoalSlot slot)
			{
				Log.i(TAG, "Play the deal of goal " + slot.getIndex());
			}
		}, xpEarnedPopup);
		goalsScreen.onScreenShown();
		SFLPopupViewManager.instance().addPopupView(goalsScreen);
		scheduleGoalsTimer();
	}

	public void showStatsScreen()
	{
		statsScreen = new SFLStatsScreen(this);
		statsScreen.setListener(new SFLStatsScreen.SFLStatsScreenListener()
		{
			public List<SFLStatsScreen.StatRow> getStatRows()
			{
				return Arrays.asList(new SFLStatsScreen.StatRow("Games Played", Integer.toString(gamesPlayed)));
			}

			public void onResetStatistics()
			{
				gamesPlayed = 0;
				statsScreen.refreshInfoNextLayout();
				SFLPopupViewManager.instance().layoutViews();
			}

			public void onScreenDismissed()
			{
				SFLPopupViewManager.instance().removePopupView(statsScreen);
			}
		});
		SFLPopupViewManager.instance().addPopupView(statsScreen);
	}

	/*
	 * SFLPlayMenuListener
	 */

	public void onCloseButtonClicked()
	{
		SFLPopupViewManager.instance().removePopupView(playMenu);
	}

	public void onSettingsButtonClicked()
	{
		Log.i(TAG, "Settings");
	}

	public void onStatsButtonClicked()
	{
		showStatsScreen();
	}

	public void onButtonClicked(SFLPlayMenu.ButtonType type)
	{
		if (type == SFLPlayMenu.ButtonType.GOALS)
		{
			showGoalsScreen();
		}
		else
		{
			// A deal starts: the game would deal it and report SFL.GameDealt.
			gamesPlayed++;
			onCloseButtonClicked();
		}
	}
}
