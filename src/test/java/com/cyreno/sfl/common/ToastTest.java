/*
 * Checks that a plain toast and a goal toast each stay shown for a fixed time, then slide out and
 * detach from the popup stack by themselves, leaving the play menu in place.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.cyreno.sfl.tools.MWXmlLayout;

import org.junit.Test;

public class ToastTest extends SFLTestBase
{
	@Test
	public void toastsStayTheirTimeThenSlideOutAndRemoveThemselves()
	{
		startHost();
		MWXmlLayout layout = new MWXmlLayout();
		layout.readXMLLayout(SFLApp.Resource.XML_IN_GAME.getID());
		layout.turnAllAspectScalingOff();
		SFLPopupToast toast = new SFLPopupToast(activity, layout, "Saved");
		SFLPopupToastGoal goalToast = new SFLPopupToastGoal(activity, layout, 2, "Win 3 games");
		toast.show();
		goalToast.show();
		View goalContent = goalToast.getChildAt(0);
		// The goal toast's content starts at the bottom edge of the screen, so it slides in from
		// below.
		assertEquals(SFLApp.getHeight(), Shared.getAbsParamY(goalContent) + goalContent.getTranslationY(), 0);
		// Both toasts are still up at 2900 ms. The plain toast is gone by 3600 ms, while the goal
		// toast is still up at 3900 ms and gone by 4600 ms.
		idle(2900);
		assertNotNull(toast.getParent());
		assertNotNull(goalToast.getParent());
		idle(700);
		assertNull(toast.getParent());
		idle(300);
		assertNotNull(goalToast.getParent());
		idle(700);
		assertNull(goalToast.getParent());
		assertNotNull(activity.playMenu.getParent());
	}
}
