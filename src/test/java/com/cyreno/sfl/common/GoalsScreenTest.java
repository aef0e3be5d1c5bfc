/*
 * Exercises the goals screen and goal manager by sending game-won events and searching the view
 * tree. Small helpers find views by predicate, by text prefix or by tag. completeAll wins enough
 * games to finish every slot's current goal. A recording listener appends each callback to calls,
 * so tests can assert on order. The tests cover screen contents and button wiring, the timed
 * reveal after a win, the XP rules, and persistence across restart and midnight.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

public class GoalsScreenTest extends SFLTestBase
{
	/**
	 * Filled in callback order by the listener; showLevelUpScreen returns false.
	 */
	private final List<String> calls = new ArrayList<>();

	private SFLGoalsScreen.SFLGoalsScreenListener listener()
	{
		return new SFLGoalsScreen.SFLGoalsScreenListener()
		{
			public boolean showLevelUpScreen() { calls.add("levelUp"); return false; }
			public void onScreenDismissed() { calls.add("dismissed"); }
			public void onSkipButtonClicked(SFLGoalSlot slot) { calls.add("skip" + slot.getIndex()); }
			public void onGoNowButtonClicked(SFLGoalSlot slot) { calls.add("go" + slot.getIndex()); }
		};
	}

	/**
	 * Pre-order, depth-first: a parent is tested before its children, so index 0 is the first
	 * match in tree order.
	 */
	private static List<View> all(View v, Predicate<View> p)
	{
		List<View> found = new ArrayList<>();
		if (p.test(v)) found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), p));
		return found;
	}

	private static TextView text(View root, String prefix)
	{
		// Matches by prefix, so labels with trailing text still match. Returns null when nothing
		// matches, and a caller that then taps or asserts on it fails.
		List<View> found = all(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
		return found.isEmpty() ? null : (TextView) found.get(0);
	}

	private static String desc(SFLGoal goal)
	{
		// The goal text is HTML; converting it to plain text matches what the label shows.
		return Html.fromHtml(goal.toString()).toString();
	}

	private static void win(Object... props)
	{
		sendEvent("SFL.GameWon", props);
	}

	private static SFLGoalSlot slot(int i)
	{
		return SFLGoalManager.instance().getGoalSlotWithIndex(i);
	}

	/**
	 * wins is the largest required win count across the slots, at least 1. deal is the required
	 * game id of the last slot that has one, otherwise 1. For example, requirements of 2 wins in
	 * one slot and deal 77 in another give two wins of game 77, each with 1 move and 1 second.
	 */
	private static List<SFLGoal> completeAll()
	{
		List<SFLGoal> goals = new ArrayList<>();
		int wins = 1;
		Integer deal = 1;
		for (int i = 0; i < 3; i++) {
			SFLGoal.GoalDetailInfo info = slot(i).getCurrentGoal().getDetailInfo();
			goals.add(slot(i).getCurrentGoal());
			wins = Math.max(wins, info.requiredGamesWon == null ? 1 : info.requiredGamesWon);
			deal = info.requiredGameId == null ? deal : info.requiredGameId;
		}
		for (int i = 0; i < wins; i++) win("Moves", 1, "Time", 1, "GameID", deal);
		return goals;
	}

	// Goals label opens the screen: tiles show goal texts and progress, the timer ticks, Skip / Go-now reach the listener.
	@Test
	public void goalsScreenShowsTilesTimerAndButtons() throws Exception
	{
		startHost();
		// Slot 0 needs deal 77 and slot 1 needs 3 wins. One empty win moves slot 1 to "1/3" and
		// leaves slot 0 untouched.
		slot(0).reset(new SFLGoal.WinDealGoal(203, SFLGoal.Difficulty.HARD, 77));
		slot(1).reset(new SFLGoal.WinGamesGoal(1, SFLGoal.Difficulty.EASY, 3));
		win();
		tap(text(activity.playMenu, "Goals"));
		SFLGoalsScreen screen = activity.goalsScreen;
		assertTrue(screen.isShown());
		for (int i = 0; i < 3; i++) assertTrue(text(screen, desc(slot(i).getCurrentGoal())).isShown());
		assertTrue(text(screen, "1/3").isShown());
		TextView timer = text(screen, "New goals in ");
		String before = timer.getText().toString();
		// The real sleep advances the wall clock past a second; idling then lets the countdown
		// re-render.
		Thread.sleep(1100);
		idle(600);
		assertNotEquals(before, timer.getText().toString());

		SFLGoalsScreen own = new SFLGoalsScreen(activity, listener(), activity.xpEarnedPopup);
		own.onScreenShown();
		SFLPopupViewManager.instance().addPopupView(own);
		idle(500);
		// Views are found by their tags. Of the three taps, only two reach the listener, recorded
		// as skip0 then go0.
		tap(all(own, v -> Integer.valueOf(2).equals(v.getTag())).get(0));
		tap(all(own, v -> Integer.valueOf(1).equals(v.getTag())).get(0));
		tap(all(own, v -> Integer.valueOf(1).equals(v.getTag())).get(1));
		assertEquals(List.of("skip0", "go0"), calls);
		activity.onBackPressed();
		assertEquals("dismissed", calls.get(2));
	}

	// After a won game: goals revealed at 1 s with the XP popup, bonus claimed at 4 s, level-up asked at 7 s, then the one-time notification prompt.
	@Test
	public void gameWonSequenceThenNotificationPrompt() throws Exception
	{
		// With the choreographer paused, frame callbacks run only as the clock is idled, so the
		// idle calls below set the timeline.
		ShadowChoreographer.setPaused(true);
		startHost();
		long startXp = SFLProgressionManager.instance().getCurrentExperience();
		List<SFLGoal> goals = completeAll();
		assertTrue(SFLGoalManager.instance().hasBonusBeenEarned());

		SFLGoalsScreen screen = new SFLGoalsScreen(activity, listener(), activity.xpEarnedPopup);
		// The screen gets the XP from before the wins, so it can show the gain.
		screen.onScreenShown(true, startXp, new ArrayList<Integer>(), goals, true);
		SFLPopupViewManager.instance().addPopupView(screen);
		idle(100);
		View exit = all(screen, v -> v instanceof Button).get(0);
		TextView tile = text(screen, desc(goals.get(2)));
		TextView bonus = text(screen, "Bonus");
		// While the sequence runs, the exit button is disabled and a back press reaches no
		// callback.
		assertFalse(exit.isEnabled());
		activity.onBackPressed();
		assertTrue(calls.isEmpty());
		assertEquals(Color.BLACK, tile.getCurrentTextColor());
		assertNull(activity.xpEarnedPopup.getParent());
		// Cumulative times: 100+1000 = 1.1 s brings the tile's white text and the XP popup. 4.1 s
		// brings "Earned!". At 6.9 s nothing has been called yet. At 7.2 s levelUp has been asked
		// and exit is enabled.
		idle(1000);
		assertEquals(Color.WHITE, tile.getCurrentTextColor());
		assertTrue(activity.xpEarnedPopup.isShown());
		assertEquals("Bonus", bonus.getText().toString());
		idle(3000);
		assertEquals("Earned!", bonus.getText().toString());
		idle(2800);
		assertTrue(calls.isEmpty());
		assertFalse(exit.isEnabled());
		idle(300);
		assertEquals(List.of("levelUp"), calls);
		assertTrue(exit.isEnabled());

		// The message box offering "Yes" is looked up among the screen's siblings in its parent.
		assertNotNull(text(all((ViewGroup) screen.getParent(), v -> v instanceof SFLPopupMessageBox).get(0), "Yes"));
	}

	// A goal counts only wins meeting its requirement; completion adds its XP once; the bonus and its 300 XP need all three slots.
	@Test
	public void goalRequirementsExperienceAndBonus()
	{
		startHost();
		SFLProgressionManager pm = SFLProgressionManager.instance();
		SFLGoal time = new SFLGoal.WinInTimeGoal(2, SFLGoal.Difficulty.EASY, 300);
		// The time limit is strict, so 299 counts and 300 does not. A win with no Time property
		// does not count.
		assertTrue(time.countGameWon(new Event("SFL.GameWon").setProperty("Time", 299)));
		assertFalse(time.countGameWon(new Event("SFL.GameWon").setProperty("Time", 300)));
		assertFalse(time.countGameWon(new Event("SFL.GameWon")));
		slot(0).reset(new SFLGoal.WinGamesGoal(1, SFLGoal.Difficulty.EASY, 2));
		slot(1).reset(new SFLGoal.WinInMovesGoal(101, SFLGoal.Difficulty.MEDIUM, 150));
		slot(2).reset(new SFLGoal.WinDealGoal(203, SFLGoal.Difficulty.HARD, 77));
		long xp = pm.getCurrentExperience();
		// A win with 151 moves on deal 76 meets only slot 0's goal and adds 150 XP. Slot 0 goes to
		// one step and stays incomplete, and the other slots stay at zero.
		win("Moves", 151, "GameID", 76);
		assertEquals(xp += 150, pm.getCurrentExperience());
		assertEquals(1, slot(0).getCurrentGoal().getCurrSteps());
		assertEquals(SFLGoalSlot.State.GOAL_INCOMPLETE, slot(0).getCurrentGoalState());
		assertEquals(0, slot(1).getCurrentGoal().getCurrSteps() + slot(2).getCurrentGoal().getCurrSteps());
		// 150 moves meets the move limit, so this win completes slots 0 and 1. It adds the 150 per
		// win plus 100 and 200, and no bonus yet, because slot 2 is still open.
		win("Moves", 150);
		assertEquals(xp += 150 + 100 + 200, pm.getCurrentExperience());
		assertFalse(SFLGoalManager.instance().hasBonusBeenEarned());
		// Deal 77 completes slot 2: 150 plus 300, plus the 300 bonus.
		win("GameID", 77);
		assertEquals(xp += 150 + 300 + 300, pm.getCurrentExperience());
		assertTrue(SFLGoalManager.instance().hasBonusBeenEarned());
		// Once every goal is complete, a further qualifying win adds only the 150.
		win("Moves", 1, "GameID", 77);
		assertEquals(xp + 150, pm.getCurrentExperience());
	}

	// Goal progress and the bonus survive a restart; at midnight the open goals screen shows the same slots with fresh goals and the next reset is the next midnight.
	@Test
	public void goalStateSurvivesRestartAndRollsOverAtMidnight() throws Exception
	{
		startHost();
		long start = SFLProgressionManager.instance().getCurrentExperience();
		List<SFLGoal> goals = completeAll();
		long xp = SFLProgressionManager.instance().getCurrentExperience();
		resetLibrary();
		startHost();
		SFLGoalManager gm = SFLGoalManager.instance();
		for (int i = 0; i < 3; i++) {
			assertEquals(goals.get(i).getId(), slot(i).getCurrentGoal().getId());
			assertEquals(goals.get(i).getCurrSteps(), slot(i).getCurrentGoal().getCurrSteps());
			assertEquals(SFLGoalSlot.State.GOAL_COMPLETE, slot(i).getCurrentGoalState());
		}
		assertTrue(gm.hasBonusBeenEarned());
		assertFalse(gm.shouldShowNewGoalsBadge());
		// Replaying the same wins after the restart adds 900 less than the first run gained.
		completeAll();
		assertEquals(xp + xp - start - 900, SFLProgressionManager.instance().getCurrentExperience());

		SFLGoalSlot first = gm.getGoalSlots().get(0);
		// The private reset time is set by reflection to three seconds from now, standing in for
		// midnight.
		Field reset = SFLGoalManager.class.getDeclaredField("nextResetTime");
		reset.setAccessible(true);
		long midnight = System.currentTimeMillis() + 3000;
		reset.setLong(gm, midnight);
		tap(text(activity.playMenu, "Goals"));
		assertEquals(Color.WHITE, text(activity.goalsScreen, desc(goals.get(0))).getCurrentTextColor());
		// The test waits out the real time remaining, then idles so the screen's timer runs the
		// rollover.
		Thread.sleep(Math.max(0, midnight - System.currentTimeMillis()));
		idle(3000);
		// The rollover keeps the same slot objects and puts new goals into them.
		assertSame(first, slot(0));
		for (int i = 0; i < 3; i++) {
			assertEquals(Color.BLACK, text(activity.goalsScreen, desc(slot(i).getCurrentGoal())).getCurrentTextColor());
			assertEquals(SFLGoalSlot.State.GOAL_INCOMPLETE, slot(i).getCurrentGoalState());
			assertEquals(0, slot(i).getCurrentGoal().getCurrSteps());
			assertFalse(slot(i).isCompletedAnyGoal());
		}
		assertFalse(gm.hasBonusBeenEarned());
		assertTrue(gm.shouldShowNewGoalsBadge());
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(gm.getNextTimerExpireTime());
		// The next reset must lie within the next 24 hours. The summed fields can only be 0 if
		// hour, minute and second are all 0.
		assertTrue(next.getTimeInMillis() > System.currentTimeMillis() && next.getTimeInMillis() <= System.currentTimeMillis() + 86400000);
		assertEquals(0, next.get(Calendar.HOUR_OF_DAY) + next.get(Calendar.MINUTE) + next.get(Calendar.SECOND));
	}
}
