package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup for showing XP progress bar animations.
 */
public class SFLXPEarnedPopup extends SFLPopupView
{
    private ImageView backgroundView;
    private ImageView statsBarBackground;
    private ImageView statsBarFill;
    private ImageView statsBarIcon;
    private TextView titleText;
    private TextView levelText;
    private TextView xpText;

    private ValueAnimator statsBarFillAnimator;
    private ImageView levelUpStarView;
    private ImageView levelUpShineView;
    private ImageView levelUpHaloView;

    private boolean showing;
    private List <Animator> allAnimations;

    private Drawable statsBarFillNinePatchDrawable;
    private Drawable levelUpSparkleFieldImage;

    private SFLParticleRendererView sparkleFieldView;

    private long startXp;
    private long endXp;
    private long statsBarFillLevelUpTime;
    private long xpValueAtLevelUp;
    private Runnable onBarFillAnimationCompleteAction;

    private long lastAnimXp;

    private AnimatorSet xpIconBounceAnimation;

    private static final int SLIDE_DURATION = 300;
    private static final int XP_BAR_ANIMATION_DURATION = 1500;
    private static final int LEVEL_UP_PAUSE_DURATION = 500;
    private static final int LEVEL_UP_EXPLOSION_DURATION = 1000;

    private static MWXmlLayout xmlLayout;

    public SFLXPEarnedPopup(Context context)
    {
        super(context);
        setupViews();
    }

    /**
     * The layout is static, so it is read once and shared by every instance.
     */
    private static void loadXmlLayoutIfNeeded()
    {
        if (xmlLayout == null)
        {
            xmlLayout = new MWXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_XP_BAR.getID());
            xmlLayout.turnAllAspectScalingOff();
        }
    }

    protected void setupViews()
    {
        loadXmlLayoutIfNeeded();

        // set background view
        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ScaleType.FIT_XY);
        addView(backgroundView);

        statsBarBackground = new ImageView(context);
        statsBarBackground.setScaleType(ScaleType.FIT_XY);
        addView(statsBarBackground);

        statsBarFill = new ImageView(context);
        statsBarFill.setScaleType(ScaleType.FIT_XY);
        addView(statsBarFill);

        statsBarIcon = new ImageView(context);
        statsBarIcon.setScaleType(ScaleType.FIT_CENTER);
        addView(statsBarIcon);

        titleText = new TextView(context);
        titleText.setSingleLine();
        addView(titleText);

        levelText = new TextView(context);
        levelText.setSingleLine();
        addView(levelText);

        xpText = new TextView(context);
        xpText.setSingleLine();
        addView(xpText);

        // Let all touches pass through this view to those underneath.
        setClickable(false);
    }

    @Override
    protected void layoutViews(int width, int height, boolean isScreenSizeChange)
    {
        // The shared layout must be updated for these dimensions before any params are read from
        // it.
        xmlLayout.updateScreenDimensions(width, height);

        xmlLayout.setImageViewParams(backgroundView, "Img_DropDown_BG_");
        xmlLayout.setImageViewParams(statsBarIcon, "Img_Global_Token_");
        xmlLayout.setImageViewParams(statsBarBackground, "Img_Global_StatsBar_BG_");

        xmlLayout.setImageViewParams(statsBarFill, "Img_Global_StatsBar_Fill_");

        // convert the stats bar fill to a mutable bitmap
        Bitmap srcBitmap = ((BitmapDrawable)statsBarFill.getDrawable()).getBitmap();
        // The fill is drawn into this bitmap on every update, and eraseColor needs a mutable
        // bitmap; copy(config, true) returns one.
        Bitmap mutableBitmap = srcBitmap.copy(srcBitmap.getConfig(), true);
        statsBarFill.setImageDrawable(new BitmapDrawable(mutableBitmap));

        // get the 9-patch drawable to be rendered to the stats bar
        statsBarFillNinePatchDrawable = SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait);

        xmlLayout.setTextViewParams(titleText, "Text_Header_", true);
        xmlLayout.setTextViewParams(levelText, "Text_StatsBar_");
        xmlLayout.setTextViewParams(xpText, "Text_StatsBar_2");

        // let the level text size its width to its contents
        levelText.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        Shared.post(new Runnable()
        {
            @Override
            public void run()
            {
                levelText.requestLayout();
            }
        });
    }

    /**
     * Skips redrawing when the XP value has not changed. lastAnimXp is only updated by the fill
     * animator's update listener.
     */
    private void updateStatsBar(long currXP)
    {
        if (currXP != lastAnimXp)
        {
            float currPercent = SFLProgressionManager.instance().getPercentToNextLevel(currXP);
            updateStatsBar(currPercent);
        }
    }

    private void updateStatsBar(float currPercent)
    {
        // The fill never draws narrower than its height, e.g. height 20, width 200 at 0.5 gives a
        // width of 110.
        int minWidth = statsBarFill.getLayoutParams().height;
        int maxWidth = statsBarFill.getLayoutParams().width;
        int currWidth = Math.round(Shared.lerp(minWidth, maxWidth, currPercent));

        Bitmap bitmap = ((BitmapDrawable)statsBarFill.getDrawable()).getBitmap();
        // Clear the old fill first, otherwise a wider earlier frame would still show past the new
        // width.
        bitmap.eraseColor(Color.TRANSPARENT);

        SFLFancyPants.renderNinePatchToBitmap((NinePatchDrawable)statsBarFillNinePatchDrawable, bitmap, currWidth, statsBarFill.getLayoutParams().height);

        // Restores the bar after the level up fade left it at alpha 0.
        statsBarFill.setAlpha(1.0f);

        statsBarFill.requestLayout();
        statsBarFill.invalidate();
    }

    private void updateStatsText(long currXP)
    {
        int currLevel = SFLProgressionManager.instance().getLevelFromExperience(currXP);
        titleText.setText(SFLProgressionManager.instance().getTitleForLevel(currLevel));
        levelText.setText(SFLProgressionManager.instance().getStatsBarLevelText(currLevel));
        xpText.setText(SFLProgressionManager.instance().getStatsBarXPText(currXP));
    }

    public void show(final long startXp, final long endXp, final Runnable onSlideInCompleteAction, Runnable onBarFillAnimationCompleteAction, boolean delayAnimationUntilCoinLanding)
    {
        // A repeated show skips the slide in and runs onSlideInCompleteAction at once.
        final boolean wasAlreadyShowing = showing;
        showing = true;

        // Stop the last showing's animations, so none of them runs on untracked, then start a
        // fresh list of the animations run for this showing. No fill has started yet.
        Shared.cancelAllAnimators(allAnimations);
        allAnimations = new ArrayList<>();
        statsBarFillAnimator = null;

        this.startXp = startXp;
        this.endXp = endXp;
        this.onBarFillAnimationCompleteAction = onBarFillAnimationCompleteAction;

        // -1 is a sentinel: the first frame of the fill never counts as a level crossing, and the
        // first updateStatsBar(long) call cannot be skipped as unchanged.
        lastAnimXp = -1;

        // if this XP award will cause a Level Up, create the appropriate starburst animation Views.
        if (SFLProgressionManager.instance().getLevelFromExperience(startXp) < SFLProgressionManager.instance().getLevelFromExperience(endXp)) {
            levelUpStarView = new ImageView(context);
            levelUpStarView.setScaleType(ScaleType.FIT_CENTER);
            levelUpStarView.setAlpha(0.0f);
            levelUpStarView.setImageDrawable(Shared.getDrawableFromResourceName(context, "level_up_star_temp"));
            addView(levelUpStarView);

            levelUpSparkleFieldImage = Shared.getDrawableFromResourceName(context, "star_temp");

            levelUpShineView = new ImageView(context);
            levelUpShineView.setScaleType(ScaleType.FIT_CENTER);
            levelUpShineView.setAlpha(0.0f);
            levelUpShineView.setImageDrawable(Shared.getDrawableFromResourceName(context, "starburst_temp"));
            addView(levelUpShineView);

            levelUpHaloView = new ImageView(context);
            levelUpHaloView.setScaleType(ScaleType.FIT_CENTER);
            levelUpHaloView.setAlpha(0.0f);
            levelUpHaloView.setImageDrawable(Shared.getDrawableFromResourceName(context, "halo_temp"));
            addView(levelUpHaloView);
        }

        SFLPopupViewManager.instance().addPopupView(this);

        // Draw the starting state before the slide begins so the bar does not appear empty.
        updateStatsBar(startXp);
        updateStatsText(startXp);

        if (wasAlreadyShowing)
        {
            // A slide in that the cancel above stopped ends in place.
            setTranslationY(0.0f);
            if (onSlideInCompleteAction != null)
            {
                onSlideInCompleteAction.run();
            }
        }
        else
        {
            // Starts above the screen by the bar background's bottom edge, so the whole bar slides
            // in.
            ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(this, "translationY", -Shared.getAbsParamsRect(statsBarBackground).bottom, 0.0f);
            slideAnimation.setInterpolator(new LinearInterpolator());
            slideAnimation.setDuration(SLIDE_DURATION);

            slideAnimation.addListener(new Shared.AnimatorListenerAdaptor()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (onSlideInCompleteAction != null)
                    {
                        onSlideInCompleteAction.run();
                    }
                }
            });

            slideAnimation.start();

            allAnimations.add(slideAnimation);
        }

        // When delayed, the fill starts from onCoinParticleLanding instead.
        if (!delayAnimationUntilCoinLanding)
        {
            startStatsBarAnimation(XP_BAR_ANIMATION_DURATION, startXp, endXp);
        }
    }

    // -----------------------------------------------
    // Start Stats Bar Animation
    // Does all the animations associated with the stats bar fill, level changes,
    // and level up explosion. If the value we are interpolating to causes a level up,
    // the rest of this animation is cancelled, and the actual level up animations are
    // run.
    // -----------------------------------------------

    private void startStatsBarAnimation(long duration, final long startXp, final long endXp)
    {
        // The main stats bar animation, interpolating linearly between startXp and endXp.
        // This is the animator that controls the animation of the 9-patched art, as well as the
        // animation of the actual display values that are updated in sync with the art.
        statsBarFillAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        statsBarFillAnimator.setDuration(duration);
        statsBarFillAnimator.setInterpolator(new LinearInterpolator());

        statsBarFillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Maps animation progress 0..1 linearly onto startXp..endXp.
                long animXP = Shared.lerp(startXp, endXp, (float) animation.getAnimatedValue());
                int lastLevel = SFLProgressionManager.instance().getLevelFromExperience(lastAnimXp);
                int currLevel = SFLProgressionManager.instance().getLevelFromExperience(animXP);

                // If we're crossing a level boundary, cancel the current animation, and start the level up animations.
                if (lastAnimXp >= 0 && lastLevel < currLevel)
                {
                    // Play time of this animator at the crossing, used later to shorten the
                    // resumed fill.
                    statsBarFillLevelUpTime = animation.getCurrentPlayTime();
                    xpValueAtLevelUp = animXP;
                    // Cancelling from inside the update listener still fires onAnimationEnd, which
                    // is why the end listener tracks wasCanceled and skips the completion
                    // callback.
                    animation.cancel();
                    doLevelUpAnimations(currLevel);
                }
                else
                {
                    updateStatsBar(animXP);
                    updateStatsText(animXP);
                }
                lastAnimXp = animXP;
            }
        });

        // Notify our callback when this animation ends, but not when it was canceled
        statsBarFillAnimator.addListener(new Shared.AnimatorListenerAdaptor()
        {
            // Each startStatsBarAnimation call makes a new listener, so every animator starts with
            // its own flag set to false.
            private boolean wasCanceled = false;
            @Override
            public void onAnimationCancel(Animator animation)
            {
                wasCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (!wasCanceled && onBarFillAnimationCompleteAction != null)
                {
                    onBarFillAnimationCompleteAction.run();
                }
            }
        });

        statsBarFillAnimator.start();

        allAnimations.add(statsBarFillAnimator);
    }

    // -----------------------------------------------
    // INTERNAL: doLevelUpAnimations
    // When a level boundary is crossed, fill the stats bar and fade it out while a celebratory explosion plays,
    // then resume the animation from the level up XP value to the original target. If resuming the animation
    // causes another level up, this method runs again.
    // -----------------------------------------------

    public void doLevelUpAnimations(final int newLevel)
    {
        // Show the bar as full, with the stats text at the experience value of the new level.
        long xpAt100Percent = SFLProgressionManager.instance().getExperienceForLevel(newLevel);
        // The bar is drawn full, while the text shows the experience value of the new level.
        updateStatsBar(1.0f);
        updateStatsText(xpAt100Percent);

        // Animate the alpha of the stats bar art, to give the appearance of a fluid animation
        ObjectAnimator fade = ObjectAnimator.ofFloat(statsBarFill, "alpha", 1.0f, 0.0f);
        fade.setInterpolator(new LinearInterpolator());
        fade.setDuration(LEVEL_UP_PAUSE_DURATION);
        fade.addListener(new Shared.AnimatorListenerAdaptor()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Resume for the time the crossing fill animator had left, e.g. a crossing at 600 ms
                // of 1500 resumes for 900 ms, starting from xpValueAtLevelUp.
                long remainingTime = statsBarFillAnimator.getDuration() - statsBarFillLevelUpTime;
                startStatsBarAnimation(remainingTime, xpValueAtLevelUp, endXp);
            }
        });
        fade.start();
        allAnimations.add(fade);

        // ---------------------------------------------------------
        // Create the star level up explosion animation
        // ---------------------------------------------------------

        // Compute the starburst size and position
        int starburstCenterX = Shared.getAbsParamsRect(xpText).right;
        int starburstCenterY = Shared.getAbsParamsRect(statsBarBackground).centerY();
        // The starburst is 1.25 times the bar height, e.g. a bar 40 high gives 50.
        int fullSize = Math.round(statsBarBackground.getLayoutParams().height * 1.25f);

        // Initialize the star views with the appropriate size and position
        setAbsParams(levelUpStarView, starburstCenterX - fullSize / 2, starburstCenterY - fullSize / 2, fullSize, fullSize);
        levelUpStarView.setAlpha(1.0f);

        // Initialize the halo views with the appropriate size and position
        levelUpHaloView.setAlpha(1.0f);
        setAbsParams(levelUpHaloView, starburstCenterX - fullSize / 2, starburstCenterY - fullSize / 2, fullSize, fullSize);

        // Animate all parameters used to create the "explosion" effect
        AnimatorSet explosion = new AnimatorSet();
        explosion.setDuration(LEVEL_UP_EXPLOSION_DURATION);
        explosion.setInterpolator(new LinearInterpolator());

        explosion.play(ObjectAnimator.ofFloat(levelUpStarView, "alpha", 1.0f, 0.0f))
                .with(ObjectAnimator.ofFloat(levelUpStarView, "scaleX", 1.0f, 2.5f))
                .with(ObjectAnimator.ofFloat(levelUpStarView, "scaleY", 1.0f, 2.5f))
                .with(ObjectAnimator.ofFloat(levelUpHaloView, "alpha", 1.0f, 0.0f))
                .with(ObjectAnimator.ofFloat(levelUpHaloView, "scaleX", 0, 7.0f))
                .with(ObjectAnimator.ofFloat(levelUpHaloView, "scaleY", 0, 7.0f));

        explosion.start();

        allAnimations.add(explosion);

        // ---------------------------------------------------------
        // Create the level up explosion "highlight flash" animation
        // ---------------------------------------------------------

        levelUpShineView.setAlpha(1.0f);

        // center the shine view on the star view, at twice its size
        int shineViewX = starburstCenterX - fullSize;
        int shineViewY = starburstCenterY - fullSize;

        setAbsParams(levelUpShineView, shineViewX, shineViewY, fullSize * 2, fullSize * 2);

        // The shine plays during the last fifth of the explosion
        int shineDuration = LEVEL_UP_EXPLOSION_DURATION / 5;
        int shineStartDelay = LEVEL_UP_EXPLOSION_DURATION - shineDuration;

        AnimatorSet shine = new AnimatorSet();
        shine.setStartDelay(shineStartDelay);
        shine.setDuration(shineDuration);
        shine.setInterpolator(new LinearInterpolator());

        // The shine fades out while rotating about its center for more "shine"
        shine.play(ObjectAnimator.ofFloat(levelUpShineView, "alpha", 1.0f, 0.0f))
                .with(ObjectAnimator.ofFloat(levelUpShineView, "rotation", 0.0f, 45.0f));

        shine.start();

        allAnimations.add(shine);

        // ---------------------------------------------------------
        // Create the particle "sparkles" explosion animation
        // ---------------------------------------------------------

        int sparkleFieldSize = fullSize * 3;

        Rect explosionRect = new Rect(starburstCenterX, starburstCenterY, starburstCenterX, starburstCenterY);
        // A negative inset grows the zero-size rect at the center into a square of
        // sparkleFieldSize, e.g. 75 on each side for 150.
        explosionRect.inset(-sparkleFieldSize / 2, -sparkleFieldSize / 2);
        int sparkleSize = Math.round(fullSize * 0.7f);
        int maxNumPerEmitter = 7;

        sparkleFieldView = SFLProgressionAnimations.startSparkleFieldAnimation(explosionRect, levelUpSparkleFieldImage, sparkleSize, maxNumPerEmitter, LEVEL_UP_EXPLOSION_DURATION, 300);
    }

    /**
     * Stops this showing's animations and particles, then slides the popup out.
     */
    public void cancel()
    {
        Shared.cancelAllAnimators(allAnimations);
        if (sparkleFieldView != null)
        {
            sparkleFieldView.killAllParticles();
        }
        hide();
    }

    public void hide()
    {
        // Does nothing when not showing, so repeated calls start only one slide out.
        if (showing)
        {
            showing = false;

            ObjectAnimator slideAnimation = ObjectAnimator.ofFloat(this, "translationY", 0.0f, -Shared.getAbsParamsRect(statsBarBackground).bottom);
            slideAnimation.setInterpolator(new LinearInterpolator());
            slideAnimation.setDuration(SLIDE_DURATION);

            slideAnimation.addListener(new Shared.AnimatorListenerAdaptor()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Remove only if still attached when the slide ends.
                    if (getParent() != null)
                    {
                        SFLPopupViewManager.instance().removePopupView(SFLXPEarnedPopup.this);
                    }
                }
            });

            slideAnimation.start();
            // Listed so that a show before the slide ends stops it, and the popup stays.
            allAnimations.add(slideAnimation);
        }
    }

    public void onCoinParticleLanding()
    {
        // Built once and reused; not restarted while it runs, so rapid landings do not stack
        // bounces.
        if (xpIconBounceAnimation == null)
        {
            xpIconBounceAnimation = new AnimatorSet();
            xpIconBounceAnimation.setInterpolator(new LinearInterpolator());
            xpIconBounceAnimation.setDuration(150);

            xpIconBounceAnimation.play(ObjectAnimator.ofFloat(statsBarIcon, "scaleX", 1.0f, 1.4f, 1.0f))
                .with(ObjectAnimator.ofFloat(statsBarIcon, "scaleY", 1.0f, 1.4f, 1.0f));
        }

        if (!xpIconBounceAnimation.isRunning())
        {
            xpIconBounceAnimation.start();
        }

        // If the bar has not started filling in this showing, fill it now
        if (statsBarFillAnimator == null)
        {
            startStatsBarAnimation(XP_BAR_ANIMATION_DURATION, startXp, endXp);
        }
    }

    @Override
    protected BackgroundDimType getBackgroundDimType()
    {
        return BackgroundDimType.NONE;
    }

    @Override
    protected boolean useStandardShowAnimation()
    {
        return false;
    }

    @Override
    protected boolean useStandardHideAnimation()
    {
        return false;
    }

    /**
     * Returns the smaller side of the icon's bounds.
     */
    public int getXPIconSize()
    {
        Rect r = Shared.getAbsParamsRect(statsBarIcon);
        return Math.min(r.width(), r.height());
    }

    public Point getXPIconPosition()
    {
        if (statsBarIcon == null)
        {
            return null;
        }

        return new Point(Shared.getAbsParamX(statsBarIcon), Shared.getAbsParamY(statsBarIcon));
    }

    public Drawable getXPIconDrawable()
    {
        if (statsBarIcon == null)
        {
            return null;
        }

        return statsBarIcon.getDrawable();
    }
}
