/*
 * Covers three areas of the drawing and layout helpers. First, SFLFancyPants picks a device class
 * and asset size from the screen dimensions and tablet flag. Second, its drawable lookup handles
 * missing art, case differences, caching, nine-patch rendering and button state lists. Third,
 * MWXmlLayout positions an element according to its aspect-scaling flags and root origin. Every
 * test starts the host before calling into these classes.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.cyreno.sfl.common.SFLFancyPants.DeviceType;
import com.cyreno.sfl.tools.MWXmlLayout;
import com.cyreno.sfl.tools.MWXmlLayout.AspectScale;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FancyPantsLayoutTest extends SFLTestBase
{
	/**
	 * calcAssetSizeForDevice sets static state that the two getters then read back. The asset size
	 * is compared through its text form, so the check does not depend on the getter's return type.
	 */
	private static void assertDevice(int w, int h, boolean tablet, DeviceType type, String size)
	{
		SFLFancyPants.calcAssetSizeForDevice(w, h, tablet);
		assertEquals(type, SFLFancyPants.getDeviceType());
		assertEquals(size, String.valueOf((Object) SFLFancyPants.getDeviceAssetSize()));
	}

	/**
	 * Packs the four fields into one "x,y WxH" string, so a single comparison checks all of them
	 * and a failure shows them together.
	 */
	private static void assertParams(String expected, AbsoluteLayout.LayoutParams p)
	{
		assertEquals(expected, p.x + "," + p.y + " " + p.width + "x" + p.height);
	}

	@Test
	public void deviceTypeAndAssetSizeFollowTheScreen()
	{
		startHost();
		// The three phone cases pass the tablet flag off and the last case passes it on. For
		// example, 1334x750 is expected to give PHONE with 2x assets.
		assertDevice(320, 480, false, DeviceType.PHONE_WIDE, "1x");
		assertDevice(1334, 750, false, DeviceType.PHONE, "2x");
		assertDevice(1080, 1620, false, DeviceType.PHONE_WIDE, "3x");
		assertDevice(2048, 1536, true, DeviceType.TABLET, "2x");
	}

	@Test
	public void drawablesFallBackRenderNinePatchesCacheAndShowButtonStates()
	{
		startHost();
		// Lookup ignores case: the mixed-case name is found. An unknown name gives null instead of
		// throwing.
		assertNotNull(SFLFancyPants.getDrawable("Img_Global_Token_", true));
		assertNull(SFLFancyPants.getDrawable("img_no_such_art_", true));
		assertTrue(SFLFancyPants.getDrawable("img_global_statsbar_fill_", true) instanceof NinePatchDrawable);
		// With an explicit size and the trailing flag, the nine-patch is rendered into a bitmap of
		// exactly 300x60. Asking again with the same arguments returns that same bitmap.
		Bitmap bar = ((BitmapDrawable) SFLFancyPants.getDrawable("img_global_statsbar_fill_", true, 300, 60, true)).getBitmap();
		assertEquals(300, bar.getWidth());
		assertEquals(60, bar.getHeight());
		assertSame(bar, ((BitmapDrawable) SFLFancyPants.getDrawable("img_global_statsbar_fill_", true, 300, 60, true)).getBitmap());
		assertSame(SFLFancyPants.getDrawable("img_global_token_", true, true), SFLFancyPants.getDrawable("img_global_token_", true, true));
		// The 60x30 fill, as the XP bar renders it nearly empty, at 90x60: stretched, never squeezed.
		List<Rect> renderedAt = new ArrayList<>();
		Bitmap fill = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_global_statsbar_fill_pho_a_1x);
		// This subclass paints nothing; it only records the bounds each draw call receives. That
		// shows what size renderNinePatchToBitmap chose for a 90x60 target: the first draw is
		// expected at 0,0 to 60x40.
		NinePatchDrawable recording = new NinePatchDrawable(activity.getResources(), new NinePatch(fill, fill.getNinePatchChunk()))
		{
			@Override
			public void draw(Canvas canvas)
			{
				renderedAt.add(copyBounds());
			}
		};
		SFLFancyPants.renderNinePatchToBitmap(recording, Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888), 90, 60);
		assertEquals(new Rect(0, 0, 60, 40), renderedAt.get(0));
		// Without the trailing flag, each lookup yields a new drawable, unlike the cached form
		// checked above.
		assertNotSame(SFLFancyPants.getDrawable("img_global_token_", true), SFLFancyPants.getDrawable("img_global_token_", true));

		int enabled = android.R.attr.state_enabled;
		// The second argument selects the greyed variant. A pressed state gets a color filter. The
		// greyed drawable has alpha 166 and a filter. The plain drawable in its default state
		// keeps alpha 255 and has no filter.
		Drawable pressed = SFLFancyPants.getButtonDrawables(SFLFancyPants.getDrawable("btn_global_blue_", true), false);
		pressed.setState(new int[] {enabled, android.R.attr.state_pressed});
		assertNotNull(pressed.getCurrent().getColorFilter());
		Drawable greyed = SFLFancyPants.getButtonDrawables(SFLFancyPants.getDrawable("btn_global_blue_", true), true);
		greyed.setState(new int[] {});
		assertEquals(166, greyed.getAlpha());
		assertNotNull(greyed.getCurrent().getColorFilter());
		Drawable plain = SFLFancyPants.getButtonDrawables(SFLFancyPants.getDrawable("btn_global_blue_", true), false);
		plain.setState(new int[] {});
		assertEquals(255, plain.getAlpha());
		assertNull(plain.getCurrent().getColorFilter());
	}

	@Test
	public void xmlLayoutScalesByModeOffsetsByOriginAndFindsImagesWithoutCase()
	{
		startHost();
		MWXmlLayout layout = new MWXmlLayout();
		layout.readXMLLayout(SFLApp.Resource.XML_STATS_SCREEN_POPUP.getID());
		// With default scaling at 1920x1080 the indicator is 52x32 at 1166,260. Turning scaling
		// off widens it to 164x32 and moves it to 1613.
		layout.updateScreenDimensions(1920, 1080);
		assertParams("1166,260 52x32", layout.getAbsoluteLayoutParams("Img_Global_Indicator_2"));
		layout.turnAllAspectScalingOff();
		layout.updateScreenDimensions(1920, 1080);
		assertParams("1613,260 164x32", layout.getAbsoluteLayoutParams("Img_Global_Indicator_2"));
		// Setting only the second flag to SCALE_UP changes y and height, giving -346 and 103.
		layout.setAspectScaleUpFlags(AspectScale.OFF, AspectScale.SCALE_UP, AspectScale.OFF, AspectScale.OFF);
		layout.updateScreenDimensions(1920, 1080);
		assertParams("1613,-346 164x103", layout.getAbsoluteLayoutParams("Img_Global_Indicator_2"));
		// The root origin is subtracted from the position: 1613-100 = 1513 and -346-50 = -396.
		layout.setRootOrigin(100, 50);
		ImageView indicator = new ImageView(activity);
		// The name is given in different case and still resolves, both for the params and for the
		// image.
		layout.setImageViewParams(indicator, "img_global_INDICATOR_2");
		assertParams("1513,-396 164x103", (AbsoluteLayout.LayoutParams) indicator.getLayoutParams());
		assertNotNull(indicator.getDrawable());
	}
}
