/*
 * Checks under Robolectric that the host's popup stack keeps exactly one shared dim view right
 * beneath whichever popup is on top, and that back presses close only the top popup. It also
 * checks that a message box shown for a different activity appears in a dialog instead. Each test
 * starts the example host and lets the main looper run with idle() after each step so slide and
 * fade animations finish before asserting.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PopupStackTest extends SFLTestBase
{
	/**
	 * Searches only the group's direct children, not nested views; contentEquals lets the text
	 * match whatever CharSequence the TextView holds. A missing label throws an AssertionError
	 * that names it, so the test fails at once.
	 */
	private static View find(ViewGroup group, String text)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		}
		throw new AssertionError(text);
	}

	private static void assertDimUnder(View top)
	{
		ViewGroup popups = (ViewGroup) top.getParent();
		int dims = 0;
		for (int i = 0; i < popups.getChildCount(); i++) {
			// The dim is recognised by its exact class being View, so subclasses such as popups or
			// text views are not counted.
			if (popups.getChildAt(i).getClass() == View.class) dims++;
		}
		assertEquals(1, dims);
		// The dim must sit at the index just before the popup, with its background colour equal to
		// the manager's default dim colour.
		View below = popups.getChildAt(popups.indexOfChild(top) - 1);
		assertSame(View.class, below.getClass());
		assertEquals(SFLPopupViewManager.DEFAULT_DIM_COLOR, ((ColorDrawable) below.getBackground()).getColor());
	}

	@Test
	public void sharedDimFollowsTopPopupAndBackGoesToTopOnly()
	{
		startHost();
		assertDimUnder(activity.playMenu);
		// Tapping "Goals" opens the goals screen above the play menu, and the dim must move up to
		// sit under it.
		tap(find(activity.playMenu, "Goals"));
		idle(600);
		SFLPopupView goals = activity.goalsScreen;
		assertNotNull(goals);
		assertDimUnder(goals);
		SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(activity).setMessage("Hi").setButton1("OK", null).create();
		box.show();
		idle(600);
		assertDimUnder(box);
		// Each back press closes only the topmost popup, and the dim falls back to the popup now
		// on top.
		activity.onBackPressed();
		idle(600);
		assertNull(box.getParent());
		assertDimUnder(goals);
		activity.onBackPressed();
		idle(600);
		assertNull(goals.getParent());
		assertDimUnder(activity.playMenu);
		// With only the play menu left, back must not have finished the host activity.
		assertFalse(activity.isFinishing());
		activity.xpEarnedPopup.show(0, 0, null, null, false);
		box = new SFLPopupMessageBox.Builder(activity).setMessage("Hi").setButton1("OK", null).create();
		box.show();
		idle(600);
		// Removing the play menu while it is not on top must leave the dim under the box, both
		// right away and once animations settle.
		SFLPopupViewManager.instance().removePopupView(activity.playMenu);
		assertDimUnder(box);
		idle(600);
		assertDimUnder(box);
		activity.showStatsScreen();
		box = new SFLPopupMessageBox.Builder(activity).setMessage("Hi").setButton1("OK", null).create();
		box.show();
		idle(600);
		SFLPopupViewManager.instance().removePopupView(activity.statsScreen);
		assertDimUnder(box);
	}

	@Test
	public void popupInOtherActivityShowsAsDialogAndButtonDismissesIt()
	{
		startHost();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		SFLPopupMessageBox box = new SFLPopupMessageBox.Builder(other).setMessage("Hi").setButton1("OK", null).create();
		// The box belongs to a plain second activity, not the host, so it is shown through a
		// Dialog whose decor view becomes the box's root view.
		box.showNonMainActivity(other);
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertSame(dialog.getWindow().getDecorView(), box.getRootView());
		// performClick is called directly because tap() sends touches through the host activity,
		// not the dialog.
		find(box, "OK").performClick();
		idle(100);
		assertFalse(dialog.isShowing());
	}
}
