/*
 * Builds and animates a popup announcing a newly reached progression level, optionally with a
 * newly earned title. The constructor creates every child view through setupViews, which reads a
 * layout description once into a static MWXmlLayout shared by all instances; layoutViews later
 * positions those views from that description when the size changes. animateIn scales and fades
 * the popup in, then, only if it is still attached, settles the icon, flashes a white glow and
 * bursts particles. The OK button and the back key both go through dismiss, which removes nothing
 * itself and only notifies the listener.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

public class SFLLevelUpScreen extends SFLPopupView {
    private static final String TAG  = "SFL.LevelUpScreen";

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private TextView  headerText;
    private TextView  levelReachedText;
    private TextView  titleEarnedText;
    private TextView  titleName;
    private ImageView levelUpImageBackground;
    private ImageView levelUpImage;
    private ImageView backgroundAnimGlow;
    private Button    exitButton;

    private boolean   hasNewTitle;

    /**
     * Static, so the layout is parsed once and shared by every instance; layoutViews relies on
     * setupViews having filled it first.
     */
    private static MWXmlLayout xmlLayout;
    private SFLLevelUpScreenListener listener;
    
    /**
     * newTitle decides whether the title texts are visible and whether the level text is moved
     * into the whole content area; listener must be non-null because dismiss calls it without a
     * check.
     */
    public SFLLevelUpScreen(Context context, SFLLevelUpScreenListener listener, boolean newTitle) {
        super(context);
        
        this.listener = listener;
        hasNewTitle = newTitle;

        setupViews();
    }

    /**
     * Views are added in back-to-front draw order: glow, panel pieces, texts, icon background,
     * icon, then button.
     */
    protected void setupViews() {
        if (xmlLayout == null) {
            xmlLayout = new MWXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_LEVEL_UP_SCREEN.getID());
        }

        // The glow covers the whole popup and stays fully transparent until animateIn flashes it.
        backgroundAnimGlow = new ImageView(context);
        addView(backgroundAnimGlow, new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT, AbsoluteLayout.LayoutParams.FILL_PARENT, 0, 0));

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(headerView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(footerView);

        headerText = new TextView(context);
        headerText.setText(SFLApp.Resource.STRING_PROGRESSION_LEVEL_UP.getString());
        addView(headerText);

        // Read once so the level text and the title lookup use the same level; for example level 7
        // fills the format string with 7 and shows the title for level 7.
        int newLevel = SFLProgressionManager.instance().getCurrentLevel();

        levelReachedText = new TextView(context);
        levelReachedText.setText(String.format(SFLApp.Resource.STRING_PROGRESSION_LEVEL_TEXT.getString(), newLevel));
        addView(levelReachedText);

        titleEarnedText = new TextView(context);
        titleEarnedText.setText(SFLApp.Resource.STRING_PROGRESSION_TITLE_EARNED.getString());
        addView(titleEarnedText);

        titleName = new TextView(context);
        titleName.setText(SFLProgressionManager.instance().getTitleForLevel(newLevel));
        addView(titleName);

        // INVISIBLE keeps these views laid out; layoutViews separately moves the level text into
        // the space they would use.
        if (!hasNewTitle) { // hide if no new title
            titleEarnedText.setVisibility(View.INVISIBLE);
            titleName.setVisibility(View.INVISIBLE);
        }

        levelUpImageBackground = new ImageView(context);
        levelUpImageBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(levelUpImageBackground);

        levelUpImage = new ImageView(context);
        levelUpImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(levelUpImage);

        exitButton = new Button(context);
        exitButton.setText(SFLApp.Resource.STRING_OK.getString());
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(exitButton);
    }

    @Override
    protected void layoutViews(int width, int height, boolean changed) {
        // Positions are only recomputed when the size changed; the layout params set here persist
        // on the views between calls.
        if (changed) {
            xmlLayout.updateScreenDimensions(width, height);

            xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
            xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
            xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");

            xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_");
            xmlLayout.setTextViewParams(levelReachedText, "Text_Level_");
            xmlLayout.setTextViewParams(titleEarnedText, "Text_TitleEarned_");
            xmlLayout.setTextViewParams(titleName, "Text_Title_");

            xmlLayout.setImageViewParams(levelUpImageBackground, "Img_Popup_Icon_Celebration_");
            // Both images use the same layout key, so the icon sits exactly over its background.
            xmlLayout.setImageViewParams(levelUpImage, "Img_Popup_Icon_Celebration_");

            // The button is sized from the "OMIT_Btn_Global_" entry but drawn with blue drawables
            // picked for the current orientation; padding is zeroed so default button padding does
            // not shift the text.
            xmlLayout.setViewParams(exitButton, "OMIT_Btn_Global_");
            exitButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(exitButton, "Btn_Global_Blue_", isPortrait));
            xmlLayout.setTextAttributes(exitButton, "Text_Btn_");
            exitButton.setPadding(0, 0, 0, 0);

            // This must follow setTextViewParams, which would otherwise overwrite it: the level
            // text takes the content area's y and height instead of its own row.
            if (!hasNewTitle) { // move level # into the whole content area
                AbsoluteLayout.LayoutParams contentParams = xmlLayout.getAbsoluteLayoutParams("OMIT_Content_");
                AbsoluteLayout.LayoutParams titleParams = (AbsoluteLayout.LayoutParams) levelReachedText.getLayoutParams();
                titleParams.y = contentParams.y;
                titleParams.height = contentParams.height;
            }
        }
    }

    @SuppressLint("InlinedApi")
    public void animateIn() {
        // Start state: icon enlarged to 1.15 and the glow white but fully transparent, so the
        // second stage can shrink and flash them.
        levelUpImage.setScaleX(1.15f);
        levelUpImage.setScaleY(1.15f);
        backgroundAnimGlow.setBackgroundColor(Color.WHITE);
        backgroundAnimGlow.setAlpha(0f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(300);
        // The popup fades from 0 to 1 and grows from half size together over 300 ms at a linear
        // rate.
        set.play(ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)).
                with(ObjectAnimator.ofFloat(this, "scaleX", 0.5f, 1f)).
                with(ObjectAnimator.ofFloat(this, "scaleY", 0.5f, 1f));
        set.addListener(new Shared.AnimatorListenerAdaptor() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the player dismissed during the first 300 ms, the glow, particles and
                // bringToFront are all skipped.
                if (getParent() != null) { // might have hit ok before we got here
                    AnimatorSet set2 = new AnimatorSet();
                    set2.setInterpolator(new LinearInterpolator());
                    // The icon shrinks back to 1 in 150 ms while the glow drops from 0.3 alpha to
                    // 0 over 300 ms.
                    set2.play(ObjectAnimator.ofFloat(levelUpImage, "scaleX", 1f).setDuration(150)).
                         with(ObjectAnimator.ofFloat(levelUpImage, "scaleY", 1f).setDuration(150)).
                         with(ObjectAnimator.ofFloat(backgroundAnimGlow, "alpha", 0.3f, 0f).setDuration(300));
                    set2.start();

                    // Bounds run from the panel's left edge and the header's top to the panel's
                    // right edge and the footer's bottom.
                    Rect bounds = new Rect(Shared.getAbsParamX(backgroundView), Shared.getAbsParamY(headerView),
                            Shared.getAbsParamsRect(backgroundView).right, Shared.getAbsParamsRect(footerView).bottom);
                    Drawable particle = Shared.getDrawableFromResourceName(context, "level_up_star_temp");
                    // Particle sizes span 5% to 10% of root width; for a 1080 px wide root that is
                    // 54 to 108 px, with 30 particles over 600 ms.
                    int minSize = Math.round(currRootWidth*0.05f);
                    int maxSize = Math.round(currRootWidth*0.1f);
                    int number = 30;
                    int duration = 600;
                    SFLProgressionAnimations.startExplodeFromRect(bounds, particle, minSize, maxSize, number, duration);

                    bringToFront();
                }
            }
        });
        set.start();
    }

    /**
     * The back key is consumed by returning true and acts like OK.
     */
    @Override
    protected boolean onBackPressed() {
        dismiss();
        return true;
    }

    /**
     * Opts out of the standard show animation; the entrance is done by animateIn instead.
     */
    @Override
    protected boolean useStandardShowAnimation() {
        return false;
    }

    /**
     * Each call notifies the listener again, so pressing OK and then back reports dismissal twice
     * unless the listener removes the screen first.
     */
    public void dismiss() {
        listener.onScreenDismissed();
    }

    /**
     * Listeners
     */
    public interface SFLLevelUpScreenListener {
        public void onScreenDismissed();
    }
}
