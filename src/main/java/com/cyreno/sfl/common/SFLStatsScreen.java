/*
 * Builds a statistics popup entirely in code. setupViews creates every child view once, in the
 * constructor, and the add order sets which views draw on top. layoutViews then places and themes
 * them from an XML layout description on each layout pass, first rebuilding the data through
 * updateInfo when refreshInfo is set. Stat rows come from the listener for the first group and
 * from SFLProgressionManager for the second, and both feed an expandable list. A separate title
 * list, shown over a dark overlay, lets the user pick a progression title. Sizes, colours and
 * offsets captured in layoutViews are kept in fields that the two adapters read when they bind
 * rows, so rows bound before the first layout pass get zero metrics.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The listener must be set before the first layout pass and before any button is clicked, because
 * updateInfo, both buttons and onBackPressed call it directly.
 */
public class SFLStatsScreen extends SFLPopupView
{
	private static final String TAG = "SFL.StatsScreen";

	/**
	 * Integer tags stored on recycled row views, so an adapter inflates a fresh view whenever the
	 * convertView it is offered was built for a different row type.
	 */
	private static final int STATS_GROUP_VIEW_TAG = 1;
	private static final int STATS_ROW_VIEW_TAG = 2;
	private static final int PROGRESSION_TITLE_VIEW_TAG = 3;

	/**
	 * Points at one of the two cached layouts below. The cached layouts are static, so each XML
	 * file is parsed at most once and is shared by every instance, while the scale flags are set
	 * again in setupViews for each new instance.
	 */
	private static MWXmlLayout xmlLayout;
	private static MWXmlLayout xmlPopUpLayout;
	private static MWXmlLayout xmlFullScreenLayout;
	/**
	 * Starts true so the first layout pass fills the stats adapter and titleRowList before
	 * layoutViews reads titleRowList.size().
	 */
	private boolean refreshInfo = true;

	// Layout Params
	private AbsoluteLayout.LayoutParams checkMarkParams;
	/**
	 * Badge and checkmark positions converted from screen coordinates to offsets inside a title
	 * row, used as RelativeLayout margins in the title adapter.
	 */
	private AbsoluteLayout.LayoutParams titleRowBadgeParams;
	/**
	 * Minimum size applied to each title row; the ListView still decides the final row size.
	 */
	private int titleListRowWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	private int titleListRowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
	private float statGroupTextSize;
	private int statGroupTextColor;
	private int statTextOffset;
	private int categoryTextOffset;
	private int arrowOffsetX;
	private int arrowOffsetY;
	private int arrowWidth;
	private int arrowHeight;
	private int categoryHeight;
	private int statRowHeight;
	private int statRowTextColor;
	private float statRowTextSize;
	private int titleListTextColor;
	private float titleListTextSize;
	private float titleRowBadgeTextSize;
	private float titleSelectTextSize;

	// Themed components
	private ImageView headerImageView;
	private TextView headerTextView;
	private ImageView footerImageView;
	private ImageView popupBackground;
	private Button statsResetButton;
	private Button statsDoneButton;
	private ImageView titleButtonImageView;
	private ImageView titleIconImageView;
	private TextView titleSelectTextView;
	private ImageView titleSelectBadgeImage;
	private TextView titleSelectBadgeText;

	private ImageView statusBarBackground;
	private TextView statusBarText1;
	private TextView statusBarText2;
	private ImageView statusBarIcon;
	private ImageView statusBarFill;

	// Themed Components
	private ImageView topScrollBar;
	private ExpandableListView statsListView;

	// UI Components
	private SFLStatsScreenListener listener;
	private View backgroundOverlay;
	private View darkOverlay;
	private View titleListBackground;
	private ListView titleList;
	private ProgressionTitleArrayAdapter titleAdapter;

	/**
	 * Position within titleRowList, not a title index; it is derived by subtracting the first
	 * row's titleIndex from the current title index.
	 */
	private int selectedTitleRowIndex;
	private List<TitleRow> titleRowList;
	private static int SELECTED_ROW_COLOR = Color.argb(255, 155, 237, 253);
	
	/**
	 * Static and shared by all instances. It picks the XML layout only when setupViews runs, but
	 * layoutViews reads it again on every pass to pick background, header and footer image names.
	 */
	private static boolean fullScreenLayout = true;
	
	public static interface SFLStatsScreenListener
	{
		/**
		 * Rows for the first stats group; this is called on each updateInfo.
		 */
		public List<StatRow> getStatRows();
		public void onResetStatistics();
		public void onScreenDismissed();
	}

	public SFLStatsScreen(Context aContext)
	{
		super(aContext);

		setupViews();
	}

	public SFLStatsScreen(Context aContext, AttributeSet attributeSet)
	{
		super(aContext, attributeSet);

		setupViews();
	}

	public SFLStatsScreen(Context aContext, AttributeSet attributeSet, int defaultStyle)
	{
        super(aContext, attributeSet, defaultStyle);

        setupViews();
	}

	public void setListener(SFLStatsScreenListener listener)
	{
		this.listener = listener;
	}

	public static boolean isFullScreenLayout()
	{
		return fullScreenLayout;
	}
	
	/**
	 * Affects which XML layout is chosen only for screens constructed after the call.
	 */
	public static void setFullScreenLayout(boolean useFullScreenLayout)
	{
		fullScreenLayout = useFullScreenLayout;
	}
		
	/**
	 * Tablets always use the full-screen XML layout, whatever the static flag says.
	 */
	private boolean isTabletOrFullScreenLayout()
	{
		return (SFLFancyPants.isDeviceTablet() || fullScreenLayout);		
	}
	
	/**
	 * Only the layout needed for the current mode is parsed, and only if the static cache is still
	 * empty; the other layout stays null until a screen is built in that mode.
	 */
	protected void setupViews()
	{
		if (isTabletOrFullScreenLayout() && xmlFullScreenLayout == null)
		{
			xmlFullScreenLayout = new MWXmlLayout();
			xmlFullScreenLayout.readXMLLayout(SFLApp.Resource.XML_STATS_SCREEN_FULLSCREEN.getID());
		}
		else if (!isTabletOrFullScreenLayout() && xmlPopUpLayout == null)
		{		
			xmlPopUpLayout = new MWXmlLayout();
			xmlPopUpLayout.readXMLLayout(SFLApp.Resource.XML_STATS_SCREEN_POPUP.getID());
		}		

		if (isTabletOrFullScreenLayout())
		{
			xmlLayout = xmlFullScreenLayout;
			// The flags are reapplied on every construction because the layout object is static
			// and shared.
			xmlLayout.setAspectScaleUpFlags(MWXmlLayout.AspectScale.OFF, MWXmlLayout.AspectScale.OFF,
					MWXmlLayout.AspectScale.SCALE_UP, MWXmlLayout.AspectScale.SCALE_DOWN);
		}
		else
		{
			xmlLayout = xmlPopUpLayout;
			xmlLayout.setAspectScaleUpFlags(MWXmlLayout.AspectScale.SCALE_DOWN, MWXmlLayout.AspectScale.SCALE_DOWN,
					MWXmlLayout.AspectScale.SCALE_UP, MWXmlLayout.AspectScale.SCALE_DOWN);
		}
			
		// full screen dim overlay
		backgroundOverlay = new View(context);
		backgroundOverlay.setBackgroundColor(SFLPopupViewManager.DEFAULT_DIM_COLOR);
		backgroundOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Added first so it draws beneath everything else and dims whatever lies behind the popup.
		addView(backgroundOverlay);

		popupBackground = new ImageView(context);
		popupBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(popupBackground);

		headerImageView = new ImageView(context);
		headerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(headerImageView);

		headerTextView = new TextView(context);
		headerTextView.setText(SFLApp.Resource.STRING_STATISTICS.getString());
		addView(headerTextView);

		footerImageView = new ImageView(context);
		footerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(footerImageView);

		statsResetButton = new Button(context);
		statsResetButton.setSingleLine();
		// This setText overload takes a string resource id.
		statsResetButton.setText(SFLApp.Resource.STRING_RESET.getID());
		addView(statsResetButton);

		statsResetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dispatched straight to the listener; resetting and refreshing the displayed
				// values are left to it.
				listener.onResetStatistics();
			}
		});

		statsDoneButton = new Button(context);
		statsDoneButton.setSingleLine();
		statsDoneButton.setText(SFLApp.Resource.STRING_DONE.getID());
		addView(statsDoneButton);

		statsDoneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.onScreenDismissed();
			}
		});

		statusBarBackground = new ImageView(context);
		statusBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(statusBarBackground);

		statusBarFill = new ImageView(context);
		statusBarFill.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(statusBarFill);

		statusBarIcon = new ImageView(context);
		statusBarIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(statusBarIcon);
		
		statusBarText1 = new TextView(context);
		statusBarText1.setSingleLine();
		addView(statusBarText1);
		
		statusBarText2 = new TextView(context);
		statusBarText2.setSingleLine();
		addView(statusBarText2);

		topScrollBar = new ImageView(context);
		topScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(topScrollBar);

		// Stats ListView
		statsListView = new ExpandableListView(context);
		statsListView.setBackgroundColor(Color.TRANSPARENT);
		statsListView.setCacheColorHint(Color.TRANSPARENT);
		statsListView.setGroupIndicator(null);
		statsListView.setVerticalScrollBarEnabled(false);
		statsListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		addView(statsListView);

		// title list dark background.
		darkOverlay = new View(context);
		darkOverlay.setBackgroundColor(SFLPopupViewManager.DEFAULT_DIM_COLOR);
		darkOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// clicking on the dark overlay should close the title list.
		darkOverlay.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View view)
			{
				// A tap anywhere outside the open title list lands here and closes it, which also
				// clears the new-title count.
				toggleTitleListPopup();
			}
        });

		addView(darkOverlay);
		
		// currently selected Title button image
		titleButtonImageView = new ImageView(context);
		titleButtonImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		titleButtonImageView.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View view)
			{
				toggleTitleListPopup();
			}
        });
		addView(titleButtonImageView);
		
		// Title Select Icon
		titleIconImageView = new ImageView(context);
		titleIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(titleIconImageView);
		
		// Currently selected Title
		titleSelectTextView = new TextView(context);
		titleSelectTextView.setSingleLine();
		addView(titleSelectTextView);

		// new badge image
		titleSelectBadgeImage = new ImageView(context);
		titleSelectBadgeImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(titleSelectBadgeImage);

		// new badge text
		titleSelectBadgeText = new TextView(context);
		addView(titleSelectBadgeText);

		// title list background
		titleListBackground = new View(context);
		addView(titleListBackground);
		
		// Title List
		titleList = new ListView(context);
		titleList.setCacheColorHint(Color.TRANSPARENT);
		titleList.setVerticalFadingEdgeEnabled(false);
		titleList.setVerticalScrollBarEnabled(false);
		titleList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		titleList.setFocusable(false);
		// The list itself takes no clicks; each row view gets its own click listener in the title
		// adapter.
		titleList.setClickable(false);
		addView(titleList);
		
		// The title picker starts closed; toggleTitleListPopup opens it and updateOverlays keeps
		// the overlays in step with it.
		titleList.setVisibility(View.INVISIBLE);
		titleListBackground.setVisibility(View.INVISIBLE);
		darkOverlay.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void layoutViews(int width, int height, boolean sizeChanged)
	{
		// update text before calculating size of layouts
		if (refreshInfo)
		{
			refreshInfo = false;
			// Runs before any sizes are read so that text-dependent measurements, such as the
			// badge width and the title list height, use current data.
			updateInfo();
		}
			
		xmlLayout.updateScreenDimensions(width, height);
		
		String popupBackgroundName="";
		
		// Only a phone in full-screen mode uses the full-screen art; a tablet uses the popup art
		// even though it uses the full-screen XML layout.
		if (!SFLFancyPants.isDeviceTablet() && fullScreenLayout)
		{
			popupBackgroundName = "Img_Global_Popup_BG_Fullscreen_Blue_";
		}
		else
		{
			popupBackgroundName = "Img_Global_PopUp_BG_";
		}
			
		// background
		xmlLayout.setImageViewParams(popupBackground, popupBackgroundName);

		// title button
		xmlLayout.setViewParams(titleButtonImageView, "Btn_Stats_ChooseTitle_");
		titleButtonImageView.setImageDrawable(SFLFancyPants.getButtonDrawables(titleButtonImageView, "Btn_Stats_ChooseTitle_", isPortrait));

		// title icon
		xmlLayout.setImageViewParams(titleIconImageView, "Img_Stats_Icon_List_");
		// title text
		xmlLayout.setTextViewParams(titleSelectTextView, "Text_Tile_");
		// Captured right after the themed size is applied, so updateTitleText can return to it
		// before shrinking again. The updateTitleText call made inside updateInfo on the first
		// pass runs before this line, so this call re-fits the text with the themed size.
		titleSelectTextSize = titleSelectTextView.getTextSize();
		updateTitleText();
		
		// title new badge
		xmlLayout.setViewParams(titleSelectBadgeImage, "Img_Global_Indicator_2");
		// badge text
		xmlLayout.setTextViewParams(titleSelectBadgeText, "Text_Indicator_2");
		// make badge width the larger of either the background width or the text width
		int minBadgeWidth = Math.round(titleSelectBadgeText.getPaint().measureText(titleSelectBadgeText.getText().toString()) * 1.3f);
		titleSelectBadgeImage.getLayoutParams().width = Math.max(titleSelectBadgeImage.getLayoutParams().width, minBadgeWidth);
		titleSelectBadgeText.setLayoutParams(titleSelectBadgeImage.getLayoutParams());
		// set badge image background drawables
		titleSelectBadgeImage.setImageDrawable(SFLFancyPants.getDrawable("img_global_indicator_", isPortrait, titleSelectBadgeImage));

		// stats background
		xmlLayout.setImageViewParams(statusBarBackground, "Img_Global_StatsBar_BG_");
		// stats icon
		xmlLayout.setImageViewParams(statusBarIcon, "Img_Global_Token_");
		// stats text1
		xmlLayout.setTextViewParams(statusBarText1, "Text_StatsBar_");
		// stats text2
		xmlLayout.setTextViewParams(statusBarText2, "Text_StatsBar_2");
		// always make text1 wrap its text
		statusBarText1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The width change is made during a layout pass, so the relayout request is posted to run
		// after the current pass finishes.
		Shared.post(new Runnable()
		{
			@Override
			public void run()
			{
				statusBarText1.requestLayout();
			}
		});
		// stats fill
		xmlLayout.setViewParams(statusBarFill, "Img_Global_StatsBar_Fill_");
		// The full width from the XML layout is read and then overwritten by the progress-based
		// width. This must run after setViewParams, because the fill's height is taken as the
		// minimum width.
		setStatsBarFillWidth(statusBarFill.getLayoutParams().width, SFLProgressionManager.instance().getPercentToNextLevel());
		statusBarFill.setImageDrawable(SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait, statusBarFill));

		String headerName = "";
		
		if (!SFLFancyPants.isDeviceTablet() && fullScreenLayout)
		{
			headerName = "Img_Global_Popup_Header_Full_";
		}
		else
		{
			headerName = "Img_Global_PopUp_Header_";
		}
			
		// header
		xmlLayout.setImageViewParams(headerImageView, headerName);
		// header text
		xmlLayout.setTextViewParams(headerTextView, "Text_Popup_Header_");

		String footerName = "";
		
		if (!SFLFancyPants.isDeviceTablet() && fullScreenLayout)
		{
			footerName = "Img_Global_Popup_Footer_BG_Full_";
		}
		else
		{
			footerName = "Img_Global_PopUp_Footer_";
		}

		// footer
		xmlLayout.setImageViewParams(footerImageView, footerName);

		// buttons
		xmlLayout.setViewParams(statsResetButton, "omit_btn_global_");
		xmlLayout.setViewParams(statsDoneButton, "omit_btn_global_2");
		xmlLayout.setTextAttributes(statsDoneButton, "text_btn_");
		xmlLayout.setTextAttributes(statsResetButton, "text_btn_2");
		// setBackgroundDrawable can apply the drawable's own padding to the button, so the padding
		// is cleared after the backgrounds are set, letting the text centre in the full button.
		statsResetButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(statsResetButton, "btn_global_red_", isPortrait));
		statsDoneButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(statsDoneButton, "btn_global_blue_", isPortrait));
		statsDoneButton.setPadding(0, 0, 0, 0);
		statsResetButton.setPadding(0, 0, 0, 0);

		// title selector list background
		xmlLayout.setViewParams(titleListBackground, "Img_Stats_TitleList_BG_", true, true);

		// use android application Drawable loading code for divider drawable
		AbsoluteLayout.LayoutParams dividerParams = xmlLayout.getAbsoluteLayoutParams("Img_Stats_TitleList_Line_");
		titleList.setDividerHeight(dividerParams.height);
		titleList.setDivider(SFLFancyPants.getDrawable("Img_Stats_TitleList_Line_", isPortrait));

		// get the row params
		AbsoluteLayout.LayoutParams rowParams = xmlLayout.getAbsoluteLayoutParams("Container_TitleList_Item_");
		// title list row's min width and min height (not actual layout width and
		// height since list has control over that)
		titleListRowWidth = rowParams.width;
		titleListRowHeight = rowParams.height;
		// title list row badge params (will need to convert from absolute to
		// relative)
		titleRowBadgeParams = xmlLayout.getAbsoluteLayoutParams("Img_Global_Indicator_");
		// Example: a badge at screen x 300 inside a row starting at x 40 becomes a 260 px left
		// margin within the row.
		titleRowBadgeParams.x -= rowParams.x;
		titleRowBadgeParams.y -= rowParams.y;
		// title row checkmark image
		checkMarkParams = xmlLayout.getAbsoluteLayoutParams("Img_Global_Checkmark_");
		checkMarkParams.x -= rowParams.x;
		checkMarkParams.y -= rowParams.y;

		// figure out how many rows we can show before we need to be scrollable.
		AbsoluteLayout.LayoutParams titleListParams = (AbsoluteLayout.LayoutParams) titleListBackground.getLayoutParams();
		Rect rect = new Rect();
		// The background drawable's padding is the inset between the themed frame and the list
		// area inside it.
		titleListBackground.getBackground().getPadding(rect);

		int titleListHeight = titleListParams.height - rect.top - rect.bottom;
		int totalRowHeight = titleListRowHeight + dividerParams.height;
		// Example: a 500 px background with 10 px top and bottom padding leaves 480 px; rows of 60
		// px plus a 2 px divider give 62 px each, so 480 / 62 = 7 whole rows fit.
		int numberOfRows = titleListHeight / totalRowHeight;
		// With 5 titles in that example, the height becomes 20 + 5 * 62 = 330 px. With more than 7
		// titles the full height is kept and the list scrolls.
		if (titleRowList.size() <= numberOfRows)
		{
			// all rows fit, so shrink the list to their height.
			titleListParams.height = rect.top + rect.bottom + titleRowList.size() * totalRowHeight;
		}

		int listWidth = titleListParams.width - rect.left - rect.right;
		int listHeight = titleListParams.height - rect.top - rect.bottom;
		int listX = titleListParams.x + rect.left;
		int listY = titleListParams.y + rect.top;

		setAbsParams(titleList, listX, listY, listWidth, listHeight);
		titleList.setBackgroundColor(Color.TRANSPARENT);

		xmlLayout.setImageViewParams(topScrollBar, "Img_Global_PopUp_Rule_");

		AbsoluteLayout.LayoutParams topCategoryParams = xmlLayout.getAbsoluteLayoutParams("Btn_Global_Subheader_");
		AbsoluteLayout.LayoutParams eachStatParams = xmlLayout.getAbsoluteLayoutParams("Container_Stat_List_Item_");

		categoryHeight = topCategoryParams.height;
		statRowHeight = eachStatParams.height;

		xmlLayout.setViewParams(statsListView, "OMIT_ScrollArea_");

		// use android application Drawable loading code for divider drawable
		AbsoluteLayout.LayoutParams childDividerParams = xmlLayout.getAbsoluteLayoutParams("Img_Global_Popup_List_Line_");
		statsListView.setDividerHeight(childDividerParams.height);
		statsListView.setChildDivider(SFLFancyPants.getDrawable("Img_Global_Popup_List_Line_", isPortrait));

		AbsoluteLayout.LayoutParams arrowParams = xmlLayout.getAbsoluteLayoutParams("Img_Global_Subheader_Arrow_");
		// Gap between the arrow's right edge and the subheader's right edge. Example: a subheader
		// at x 10 and 300 px wide ends at 310, and an arrow at x 270 and 20 px wide ends at 290,
		// so the gap is 20 and arrowOffsetX = 300 - 20 - 20 = 260, the arrow's x relative to the
		// subheader.
		int textRightBuffer = (topCategoryParams.x + topCategoryParams.width) - (arrowParams.x + arrowParams.width);
		arrowWidth = arrowParams.width;
		arrowHeight = arrowParams.height;
		arrowOffsetX = topCategoryParams.width - arrowWidth - textRightBuffer;
		arrowOffsetY = arrowParams.y - topCategoryParams.y;

		// top category text
		MWXmlLayout.FancyTextAttributes statGroupAttributes = xmlLayout.getTextAttributes("Text_Subheader_2");
		// Stats text
		MWXmlLayout.FancyTextAttributes statRowAttributes = xmlLayout.getTextAttributes("Text_Stats_2");

		statGroupTextColor = statGroupAttributes.textColor;
		statGroupTextSize = statGroupAttributes.textSize;
		statRowTextColor = statRowAttributes.textColor;
		statRowTextSize = statRowAttributes.textSize;

		// title list text
		MWXmlLayout.FancyTextAttributes titleListAttributes = xmlLayout.getTextAttributes("Text_TitleList_");
		titleListTextColor = titleListAttributes.textColor;
		titleListTextSize = titleListAttributes.textSize;

		// title list new badge text size.
		MWXmlLayout.FancyTextAttributes newBadgeAttributes = xmlLayout.getTextAttributes("Text_Indicator_");
		titleRowBadgeTextSize = newBadgeAttributes.textSize;

		AbsoluteLayout.LayoutParams topTextParams = xmlLayout.getAbsoluteLayoutParams("Text_Subheader_2");
		AbsoluteLayout.LayoutParams bottomTextParams = xmlLayout.getAbsoluteLayoutParams("Text_Stats_2");

		// Text x measured from the subheader's left edge; the adapters apply these as padding.
		// statTextOffset is used as both the name's left padding and the value's right padding.
		categoryTextOffset = topTextParams.x - topCategoryParams.x;
		statTextOffset = bottomTextParams.x - topCategoryParams.x;
	}

	private void setStatsBarFillWidth(int statsBarFullWidth, float percent)
	{
		// Shared.lerp is given the fill's height as the low end and the full width as the high
		// end, with the progress percent as the weight.
		int statsBarFillMinWidth = statusBarFill.getLayoutParams().height;
		statusBarFill.getLayoutParams().width = Math.round(Shared.lerp(statsBarFillMinWidth, statsBarFullWidth, percent));
		statusBarFill.requestLayout();
	}

	/**
	 * Rebuilds both groups, the title picker and the status bar text from current data. Call it
	 * directly, or set refreshInfoNextLayout to have it run at the start of the next layout pass.
	 */
	public void updateInfo()
	{
		Map<String, List<StatRow>> statisticRows = new HashMap<String, List<StatRow>>();
		List<String> categories = new ArrayList<String>();

		categories.add(SFLApp.Resource.STRING_APP_NAME.getString());
		// Rows are keyed by the category's display string, so two equal category strings would
		// share one row list and the later put would replace the first.
		statisticRows.put(categories.get(0), listener.getStatRows());

		categories.add(SFLApp.Resource.STRING_PROGRESS.getString());
		statisticRows.put(categories.get(1), SFLProgressionManager.instance().getStatRows());

		StatisticsExpandableListAdapter ela = new StatisticsExpandableListAdapter(categories, statisticRows);
		statsListView.setAdapter(ela);
		// Every group starts expanded each time the adapter is replaced.
		for (int i = 0; i < categories.size(); i++)
		{
			statsListView.expandGroup(i);
		}

		updateTitleInfo();

		statusBarText1.setText(SFLProgressionManager.instance().getStatsBarLevelText());
		statusBarText2.setText(SFLProgressionManager.instance().getStatsBarXPText());
	}
	
	/**
	 * Refreshes the selected title, the new-title badge and the title picker's rows; a new adapter
	 * is built each time, so any list scroll position is not kept.
	 */
	public void updateTitleInfo()
	{		
		updateTitleText();
		
		final int numNewTitles = SFLProgressionManager.instance().getNewTitlesCount();
		if (numNewTitles > 0)
		{
			titleSelectBadgeText.setText(Integer.toString(numNewTitles));
			titleSelectBadgeText.setVisibility(View.VISIBLE);
			titleSelectBadgeImage.setVisibility(View.VISIBLE);
		}
		else
		{
			titleSelectBadgeText.setVisibility(View.INVISIBLE);
			titleSelectBadgeImage.setVisibility(View.INVISIBLE);
		}

		titleRowList = SFLProgressionManager.instance().getTitleRows();
		titleAdapter = new ProgressionTitleArrayAdapter(context, titleRowList);
		titleList.setAdapter(titleAdapter);

		// Row positions map to title indices by the first row's titleIndex. Example: if the first
		// row holds title 3 and the current title is 5, row 2 is selected. The list must not be
		// empty here.
		selectedTitleRowIndex = SFLProgressionManager.instance().getCurrentTitleIndex() - titleRowList.get(0).titleIndex;
	}

	public void updateTitleText()
	{
		titleSelectTextView.setText(SFLProgressionManager.instance().getCurrentTitle());
		// The size is reset to the stored themed size first, so repeated calls do not keep
		// shrinking text that was shrunk before.
		titleSelectTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSelectTextSize);

		// shrink the title text to fit title text field.
		Shared.shrinkTextToFit(0, titleSelectTextView.getTextSize(), titleSelectTextView.getLayoutParams().width * 0.97f, titleSelectTextView);
	}

	/**
	 * Only sets a flag; nothing changes on screen until the next layoutViews call.
	 */
	public void refreshInfoNextLayout()
	{
		refreshInfo = true;
	}

	@Override
	protected boolean onBackPressed()
	{
		// Back first closes an open title list and dismisses the screen only if the list is
		// already closed; it returns true in both cases so the press is always consumed.
		if (titleList.getVisibility() == View.VISIBLE)
		{
			toggleTitleListPopup();
		}
		else
		{
			listener.onScreenDismissed();
		}
		return true;
	}

	@Override
	protected SFLPopupView.BackgroundDimType getBackgroundDimType()
	{
		// CUSTOM makes the base popup call enableCustomBackgroundDim instead of dimming on its
		// own, so this screen can switch between its two overlays.
		return SFLPopupView.BackgroundDimType.CUSTOM;
	}

	@Override
	protected void enableCustomBackgroundDim(boolean enable)
	{
		if (enable)
		{
			updateOverlays();
		}
		else
		{
			darkOverlay.setVisibility(View.INVISIBLE);
			backgroundOverlay.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Exactly one overlay is visible after this runs: the dark overlay while the title list is
	 * open, which dims the stats and catches taps, and the full-screen dim otherwise.
	 */
	private void updateOverlays()
	{
		if (titleList.getVisibility() == View.INVISIBLE)
		{
			darkOverlay.setVisibility(View.INVISIBLE);
			backgroundOverlay.setVisibility(View.VISIBLE);
		}
		else
		{
			darkOverlay.setVisibility(View.VISIBLE);
			backgroundOverlay.setVisibility(View.INVISIBLE);
		}
	}

	private void toggleTitleListPopup()
	{
		// close the pop up
		if (titleList.getVisibility() == View.VISIBLE)
		{
			titleList.setVisibility(View.INVISIBLE);
			titleListBackground.setVisibility(View.INVISIBLE);
			updateOverlays();
			// Closing the picker counts as having seen the new titles, so the count is cleared
			// before updateTitleInfo rebuilds the badge and the rows without their new flags.
			SFLProgressionManager.instance().clearNewTitlesCount();
			updateTitleInfo();
		}
		else
		{
			titleList.setVisibility(View.VISIBLE);
			titleListBackground.setVisibility(View.VISIBLE);
			updateOverlays();
			// Aims at the row after the current title, clamped to 0. Example: with the current
			// title 5 and the first row holding title 3, position 3 is scrolled to sit half the
			// list height below the top, over 500 ms.
			int titleIndex = Math.max(0, SFLProgressionManager.instance().getCurrentTitleIndex() + 1 - titleRowList.get(0).titleIndex);
			int scrollOffset = titleList.getLayoutParams().height / 2;
			titleList.smoothScrollToPositionFromTop(titleIndex, scrollOffset, 500);
		}
	}

	/**
	 * Group positions index into categories, and each category string looks up its row list in
	 * statisticRows.
	 */
	private class StatisticsExpandableListAdapter extends BaseExpandableListAdapter
	{
		private List<String> categories;
		private Map<String, List<StatRow>> statisticRows;
		private Drawable arrowDrawable;

		public StatisticsExpandableListAdapter(List<String> categories, Map<String, List<StatRow>> statisticRows)
		{
			this.categories = categories;
			this.statisticRows = statisticRows;
			arrowDrawable = SFLFancyPants.getDrawable("img_global_subheader_arrow_", isPortrait);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return statisticRows.get(categories.get(groupPosition)).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions, which hasStableIds reports as stable; this holds only while
			// the adapter's lists do not change, and updateInfo replaces the whole adapter rather
			// than changing them.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			ViewGroup rootView;
			// Reuses convertView only when its tag marks it as a stat row; group views share the
			// parent list, so a recycled view may have been built as a group header.
			if (convertView == null || Shared.getIntFromObject(convertView.getTag(), -1) != STATS_ROW_VIEW_TAG)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(SFLApp.Resource.LAYOUT_STATISTICS_ITEM.getID(), parent, false);
				convertView.setTag(STATS_ROW_VIEW_TAG);
			}

			rootView = (ViewGroup) convertView;
			// The row height comes from layoutViews, so the fields used here must already have
			// been filled in by a layout pass.
			rootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statRowHeight));

			StatRow statRow = (StatRow) getChild(groupPosition, childPosition);

			// The inflated layout must have the name text as its first child and the value text as
			// its second.
			TextView statText = (TextView) rootView.getChildAt(0);
			statText.setText(statRow.name);
			statText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statRowTextSize);
			statText.setTextColor(statRowTextColor);
			statText.setPadding(statTextOffset, 0, 0, 0);

			statText = (TextView) rootView.getChildAt(1);
			statText.setText(statRow.value);
			statText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statRowTextSize);
			statText.setTextColor(statRowTextColor);
			statText.setPadding(0, 0, statTextOffset, 0);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return statisticRows.get(categories.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return categories.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return categories.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			ViewGroup rootView;
			if (convertView == null || Shared.getIntFromObject(convertView.getTag(), -1) != STATS_GROUP_VIEW_TAG)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(SFLApp.Resource.LAYOUT_STATISTICS_GROUP.getID(), parent, false);
				// The background is set only when the view is inflated; recycled group views keep
				// it.
				convertView.setBackgroundDrawable(SFLFancyPants.getDrawable("btn_global_subheader_", isPortrait));
				convertView.setTag(STATS_GROUP_VIEW_TAG);
			}

			// This relies on the inflated view already having layout params, which inflating with
			// a parent supplies.
			convertView.getLayoutParams().height = categoryHeight;

			rootView = (ViewGroup) convertView;

			String type = (String) getGroup(groupPosition);
			TextView category = (TextView) rootView.getChildAt(0);
			category.setText(type);
			category.setTextSize(TypedValue.COMPLEX_UNIT_PX, statGroupTextSize);
			category.setTextColor(statGroupTextColor);
			category.setPadding(categoryTextOffset, 0, 0, 0);

			ImageView arrow = (ImageView) rootView.getChildAt(1);
			// The arrow is positioned using the offsets worked out in layoutViews relative to the
			// subheader's top-left corner.
			setAbsParams(arrow, arrowOffsetX, arrowOffsetY, arrowWidth, arrowHeight);

			arrow.setImageDrawable(arrowDrawable);

			// rotate arrow based on whether or not the group is expanded
			arrow.setRotation(isExpanded ? 180 : 90);

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	}

	/**
	 * A name and value pair shown as one child row; both strings are displayed as given.
	 */
	public static class StatRow
	{
		public String name;
		public String value;

		public StatRow(String name, String value)
		{
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Points to a progression title by index, with a flag that shows the new badge in the picker.
	 */
	public static class TitleRow
	{
		public int titleIndex;
		public boolean isNew;

		public TitleRow(int index, boolean isNew)
		{
			this.titleIndex = index;
			this.isNew = isNew;
		}
	}

	private class ProgressionTitleArrayAdapter extends ArrayAdapter<TitleRow>
	{
		private final Context context;
		private final List<TitleRow> titleRowList;

		public ProgressionTitleArrayAdapter(Context context, List<TitleRow> objects)
		{
			super(context, SFLApp.Resource.LAYOUT_PROGRESSION_TITLE_ROW.getID(), objects);
			this.context = context;
			titleRowList = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewGroup rootView;
			// Reuses convertView only when its tag marks it as a title row; otherwise a fresh row
			// is inflated.
			if (convertView == null || Shared.getIntFromObject(convertView.getTag(), -1) != PROGRESSION_TITLE_VIEW_TAG)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(SFLApp.Resource.LAYOUT_PROGRESSION_TITLE_ROW.getID(), parent, false);
				convertView.setTag(PROGRESSION_TITLE_VIEW_TAG);
			}

			// let the rowView hear the click, not the child TextViews
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickTitleRow(v, position);
				}
			});

			rootView = (ViewGroup) convertView;
			TextView textView = (TextView) rootView.getChildAt(0);
			TextView badge = (TextView) rootView.getChildAt(1);
			ImageView checkImageView = (ImageView) rootView.getChildAt(2);

			// title row
			rootView.setLayoutParams(new AbsListView.LayoutParams(titleListRowWidth, titleListRowHeight));

			// title text
			String title = SFLProgressionManager.instance().getTitle(titleRowList.get(position).titleIndex);
			textView.setText(title);
			textView.setTextColor(titleListTextColor);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleListTextSize);

			// The selected row gets the highlight colour, a visible checkmark and bold text; every
			// other row is reset, because recycled views keep whatever was set on them last.
			if (position == selectedTitleRowIndex)
			{
				rootView.setBackgroundColor(SELECTED_ROW_COLOR);
				checkImageView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(checkMarkParams.width, checkMarkParams.height);
				checkParams.setMargins(checkMarkParams.x, checkMarkParams.y, 0, 0);
				checkImageView.setLayoutParams(checkParams);
				checkImageView.setImageDrawable(SFLFancyPants.getDrawable("img_global_checkmark_", isPortrait, checkImageView));
				textView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				rootView.setBackgroundColor(Color.TRANSPARENT);
				checkImageView.setVisibility(View.INVISIBLE);
				textView.setTypeface(Typeface.DEFAULT);
			}

			// A new title hides the checkmark even on the selected row, because the badge takes
			// its place.
			if (titleRowList.get(position).isNew)
			{
				checkImageView.setVisibility(View.INVISIBLE);

				badge.setVisibility(View.VISIBLE);
				badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRowBadgeTextSize);

				// make the badge width the larger of its background width or its text width
				int minBadgeWidth = Math.round(badge.getPaint().measureText(badge.getText().toString()) * 1.3f);
				int badgeWidth = Math.max(titleRowBadgeParams.width, minBadgeWidth);
				RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(badgeWidth, titleRowBadgeParams.height);
				badgeParams.setMargins(titleRowBadgeParams.x, titleRowBadgeParams.y, 0, 0);
				badge.setLayoutParams(badgeParams);

				badge.setBackgroundDrawable(SFLFancyPants.getDrawable("img_global_indicator_", isPortrait, badge));
			}
			else
			{
				badge.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Stores the chosen title, refreshes the header text, then redraws every row so the
		 * checkmark and bold text move to the new row; the picker stays open.
		 */
		public void clickTitleRow(View v, int rowIndex)
		{
			SFLProgressionManager.instance().setUserTitleIndex(titleRowList.get(rowIndex).titleIndex);
			updateTitleText();
			selectedTitleRowIndex = rowIndex;
			titleAdapter.notifyDataSetChanged();
		}
	}
}
