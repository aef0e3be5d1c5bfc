/*
 * Builds a popup menu of image buttons with labels, a settings button, a close button and a
 * statistics control, positioned from a shared XML layout. The constructor turns the requested
 * button types into MenuButtons plus a trailing STATISTICS entry, and setupViews creates every
 * view once. When the size has changed, layoutViews reapplies the XML parameters and chooses
 * between the full stats button and the plain stats menu button. It also centers a partly filled
 * bottom row and shrinks labels to fit. Stats-bar text and badges are refreshed on every layout
 * pass, and clicks go to the listener.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SFLPlayMenu extends SFLPopupView {
	
	public static enum ButtonType {
		RANDOM_DEAL,
		WINNING_DEAL,
		REPLAY_DEAL,
		NUMBERED_DEAL,
		GOALS,
		DAILY_CHALLENGE,
		MULTIPLAYER,
		STATISTICS,
		;
		
		/**
		 * Returns the label shown under each menu button; MULTIPLAYER and any unlisted type get an
		 * empty string.
		 */
		public String toString() {
			switch (this) {
			case RANDOM_DEAL:
				return SFLApp.Resource.STRING_RANDOM_DEAL.getString();
			case WINNING_DEAL:
				return SFLApp.Resource.STRING_WINNING_DEAL.getString();
			case REPLAY_DEAL:
				return SFLApp.Resource.STRING_MENU_REPLAY.getString();
			case NUMBERED_DEAL:
				return SFLApp.Resource.STRING_NUMBERED_DEAL.getString();
			case GOALS:
				return SFLApp.Resource.STRING_GOALS.getString();
			case STATISTICS:
				return SFLApp.Resource.STRING_STATISTICS.getString();
			case DAILY_CHALLENGE:
				return SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getString();
			case MULTIPLAYER:
				return "";
			default:
				return "";
			}
		}
		
		/**
		 * Supplies the middle of the drawable name built in layoutViews, e.g. GOALS gives
		 * btn_mainmenu_goals_; DAILY_CHALLENGE and MULTIPLAYER fall to the empty default.
		 */
		public String getImageName() {
			switch (this) {
			case RANDOM_DEAL:
				return "new";
			case WINNING_DEAL:
				return "winning";
			case REPLAY_DEAL:
				return "redeal";
			case NUMBERED_DEAL:
				return "numbered";
			case GOALS:
				return "goals";
			case STATISTICS:
				return "stats";
			default:
				return "";
			}
		}
	}
	
	/**
	 * Badge width is the measured text width times 1.3 and badge height is the text size times
	 * 1.5; width never drops below height, so a one-digit badge is square.
	 */
	private static final float BADGE_TEXT_PADDING_RATIO = 1.3f;
	private static final float BADGE_HEIGHT_RATIO_OF_TEXT_SIZE = 1.5f;
	
	private SFLPlayMenuListener listener;
	
	/**
	 * Static, so the XML is read once and shared by all instances; each layout pass updates its
	 * screen dimensions before reading positions.
	 */
	private static MWXmlLayout xmlLayout;
	
	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private TextView titleText;
	private Button settingsButton;
	private ImageView statsBarBackground;
	private ImageView statsBarFill;
	private ImageView statsBarIcon;
	private TextView statsProgTitle;
	private TextView statsProgLevel;
	private TextView statsProgExp;
	private TextView statsLabel;
	private TextView closeButton;

	// This is the full stats button (includes a background button and a stats bar)
	private Button statsBackgroundButton;
	
	// This is the list of views that are put inside the Full Stats Button.
	// This is used to easily toggle visibilities of the views that make up the full stats button
	private List<View> statsFullButtonViewList;
	
	private MenuButton[] allMenuButtons;
	/**
	 * Either allMenuButtons itself or a copy without the last (STATISTICS) entry, chosen in
	 * layoutViews.
	 */
	private MenuButton[] currMenuButtons; // can be a subset of allMenuButtons!
	
	private float badgeTextSize;
	private TextView statsBadge;
	private TextView goalsBadge;
	
	public SFLPlayMenu(Context context,	ButtonType[] menuButtons, SFLPlayMenuListener listener) {
		super(context);
		this.listener = listener;
		// The last slot always holds STATISTICS, which layoutViews relies on when it drops the
		// last element; e.g. three types give four entries, with indexes 0-2 from the argument and
		// 3 for stats.
		allMenuButtons = new MenuButton[menuButtons.length + 1]; // + 1 for stats button
		for (int i = 0; i < allMenuButtons.length; i++) {
			if (i < allMenuButtons.length - 1) {
				allMenuButtons[i] = new MenuButton(menuButtons[i]);
			}
			else {
				allMenuButtons[allMenuButtons.length - 1] = new MenuButton(ButtonType.STATISTICS);
			}
		}
		setupViews();
	}
	
	@Override
	protected boolean onBackPressed() {
		// Back is treated like the close button and reported as handled.
		listener.onCloseButtonClicked();
		return true;
	}
	
	protected void setupViews() {
		
		if (xmlLayout == null) {
			xmlLayout = new MWXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_PLAY_MENU.getID());
		}
		
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ScaleType.FIT_XY);
		addView(backgroundView);
		
		headerView = new ImageView(context);
		headerView.setScaleType(ScaleType.FIT_XY);
		addView(headerView);
		
		footerView = new ImageView(context);
		footerView.setScaleType(ScaleType.FIT_XY);
		addView(footerView);

		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setText(SFLApp.Resource.STRING_MENU.getID());
		addView(titleText);
		
		settingsButton = new Button(context);
		settingsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onSettingsButtonClicked();
			}
		});
		addView(settingsButton);
		
		// Collected so layoutViews can show or hide the whole full stats control in one loop.
		statsFullButtonViewList = new ArrayList<View>();
		
		OnClickListener statsClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onStatsButtonClicked();
			}
		};

		statsBackgroundButton = new Button(context);
		statsBackgroundButton.setOnClickListener(statsClickListener);
		addView(statsBackgroundButton);
		statsFullButtonViewList.add(statsBackgroundButton);
				
		statsBarBackground = new ImageView(context);
		statsBarBackground.setScaleType(ScaleType.FIT_XY);
		addView(statsBarBackground);
		statsFullButtonViewList.add(statsBarBackground);
		
		statsBarFill = new ImageView(context);
		statsBarFill.setScaleType(ScaleType.FIT_XY);
		addView(statsBarFill);
		statsFullButtonViewList.add(statsBarFill);
		
		statsBarIcon = new ImageView(context);
		statsBarIcon.setScaleType(ScaleType.FIT_CENTER);
		addView(statsBarIcon);
		statsFullButtonViewList.add(statsBarIcon);
		
		statsProgTitle = new TextView(context);
		statsProgTitle.setSingleLine();
		addView(statsProgTitle);
		statsFullButtonViewList.add(statsProgTitle);
		
		statsProgLevel = new TextView(context);
		statsProgLevel.setSingleLine();
		addView(statsProgLevel);
		statsFullButtonViewList.add(statsProgLevel);

		statsProgExp = new TextView(context);
		statsProgExp.setSingleLine();
		addView(statsProgExp);
		statsFullButtonViewList.add(statsProgExp);
		
		statsLabel = new TextView(context);
		statsLabel.setText(SFLApp.Resource.STRING_STATISTICS.getID());
		statsLabel.setOnClickListener(statsClickListener);
		addView(statsLabel);
		statsFullButtonViewList.add(statsLabel);
		
		closeButton = new Button(context);
		closeButton.setSingleLine();
		closeButton.setText(SFLApp.Resource.STRING_CLOSE.getID());
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseButtonClicked();
			}
		});
		addView(closeButton);
		
		// The badges are only configured here; layoutBadge attaches them on demand and removeBadge
		// detaches them.
		statsBadge = new TextView(context);
		setupBadge(statsBadge);
		
		goalsBadge = new TextView(context);
		setupBadge(goalsBadge);
		
		setupButtons();
	}
	
	private void setupBadge(TextView textView) {
		textView.setSingleLine();
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setIncludeFontPadding(false);
	}
	
	private void setupButtons() {
		for (MenuButton menuButton : allMenuButtons) {
			final MenuButton button = menuButton;
			// One listener per button, shared by its image and label; the STATISTICS entry reports
			// the same callback as the full stats button.
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (button.type == ButtonType.STATISTICS) {
						listener.onStatsButtonClicked();
					}
					else {
						listener.onButtonClicked(button.type);
					}
				}
			};
			button.button = new ImageView(context);
			button.button.setScaleType(ScaleType.FIT_XY);
			button.button.setOnClickListener(clickListener);
			addView(button.button);
			button.label = new TextView(context);
			button.label.setSingleLine();
			button.label.setText(button.type.toString());
			button.label.setOnClickListener(clickListener);
			addView(button.label);
		}
	}
	
	private boolean shouldShowFullStatsButton() {
		// The full stats control is used on tablets in any orientation and on other devices only
		// when not in landscape.
		return SFLFancyPants.getDeviceType() == SFLFancyPants.DeviceType.TABLET || !isLandscape; 
	}
	
	private MenuButton getStatsMenuButton() {
		for (MenuButton b : allMenuButtons) {
			if (b.type == ButtonType.STATISTICS) {
				return b;
			}
		}
		return null;
	}
	
	/**
	 * Returns whichever stats view is currently shown, so the stats badge is anchored to the
	 * visible one.
	 */
	public View getStatsButton() {
		return shouldShowFullStatsButton() ? statsBackgroundButton : getStatsMenuButton().button;
	}
	
	private static class MenuButton {
		public ImageView button;
		public TextView label;
		public ButtonType type;
		
		public MenuButton(ButtonType type) {
			this.type = type;
		}
		
		public void setVisibility(int visibility) {
			button.setVisibility(visibility);
			label.setVisibility(visibility);
		}
	}

	@Override
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged) {
		
		// All XML-driven positioning runs only when the root size changed; otherwise only the
		// stats text and badges are refreshed.
		if (hasSizeChanged) {
			xmlLayout.updateScreenDimensions(rootWidth, rootHeight);
			
			xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
			xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
			xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
			
			xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_");
			
			xmlLayout.setViewParams(settingsButton, "Btn_MainMenu_Settings_", false);
			settingsButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(settingsButton, "Btn_MainMenu_Settings_", isPortrait));
			
			if (shouldShowFullStatsButton()) {
				for (View view : statsFullButtonViewList) {
					view.setVisibility(View.VISIBLE);
				}
				getStatsMenuButton().setVisibility(View.INVISIBLE);
				// Drops the trailing STATISTICS entry so the numbered layout slots are filled only
				// by the other buttons.
				currMenuButtons = Arrays.copyOf(allMenuButtons, allMenuButtons.length - 1);
				
				xmlLayout.setViewParams(statsBackgroundButton, "Btn_MainMenu_Stats_BG_", false);
				statsBackgroundButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(statsBackgroundButton, "Btn_MainMenu_Stats_BG_", isPortrait));
				xmlLayout.setTextAttributes(statsBackgroundButton, "Text_Stats_");
				xmlLayout.setImageViewParams(statsBarBackground, "Img_Global_StatsBar_BG_");

				xmlLayout.setImageViewParams(statsBarIcon, "Img_Global_Token_");
				
				xmlLayout.setTextViewParams(statsProgTitle, "Text_Title_");
				xmlLayout.setTextViewParams(statsProgLevel, "Text_StatsBar_");
				xmlLayout.setTextViewParams(statsProgExp, "Text_StatsBar_2");
				xmlLayout.setTextViewParams(statsLabel, "Text_Stats_");
				// After the XML sets a width, the level text is switched to wrap its content, and
				// the relayout is posted so it runs after this layout pass returns.
				statsProgLevel.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
				Shared.post(new Runnable() {
					@Override
					public void run() {
						statsProgLevel.requestLayout();
					}
				});
				
			}
			else {
				for (View view : statsFullButtonViewList) {
					view.setVisibility(View.INVISIBLE);
				}
				getStatsMenuButton().setVisibility(View.VISIBLE);
				currMenuButtons = allMenuButtons;
			}
			
			xmlLayout.setViewParams(closeButton, "OMIT_Btn_Global_");
			closeButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(closeButton, "Btn_Global_Red_", isPortrait));
			xmlLayout.setTextAttributes(closeButton, "Text_Btn_");
			closeButton.setPadding(0, 0, 0, 0);
			
			for (int i = 0; i < currMenuButtons.length; i++) {
				// The first slot has no suffix and later ones use i + 1, e.g. index 2 reads
				// OMIT_Btn_MainMenu_3 and Text_Btn_MainMenu_3.
				String viewIndex = (i == 0) ? "" : Integer.toString(i + 1);
				xmlLayout.setViewParams(currMenuButtons[i].button, "OMIT_Btn_MainMenu_" + viewIndex);
				xmlLayout.setTextViewParams(currMenuButtons[i].label, "Text_Btn_MainMenu_" + viewIndex);
				String buttonImageName = String.format("btn_mainmenu_%s_", currMenuButtons[i].type.getImageName());
				currMenuButtons[i].button.setImageDrawable(SFLFancyPants.getButtonDrawables(currMenuButtons[i].button, buttonImageName, isPortrait));
			}
			
			// Badges follow the first button label's text size as set by the XML.
			badgeTextSize = allMenuButtons[0].label.getTextSize();
			
			// Only a partly filled bottom row is centered: a portrait phone holds 2 per row in 3
			// rows, so 5 buttons leave 5 - 2 * 2 = 1 button, which is centered within the
			// background.
			if (getNumButtonsBottomRow() > 0 && getNumButtonsBottomRow() < getRowButtonCapacity()) {
				centerButtons(backgroundView, Arrays.copyOfRange(currMenuButtons, currMenuButtons.length - getNumButtonsBottomRow(), currMenuButtons.length));
			}
			
			TextView[] labels = new TextView[allMenuButtons.length];
			for (int i = 0; i < allMenuButtons.length; i++) {
				labels[i] = allMenuButtons[i].label;
			}
			// In full stats mode the last entry is the hidden stats menu label, so it is swapped
			// for statsLabel; all labels shrink together to 97% of the first label's width.
			if (shouldShowFullStatsButton()) {
				labels[labels.length - 1] = statsLabel;
			}
			Shared.shrinkTextToFit(0, labels[0].getTextSize(), labels[0].getLayoutParams().width * 0.97f, labels);
		}
		
		updateStatsInfo();
		
		refreshBadges();
	}
	
	private void setStatsBarFillWidth(int statsBarFullWidth, float percent) {
		// The bar's height serves as the minimum fill width, the low end of the lerp toward the
		// full width by percent.
		int minWidth = statsBarFill.getLayoutParams().height;
		statsBarFill.getLayoutParams().width = Math.round(Shared.lerp(minWidth, statsBarFullWidth, percent));
		statsBarFill.requestLayout();
	}
	
	public void updateStatsInfo() {
		if (shouldShowFullStatsButton()) {
			xmlLayout.setViewParams(statsBarFill, "Img_Global_StatsBar_Fill_");
			// The width read here is the one just applied from the XML, used as the full-bar width
			// before the fill is narrowed.
			setStatsBarFillWidth(statsBarFill.getLayoutParams().width, SFLProgressionManager.instance().getPercentToNextLevel());
			statsBarFill.setImageDrawable(SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait, statsBarFill));
			statsProgTitle.setText(SFLProgressionManager.instance().getCurrentTitle());
			statsProgLevel.setText(SFLProgressionManager.instance().getStatsBarLevelText());
			statsProgExp.setText(SFLProgressionManager.instance().getStatsBarXPText());
		}
	}
	
	/**
	 * Counts buttons beyond the rows above the bottom one; it returns 0 when those rows hold them
	 * all.
	 */
	private int getNumButtonsBottomRow() {
		int numButtons = shouldShowFullStatsButton() ? allMenuButtons.length - 1 : allMenuButtons.length;
		int numButtonsBeforeBottomRow = getRowButtonCapacity() * (getColumnButtonCapacity() - 1);
		return Math.max(0, numButtons - numButtonsBeforeBottomRow);
	}
	
	/**
	 * An unlisted device type gives 0, which makes the bottom-row centering check in layoutViews
	 * false.
	 */
	private int getRowButtonCapacity() {
		switch (SFLFancyPants.getDeviceType()) {
		case TABLET:
			return 2;
		case PHONE:
			return isPortrait ? 2 : 3;
		case PHONE_WIDE:
			return 3;
		default:
			return 0;
		}
	}
	
	private int getColumnButtonCapacity() {
		switch (SFLFancyPants.getDeviceType()) {
		case TABLET:
			return 3;
		case PHONE:
			return isPortrait ? 3 : 2;
		case PHONE_WIDE:
			return 2;
		default:
			return 0;
		}
	}
	
	public void centerButtons(View centerInView, MenuButton ...centerButtons) {
		// The offset moves the span from the first button's left edge to the last button's right
		// edge to the middle of the view: view 0..600 with buttons 100..300 gives (600 - 200) / 2
		// - 100 = 100.
		Rect abs = Shared.getAbsParamsRect(centerInView);
		Rect firstButton = Shared.getAbsParamsRect(centerButtons[0].button);
		Rect lastButton = Shared.getAbsParamsRect(centerButtons[centerButtons.length - 1].button);

		int buttonsWidth = lastButton.right - firstButton.left;
		int xOffset = ((abs.width() - buttonsWidth) / 2) - (firstButton.left - abs.left);
		
		// Labels move by the same offset so they stay under their buttons.
		for (MenuButton menuButton : centerButtons) {
			Shared.offsetAbsLayoutRect(menuButton.button, xOffset, 0);
			Shared.offsetAbsLayoutRect(menuButton.label, xOffset, 0);
		}
	}
	
	public void refreshBadges() {
		// The stats badge shows the new-titles count on whichever stats view is visible, and is
		// detached when none should show.
		if (SFLProgressionManager.instance().shouldShowNewTitlesBadge()) {
			layoutBadge(statsBadge, getStatsButton(), Integer.toString(SFLProgressionManager.instance().getNewTitlesCount()));
		}
		else {
			removeBadge(statsBadge);
		}
		
		if (SFLGoalManager.instance().shouldShowNewGoalsBadge()) {
			// The goals badge goes on the GOALS button; if the menu has no GOALS type, the badge
			// is never attached.
			for (MenuButton button : allMenuButtons) {
				if (button.type == ButtonType.GOALS) {
					layoutBadge(goalsBadge, button.button, "3");
				}
			}
		}
		else {
			removeBadge(goalsBadge);
		}
	}

	private void removeBadge(TextView badge) {
		if (badge.getParent() != null) {
			removeView(badge);
		}
	}
	
	private void layoutBadge(TextView badge, View targetView, String text) {
		// Attached only when not already a child, so repeated refreshes reuse one view.
		if (badge.getParent() == null) {
			addView(badge);
		}
		badge.setText(text);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, badgeTextSize);
		Rect targetRect = Shared.getAbsParamsRect(targetView);
		int badgeHeight = Math.round(badgeTextSize * BADGE_HEIGHT_RATIO_OF_TEXT_SIZE);
		int badgeWidth = Math.max(Math.round(badge.getPaint().measureText(text) * BADGE_TEXT_PADDING_RATIO), badgeHeight);
		// Anchors the badge's top-right corner to the target's top-right corner, using the
		// target's layout params rather than its drawn position.
		int x = targetRect.right - badgeWidth;
		int y = targetRect.top;
		setAbsParams(badge, x, y, badgeWidth, badgeHeight);
		String backgroundImageName = "img_global_indicator_";
		badge.setBackgroundDrawable(SFLFancyPants.getDrawable(backgroundImageName, isPortrait, badge));
	}
	
	public interface SFLPlayMenuListener {
		public void onCloseButtonClicked();
		public void onSettingsButtonClicked();
		public void onStatsButtonClicked();
		public void onButtonClicked(ButtonType type);
	}

}
