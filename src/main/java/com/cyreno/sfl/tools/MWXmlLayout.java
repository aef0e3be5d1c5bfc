/*
 * Reads one or more screen designs from an XML resource and chooses the one that suits the current
 * screen. It turns each named node's design rectangle and text styling into screen-pixel
 * AbsoluteLayout params and text settings applied to views. Calls go in order: readXMLLayout, then
 * updateScreenDimensions to pick the design and set the scale and offset, optionally
 * setRootOrigin, and then the getters and setters. Before updateScreenDimensions runs, lookups use
 * the first design read, at scale 1 with no offset. The scaling mode comes from four AspectScale
 * flags indexed by phone or tablet and by orientation.
 */
package com.cyreno.sfl.tools;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFancyPants;
import com.cyreno.sfl.common.Shared;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen layout read from res/xml: a root {@code <layout width=".." height="..">} giving the
 * design size, holding one {@code <node name=".." x=".." y=".." width=".." height=".." />} per
 * view. Text nodes add textSize (design px), textColor, gravity and optional shadowColor,
 * shadowDx, shadowDy, shadowRadius. Node names are matched without regard to case.
 * updateScreenDimensions maps the design onto the screen; every param handed out is in screen px,
 * relative to the root origin.
 * A file may hold several {@code <layout>} designs under one root; a design may say which it serves
 * with device (SFLFancyPants.DeviceType names, space separated) and orientation (portrait or
 * landscape). updateScreenDimensions uses the first that serves the device, else the first.
 */
public class MWXmlLayout
{
	private static final String TAG = "MW.XmlLayout";

	public enum AspectScale
	{
		OFF,        // x and y stretched apart to fill the screen
		SCALE_DOWN, // one scale, the whole design fits, centred
		SCALE_UP    // one scale, the design fills the screen, centred
	}

	/**
	 * Defaults are black text, centred, size 0, with a transparent shadow; getTextAttributes
	 * returns them unchanged for an unknown node.
	 */
	public static class FancyTextAttributes
	{
		public float textSize;
		public int textColor = Color.BLACK;
		public int gravity = Gravity.CENTER;
		public float shadowRadius;
		public float shadowDx;
		public float shadowDy;
		public int shadowColor = Color.TRANSPARENT;
	}

	private static class Node
	{
		float x, y, width, height;
		/**
		 * Kept in design px; getTextAttributes scales them on the way out.
		 */
		FancyTextAttributes text = new FancyTextAttributes(); // sizes in design px
	}

	private static class Design
	{
		Map<String, Node> nodes = new HashMap<String, Node>();
		/**
		 * Used when the layout element gives no width or height.
		 */
		float width = 750;
		float height = 1334;
		String device;
		String orientation;

		boolean serves(boolean isPortrait)
		{
			SFLFancyPants.DeviceType type = SFLFancyPants.getDeviceType();
			// A design naming neither device nor orientation never serves, so it is chosen only as
			// the fallback at index 0. A device match needs the exact DeviceType name as one of
			// the space-separated words, and a null device type matches no device list.
			return (device != null || orientation != null)
					&& (device == null || (type != null && Arrays.asList(device.split(" ")).contains(type.name())))
					&& (orientation == null || orientation.equals(isPortrait ? "portrait" : "landscape"));
		}
	}

	private List<Design> designs = new ArrayList<Design>();
	/**
	 * Set to the first design as it is read, then chosen again on each updateScreenDimensions
	 * call.
	 */
	private Design design = new Design(); // the one in use

	// phone portrait, phone landscape, tablet portrait, tablet landscape
	private AspectScale[] aspectScaleFlags = {AspectScale.SCALE_DOWN, AspectScale.SCALE_DOWN, AspectScale.SCALE_DOWN, AspectScale.SCALE_DOWN};

	private float scaleX = 1;
	private float scaleY = 1;
	private float offsetX;
	private float offsetY;
	/**
	 * Subtracted from every position handed out, making params relative to a root view placed at
	 * this origin.
	 */
	private int rootX;
	private int rootY;
	private boolean isPortrait = true;

	public void readXMLLayout(int xmlResId)
	{
		XmlResourceParser parser = SFLApp.getContext().getResources().getXml(xmlResId);
		try
		{
			// Only start tags matter: each layout element opens a new design, and each node
			// element goes into the latest one.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
					continue;
				if ("layout".equals(parser.getName()))
				{
					Design design = new Design();
					design.width = getFloat(parser, "width", design.width);
					design.height = getFloat(parser, "height", design.height);
					design.device = parser.getAttributeValue(null, "device");
					design.orientation = parser.getAttributeValue(null, "orientation");
					designs.add(design);
					// The first design becomes current at once, so lookups work before
					// updateScreenDimensions.
					if (designs.size() == 1)
						this.design = design;
				}
				else if ("node".equals(parser.getName()))
				{
					readNode(parser);
				}
			}
		}
		catch (Exception e)
		{
			// A bad number or color, or a node before any layout element, throws and ends reading
			// here; the designs and nodes read so far stay.
			Log.e(TAG, "readXMLLayout() failed for resource " + xmlResId, e);
		}
		finally
		{
			parser.close();
		}
	}

	private void readNode(XmlResourceParser parser)
	{
		String name = parser.getAttributeValue(null, "name");
		// A nameless node is logged and skipped without stopping the read.
		if (name == null)
		{
			Log.e(TAG, "readNode() node without a name at line " + parser.getLineNumber());
			return;
		}
		Node node = new Node();
		node.x = getFloat(parser, "x", 0);
		node.y = getFloat(parser, "y", 0);
		node.width = getFloat(parser, "width", 0);
		node.height = getFloat(parser, "height", 0);

		FancyTextAttributes text = node.text;
		text.textSize = getFloat(parser, "textSize", 0);
		text.textColor = getColor(parser, "textColor", text.textColor);
		String gravity = parser.getAttributeValue(null, "gravity");
		if (gravity != null)
			text.gravity = parseGravity(gravity);
		text.shadowColor = getColor(parser, "shadowColor", text.shadowColor);
		text.shadowDx = getFloat(parser, "shadowDx", 0);
		text.shadowDy = getFloat(parser, "shadowDy", 0);
		text.shadowRadius = getFloat(parser, "shadowRadius", 0);

		// Keys are lowercased, so a later node with the same name in any case replaces the earlier
		// one in that design.
		designs.get(designs.size() - 1).nodes.put(name.toLowerCase(), node);
	}

	private static float getFloat(XmlResourceParser parser, String attribute, float defaultValue)
	{
		String value = parser.getAttributeValue(null, attribute);
		return (value == null) ? defaultValue : Float.parseFloat(value.trim());
	}

	private static int getColor(XmlResourceParser parser, String attribute, int defaultValue)
	{
		String value = parser.getAttributeValue(null, attribute);
		// Color.parseColor takes #RRGGBB, #AARRGGBB or a color name, and throws
		// IllegalArgumentException on anything else.
		return (value == null) ? defaultValue : Color.parseColor(value.trim());
	}

	private static int parseGravity(String value)
	{
		int gravity = 0;
		// "left|center_vertical" gives LEFT | CENTER_VERTICAL; unknown words are logged and add
		// nothing, so text made only of unknown words gives 0.
		for (String word : value.toLowerCase().split("\\|"))
		{
			word = word.trim();
			if (word.equals("center"))
				gravity |= Gravity.CENTER;
			else if (word.equals("center_vertical"))
				gravity |= Gravity.CENTER_VERTICAL;
			else if (word.equals("center_horizontal"))
				gravity |= Gravity.CENTER_HORIZONTAL;
			else if (word.equals("left"))
				gravity |= Gravity.LEFT;
			else if (word.equals("right"))
				gravity |= Gravity.RIGHT;
			else if (word.equals("top"))
				gravity |= Gravity.TOP;
			else if (word.equals("bottom"))
				gravity |= Gravity.BOTTOM;
			else
				Log.e(TAG, "parseGravity() unknown gravity: " + word);
		}
		return gravity;
	}

	public void setAspectScaleUpFlags(AspectScale phonePortrait, AspectScale phoneLandscape, AspectScale tabletPortrait, AspectScale tabletLandscape)
	{
		// The order matches the index built in updateScreenDimensions and takes effect on its next
		// call.
		aspectScaleFlags = new AspectScale[] {phonePortrait, phoneLandscape, tabletPortrait, tabletLandscape};
	}

	public void turnAllAspectScalingOff()
	{
		setAspectScaleUpFlags(AspectScale.OFF, AspectScale.OFF, AspectScale.OFF, AspectScale.OFF);
	}

	public void updateScreenDimensions(int width, int height)
	{
		// A square screen counts as landscape.
		isPortrait = (width < height);
		// Each call starts again from the first design, so a screen that no design serves falls
		// back to it.
		if (!designs.isEmpty())
			design = designs.get(0);
		for (Design candidate : designs)
		{
			if (candidate.serves(isPortrait))
			{
				design = candidate;
				break;
			}
		}
		// Tablet adds 2 and landscape adds 1, so a tablet in landscape reads index 3.
		AspectScale flag = aspectScaleFlags[(SFLFancyPants.isDeviceTablet() ? 2 : 0) + (isPortrait ? 0 : 1)];

		// Example: a 750 x 1334 design on a 1080 x 2340 screen gives scaleX 1.44 and scaleY 1.754.
		// SCALE_DOWN takes 1.44 with offsetY (2340 - 1920.96) / 2 = 209.5; SCALE_UP takes 1.754
		// with offsetX (1080 - 1315.6) / 2 = -117.8.
		scaleX = width / design.width;
		scaleY = height / design.height;
		offsetX = 0;
		offsetY = 0;
		if (flag != AspectScale.OFF)
		{
			float scale = (flag == AspectScale.SCALE_DOWN) ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
			scaleX = scale;
			scaleY = scale;
			// Centres the scaled design; negative when SCALE_UP crops it.
			offsetX = (width - design.width * scale) / 2;
			offsetY = (height - design.height * scale) / 2;
		}
	}

	public void setRootOrigin(int x, int y)
	{
		rootX = x;
		rootY = y;
	}

	public void setRootOrigin(View view)
	{
		// The view must already hold AbsoluteLayout params, else the cast throws
		// ClassCastException.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		setRootOrigin(params.x, params.y);
	}

	private Node getNode(String name)
	{
		// Searches only the design in use; a node found only in another design logs an error and
		// returns null.
		Node node = design.nodes.get(name.toLowerCase());
		if (node == null)
		{
			Log.e(TAG, "Error: no layout node named " + name);
		}
		return node;
	}

	public AbsoluteLayout.LayoutParams getAbsoluteLayoutParams(String name)
	{
		Node node = getNode(name);
		if (node == null)
		{
			// A missing node gets a zero-size rect at 0,0, not shifted by the root origin.
			return new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
		}
		// Edges are rounded rather than sizes, so nodes that touch in the design still touch.
		int left = Math.round(offsetX + node.x * scaleX);
		// Example at scale 1.5 with no offset: a node at x 10.3 with width 10.3 rounds to 15..31,
		// width 16; a neighbour starting at 20.6 also starts at 31.
		int top = Math.round(offsetY + node.y * scaleY);
		int right = Math.round(offsetX + (node.x + node.width) * scaleX);
		int bottom = Math.round(offsetY + (node.y + node.height) * scaleY);
		// AbsoluteLayout.LayoutParams takes width and height before x and y.
		return new AbsoluteLayout.LayoutParams(right - left, bottom - top, left - rootX, top - rootY);
	}

	public Rect getRect(String name)
	{
		AbsoluteLayout.LayoutParams params = getAbsoluteLayoutParams(name);
		return new Rect(params.x, params.y, params.x + params.width, params.y + params.height);
	}

	public FancyTextAttributes getTextAttributes(String name)
	{
		FancyTextAttributes result = new FancyTextAttributes();
		Node node = getNode(name);
		if (node != null)
		{
			// The smaller scale keeps text within the tighter axis when OFF stretches x and y
			// apart.
			float textScale = Math.min(scaleX, scaleY);
			result.textSize = node.text.textSize * textScale;
			result.textColor = node.text.textColor;
			result.gravity = node.text.gravity;
			result.shadowRadius = node.text.shadowRadius * textScale;
			result.shadowDx = node.text.shadowDx * textScale;
			result.shadowDy = node.text.shadowDy * textScale;
			result.shadowColor = node.text.shadowColor;
		}
		return result;
	}

	/**
	 * The image of a node is its name less a trailing instance number: "Img_Global_Indicator_2"
	 * shows "img_global_indicator_".
	 */
	private static String getImageName(String name)
	{
		// Only trailing digits are removed: "Bar12" shows "bar".
		return name.toLowerCase().replaceAll("[0-9]+$", "");
	}

	public void setViewParams(View view, String name)
	{
		setViewParams(view, name, false);
	}

	public void setViewParams(View view, String name, boolean setBackground)
	{
		setViewParams(view, name, setBackground, false);
	}

	/**
	 * With keepNinePatch the background is the unrendered drawable, so a nine-patch keeps its
	 * padding; otherwise it is rendered at the view's size.
	 */
	public void setViewParams(View view, String name, boolean setBackground, boolean keepNinePatch)
	{
		view.setLayoutParams(getAbsoluteLayoutParams(name));
		if (setBackground)
		{
			String imageName = getImageName(name);
			view.setBackgroundDrawable(keepNinePatch
					? SFLFancyPants.getDrawable(imageName, isPortrait)
					: SFLFancyPants.getDrawable(imageName, isPortrait, view));
		}
	}

	public void setImageViewParams(ImageView imageView, String name)
	{
		setViewParams(imageView, name);
		// The view's params are set first, with no background; the image is then drawn for the
		// ImageView.
		imageView.setImageDrawable(SFLFancyPants.getDrawable(getImageName(name), isPortrait, imageView));
	}

	public void setTextViewParams(TextView textView, String name)
	{
		setTextViewParams(textView, name, false);
	}

	public void setTextViewParams(TextView textView, String name, boolean shrinkToFit)
	{
		setTextViewParams(textView, name, shrinkToFit, true);
	}

	public void setTextViewParams(TextView textView, String name, boolean shrinkToFit, boolean setGravity)
	{
		AbsoluteLayout.LayoutParams params = getAbsoluteLayoutParams(name);
		textView.setLayoutParams(params);
		applyTextAttributes(textView, getTextAttributes(name), setGravity);
		// Padding and font padding are cleared so the text fills exactly the node's rect.
		textView.setPadding(0, 0, 0, 0);
		textView.setIncludeFontPadding(false);
		if (shrinkToFit)
		{
			// Shrinks in 1 px steps from the size just set, towards 0, until the text fits the
			// rect width on one line; a missing node's width of 0 drives it to 0.
			Shared.shrinkTextToFit(0, textView.getTextSize(), params.width, textView);
		}
	}

	public void setTextAttributes(TextView textView, String name)
	{
		setTextAttributes(textView, getTextAttributes(name));
	}

	public void setTextAttributes(TextView textView, FancyTextAttributes attributes)
	{
		applyTextAttributes(textView, attributes, true);
	}

	private static void applyTextAttributes(TextView textView, FancyTextAttributes attributes, boolean setGravity)
	{
		// PX because the attributes are already in screen px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, attributes.textSize);
		textView.setTextColor(attributes.textColor);
		// With the defaults, the shadow layer has radius 0 and a transparent color.
		textView.setShadowLayer(attributes.shadowRadius, attributes.shadowDx, attributes.shadowDy, attributes.shadowColor);
		if (setGravity)
		{
			textView.setGravity(attributes.gravity);
		}
	}
}
