/*
 * Checks the progression token from end to end. Its child count depends on rarity. Collect grants
 * the token's XP and sends "SFL.TokenCollected" only once, however often it is called. The token's
 * state survives saveData and loadData under a key prefix. Reveal adds a temporary view, then
 * removes both that view and the token. A "SFL.GameDealt" event empties the current game's token
 * list.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import org.junit.Test;

public class ProgressionTokenTest extends SFLTestBase
{
	@Test
	public void tokenShowsIconsByRaritySavesCollectsOnceRevealsAndIsDroppedOnDeal()
	{
		startHost();
		for (int rarity = 0; rarity < 3; rarity++) {
			SFLProgressionToken token = new SFLProgressionToken(activity);
			token.setRarity(rarity);
			token.initViews();
			// Rarities 0, 1 and 2 give one, two and three children.
			assertEquals(rarity + 1, token.getChildCount());
		}
		SFLProgressionToken token = new SFLProgressionToken(activity);
		token.setRarity(2);
		token.setXP(40);
		token.setCardLocation(3, 5);
		token.initViews();
		int[] sent = {0};
		// The listener only counts events and returns DONT_CARE.
		EventManager.instance().registerEventTopics(event -> {
			sent[0]++;
			return EventManager.EventStatus.DONT_CARE;
		}, "SFL.TokenCollected");
		token.collect();
		// The second collect must add no XP and send no event.
		token.collect();
		assertEquals(40, SFLProgressionManager.instance().getCurrentExperience());
		assertEquals(1, sent[0]);
		token.saveData("token0_");
		SFLProgressionToken loaded = new SFLProgressionToken(activity);
		loaded.loadData("token0_");
		// toString output stands in for field-by-field equality of the saved and loaded tokens.
		assertEquals(token.toString(), loaded.toString());

		ViewGroup main = activity.mainLayout;
		main.addView(token, new AbsoluteLayout.LayoutParams(100, 140, 50, 50));
		idle(50);
		int children = main.getChildCount();
		token.reveal();
		assertEquals(children + 1, main.getChildCount());
		idle(2100);
		// After 2100 ms the extra view and the token itself are both gone, so the count is one
		// below what it was before reveal.
		assertEquals(children - 1, main.getChildCount());
		assertNull(token.getParent());

		SFLProgressionManager.instance().addCurrGameToken(token);
		sendEvent("SFL.GameDealt", "GameID", 7, "GameType", 0);
		assertTrue(SFLProgressionManager.instance().getCurrGameTokens().isEmpty());
	}
}
