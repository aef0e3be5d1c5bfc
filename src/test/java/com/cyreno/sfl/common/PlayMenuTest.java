package com.cyreno.sfl.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayMenuTest extends SFLTestBase
{
	@Test
	public void goalsButtonOpensGoalsScreen()
	{
		startHost();
		tap(activity.playMenu.getStatsButton());
		assertNotNull(activity.statsScreen);
		assertTrue(activity.statsScreen.isShown());
	}
}
