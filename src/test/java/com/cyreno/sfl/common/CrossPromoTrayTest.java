/*
 * Drives the cross-promo tray on a started host through its whole life. The tray starts invisible
 * and pushed down, then slides to a zero Y offset when shown. Its three icons are checked against
 * the content rectangle read from the tray's own XML layout. Tapping an icon should open a market
 * page, and tapping the header should hide the tray. The hiding callback is expected to run once
 * for each registration, and only when a hide actually completes.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.cyreno.sfl.tools.MWXmlLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrossPromoTrayTest extends SFLTestBase
{
	@Test
	public void traySlidesSpreadsIconsLaunchesStorePageAndHidesOnHeaderTap()
	{
		startHost();
		activity.onCloseButtonClicked();
		SFLCrossPromoTray2 tray = new SFLCrossPromoTray2(activity, activity.mainLayout, SFLApp.Resource.STRING_APP_NAME.getID());
		// The tray is expected to add its root as the last child of mainLayout, so the root is
		// read by index right after construction.
		ViewGroup root = (ViewGroup) activity.mainLayout.getChildAt(activity.mainLayout.getChildCount() - 1);
		// Before show() the root must be invisible and offset below its rest position, which means
		// a positive translationY.
		idle(100);
		assertEquals(View.INVISIBLE, root.getVisibility());
		assertTrue(root.getTranslationY() > 0);
		tray.show();
		assertEquals(View.VISIBLE, root.getVisibility());
		// After 300 ms the slide-in should have settled at a zero offset.
		idle(300);
		assertEquals(0f, root.getTranslationY(), 0f);

		// The expected bounds are computed the same way the tray is laid out: from the same XML,
		// with aspect scaling off, at the current screen size.
		MWXmlLayout xml = new MWXmlLayout();
		xml.readXMLLayout(SFLApp.Resource.XML_CROSS_PROMO_TRAY.getID());
		xml.turnAllAspectScalingOff();
		xml.updateScreenDimensions(SFLApp.getWidth(), SFLApp.getHeight());
		Rect content = xml.getRect("omit_crosspromo_content_");
		int[] widths = new int[3];
		int right = content.left;
		for (int i = 0; i < 3; i++) {
			// Icons sit at child indices 5, 7 and 9. Each one must start at or right of the
			// previous icon's right edge, which starts at content.left.
			AbsoluteLayout.LayoutParams icon = (AbsoluteLayout.LayoutParams) root.getChildAt(5 + 2 * i).getLayoutParams();
			assertTrue(icon.x >= right);
			right = icon.x + icon.width;
			widths[i] = icon.width;
		}
		assertTrue(right <= content.right);
		// The outer icons share one width and the middle icon is twice as wide.
		assertEquals(widths[0], widths[2]);
		assertEquals(2 * widths[0], widths[1]);

		// Child 7 is the middle icon.
		tap(root.getChildAt(7));
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.cyreno.sfl.promo.freecell", store.getDataString());

		// A one-element array lets the lambdas increment a counter that the test reads afterwards.
		int[] hidden = {0};
		tray.setOnHidingFinishedAction(() -> hidden[0]++);
		// Child 1 acts as the header; tapping it should finish hiding within 300 ms and run the
		// action once.
		tap(root.getChildAt(1));
		idle(300);
		assertEquals(View.INVISIBLE, root.getVisibility());
		assertEquals(1, hidden[0]);
		tray.show();
		idle(300);
		// A second hide without a new registration leaves the count at 1.
		tray.hide();
		idle(300);
		assertEquals(View.INVISIBLE, root.getVisibility());
		assertEquals(1, hidden[0]);
		tray.show();
		tray.setOnHidingFinishedAction(() -> hidden[0]++);
		// A hide immediately undone by a show leaves the tray visible at rest, and the action
		// registered just before is not run.
		tray.hide();
		tray.show();
		idle(300);
		assertEquals(View.VISIBLE, root.getVisibility());
		assertEquals(0f, root.getTranslationY(), 0f);
		assertEquals(1, hidden[0]);
	}
}
