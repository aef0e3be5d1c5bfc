/*
 * Checks the stats screen and the progression numbers behind it. One test opens the host's stats
 * screen and checks its stats, Reset, and choosing a title through the title list. It also checks
 * how back closes the list and then the screen, and that the chosen title survives recreating the
 * singletons. The other checks level thresholds, level and percent from XP at the edges, titles by
 * level, and new-title counts.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class StatsScreenTest extends SFLTestBase
{
	/**
	 * Depth-first search for the first TextView whose whole text equals the given text; returns
	 * null if none matches, so callers that use the result directly fail with a
	 * NullPointerException.
	 */
	private static TextView text(View v, String text)
	{
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private static String value(View screen, String name)
	{
		// Relies on each stat label sharing a parent with its value, and on the value being that
		// parent's second child.
		return ((TextView) ((ViewGroup) text(screen, name).getParent()).getChildAt(1)).getText().toString();
	}

	// Host's stats screen: app and progress stats, Reset, choosing a title (kept after restart), Back closes the list then the screen, Done.
	@Test
	public void statsScreenShowsStatsAndSavesChosenTitle() throws Exception
	{
		startHost();
		tap(text(activity.playMenu, "Random Deal"));
		SFLProgressionManager pm = SFLProgressionManager.instance();
		// 250·15·16/2 = 30000 XP, which the assertions show is exactly level 16.
		pm.addExperience(250 * 15 * 16 / 2);
		activity.showStatsScreen();
		idle(500);
		SFLStatsScreen screen = activity.statsScreen;
		assertEquals("1", value(screen, "Games Played"));
		assertEquals("16", value(screen, "Level"));
		assertEquals("4", value(screen, "Titles Earned"));
		assertTrue(text(screen, "Progress").isShown());
		// A visible "3" shows while the new-titles count is 3; it is hidden once back has closed
		// the title list.
		assertTrue(text(screen, "3").isShown());
		tap(text(screen, "Reset"));
		idle(100);
		assertEquals("0", value(screen, "Games Played"));

		// Tapping the current title opens the title list. Choosing another title changes the
		// current title at once, but the new-titles count stays until back closes the list.
		tap(text(screen, "Card Sharp"));
		idle(1000);
		tap(text(screen, "Apprentice"));
		assertEquals("Apprentice", pm.getCurrentTitle());
		assertEquals(3, pm.getNewTitlesCount());
		activity.onBackPressed();
		idle(1000);
		assertEquals(0, pm.getNewTitlesCount());
		assertTrue(screen.isShown());
		assertFalse(text(screen, "3").isShown());
		activity.onBackPressed();
		idle(1000);
		assertNull(screen.getParent());
		activity.showStatsScreen();
		idle(500);
		assertTrue(text(activity.statsScreen, "Apprentice").isShown());
		tap(text(activity.statsScreen, "Done"));
		idle(1000);
		assertNull(activity.statsScreen.getParent());
		// Dropping the singletons forces a new progression manager, so the title must come from
		// saved storage.
		resetLibrary();
		assertEquals("Apprentice", SFLProgressionManager.instance().getCurrentTitle());
	}

	// Level thresholds, level from XP (negative, exact, max), percent to next level, titles by level, new titles count, game-won XP.
	@Test
	public void levelsTitlesAndExperience()
	{
		startHost();
		SFLProgressionManager pm = SFLProgressionManager.instance();
		assertEquals(750, pm.getExperienceForLevel(3));
		// XP below zero still counts as level 1, and a huge value is capped at level 50.
		assertEquals(1, pm.getLevelFromExperience(-100));
		assertEquals(1, pm.getLevelFromExperience(249));
		assertEquals(2, pm.getLevelFromExperience(250));
		assertEquals(50, pm.getLevelFromExperience(Long.MAX_VALUE / 4));
		// 500 XP is halfway from 250 (level 2) to 750 (level 3), giving 0.5; negative XP gives 0,
		// and the level-50 threshold gives 1.
		assertEquals(0.5f, pm.getPercentToNextLevel(500), 1e-4);
		assertEquals(0f, pm.getPercentToNextLevel(-100), 1e-4);
		assertEquals(1f, pm.getPercentToNextLevel(pm.getExperienceForLevel(50)), 1e-4);
		assertEquals("Novice", pm.getTitleForLevel(5));
		assertEquals("Apprentice", pm.getTitleForLevel(6));
		assertEquals("Legend", pm.getTitleForLevel(50));

		sendEvent("SFL.GameWon");
		assertEquals(150, pm.getCurrentExperience());
		assertEquals(0, pm.getNewTitlesCount());
		// Topping the 150 won XP up to exactly the level-11 threshold adds two new titles. Further
		// XP within level 11 leaves the count at 2.
		pm.addExperience(pm.getExperienceForLevel(11) - 150);
		assertEquals(11, pm.getCurrentLevel());
		assertEquals(2, pm.getNewTitlesCount());
		assertEquals("Card Player", pm.getCurrentTitle());
		pm.addExperience(10);
		assertEquals(2, pm.getNewTitlesCount());
		List<SFLStatsScreen.TitleRow> rows = pm.getTitleRows();
		// The first row is the starting title and not new; the other two are the titles just
		// earned.
		assertEquals(3, rows.size());
		assertFalse(rows.get(0).isNew);
		assertTrue(rows.get(1).isNew && rows.get(2).isNew);
	}
}
