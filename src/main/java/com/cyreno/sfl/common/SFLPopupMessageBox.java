/*
 * Builds and lays out a modal message popup with a title header, an optional icon, the message, an
 * optional checkbox and one or two buttons. Builder fills a Params object that the popup keeps and
 * later changes (default title, checkbox state). show creates the child views and then either
 * hands the popup to SFLPopupViewManager or opens it as a dialog in another activity. layoutViews
 * positions everything from the shared MWXmlLayout, shrinking the message until the content fits
 * the maximum height and padding the buffers to reach the minimum height. cancel and dismiss undo
 * whichever showing path was taken, told apart by whether dialog is set.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

public class SFLPopupMessageBox extends SFLPopupView
{
	@SuppressWarnings("unused")
	private static final String TAG = "SFL.PopupMessageBox";

	public enum ButtonColor
	{
		RED, BLUE, GREEN, GRAY
	}

	/**
	 * Builder for convenient creation of an {@link SFLPopupMessageBox} instance.
	 */
	public static class Builder
	{
		/**
		 * One Params object per builder, handed by reference to each popup from create, so two
		 * popups created from one builder share settings and checkbox state.
		 */
		private Params params;

		public Builder(Context context)
		{
			params = new Params();
			params.context = context;
		}

		public Builder setCancelableBackButton(boolean isCancelable)
		{
			params.isCancelableBackButton = isCancelable;
			return this;
		}

		public Builder setCancelableTouchOutside(boolean isCancelable)
		{
			params.isCancelableTouchOutside = isCancelable;
			return this;
		}

		public Builder setDismissOnButtonClick(boolean dismissOnButtonClick)
		{
			params.dismissOnButtonClick = dismissOnButtonClick;
			return this;
		}

		public Builder setTitle(int textId)
		{
			// Resolves the resource id with the builder's context, so the title is fixed as text
			// at this point.
			return setTitle(params.context.getString(textId));
		}

		public Builder setTitle(String string)
		{
			params.titleString = string;
			return this;
		}

		public Builder setIconDrawable(Drawable iconDrawable)
		{
			params.iconDrawable = iconDrawable;
			return this;
		}

		public Builder setMessage(int textId)
		{
			return setMessage(params.context.getString(textId));
		}

		public Builder setMessage(String string)
		{
			params.messageString = string;
			return this;
		}

		/**
		 * Button 1 is always added by show whether or not this is called; only button 2 depends on
		 * having non-null text.
		 */
		public Builder setButton1(int textId, Runnable runnable)
		{
			return setButton1(params.context.getString(textId), runnable);
		}

		public Builder setButton1(String string, Runnable runnable)
		{
			params.button1String = string;
			params.button1Runnable = runnable;
			return this;
		}

		/**
		 * If no colour is set, getButton1ImageNodeName picks RED when a second button exists and
		 * BLUE otherwise.
		 */
		public Builder setButton1Color(ButtonColor color)
		{
			params.button1Color = color;
			return this;
		}

		public Builder setButton2(int textId, Runnable runnable)
		{
			return setButton2(params.context.getString(textId), runnable);
		}

		public Builder setButton2(String string, Runnable runnable)
		{
			params.button2String = string;
			params.button2Runnable = runnable;
			return this;
		}

		public Builder setButton2Color(ButtonColor color)
		{
			params.button2Color = color;
			return this;
		}

		/**
		 * The flag is only the starting state; taps on the box or label toggle
		 * params.checkBoxSelected, which isCheckBoxSelected then reports.
		 */
		public Builder setCheckBox(String string, boolean isSelected)
		{
			params.checkBoxString = string;
			params.checkBoxSelected = isSelected;
			return this;
		}

		/**
		 * Runs only through cancel, after dismiss, from a back press or an outside tap when those
		 * are enabled; button clicks never run it.
		 */
		public Builder setOnCanceledAction(Runnable runnable)
		{
			params.cancelRunnable = runnable;
			return this;
		}

		/**
		 * Creates an {@link SFLPopupMessageBox} instance with the arguments
		 * supplied to this builder.
		 */
		public SFLPopupMessageBox create()
		{
			return new SFLPopupMessageBox(params);
		}
	}

	/**
	 * Parameters for configuration of an {@link SFLPopupMessageBox}.
	 */
	public static class Params
	{
		private Context context;
		private Runnable cancelRunnable;

		// Behavior Parameters
		private boolean isCancelableBackButton = true;
		/**
		 * When true, show puts a cancel listener on the popup view itself.
		 */
		private boolean isCancelableTouchOutside = false;
		/**
		 * When false, the button actions run but the popup stays up until dismiss or cancel is
		 * called.
		 */
		private boolean dismissOnButtonClick = true;

		// Content Parameters
		private String titleString;
		private Drawable iconDrawable;
		private String messageString;
		private String button1String;
		private Runnable button1Runnable;
		private ButtonColor button1Color;
		private String button2String;
		private Runnable button2Runnable;
		private ButtonColor button2Color;
		private String checkBoxString;
		private boolean checkBoxSelected;
	}

	/**
	 * Maximum width ratio of the button text within its button.
	 */
	private static final float MAX_TEXT_WIDTH_RATIO = 0.92f;

	/**
	 * Shared by every message box and loaded on the first show, so layoutViews depends on show
	 * having run at least once.
	 */
	private static MWXmlLayout xmlLayout;

	private Params params;
	private Dialog dialog;
	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView titleTextView;
	private ImageView iconView;
	private TextView messageTextView;
	private Button button1;
	private Button button2;
	private ImageView checkBoxBackground;
	private ImageView checkBoxCheckMark;
	private TextView checkBoxTextView;

	/**
	 * Both buffers are reread from the layout on each changed pass and may then grow to meet the
	 * minimum popup height.
	 */
	private int bufferTopHeight;
	private int bufferBotHeight;
	/**
	 * Gap between icon, message and checkbox row, copied from the top buffer before any
	 * minimum-height padding is added.
	 */
	private int spacing;
	private AbsoluteLayout.LayoutParams popupMinParams;
	private AbsoluteLayout.LayoutParams contentMaxParams;

	/**
	 * Measured message height and total content height, recomputed by calcContentHeight after each
	 * text shrink.
	 */
	private int text1Height;
	private int contentHeight;

	/**
	 * Reached only through Builder.create.
	 */
	private SFLPopupMessageBox(Params params)
	{
		super(params.context);
		this.params = params;
	}

	public boolean isCheckBoxSelected()
	{
		return params.checkBoxSelected;
	}

	/**
	 * Shows the popup as a dialog in the given activity; the stored dialog then sends dismiss down
	 * the dialog path.
	 */
	public void showNonMainActivity(Activity activity)
	{
		show(activity);
	}

	public void show()
	{
		show(null);
	}

	private void show(Activity activity)
	{
		if (SFLPopupMessageBox.xmlLayout == null)
		{
			SFLPopupMessageBox.xmlLayout = new MWXmlLayout();
			SFLPopupMessageBox.xmlLayout.readXMLLayout(SFLApp.Resource.XML_MESSAGE_BOX.getID());
		}

		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		backgroundView.setClickable(true); // explicitly consume clicks
		addView(backgroundView);

		headerView = new ImageView(context);
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		headerView.setClickable(true); // explicitly consume click
		addView(headerView);

		footerView = new ImageView(context);
		footerView.setScaleType(ImageView.ScaleType.FIT_XY);
		footerView.setClickable(true); // explicitly consume click
		addView(footerView);

		// Writes the app name back into params, so a later show of the same object keeps it.
		if (params.titleString == null)
		{
			params.titleString = SFLApp.Resource.STRING_APP_NAME.getString();
		}
		titleTextView = new TextView(context);
		titleTextView.setSingleLine();
		titleTextView.setText(params.titleString);
		addView(titleTextView);

		if (params.iconDrawable != null)
		{
			iconView = new ImageView(context);
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconView.setImageDrawable(params.iconDrawable);
			addView(iconView);
		}

		messageTextView = new TextView(context);
		messageTextView.setText(params.messageString);
		addView(messageTextView);

		// The same listener goes on both the box and its label, so tapping either one toggles the
		// shared state and the checkmark visibility.
		if (params.checkBoxString != null)
		{
			View.OnClickListener checkBoxListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					params.checkBoxSelected = !params.checkBoxSelected;
					if (checkBoxCheckMark != null)
						checkBoxCheckMark.setVisibility(params.checkBoxSelected ? View.VISIBLE : View.INVISIBLE);
				}
			};

			checkBoxBackground = new ImageView(context);
			checkBoxBackground.setScaleType(ImageView.ScaleType.FIT_XY);
			checkBoxBackground.setOnClickListener(checkBoxListener);
			addView(checkBoxBackground);

			checkBoxCheckMark = new ImageView(context);
			checkBoxCheckMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
			checkBoxCheckMark.setVisibility(params.checkBoxSelected ? View.VISIBLE : View.INVISIBLE);
			addView(checkBoxCheckMark);

			checkBoxTextView = new TextView(context);
			checkBoxTextView.setSingleLine();
			checkBoxTextView.setOnClickListener(checkBoxListener);
			checkBoxTextView.setText(params.checkBoxString);
			addView(checkBoxTextView);
		}

		button1 = new Button(context);
		button1.setText(params.button1String);
		button1.setSingleLine();
		button1.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
		button1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dismissal runs before the action, so the action runs with the popup already
				// removed.
				if (params.dismissOnButtonClick)
					dismiss();
				if (params.button1Runnable != null)
					params.button1Runnable.run();
			}
		});
		addView(button1);

		if (params.button2String != null)
		{
			button2 = new Button(context);
			button2.setText(params.button2String);
			button2.setSingleLine();
			button2.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			button2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (params.dismissOnButtonClick)
						dismiss();
					if (params.button2Runnable != null)
						params.button2Runnable.run();
				}
			});
			addView(button2);
		}

		// The header, footer and background are clickable and take their own taps, so only taps
		// reaching this view itself cancel the popup.
		if (params.isCancelableTouchOutside)
		{
			setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
			setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					cancel();
				}
			});
		}

		// On this path dialog stays null, which dismiss uses to remove the popup through the
		// manager.
		if (activity == null)
		{
			// Add the popup into the main activity
			SFLPopupViewManager.instance().addPopupView(this);
		}
		else
		{
			// Show the popup as a dialog in the given activity.
			dialog = showAsNewCustomDialog(activity, true);
		}
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean changed)
	{
		// All positions are computed only when the root size changes; otherwise the previous
		// layout stays.
		if (changed)
		{
			xmlLayout.updateScreenDimensions(rootWidth, rootHeight);

			popupMinParams = xmlLayout.getAbsoluteLayoutParams("omit_popup_min_");
			contentMaxParams = xmlLayout.getAbsoluteLayoutParams("omit_content_max_");

			bufferTopHeight = xmlLayout.getAbsoluteLayoutParams("omit_buffer_top_").height;
			bufferBotHeight = xmlLayout.getAbsoluteLayoutParams("omit_buffer_bottom_").height;
			spacing = bufferTopHeight;

			xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
			xmlLayout.setTextViewParams(titleTextView, "Text_Popup_Header_", true);

			xmlLayout.setImageViewParams(footerView, "img_global_popup_footer_");

			if (iconView != null)
				xmlLayout.setViewParams(iconView, "omit_popup_icon_");

			xmlLayout.setTextViewParams(messageTextView, "text_copy_default_");

			int messageWidth = contentMaxParams.width;
			// On a landscape phone the icon sits beside the message, so the message loses the icon
			// width plus spacing; for example a content width of 600, an icon of 100 and spacing
			// of 20 leave 480.
			if (iconView != null && isLandscape && SFLFancyPants.isDevicePhone())
			{
				messageWidth -= iconView.getLayoutParams().width + spacing;
			}
			// Aligns the message with the content box's right edge, leaving the icon room on the
			// left; for example x 40 and width 600 with a 480 message give x 160.
			setAbsParamX(messageTextView, contentMaxParams.x + contentMaxParams.width - messageWidth);
			messageTextView.getLayoutParams().width = messageWidth;

			if (params.checkBoxString != null)
			{
				xmlLayout.setImageViewParams(checkBoxBackground, "Img_Global_PopUp_CheckBox_");
				xmlLayout.setImageViewParams(checkBoxCheckMark, "Img_Global_PopUp_CheckBox_Checkmark_");
				xmlLayout.setTextViewParams(checkBoxTextView, "Text_Copy_Checkbox_");
				checkBoxTextView.setIncludeFontPadding(true);

				// Shrink to fit
				checkBoxTextView.getLayoutParams().width = contentMaxParams.x + contentMaxParams.width
						- getAbsParamX(checkBoxTextView);
				// The label width runs from its own x to the content box's right edge, and the
				// text shrinks to fit within that width.
				Shared.shrinkTextToFit(0, checkBoxTextView.getTextSize(), checkBoxTextView
						.getLayoutParams().width, checkBoxTextView);
			}

			// Set up our buttons
			boolean b2Enabled = (params.button2String != null);
			// With two buttons, button 1 uses container_btn_1_ and text_btn_; with one it uses
			// container_btn_0_ and text_btn_3.
			String button1FrameNode = "container_btn_" + (b2Enabled ? "1_" : "0_");
			String button1TextNode = "text_btn_" + (b2Enabled ? "" : "3");
			setButton(button1, button1FrameNode, getButton1ImageNodeName(), button1TextNode);
			if (b2Enabled)
			{
				setButton(button2, "container_btn_2_", getButton2ImageNodeName(), "text_btn_2");
			}

			calcContentHeight();

			// Make sure that our content height is not larger than the maximum
			// values in the XML file.
			// Keep shrinking until it is.
			final int MAX_ATTEMPTS = 25; // don't loop forever
			// Each pass multiplies the message size by 0.95, so after all 25 passes it is about
			// 0.28 of the start, and the content can still be taller than the maximum.
			for (int i = 0; (i < MAX_ATTEMPTS) && (contentHeight > contentMaxParams.height); ++i)
			{
				reduceTextSizes();
				calcContentHeight();
			}

			// Calculate the total popup height
			int popupHeight = getPopupHeight();

			// Enforce min height
			if (popupHeight < popupMinParams.height)
			{
				// Each buffer gets half of the shortfall; for example a popup of 300 with a
				// minimum of 340 adds 20 to each, while an odd shortfall of 7 adds 3 each and ends
				// one pixel short.
				bufferTopHeight += (popupMinParams.height - popupHeight) / 2;
				bufferBotHeight += (popupMinParams.height - popupHeight) / 2;
			}

			popupHeight = getPopupHeight();

			// Get the absolute Y position of the header
			int top = (rootHeight - popupHeight) / 2;
			int headerHeight = headerView.getLayoutParams().height;

			// Position the header and title text vertically
			int yOffset = top - getAbsParamY(headerView);
			// Only the y position moves; the x positions from the layout stay.
			Shared.offsetAbsLayoutRect(headerView, 0, yOffset);
			Shared.offsetAbsLayoutRect(titleTextView, 0, yOffset);

			// Position the footer and buttons vertically
			int footerTop = top + headerHeight + bufferTopHeight + contentHeight + bufferBotHeight;
			yOffset = footerTop - getAbsParamY(footerView);
			Shared.offsetAbsLayoutRect(footerView, 0, yOffset);
			Shared.offsetAbsLayoutRect(button1, 0, yOffset);
			if (button2 != null)
				Shared.offsetAbsLayoutRect(button2, 0, yOffset);

			// Position the background, from the end of the header to the start
			// of the footer
			int backgroundTop = top + headerHeight;
			int backgroundHeight = footerTop - top - headerHeight;
			// Fills the gap between header and footer using the header's x and width, so the three
			// pieces line up.
			setAbsParams(backgroundView, getAbsParamX(headerView), backgroundTop, headerView.getLayoutParams().width,
					backgroundHeight);
			backgroundView.setImageDrawable(SFLFancyPants.getDrawable("Img_Global_PopUp_BG_", isPortrait,
					backgroundView));

			// Set the message text position
			int contentTop = top + headerHeight + bufferTopHeight;
			// The checkbox row is taken out so the message centres in the space above it.
			int availableHeight = contentHeight;
			if (params.checkBoxString != null)
			{
				availableHeight -= spacing + checkBoxBackground.getLayoutParams().height;
			}
			// Centres the message in that space; when an icon is stacked above it, the next block
			// replaces this y.
			setAbsParamY(messageTextView, contentTop + (availableHeight - text1Height) / 2);

			if (iconView != null)
			{
				int imageViewHeight = iconView.getLayoutParams().height;
				// Uses the same stacking rule as calcContentHeight, so the positions agree with
				// the measured height.
				if (isPortrait || SFLFancyPants.isDeviceTablet())
				{
					// Set the icon at the top of the message.
					setAbsParamY(iconView, contentTop);
					setAbsParamY(messageTextView, contentTop + imageViewHeight + spacing);
				}
				else
				{
					// Landscape, phone: center the image with the message
					setAbsParamY(iconView, contentTop + (availableHeight - imageViewHeight) / 2);
				}
			}

			if (params.checkBoxString != null)
			{
				// The checkbox row sits one spacing below the message area, at the bottom of the
				// content.
				int checkBoxTop = contentTop + availableHeight + spacing;
				yOffset = checkBoxTop - getAbsParamY(checkBoxBackground);
				Shared.offsetAbsLayoutRect(checkBoxBackground, 0, yOffset);
				Shared.offsetAbsLayoutRect(checkBoxCheckMark, 0, yOffset);
				Shared.offsetAbsLayoutRect(checkBoxTextView, 0, yOffset);
			}
		}
	}

	/**
	 * Sizes the button from its container node, sets its background and text attributes, removes
	 * padding, then shrinks the text to 92% of the width; for example a 200-pixel button allows
	 * 184 pixels of text.
	 */
	private void setButton(Button button, String buttonContainerName, String buttonImageName, String buttonTextName)
	{
		SFLPopupMessageBox.xmlLayout.setViewParams(button, buttonContainerName);

		// Get the button background
		Drawable drawable = SFLFancyPants.getButtonDrawables(button, buttonImageName, isPortrait);
		button.setBackgroundDrawable(drawable);

		// Set up the button text
		SFLPopupMessageBox.xmlLayout.setTextAttributes(button, buttonTextName);
		button.setPadding(0, 0, 0, 0);
		Shared.shrinkTextToFit(0, button.getTextSize(), button.getLayoutParams().width
				* MAX_TEXT_WIDTH_RATIO, button);
	}

	/**
	 * For example, in portrait an icon of 80, spacing of 16 and text of 120 give 216, and a
	 * checkbox 40 high adds 16 + 40 to make 272; on a landscape phone, the taller of the icon and
	 * the text is used instead.
	 */
	private void calcContentHeight()
	{
		// Calculate the new content height
		text1Height = Shared.getTextViewHeight(messageTextView);
		if (iconView == null)
		{
			contentHeight = text1Height;
		}
		else
		{
			if (isPortrait || SFLFancyPants.isDeviceTablet())
			{
				// Place the icon above the message
				contentHeight = iconView.getLayoutParams().height + spacing + text1Height;
			}
			else
			{
				// Pick the larger of the icon and text
				contentHeight = Math.max(iconView.getLayoutParams().height, text1Height);
			}
		}
		if (params.checkBoxString != null)
		{
			contentHeight += spacing + checkBoxBackground.getLayoutParams().height;
		}
	}

	/**
	 * Header and footer heights come from the layout, so only the buffers and the content height
	 * change between passes.
	 */
	private int getPopupHeight()
	{
		return contentHeight + headerView.getLayoutParams().height + footerView.getLayoutParams().height
				+ bufferTopHeight + bufferBotHeight;
	}

	/**
	 * getTextSize is in pixels, so the new size is set in pixel units to avoid density scaling;
	 * for example 40 becomes 38.
	 */
	private void reduceTextSizes()
	{
		// Reduce the message text size
		float currTextSize = messageTextView.getTextSize();
		currTextSize *= 0.95f;
		messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currTextSize);
	}

	private String getButton1ImageNodeName()
	{
		ButtonColor color = params.button1Color;
		if (color == null)
		{
			if (params.button2String != null)
				color = ButtonColor.RED;
			else
				color = ButtonColor.BLUE;
		}
		return getButtonNodeName(color);
	}

	private String getButton2ImageNodeName()
	{
		ButtonColor color = params.button2Color;
		if (color == null)
		{
			color = ButtonColor.BLUE;
		}
		return getButtonNodeName(color);
	}

	/**
	 * Maps each colour to the prefix of its image node; GRAY uses the spelling grey.
	 */
	private String getButtonNodeName(ButtonColor color)
	{
		switch (color)
		{
			case BLUE:
				return "btn_global_blue_";
			case RED:
				return "btn_global_red_";
			case GREEN:
				return "btn_global_green_";
			case GRAY:
				return "btn_global_grey_";
		}
		return null;
	}

	/**
	 * Returns true in both cases, so a back press is used up even when it does not cancel the
	 * popup.
	 */
	@Override
	protected boolean onBackPressed()
	{
		if (params.isCancelableBackButton)
		{
			cancel();
		}
		return true;
	}

	/**
	 * Closes the popup first, then runs the cancel action, if one is set.
	 */
	public void cancel()
	{
		dismiss();

		if (params.cancelRunnable != null)
		{
			params.cancelRunnable.run();
		}
	}

	public void dismiss()
	{
		// A null dialog means the popup was shown in the main activity; clearing dialog after a
		// dialog dismiss sends later calls to the manager path.
		if (dialog == null)
		{
			// Dismiss the popup in the main activity
			SFLPopupViewManager.instance().removePopupView(this);
		}
		else
		{
			// Dismiss the popup in a secondary Activity
			dialog.dismiss();
			dialog = null;
		}
	}
}
