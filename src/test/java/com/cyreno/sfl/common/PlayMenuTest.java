/*
 * Tests the play menu. A custom menu with two extra buttons must forward each tap, and back, to
 * its listener. Badges on the host's menu are expected to change with wins, experience and the
 * goal reset time. Screen qualifiers check the landscape stats button and the grid layout on a 3:2
 * phone.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PlayMenuTest extends SFLTestBase
{
	/**
	 * Returns null instead of throwing, so tests can assert that a badge label is absent.
	 */
	private static View find(ViewGroup group, String text)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		}
		return null;
	}

	/**
	 * Collects only direct Button children, in child order.
	 */
	private static List<View> buttons(ViewGroup group)
	{
		List<View> buttons = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof Button) buttons.add(group.getChildAt(i));
		}
		return buttons;
	}

	/**
	 * Checks only visible, clickable ImageViews. Each one's layout rectangle is compared with
	 * every earlier one, and a failure prints both rectangles.
	 */
	private static void assertNoOverlaps(ViewGroup menu)
	{
		List<Rect> shown = new ArrayList<Rect>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View v = menu.getChildAt(i);
			if (v.isShown() && v.isClickable() && v instanceof ImageView) {
				Rect r = Shared.getAbsParamsRect(v);
				for (Rect other : shown) assertFalse(r + " over " + other, Rect.intersects(r, other));
				shown.add(r);
			}
		}
	}

	@Test
	public void everyButtonAndBackReachTheListener()
	{
		startHost();
		final List<String> calls = new ArrayList<String>();
		SFLPlayMenu menu = new SFLPlayMenu(activity, new SFLPlayMenu.ButtonType[] {SFLPlayMenu.ButtonType.WINNING_DEAL,
				SFLPlayMenu.ButtonType.GOALS}, new SFLPlayMenu.SFLPlayMenuListener()
		{
			public void onCloseButtonClicked() { calls.add("close"); }
			public void onSettingsButtonClicked() { calls.add("settings"); }
			public void onStatsButtonClicked() { calls.add("stats"); }
			public void onButtonClicked(SFLPlayMenu.ButtonType type) { calls.add(type.name()); }
		});
		SFLPopupViewManager.instance().addPopupView(menu);
		idle(600);
		tap(find(menu, "Winning Deal"));
		tap(find(menu, "Goals"));
		tap(find(menu, "Close"));
		// The first Button child is expected to be settings, as the expected call order shows.
		tap(buttons(menu).get(0));
		tap(menu.getStatsButton());
		// Back counts as a close, and afterwards the host's own play menu is still shown.
		activity.onBackPressed();
		assertEquals("[WINNING_DEAL, GOALS, close, settings, stats, close]", calls.toString());
		assertTrue(activity.playMenu.isShown());
	}

	@Test
	public void badgesShowNewGoalsAndNewTitles() throws Exception
	{
		startHost();
		SFLPlayMenu menu = activity.playMenu;
		// A "3" badge is expected at start. After one win and a refresh, neither "3" nor "2" is
		// shown.
		assertNotNull(find(menu, "3"));
		sendEvent("SFL.GameWon", "Moves", 100, "Time", 100, "GameID", 1);
		menu.refreshBadges();
		assertEquals(null, find(menu, "3"));
		assertEquals(null, find(menu, "2"));
		// This much added experience should bring up a "2" badge.
		SFLProgressionManager.instance().addExperience(250 * 10 * 11 / 2);
		menu.refreshBadges();
		assertNotNull(find(menu, "2"));
		Field reset = SFLGoalManager.class.getDeclaredField("nextResetTime");
		reset.setAccessible(true);
		// Moving the private reset time into the past makes the next refresh show "3" again.
		reset.setLong(SFLGoalManager.instance(), System.currentTimeMillis() - 1);
		menu.refreshBadges();
		assertNotNull(find(menu, "3"));
	}

	// Buttons in child order: settings, full stats bar, Close.
	@Test
	@Config(qualifiers = "w640dp-h360dp-xxhdpi")
	public void landscapePhoneSwapsStatsBarForGridButton()
	{
		startHost();
		View stats = activity.playMenu.getStatsButton();
		// In this landscape configuration the stats button is an ImageView and the second Button
		// child is hidden.
		assertTrue(stats instanceof ImageView && stats.isShown());
		assertFalse(buttons(activity.playMenu).get(1).isShown());
		tap(stats);
		assertTrue(activity.statsScreen.isShown());
	}

	// A 3:2 phone lays its grid out 3 per row, and the centred bottom row clears the buttons beside it.
	@Test
	@Config(qualifiers = "w320dp-h480dp-xxhdpi")
	public void widePhoneGridButtonsDoNotOverlap()
	{
		startHost();
		assertNoOverlaps(activity.playMenu);
	}
}
