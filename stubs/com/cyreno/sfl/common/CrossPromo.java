package com.cyreno.sfl.common;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the cross-promotion ad service, which is not part of this library. It serves a fixed
 * tray of a few promoted apps with placeholder names and icons; the second one is featured.
 */
public class CrossPromo
{
	private static CrossPromo self = null;

	private List<CrossPromoButtonData> trayButtons = new ArrayList<CrossPromoButtonData>();

	public static synchronized CrossPromo instance()
	{
		if (self == null) {
			self = new CrossPromo();
		}
		return self;
	}

	private CrossPromo()
	{
		trayButtons.add(new CrossPromoButtonData("com.cyreno.sfl.promo.spider", R.string.crosspromo_app_1, R.drawable.crosspromo_icon_1, false));
		trayButtons.add(new CrossPromoButtonData("com.cyreno.sfl.promo.freecell", R.string.crosspromo_app_2, R.drawable.crosspromo_icon_2, true));
		trayButtons.add(new CrossPromoButtonData("com.cyreno.sfl.promo.pyramid", R.string.crosspromo_app_3, R.drawable.crosspromo_icon_3, false));
	}

	public List<CrossPromoButtonData> getTrayButtons()
	{
		return trayButtons;
	}
}
