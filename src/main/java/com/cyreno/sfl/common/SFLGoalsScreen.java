/*
 * Shows a popup listing the goal slots, each with its description, progress bar, reward, skip and
 * go-now buttons, together with a bonus meter and a countdown text. The constructor builds every
 * view once, and layoutViews then places them from a shared XML layout, refreshes their content
 * through updateGoalsInfo and starts a 500 ms timer that keeps the countdown text current.
 * onScreenShown stores per-showing state (the XP before the game, which slots were already
 * complete, which goals and bonus were just earned), and updateGoalsInfo and updateBonusMeter read
 * that state to decide what they draw. When shown after a won game with newly completed goals, a
 * delayed sequence hides those goals at first, then reveals them, drives the XP popup and claims
 * the bonus before exit is re-enabled. Button clicks and dismissal are forwarded to the listener.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.List;

public class SFLGoalsScreen extends SFLPopupView
{
    private static final String TAG = "SFL.GoalsScreen";

    /** Goal 1 Color - Green*/
    public static final int GOAL_1_COLOR = Color.parseColor("#00A800");
    /** Goal 2 Color - Orange*/
    public static final int GOAL_2_COLOR = Color.parseColor("#F5A623");
    /** Goal 3 Color - Red */
    public static final int GOAL_3_COLOR = Color.parseColor("#C62020");

    /**
     * View tags that let the one click-listener factory tell a go-now button from a skip button;
     * both buttons share the same listener code.
     */
    private static final int GO_NOW_BUTTON_TAG      = 1;
    private static final int SKIP_BUTTON_TAG        = 2;
    /**
     * Delay from the start of the game-won sequence until the bonus is claimed or the sequence
     * ends.
     */
    private static final int DEFAULT_AUTO_CLAIM_TIME_MILLIS = 4000;

    /**
     * Receives dismissal, skip, go-now and level-up callbacks; it is used without a null check, so
     * it must not be null.
     */
    private SFLGoalsScreenListener listener;

    /**
     * Static, so the XML layout is read on first construction and then reused by every later
     * instance in the process.
     */
    private static MWXmlLayout xmlLayout;

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private TextView titleText;
    private ImageView topScrollBar;
    private Button exitButton;
    private SFLXPEarnedPopup xpEarnedPopup;

    private TextView timerText;

    private Handler timerHandler;

    private ImageView bonusMeterCellBackground;
    private ImageView bonusMeterBonusFill;
    private TextView bonusText1;
    private TextView bonusText2;
    /**
     * Text colour taken from the XML layout for the earned state, captured in layoutViews before
     * updateBonusMeter can replace it with the not-earned blue.
     */
    private int bonusTextEarnedColor;
    /**
     * Views for one bonus meter cell, one per goal slot; either empty plus cellNumber or full plus
     * checkMark is shown.
     */
    private class BonusMeterCell
	{
		private ImageView full;
		private ImageView empty;
		private ImageView checkMark;
		private TextView cellNumber;
	}
    private BonusMeterCell[] bonusMeterCells;

    private ScrollView scrollView;

    /**
     * Views for one goal tile; all of them live inside the scroll container, and layoutViews
     * shifts them down by the tile index.
     */
    private class GoalView
	{
        private View backgroundView;
		private TextView descText;
		private TextView progressText;
		private TextView numberText;
		private TextView rewardText;
		private TextView rewardValueText;
        private ImageView progressBarBackground;
		private ImageView progressBarFill;
		private View skipButton;
		private View goNowButton;
		private ImageView checkMark;
		private ImageView rewardIcon;
	}
    private GoalView[] goalViews;
    private View scrollBottomGapView;

    /**
     * True while shown after a won game; it hides every go-now button and is reset by dismiss.
     */
    private boolean showingAtGameWon;
    /**
     * Experience before this game's goals were claimed, used as the starting value of the XP
     * popup.
     */
    private long startXp;
    /**
     * Indices of slots that were already complete before the game, so the bonus meter never treats
     * them as just completed.
     */
    private List<Integer> startGoalSlotsComplete;
    /**
     * Goals completed in this game, compared by reference; the no-argument onScreenShown passes an
     * empty list, so no goal counts as just completed.
     */
    private List<SFLGoal> completedGoals;
    /**
     * True when the bonus was awarded at game end, which keeps the meter unearned until claimBonus
     * reveals it.
     */
    private boolean bonusAwarded;
    /**
     * While false, goals in completedGoals are drawn as incomplete; startAnimations sets it false
     * and its first delayed step sets it true.
     */
    private boolean showJustCompletedGoalsAsComplete;
    /**
     * While false and bonusAwarded is true, the bonus is drawn as not earned; claimBonus sets it
     * true.
     */
    private boolean showJustEarnedBonusAsEarned;

    public interface SFLGoalsScreenListener
    {
        public boolean showLevelUpScreen();
        public void onScreenDismissed();
        public void onSkipButtonClicked(SFLGoalSlot slot);
        public void onGoNowButtonClicked(SFLGoalSlot slot);
    }

    /**
     * xpEarnedPopup is shown and hidden by the game-won sequence. The goal manager must already
     * know its slot count, because setupViews sizes both view arrays from it.
     */
    public SFLGoalsScreen(Context context, SFLGoalsScreenListener listener, SFLXPEarnedPopup xpEarnedPopup)
    {
        super(context);

        this.listener = listener;
        this.xpEarnedPopup = xpEarnedPopup;

        setupViews();
    }

    /**
     * Creates every view without positioning it; layoutViews sizes and places them later. Views
     * added later draw on top, so each check mark sits above its cell and the bonus fill above the
     * meter cells.
     */
    protected void setupViews()
    {
        // The layout is read only once per process because xmlLayout is static.
        if (xmlLayout == null)
        {
            xmlLayout = new MWXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_GOAL_MENU.getID());
        }

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(headerView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(footerView);

        titleText = new TextView(context);
        titleText.setText(SFLApp.Resource.STRING_PROGRESSION_DAILY_GOALS.getString());
        addView(titleText);

        timerText = new TextView(context);
        addView(timerText);

        topScrollBar = new ImageView(context);
        topScrollBar.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(topScrollBar);

        bonusMeterCellBackground = new ImageView(context);
        bonusMeterCellBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bonusMeterCellBackground);

        // One meter cell per goal slot, so the cell count matches goalViews and the index i lines
        // up with slot i in updateBonusMeter.
        bonusMeterCells = new BonusMeterCell[SFLGoalManager.instance().getNumGoalSlots()];
        for (int i = 0; i < bonusMeterCells.length; i++)
        {
            bonusMeterCells[i] = new BonusMeterCell();

            bonusMeterCells[i].full = new ImageView(context);
            bonusMeterCells[i].full.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(bonusMeterCells[i].full);

            bonusMeterCells[i].empty = new ImageView(context);
            bonusMeterCells[i].empty.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(bonusMeterCells[i].empty);

            bonusMeterCells[i].checkMark = new ImageView(context);
            bonusMeterCells[i].checkMark.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(bonusMeterCells[i].checkMark);

            bonusMeterCells[i].cellNumber = new TextView(context);
            bonusMeterCells[i].cellNumber.setText(String.valueOf(i + 1));
            addView(bonusMeterCells[i].cellNumber);
        }

        bonusMeterBonusFill = new ImageView(context);
        bonusMeterBonusFill.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bonusMeterBonusFill);

        bonusText1 = new TextView(context);
        bonusText1.setText(SFLApp.Resource.STRING_PROGRESSION_EARNED.getString());
        addView(bonusText1);

        bonusText2 = new TextView(context);
        // The bonus value is formatted once here, so a later change to the bonus experience does
        // not update this text.
        bonusText2.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_BONUS_VALUE.getString(), SFLProgressionManager.instance().getBonusExperience()));
        addView(bonusText2);

        scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        addView(scrollView);

        // AbsoluteLayout container inside the ScrollView; goal tiles are given absolute positions
        // in it, and the scroll range follows from how far down they reach.
        AbsoluteLayout scrollViewContainer = new AbsoluteLayout(context);
        scrollViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        scrollView.addView(scrollViewContainer);

        exitButton = new Button(context);
        exitButton.setSingleLine();
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        addView(exitButton);

        // With zero slots the arrays below are empty, so the screen shows no tiles and no meter
        // cells; only this log reports it.
        if (SFLGoalManager.instance().getNumGoalSlots() < 1)
        {
            Log.e(TAG, "Error: SFLGoalsScreen, goal manager needs to be initialized before creating the goals screen");
        }

        goalViews = new GoalView[SFLGoalManager.instance().getNumGoalSlots()];
        for (int i = 0; i < goalViews.length; i++)
        {
            // The slot is captured per tile, so each tile's buttons report the slot object held at
            // construction time.
            final SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);

            goalViews[i] = new GoalView();

            goalViews[i].backgroundView = new View(context);
            scrollViewContainer.addView(goalViews[i].backgroundView);

			goalViews[i].numberText = new TextView(context);
			goalViews[i].numberText.setText(Integer.toString(i+1));
            scrollViewContainer.addView(goalViews[i].numberText);

            goalViews[i].descText = new TextView(context);
            scrollViewContainer.addView(goalViews[i].descText);

            goalViews[i].progressBarBackground = new ImageView(context);
            goalViews[i].progressBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollViewContainer.addView(goalViews[i].progressBarBackground);

			goalViews[i].progressBarFill = new ImageView(context);
			goalViews[i].progressBarFill.setScaleType(ImageView.ScaleType.FIT_XY);
            scrollViewContainer.addView(goalViews[i].progressBarFill);

			goalViews[i].progressText = new TextView(context);
            scrollViewContainer.addView(goalViews[i].progressText);

			goalViews[i].rewardText = new TextView(context);
			goalViews[i].rewardText.setText(SFLApp.Resource.STRING_PROGRESSION_REWARD.getString());
            scrollViewContainer.addView(goalViews[i].rewardText);

			goalViews[i].rewardValueText = new TextView(context);
            scrollViewContainer.addView(goalViews[i].rewardValueText);

			goalViews[i].rewardIcon = new ImageView(context);
			goalViews[i].rewardIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			scrollViewContainer.addView(goalViews[i].rewardIcon);

			// Skip and go-now are plain TextViews rather than Buttons; their button look comes
			// from the drawables set in layoutViews.
			goalViews[i].skipButton = new TextView(context);
			goalViews[i].skipButton.setTag(SKIP_BUTTON_TAG);
			goalViews[i].skipButton.setOnClickListener(getGoalButtonClickListener(slot));
            scrollViewContainer.addView(goalViews[i].skipButton);

			goalViews[i].goNowButton = new TextView(context);
			goalViews[i].goNowButton.setTag(GO_NOW_BUTTON_TAG);
			goalViews[i].goNowButton.setOnClickListener(getGoalButtonClickListener(slot));
            scrollViewContainer.addView(goalViews[i].goNowButton);

            goalViews[i].checkMark = new ImageView(context);
            goalViews[i].checkMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            scrollViewContainer.addView(goalViews[i].checkMark);
        }

        // Spacer view whose position sets how far the scroll content extends below the tiles.
        scrollBottomGapView = new View(context);
        scrollViewContainer.addView(scrollBottomGapView);
    }

    /**
     * Re-applies all XML geometry for the new root size and orientation (isPortrait), then
     * refreshes content. Because every call resets the view parameters from the XML, changes made
     * in updateGoalsInfo, such as a taller description, last only until the next layout.
     */
    @Override
    protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged)
    {
        xmlLayout.updateScreenDimensions(rootWidth, rootHeight);

        xmlLayout.setImageViewParams(this.backgroundView, "Img_Global_PopUp_BG_");
        xmlLayout.setImageViewParams(this.headerView, "Img_Global_PopUp_Header_");
        xmlLayout.setImageViewParams(this.footerView, "Img_Global_PopUp_Footer_");

        xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_");
        xmlLayout.setTextViewParams(timerText, "Text_TimeLeft_");
        xmlLayout.setViewParams(exitButton, "omit_btn_global_");
        exitButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(exitButton, "btn_global_red_", isPortrait, true));
        xmlLayout.setTextAttributes(exitButton, "Text_Btn_");
        exitButton.setPadding(0, 0, 0, 0);

        xmlLayout.setImageViewParams(bonusMeterCellBackground, "Img_Goals_Progress_Line_");
        for (int i = 0; i < bonusMeterCells.length; i++)
        {
        	xmlLayout.setImageViewParams(bonusMeterCells[i].full, "Img_Goals_Progress_Fill_"+(i+1)+"_");
        	xmlLayout.setImageViewParams(bonusMeterCells[i].empty, "Img_Goals_Progress_Line_"+(i+1)+"_");
        	xmlLayout.setImageViewParams(bonusMeterCells[i].checkMark, "Img_Goals_Progress_Check_"+(i+1)+"_");
        	xmlLayout.setTextViewParams(bonusMeterCells[i].cellNumber, "Text_Tile_Number_"+(i+1)+"_");
        }
        xmlLayout.setImageViewParams(bonusMeterBonusFill, "Img_Goals_Bonus_BG_Fill_");
        xmlLayout.setTextViewParams(bonusText1, "Text_Progress_Line1_", false);
        xmlLayout.setTextViewParams(bonusText2, "Text_Progress_Line2_", false);
        //grab the earned color
        bonusTextEarnedColor = bonusText1.getCurrentTextColor();

        xmlLayout.setImageViewParams(topScrollBar, "Img_Global_PopUp_Rule_");

        xmlLayout.setViewParams(scrollView, "OMIT_ScrollArea_");

        // The scroll area and the first tile are given in screen coordinates; their difference
        // gives the gap above the first tile, which is reused as the gap between tiles.
        AbsoluteLayout.LayoutParams scrollArea = xmlLayout.getAbsoluteLayoutParams("OMIT_ScrollArea_");
        AbsoluteLayout.LayoutParams goalTileAbsParams = xmlLayout.getAbsoluteLayoutParams("OMIT_Img_Goals_Tile_Line_Fill_");

        // Example: scroll area y = 100 and first tile y = 110 with height 80 give goalGap = 10, so
        // each tile sits 90 px below the one before.
        float goalGap = goalTileAbsParams.y - scrollArea.y;
        // Puts the spacer below three tile-plus-gap steps, one gap tall; with the numbers above it
        // starts at y = 270 in the container and reaches 280.
        setAbsParams(scrollBottomGapView, 0, 3.0f * (goalTileAbsParams.height + goalGap), goalTileAbsParams.width, goalGap);

        for (int i = 0; i < goalViews.length; i++)
        {
            // Every tile reuses the same XML keys, so the only thing that separates tiles is this
            // offset of one tile-plus-gap step per index.
            float verticalOffset = (goalTileAbsParams.height + goalGap) * i;

            xmlLayout.setViewParams(goalViews[i].backgroundView, "OMIT_Img_Goals_Tile_Line_Fill_");
            xmlLayout.setViewParams(goalViews[i].progressBarFill, "Img_Goals_ProgressBar_Fill_");
            xmlLayout.setViewParams(goalViews[i].skipButton, "Btn_Goals_Skip_");
			xmlLayout.setViewParams(goalViews[i].goNowButton, "Btn_Goals_Play_");
			xmlLayout.setTextViewParams(goalViews[i].numberText, "Text_Tile_Number_");
            xmlLayout.setTextViewParams(goalViews[i].descText, "Text_Tile_Description_", false, false);
            xmlLayout.setTextViewParams(goalViews[i].progressText, "Text_Tile_Progressbar_");
            xmlLayout.setTextViewParams(goalViews[i].rewardText, "Text_Tile_Reward");
            xmlLayout.setTextViewParams(goalViews[i].rewardValueText, "Text_Tile_Reward_Value_");
            xmlLayout.setImageViewParams(goalViews[i].progressBarBackground, "Img_Goals_ProgressBar_BG_");
            xmlLayout.setImageViewParams(goalViews[i].checkMark, "Img_Goals_Check_White_");
            xmlLayout.setImageViewParams(goalViews[i].rewardIcon, "Img_Global_Icon_Token_");

            //center the description text
            goalViews[i].descText.setGravity(Gravity.CENTER);

            // Subtracting the scroll area's origin turns the XML screen coordinates into
            // coordinates inside the scroll container. Example: i = 2 with the numbers above gives
            // yOffset = 180 − 100 = 80.
            int xOffset = -scrollArea.x;
            int yOffset = Math.round(verticalOffset) - scrollArea.y;

            Shared.offsetAbsLayoutRect(goalViews[i].backgroundView, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].skipButton, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].goNowButton, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].numberText, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].descText, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].progressText, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].rewardText, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].rewardValueText, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].checkMark, xOffset, yOffset);
            Shared.offsetAbsLayoutRect(goalViews[i].progressBarBackground, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].progressBarFill, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].rewardIcon, xOffset, yOffset);

			goalViews[i].skipButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(goalViews[i].skipButton, "btn_goals_skip_", isPortrait));
			goalViews[i].goNowButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(goalViews[i].goNowButton, "btn_goals_play_", isPortrait));

			//adjust the text and icon dynamically since we need the text string
			AbsoluteLayout.LayoutParams rewardTextParams = (AbsoluteLayout.LayoutParams)goalViews[i].rewardText.getLayoutParams();
			AbsoluteLayout.LayoutParams rewardValueTextParams = (AbsoluteLayout.LayoutParams)goalViews[i].rewardValueText.getLayoutParams();
			AbsoluteLayout.LayoutParams rewardIconParams = (AbsoluteLayout.LayoutParams)goalViews[i].rewardIcon.getLayoutParams();

			// Keeps the XML spacing between the icon's right edge and the value text, then lays
			// out text, icon and value left to right after the measured reward label. Example:
			// label x = 10 measuring 60 px, icon x = 80 and width 20, value x = 105 give xBuffer =
			// 5, a new icon x of 75 and a new value x of 100.
			int xBuffer = rewardValueTextParams.x - (rewardIconParams.x + rewardIconParams.width);
			//measure rewardText to see how big it is
			int rewardTextWidth = Math.round((goalViews[i].rewardText.getPaint().measureText(goalViews[i].rewardText.getText().toString())));
			// These params objects are changed in place, so the new x values take effect when
			// these views are next laid out.
			rewardIconParams.x = rewardTextParams.x + rewardTextWidth + xBuffer;
			rewardValueTextParams.x = rewardIconParams.x + rewardIconParams.width + xBuffer;
        }

        // Content is refreshed after geometry because it reads the progress bar's laid-out width
        // and height and the description's text size.
        updateGoalsInfo();

        // Safe to call on every layout, because startTextUpdateTimer only starts a loop when no
        // timerHandler exists.
        startTextUpdateTimer();
    }

    @Override
    protected boolean onBackPressed()
    {
    	// Like the exit button, Back waits until the reveal has re-enabled it.
    	if (exitButton.isEnabled()) {
    		dismiss();
    	}
    	return true;
    }

    /**
     * Stops the countdown loop and clears timerHandler so the next layout can start a new one.
     * Delayed runnables posted on this view by the game-won sequence are not cancelled here.
     */
    public void dismiss()
    {
    	if (timerHandler != null) {
    		timerHandler.removeCallbacksAndMessages(null);
    		timerHandler = null;
    	}

    	listener.onScreenDismissed();

        this.showingAtGameWon = false;
    }

	/**
	 * Returns one listener for both buttons of a slot; the view's integer tag picks the callback,
	 * and an unknown tag does nothing.
	 */
	private View.OnClickListener getGoalButtonClickListener(final SFLGoalSlot slot)
	{
		return new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					switch ((Integer)v.getTag())
					{
						case GO_NOW_BUTTON_TAG:
                            listener.onGoNowButtonClicked(slot);
							break;

						case SKIP_BUTTON_TAG:
                            listener.onSkipButtonClicked(slot);
							break;

						default:
							break;
					}
				}
				catch (Throwable t)
				{
					Log.e(TAG, "Exception", t);
				}
			}
		};
	}

	/**
	 * Creates the Handler on the UI thread so it is bound to the main looper; the null check stops
	 * repeated layouts from starting parallel loops. Nothing is started when no main activity is
	 * available.
	 */
	private void startTextUpdateTimer()
	{
		final Activity activity = SFLApp.getMainActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (timerHandler == null)
					{
						timerHandler = new Handler();
						scheduleTextUpdate();
					}
				}
			});
		}
	}

	/**
	 * Reposts itself every 500 ms until dismiss removes the callbacks. While the screen is not
	 * shown it skips the text update but keeps rescheduling.
	 */
	private void scheduleTextUpdate()
	{
        final int GOALS_UI_DELAY_MILLIS = 500;
		timerHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (isShown())
				{
					updateTimeLeftTimer();
				}

				scheduleTextUpdate();
			}
		}, GOALS_UI_DELAY_MILLIS);
	}

	/**
	 * Refreshes the whole screen when the goal timer expires, because slots may then hold new
	 * goals.
	 */
	public void onTimerExpired()
	{
		updateGoalsInfo();
	}

    /**
     * Precondition: completedGoals must already be set by onScreenShown, since it is read while
     * showJustCompletedGoalsAsComplete is false.
     */
    public void updateGoalsInfo()
    {
        // Parallel arrays: suit text at index k in a description is replaced with the drawable at
        // index k.
        final String[] cardStrings =
        {
            SFLCard.getSuitString(SFLCard.SUIT_HEARTS),
            SFLCard.getSuitString(SFLCard.SUIT_DIAMONDS),
            SFLCard.getSuitString(SFLCard.SUIT_SPADES),
            SFLCard.getSuitString(SFLCard.SUIT_CLUBS)
        };
        final int[] cardImageIDs =
        {
            SFLCard.getSuitDrawableID(SFLCard.SUIT_HEARTS),
            SFLCard.getSuitDrawableID(SFLCard.SUIT_DIAMONDS),
            SFLCard.getSuitDrawableID(SFLCard.SUIT_SPADES),
            SFLCard.getSuitDrawableID(SFLCard.SUIT_CLUBS)
        };

        // Go through the goal slots
        for (int i = 0; i < goalViews.length; i++)
        {
            SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
            SFLGoal goal = slot.getCurrentGoal();

            float descriptionTextSize = goalViews[i].descText.getTextSize();
            // Suit icons are 90% of the font size, so a 40 px font gives 36 px icons.
            int imageSize = Math.round(descriptionTextSize * 0.9f);

            CharSequence s = Html.fromHtml(goal.toString());
            SpannableString spannableString = new SpannableString(s);
            spannableString = Shared.replaceMultipleSubStringsWithImages(spannableString, s.toString(), cardStrings, cardImageIDs, imageSize);
            goalViews[i].descText.setText(spannableString);

            boolean showProgressBar = false;
            boolean showProgressBarFill = false;

            // Goals that have one step and need a win show no bar; every other goal shows a step
            // count.
            if (goal.getTotalSteps() > 1 || !goal.doesGoalRequireWin())
            {
                // Progress is clamped to the total (5 of 4 becomes 4/4), and any state other than
                // incomplete shows a full bar.
                int progress = Math.min(goal.getCurrSteps(), goal.getTotalSteps());
                if(slot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_INCOMPLETE)
                {
                    progress = goal.getTotalSteps();
                }

                // The fill never gets narrower than the bar's height. Its width moves from that
                // minimum toward the full bar width by the completed fraction, for example 0.75
                // for 3 of 4 steps.
                int minFillWidth = goalViews[i].progressBarBackground.getLayoutParams().height;
                int fullFillWidth = goalViews[i].progressBarBackground.getLayoutParams().width;

                float percentComplete = (float)progress / (float)goal.getTotalSteps();
                goalViews[i].progressBarFill.getLayoutParams().width = Math.round(Shared.lerp(minFillWidth, fullFillWidth, percentComplete));

                showProgressBar = true;

                // At zero progress the fill stays hidden, so an empty bar shows no minimum-width
                // stub.
                if(percentComplete > 0.0f)
                {
                	showProgressBarFill = true;

					//update the image
					goalViews[i].progressBarFill.setImageDrawable(SFLFancyPants.getDrawable("Img_Goals_ProgressBar_Fill_", isPortrait, goalViews[i].progressBarFill));
				}
                goalViews[i].progressText.setText(String.format("%d/%d", progress, goal.getTotalSteps()));
            }

            boolean showGoNow = false;

            boolean showCompleteGoal = slot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE;
            // During the game-won reveal, goals completed in this game keep their incomplete look
            // until the first delayed step turns the flag on.
            if (showJustCompletedGoalsAsComplete == false && wasGoalJustCompleted(goal))
            {
                showCompleteGoal = false;
            }

            if (showCompleteGoal == false)
            {
                // Incomplete or failed
                if (goal.hasSpecificAction())
                {
                    // Go-now appears only for incomplete goals that have a specific action and say
                    // it applies now.
                    showGoNow = goal.shouldShowActionNow();
                }

                goalViews[i].descText.setTextColor(Color.BLACK);
                goalViews[i].progressText.setTextColor(Color.BLACK);
                goalViews[i].checkMark.setVisibility(View.INVISIBLE);
                goalViews[i].numberText.setVisibility(View.VISIBLE);

                goalViews[i].backgroundView.setBackgroundDrawable(SFLFancyPants.getDrawable("img_goals_tile_line_" + (i+1) + "_", isPortrait, goalViews[i].backgroundView));

            }
            else
            {
                // Completed, show completed icon instead
				goalViews[i].descText.setTextColor(Color.WHITE);
				goalViews[i].progressText.setTextColor(Color.WHITE);
				goalViews[i].checkMark.setVisibility(View.VISIBLE);
				goalViews[i].numberText.setVisibility(View.INVISIBLE);

				goalViews[i].backgroundView.setBackgroundDrawable(SFLFancyPants.getDrawable("img_goals_tile_fill_" + (i+1) + "_", isPortrait, goalViews[i].backgroundView));

                showProgressBar = false;
                showProgressBarFill = false;
            }

            showProgressBarFill &= showProgressBar;

            goalViews[i].progressBarBackground.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);
            goalViews[i].progressText.setVisibility(showProgressBar ? View.VISIBLE : View.INVISIBLE);
            goalViews[i].progressBarFill.setVisibility(showProgressBarFill ? View.VISIBLE : View.INVISIBLE);

			// With no bar, the description grows down to the bar's bottom edge. Example:
			// description y = 20 and bar y = 60 with height 15 give a height of 75 − 20 = 55.
			if(!showProgressBar)
			{
				AbsoluteLayout.LayoutParams descParams = (AbsoluteLayout.LayoutParams)goalViews[i].descText.getLayoutParams();
				AbsoluteLayout.LayoutParams barParams = (AbsoluteLayout.LayoutParams)goalViews[i].progressBarBackground.getLayoutParams();

				int bottom = barParams.y + barParams.height;
				int height = bottom - descParams.y;

				descParams.height = height;

				// New params are set, not edited in place, so the view is laid out again with the
				// taller box.
				goalViews[i].descText.setLayoutParams(new AbsoluteLayout.LayoutParams(descParams.width, descParams.height, descParams.x, descParams.y));

				goalViews[i].descText.invalidate();
			}

            // Finally, now that we have static values set, we can shrink the text properly
            Shared.shrinkTextToFitVertically(goalViews[i].descText);

            // If the font shrank, the icons are rebuilt at 90% of the new size so they match the
            // smaller text.
            if(descriptionTextSize != goalViews[i].descText.getTextSize())
            {
            	//if the font shrinks, redo the image replacement since the icon size depends on the font size
            	imageSize = Math.round(goalViews[i].descText.getTextSize() * 0.9f);

            	s = goalViews[i].descText.getText();
            	spannableString = new SpannableString(s);
            	spannableString = Shared.replaceMultipleSubStringsWithImages(spannableString, s.toString(), cardStrings, cardImageIDs, imageSize);
            	goalViews[i].descText.setText(spannableString);
            }

            // The reward depends only on the goal's difficulty, and the same value is added up for
            // the XP animation in startAnimations.
            int goalsCompleteExperience = SFLProgressionManager.instance().getGoalCompleteExperience(goal.getDifficulty());
            goalViews[i].rewardValueText.setText(String.valueOf(goalsCompleteExperience));

            // At game won no go-now buttons are shown, whatever the goal state.
            if (showingAtGameWon)
            {
                showGoNow = false;
            }

            goalViews[i].goNowButton.setVisibility(showGoNow ? View.VISIBLE : View.INVISIBLE);
        }

        updateTimeLeftTimer();
        updateBonusMeter();
    }

    /**
     * Uses reference equality, so only the very goal objects passed to onScreenShown count, not
     * equal copies.
     */
    private boolean wasGoalJustCompleted(SFLGoal goal)
    {
        for (SFLGoal completedGoal : completedGoals)
        {
            if (goal == completedGoal)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A slot counts as just completed only if it was not complete at the start of the game and its
     * current goal is one of the goals completed in this game.
     */
    private boolean wasGoalSlotJustCompleted(SFLGoalSlot slot)
    {
        for (int index : startGoalSlotsComplete)
        {
            if (index == slot.getIndex())
            {
                return false;
            }
        }

        return wasGoalJustCompleted(slot.getCurrentGoal());
    }

    private void updateTimeLeftTimer()
    {
        timerText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_TIMER_TEXT.getString(), SFLGoalManager.instance().getNextTimerExpireInTimeString()));
    }


    /**
     * Fills one meter cell per slot that has completed any goal, then shows the bonus as earned or
     * not. Slots and the bonus earned in this game stay unfilled until the reveal flags allow
     * them.
     */
    private void updateBonusMeter()
    {
        //First update all of the goal slots
        for (int i = 0; i < bonusMeterCells.length; i++)
        {
            SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
            boolean showFilled = slot.isCompletedAnyGoal();
            if (showJustCompletedGoalsAsComplete == false && wasGoalSlotJustCompleted(slot))
            {
                showFilled = false;
            }
            if (showFilled == false)
            {
                bonusMeterCells[i].empty.setVisibility(View.VISIBLE);
                bonusMeterCells[i].cellNumber.setVisibility(View.VISIBLE);
            	bonusMeterCells[i].full.setVisibility(View.INVISIBLE);
                bonusMeterCells[i].checkMark.setVisibility(View.INVISIBLE);
            }
            else
            {
                bonusMeterCells[i].empty.setVisibility(View.INVISIBLE);
                bonusMeterCells[i].cellNumber.setVisibility(View.INVISIBLE);
            	bonusMeterCells[i].full.setVisibility(View.VISIBLE);
                bonusMeterCells[i].checkMark.setVisibility(View.VISIBLE);
            }
        }

        //Next update if the bonus has been earned or not.
        boolean earnedBonus = SFLGoalManager.instance().hasBonusBeenEarned();
        // Hides an earned bonus while the game-won sequence has not yet reached claimBonus.
        if (bonusAwarded && !showJustEarnedBonusAsEarned)
        {
            earnedBonus = false;
        }

        if (earnedBonus)
        {
            bonusText1.setTextColor(bonusTextEarnedColor);
            bonusText1.setText(SFLApp.Resource.STRING_PROGRESSION_EARNED.getString());
            bonusText2.setTextColor(bonusTextEarnedColor);
            bonusMeterBonusFill.setVisibility(View.VISIBLE);
        }
        else
        {
            bonusText1.setTextColor(Color.rgb(0, 85, 153));
            bonusText1.setText(SFLApp.Resource.STRING_PROGRESSION_BONUS.getString());
            bonusText2.setTextColor(Color.rgb(0, 85, 153));
            bonusMeterBonusFill.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Normal entry point outside a won game: current XP, empty lists and no bonus, so nothing is
     * held back from display.
     */
    public void onScreenShown()
    {
        onScreenShown(false, SFLProgressionManager.instance().getCurrentExperience(), new ArrayList<Integer>(), new ArrayList<SFLGoal>(), false);
    }

    /**
     * Prepare for game won event & animations.
     * @param newGameWon - Whether or not the animations are happening at the game won.
     * @param newStartXp - Experience before goals were claimed.
     * @param newStartGoalSlotsComplete - Indices of the goal slots that were already complete when the game started.
     * @param newCompletedGoals - List of the goals that were just completed.
     * @param newBonusAwarded - Whether or not the bonus was awarded at game end.
     */
    public void onScreenShown(boolean newGameWon, long newStartXp, List<Integer> newStartGoalSlotsComplete,
            List<SFLGoal> newCompletedGoals, boolean newBonusAwarded)
    {
        this.showingAtGameWon = newGameWon;
        this.startXp = newStartXp;
        this.startGoalSlotsComplete = newStartGoalSlotsComplete;
        this.completedGoals = newCompletedGoals;
        this.bonusAwarded = newBonusAwarded;

        // The reveal sequence runs only when at least one goal was completed; otherwise the screen
        // shows the final state at once with an OK button.
        if (newGameWon)
        {
            // Passes the string resource ID, so the text is resolved from resources.
            exitButton.setText(SFLApp.Resource.STRING_OK.getID());

            if (completedGoals.size() > 0)
            {
                startAnimations();
            }
        }
        else
        {
			exitButton.setText(SFLApp.Resource.STRING_BACK.getID());
        }
	}

	/**
	 * Timeline: at 0s the exit button is disabled; at 1s the just-completed goals are revealed and
	 * XP animates from startXp to endXp; at 4s the bonus is claimed or the sequence ends. Claiming
	 * the bonus adds 3s more, so exit is re-enabled at 4s or 7s. dismiss cancels only timerHandler
	 * callbacks, not these view posts, so Back does not dismiss before then either.
	 */
	private void startAnimations()
	{
		// Both flags are cleared first so the next refresh hides what this game earned until the
		// delayed steps reveal it.
		showJustCompletedGoalsAsComplete = false;
		showJustEarnedBonusAsEarned = false;
		exitButton.setEnabled(false);
		Toast.makeText(context, "Claiming reward...", Toast.LENGTH_LONG).show();

		// The target XP is the start XP plus each completed goal's reward. Example: 1000 with
		// rewards of 50 and 100 gives 1150.
		long goalsEndXp = startXp;
		for (SFLGoal goal : completedGoals)
		{
			goalsEndXp += SFLProgressionManager.instance().getGoalCompleteExperience(goal.getDifficulty());
		}

		// Copied into a final local so both delayed runnables can capture the same value.
		final long endXp = goalsEndXp;

		// Start showing the completed goals 1s later
		postDelayed(new Runnable()
		{
			public void run()
			{
				showJustCompletedGoalsAsComplete = true;
				updateGoalsInfo();

				xpEarnedPopup.show(startXp, endXp, null, null, false);
			}
		}, 1000);

		postDelayed(new Runnable()
		{
			public void run()
			{
				if (bonusAwarded)
				{
					// The bonus animates as a second step on from endXp, for example 1150 to 1150
					// plus the bonus experience.
					long bonusEndXp = endXp + SFLProgressionManager.instance().getBonusExperience();
					xpEarnedPopup.show(endXp, bonusEndXp, null, null, false);
					claimBonus();
				}
				else
				{
					onAllAnimationsDone();
				}
			}
		}, DEFAULT_AUTO_CLAIM_TIME_MILLIS);
	}

    /**
     * Reveals the earned bonus on the meter, then finishes the sequence 3 s later.
     */
    private void claimBonus()
    {
        Toast.makeText(context, "Claiming bonus!", Toast.LENGTH_LONG).show();
        showJustEarnedBonusAsEarned = true;
        updateBonusMeter();

		postDelayed(new Runnable()
		{
			public void run()
			{
				onAllAnimationsDone();
			}
		}, 3000);
    }

	/**
	 * Re-enables exit and Back. If the listener does not show a level-up screen, the XP popup is
	 * hidden here and the notification prompt may appear; otherwise both are left to the level-up
	 * flow.
	 */
	private void onAllAnimationsDone()
	{
		if (exitButton != null)
		{
			exitButton.setEnabled(true);
		}

		if(!listener.showLevelUpScreen())
		{
			xpEarnedPopup.hide();
			SFLProgressionManager.instance().promptForNotificationsIfNeeded();
		}
    }
}
