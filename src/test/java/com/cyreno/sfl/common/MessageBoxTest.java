/*
 * Tests the popup message box built through its Builder. The show helper adds a message, No and
 * Yes buttons and a cancel action, each of which records its name in ran. It then shows the box
 * and idles 600 ms. Taps, back presses and a touch near the screen corner are checked against ran
 * and against whether the box has left its parent.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MessageBoxTest extends SFLTestBase
{
	private final List<String> ran = new ArrayList<String>();

	private Runnable record(final String name)
	{
		return new Runnable() { public void run() { ran.add(name); } };
	}

	/**
	 * Looks at direct children only and fails with the wanted text when none matches.
	 */
	private static View find(ViewGroup group, String text)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		}
		throw new AssertionError(text);
	}

	private SFLPopupMessageBox show(SFLPopupMessageBox.Builder builder)
	{
		SFLPopupMessageBox box = builder.setMessage("Msg").setButton1("No", record("no")).setButton2("Yes", record("yes"))
				.setOnCanceledAction(record("cancel")).create();
		box.show();
		idle(600);
		return box;
	}

	/**
	 * Touches 5 px in from the left and 5 px below the top of mainLayout's on-screen position, a
	 * point expected to lie outside the box.
	 */
	private void touchCorner()
	{
		int[] at = new int[2];
		activity.mainLayout.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, at[1] + 5, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, at[1] + 5, 0));
		idle(600);
	}

	@Test
	public void titleCheckBoxAndButtonsWork()
	{
		startHost();
		SFLPopupMessageBox box = show(new SFLPopupMessageBox.Builder(activity).setCheckBox("Remember", false));
		// With no title set, "Solitaire" is shown as the title.
		assertNotNull(find(box, "Solitaire"));
		// The check mark is the child just before the checkbox label; it stays invisible until the
		// label is tapped.
		View checkMark = box.getChildAt(box.indexOfChild(find(box, "Remember")) - 1);
		assertEquals(View.INVISIBLE, checkMark.getVisibility());
		tap(find(box, "Remember"));
		assertTrue(box.isCheckBoxSelected());
		assertEquals(View.VISIBLE, checkMark.getVisibility());
		tap(find(box, "Remember"));
		assertFalse(box.isCheckBoxSelected());
		tap(find(box, "Yes"));
		idle(600);
		assertNull(box.getParent());
		box = show(new SFLPopupMessageBox.Builder(activity).setTitle("Title"));
		assertNotNull(find(box, "Title"));
		tap(find(box, "No"));
		idle(600);
		assertNull(box.getParent());
		// Each button runs only its own action, in tap order.
		assertEquals("[yes, no]", ran.toString());
	}

	@Test
	public void backAndTouchOutsideCancelOnlyWhenAllowed()
	{
		startHost();
		// With the back button not cancelable and touch-outside left at its default, neither
		// cancels, and no action runs.
		SFLPopupMessageBox box = show(new SFLPopupMessageBox.Builder(activity).setCancelableBackButton(false));
		activity.onBackPressed();
		touchCorner();
		assertTrue(box.isShown());
		assertTrue(ran.isEmpty());
		// dismiss() removes the box without running the cancel action, which is why only two
		// cancels appear in the end.
		box.dismiss();
		box = show(new SFLPopupMessageBox.Builder(activity).setCancelableTouchOutside(true).setCancelableBackButton(false));
		touchCorner();
		assertNull(box.getParent());
		// By default, back cancels the box and the play menu is shown again.
		box = show(new SFLPopupMessageBox.Builder(activity));
		activity.onBackPressed();
		idle(600);
		assertNull(box.getParent());
		assertTrue(activity.playMenu.isShown());
		assertEquals("[cancel, cancel]", ran.toString());
	}
}
