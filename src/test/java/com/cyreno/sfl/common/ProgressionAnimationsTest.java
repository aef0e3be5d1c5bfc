/*
 * Drives the progression animations (level-up screen, XP-earned popup, end-game XP collect,
 * you-win, particle renderer) and checks the texts they show, how many times their callbacks run,
 * and that they take their views away again. A Canvas subclass records the destination rect of
 * each bitmap a particle renderer draws, so positions and sizes can be asserted. renderer() and
 * nextRenderer() find particle renderer views in the popup stack, which is the parent of the play
 * menu. shownTexts() gathers the texts of visible TextViews in a view tree.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

public class ProgressionAnimationsTest extends SFLTestBase
{
	/**
	 * Destination rects recorded by the canvas below; JUnit builds a new test object for each test
	 * method, so each test starts with an empty list.
	 */
	private final List<Rect> drawn = new ArrayList<>();
	private final Canvas canvas = new Canvas()
	{
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint)
		{
			// The rect is copied so that if the renderer reuses its Rect object, rects already
			// recorded stay unchanged.
			drawn.add(new Rect(dst));
		}
	};

	private SFLParticleRendererView renderer()
	{
		ViewGroup stack = (ViewGroup) activity.playMenu.getParent();
		// Scans from the last child down, so the most recently added renderer is returned; null if
		// the stack holds none.
		for (int i = stack.getChildCount() - 1; i >= 0; i--) {
			if (stack.getChildAt(i) instanceof SFLParticleRendererView) {
				return (SFLParticleRendererView) stack.getChildAt(i);
			}
		}
		return null;
	}

	private SFLParticleRendererView nextRenderer(SFLParticleRendererView last)
	{
		// Runs main-looper tasks one at a time until renderer() returns something other than last,
		// up to 500 tasks. Passing null waits for the first renderer; if the cap is reached, the
		// old renderer or null comes back.
		for (int i = 0; i < 500 && renderer() == last; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return renderer();
	}

	/**
	 * Pre-order walk that adds every descendant, groups included, in child order.
	 */
	private static void collect(ViewGroup group, List<View> views)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			views.add(child);
			if (child instanceof ViewGroup) {
				collect((ViewGroup) child, views);
			}
		}
	}

	private static List<String> shownTexts(ViewGroup group)
	{
		List<View> views = new ArrayList<>();
		collect(group, views);
		List<String> texts = new ArrayList<>();
		for (View v : views) {
			// Only the view's own visibility is checked, so a VISIBLE text inside a hidden parent
			// still counts.
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void levelUpScreenShowsLevelAndTitleBurstsStarsAndDismissesOnOkAndBack()
	{
		startHost();
		// 3750 XP fits the thresholds checked in StatsScreenTest (250 for level 2 and 750 for
		// level 3 both match 250·(L−1)·L/2), which gives 3750 at level 6; the "Level 6" assertion
		// relies on this.
		SFLProgressionManager.instance().addExperience(3750);
		String title = SFLProgressionManager.instance().getTitleForLevel(6);
		// One-element arrays let the lambdas change the counts.
		int[] dismissed = {0};
		SFLLevelUpScreen screen = new SFLLevelUpScreen(activity, () -> dismissed[0]++, true);
		SFLPopupViewManager.instance().addPopupView(screen);
		screen.animateIn();
		idle(400);
		assertTrue(shownTexts(screen).contains("Level 6"));
		assertTrue(shownTexts(screen).contains(title));
		assertNotNull(renderer());
		List<View> views = new ArrayList<>();
		collect(screen, views);
		// Every Button in the screen is tapped, then back is pressed; together these must run the
		// dismiss callback exactly twice.
		for (View v : views) {
			if (v instanceof Button) {
				tap(v);
			}
		}
		activity.onBackPressed();
		assertEquals(2, dismissed[0]);
		SFLPopupViewManager.instance().removePopupView(screen);
		SFLLevelUpScreen[] quick = {null};
		// The callback removes its own screen, so it reaches the screen through an array filled in
		// after construction.
		quick[0] = new SFLLevelUpScreen(activity, () -> { dismissed[0]++; SFLPopupViewManager.instance().removePopupView(quick[0]); }, false);
		// With false as the third argument, the title text must not be shown.
		assertFalse(shownTexts(quick[0]).contains(title));
		SFLPopupViewManager.instance().addPopupView(quick[0]);
		quick[0].animateIn();
		// Back is pressed right after animateIn, before any animation time passes; the screen must
		// still dismiss and detach. A second back press must not run the callback again, so the
		// count only reaches 3.
		activity.onBackPressed();
		idle(600);
		assertNull(quick[0].getParent());
		activity.onBackPressed();
		assertEquals(3, dismissed[0]);
	}

	@Test
	public void xpPopupExplodesAcrossLevelTwoCompletesOnceAndHidesOrCancels()
	{
		startHost();
		SFLXPEarnedPopup popup = activity.xpEarnedPopup;
		int[] filled = {0};
		// From 0 to 249 XP stays inside level 1, because level 2 starts at 250. So no particle
		// renderer appears, but the fill callback still runs once.
		popup.show(0, 249, null, () -> filled[0]++, false);
		idle(100);
		assertNull(renderer());
		assertEquals(1, filled[0]);
		popup.hide();
		idle(100);
		assertNull(popup.getParent());
		// 300 XP crosses into level 2, so the level-2 stats-bar text and a burst renderer must
		// appear.
		popup.show(0, 300, null, () -> filled[0]++, false);
		idle(100);
		assertTrue(shownTexts(popup).contains(SFLProgressionManager.instance().getStatsBarLevelText(2)));
		assertNotNull(renderer());
		assertEquals(2, filled[0]);
		popup.hide();
		idle(100);
		popup.show(0, 600, null, () -> filled[0]++, false);
		// Waits until the burst renderer for the 600 XP show appears, then cancels. The popup must
		// detach without running the fill callback.
		nextRenderer(renderer());
		popup.cancel();
		idle(2000);
		assertNull(popup.getParent());
		assertEquals(2, filled[0]);
		// With true as the last argument, the fill callback runs by the time two coin landings
		// have been reported.
		popup.show(0, 100, null, () -> filled[0]++, true);
		popup.onCoinParticleLanding();
		idle(100);
		popup.onCoinParticleLanding();
		idle(100);
		assertEquals(3, filled[0]);
		popup.show(100, 200, null, () -> filled[0]++, false);
		// Showing the same range twice in a row must run the callback only once, so the count goes
		// from 3 to 4, not 5.
		popup.show(100, 200, null, () -> filled[0]++, false);
		idle(100);
		assertEquals(4, filled[0]);
		popup.hide();
		// A show right after hide must win, so the popup is still attached after 400 ms.
		popup.show(200, 200, null, null, false);
		idle(400);
		assertNotNull(popup.getParent());
	}

	@Test
	public void endGameCollectFliesCoinsThenFinishesOnceOrCancelsOnce()
	{
		startHost();
		ViewGroup main = activity.mainLayout;
		int children = main.getChildCount();
		int[] done = {0};
		SFLEndGameXPCollectAnimation collect = new SFLEndGameXPCollectAnimation();
		collect.start(activity, activity.mainLayout, new MWXmlLayout(), activity.xpEarnedPopup, () -> done[0]++, 200);
		assertTrue(shownTexts(main).contains("+150 XP"));
		// The loop runs one task and then draws, until the coin renderer detaches itself or 500
		// tasks pass. A non-empty drawn list proves the coins were actually drawn.
		SFLParticleRendererView coins = nextRenderer(null);
		for (int i = 0; i < 500 && coins.getParent() != null; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			coins.draw(canvas);
		}
		assertFalse(drawn.isEmpty());
		idle(100);
		assertEquals(1, done[0]);
		// Finishing must also remove every view the animation added to the main layout.
		assertEquals(children, main.getChildCount());
		// Any renderer left from the first run is passed to nextRenderer so it returns the second
		// run's coin renderer rather than the leftover one.
		SFLParticleRendererView sparkles = renderer();
		collect.start(activity, activity.mainLayout, new MWXmlLayout(), activity.xpEarnedPopup, () -> done[0]++, 400);
		coins = nextRenderer(sparkles);
		// Cancel must detach the coins at once and still run the finish callback exactly once.
		collect.cancel();
		assertNull(coins.getParent());
		idle(100);
		assertEquals(2, done[0]);
		assertEquals(children, main.getChildCount());
	}

	@Test
	public void youWinFinishesOnceAfterTwoSecondsOrCancelsOnce()
	{
		ShadowChoreographer.setPaused(true);
		startHost();
		ViewGroup main = activity.mainLayout;
		int children = main.getChildCount();
		int[] finished = {0};
		int[] canceled = {0};
		SFLYouWinAnimation youWin = new SFLYouWinAnimation();
		youWin.start(activity, activity.mainLayout, () -> finished[0]++, () -> canceled[0]++);
		// start adds four views to the main layout.
		assertEquals(children + 4, main.getChildCount());
		idle(1400);
		// The finish callback runs once between 1400 and 2100 ms.
		assertEquals(0, finished[0]);
		idle(700);
		assertEquals(1, finished[0]);
		assertEquals(children, main.getChildCount());
		youWin.start(activity, activity.mainLayout, () -> finished[0]++, () -> canceled[0]++);
		idle(500);
		// Cancel at 500 ms runs only the cancel callback and removes the added views.
		youWin.cancel();
		assertEquals(1, canceled[0]);
		assertEquals(children, main.getChildCount());
		youWin.start(activity, activity.mainLayout, () -> finished[0]++, () -> canceled[0]++);
		// A restart after cancel times from its own start, so finish lands between 1600 and 2100
		// ms and cancel is not run again.
		idle(1600);
		assertEquals(1, finished[0]);
		idle(500);
		assertEquals(2, finished[0]);
		assertEquals(1, canceled[0]);
		assertEquals(children, main.getChildCount());
	}

	@Test
	public void youWinSparklesFillTheCentredSquare()
	{
		startHost();
		new SFLYouWinAnimation().start(activity, activity.mainLayout, null, null);
		// Draws and runs tasks for 1500 ms of looper time, or at most 1000 rounds, so the drawn
		// list collects the sparkles' positions over time.
		long end = SystemClock.uptimeMillis() + 1500;
		SFLParticleRendererView sparkles = nextRenderer(null);
		for (int i = 0; i < 1000 && SystemClock.uptimeMillis() < end; i++) {
			sparkles.draw(canvas);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		int w = SFLApp.getWidth();
		int h = SFLApp.getHeight();
		int side = Math.min(w, h);
		// The centred square's side is the shorter screen edge; every sparkle must lie inside it,
		// and their union must cover over 70% of the side in both directions.
		Rect square = new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		Rect spread = new Rect(drawn.get(0));
		for (Rect r : drawn) {
			assertTrue(r + " in " + square, square.contains(r));
			spread.union(r);
		}
		assertTrue(spread.width() > side * 0.7f && spread.height() > side * 0.7f);
	}

	@Test
	public void particleRendererDrawsThenRemovesItselfOrIsKilled()
	{
		startHost();
		Rect rect = new Rect(100, 100, 500, 400);
		// The assertions below check that this burst attaches to the popup stack, draws 10
		// particles each 20 to 40 wide touching the rect, and detaches after 600 ms.
		SFLParticleRendererView burst = SFLProgressionAnimations.startExplodeFromRect(rect,
				Shared.getDrawableFromResourceName(activity, "star_temp"), 20, 40, 10, 600);
		assertSame(activity.playMenu.getParent(), burst.getParent());
		idle(100);
		burst.draw(canvas);
		assertEquals(10, drawn.size());
		for (Rect r : drawn) {
			assertTrue(r.width() >= 20 && r.width() <= 40 && Rect.intersects(r, rect));
		}
		idle(600);
		burst.draw(canvas);
		// The draw after the duration, followed by a short idle, is what lets the renderer detach
		// itself.
		idle(10);
		assertNull(burst.getParent());
		SFLParticleRendererView field = SFLProgressionAnimations.startSparkleFieldAnimation(rect,
				Shared.getDrawableFromResourceName(activity, "star_temp"), 30, 5, 1000, 300);
		assertNotNull(field.getParent());
		// killAllParticles must detach the sparkle field immediately, with no idle.
		field.killAllParticles();
		assertNull(field.getParent());
	}
}
