/*
 * Maps suit codes 1 to 4 to a symbol string and a drawable resource id.
 */
package com.cyreno.sfl.common;

/**
 * Card suit symbols and icons: 1 clubs, 2 diamonds, 3 hearts, 4 spades.
 */
public class SFLCard
{
	public static final int SUIT_CLUBS = 1;
	public static final int SUIT_DIAMONDS = 2;
	public static final int SUIT_HEARTS = 3;
	public static final int SUIT_SPADES = 4;

	public static String getSuitString(int suit)
	{
		switch (suit)
		{
			case SUIT_CLUBS: return "\u2663";
			case SUIT_DIAMONDS: return "\u2666";
			case SUIT_HEARTS: return "\u2665";
			case SUIT_SPADES: return "\u2660";
			// Any other code gives an empty string rather than an error.
			default: return "";
		}
	}

	public static int getSuitDrawableID(int suit)
	{
		switch (suit)
		{
			case SUIT_CLUBS: return R.drawable.suit_clubs;
			case SUIT_DIAMONDS: return R.drawable.suit_diamonds;
			case SUIT_HEARTS: return R.drawable.suit_hearts;
			case SUIT_SPADES: return R.drawable.suit_spades;
			// 0 is never a valid Android resource id, so callers can test for it.
			default: return 0;
		}
	}
}
