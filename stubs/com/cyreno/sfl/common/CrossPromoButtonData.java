package com.cyreno.sfl.common;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * STAND-IN for one app button of the cross-promotion ad service (see CrossPromo): a name, a
 * placeholder icon, whether it is featured, and its store page.
 */
public class CrossPromoButtonData
{
	private final String packageName;
	private final int appDisplayNameID;
	private final boolean trayFeatured;
	private final ButtonGraphic buttonGraphic;

	public class ButtonGraphic
	{
		private final int drawableID;

		private ButtonGraphic(int drawableID)
		{
			this.drawableID = drawableID;
		}

		/**
		 * The stand-in has one placeholder icon per app, whatever width is asked for.
		 */
		public Drawable getDrawable(int width)
		{
			return SFLApp.getContext().getResources().getDrawable(drawableID);
		}
	}

	public CrossPromoButtonData(String packageName, int appDisplayNameID, int iconDrawableID, boolean trayFeatured)
	{
		this.packageName = packageName;
		this.appDisplayNameID = appDisplayNameID;
		this.trayFeatured = trayFeatured;
		this.buttonGraphic = new ButtonGraphic(iconDrawableID);
	}

	public int getAppDisplayNameID()
	{
		return appDisplayNameID;
	}

	public boolean isTypeTrayFeatured()
	{
		return trayFeatured;
	}

	public ButtonGraphic getButtonGraphic()
	{
		return buttonGraphic;
	}

	/**
	 * Opens the app's store page.
	 */
	public void launch()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SFLApp.getContext().startActivity(intent);
	}
}
