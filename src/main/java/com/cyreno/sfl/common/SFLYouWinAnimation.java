package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The full screen animation that plays when the player wins
 */
public class SFLYouWinAnimation {
    private static final int YOU_WIN_TOTAL_TIME = 2000;         // time in millis to play the whole You Win full screen animation
    private static final int YOU_WIN_INTRO_TIME = 400;            // time in millis to show the You Win text before showing the next message
    private static final int YOU_WIN_OUTRO_TIME = 500;            // time in millis to fade out the text

    private static final float YOU_WIN_TEXT_SCALE_MIN = .3f;
    private static final float YOU_WIN_TEXT_OVERSHOOT_TENSION = 3;

    private AbsoluteLayout mainLayout;

    private ImageView haloView;
    private ImageView starburstView;
    private TextView congratsText;
    private TextView youWinText;
    private SFLParticleRendererView sparkleParticlesView;
    private Runnable onFinishedAction;
    private Runnable onCanceledAction;
    private boolean isRunning = false;
    private boolean canceled = false;           // if cancel() has been called
    private List<Animator> allAnimations;
    private int runNumber = 0;                  // counts start() calls; a delayed step acts only for its own run


    /**
     * Starts the You Win animation: a starburst, the congratulations and you won texts,
     * a halo burst and a sparkle field, followed by the text scaling down and fading out
     */
    public void start(final Context context, final AbsoluteLayout mainLayout, Runnable onFinishedAction, Runnable onCanceledAction) {
        this.mainLayout = mainLayout;
        this.onFinishedAction = onFinishedAction;
        this.onCanceledAction = onCanceledAction;
        final int mw = SFLApp.getWidth();
        final int mh = SFLApp.getHeight();
        // Halfway between the congratulations text at 40% and the you won text at 50% of the
        // height; the halo is centered here.
        int animCenterY = Math.round(mh * .45f);
        // Pixel size equal to 10% of the shorter side, e.g. 108 px on a 1080 x 1920 screen.
        float textSize = Math.min(mw, mh) * .1f;
        // Reset so that the delayed steps of a new run are not skipped after an earlier cancel().
        canceled = false;
        isRunning = true;
        final int run = ++runNumber;

        // A new list for each run; cancel() stops only the animators in it.
        allAnimations = new ArrayList<>();

        // starburst

        int starburstSize = Math.max(mw, mh);

        starburstView = new ImageView(context);
        starburstView.setImageDrawable(Shared.getDrawableFromResourceName(context, "starburst_temp"));
        starburstView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A centered square of the longer side covers the whole screen. On 1080 x 1920 it is 1920
        // px wide at x = -420.
        mainLayout.addView(starburstView, new AbsoluteLayout.LayoutParams(starburstSize, starburstSize, (mw - starburstSize) / 2, (mh - starburstSize) / 2));

        AnimatorSet animSet = new AnimatorSet();
        animSet.setDuration(320);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.play(ObjectAnimator.ofFloat(starburstView, "scaleX", 0, 1))
            .with(ObjectAnimator.ofFloat(starburstView, "scaleY", 0, 1))
            .with(ObjectAnimator.ofFloat(starburstView, "rotation", -45, 0));
        animSet.start();
        allAnimations.add(animSet);

        // congratulations text

        congratsText = new TextView(context);
        congratsText.setText("Congratulations!");
        congratsText.setTextColor(0xFFFFFF00);
        congratsText.setTypeface(Typeface.DEFAULT_BOLD);
        congratsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        congratsText.setGravity(Gravity.CENTER);
        congratsText.setShadowLayer(5, 5, 5, Color.BLACK);
        mainLayout.addView(congratsText, new AbsoluteLayout.LayoutParams(mw, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, Math.round(mh * .4f)));

        animSet = new AnimatorSet();
        animSet.setDuration(YOU_WIN_INTRO_TIME);
        animSet.setInterpolator(new OvershootInterpolator(YOU_WIN_TEXT_OVERSHOOT_TENSION));
        animSet.play(ObjectAnimator.ofFloat(congratsText, "scaleX", YOU_WIN_TEXT_SCALE_MIN, 1))
                .with(ObjectAnimator.ofFloat(congratsText, "scaleY", YOU_WIN_TEXT_SCALE_MIN, 1));
        animSet.start();
        allAnimations.add(animSet);

        // you won text
        youWinText = new TextView(context);
        // Zero width keeps the text invisible until its delayed scale-up begins at
        // YOU_WIN_INTRO_TIME.
        youWinText.setScaleX(0);
        youWinText.setText("You Won!");
        youWinText.setTextColor(0xFFFFFF00);
        youWinText.setTypeface(Typeface.DEFAULT_BOLD);
        youWinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        youWinText.setGravity(Gravity.CENTER);
        youWinText.setShadowLayer(5, 5, 5, Color.BLACK);
        mainLayout.addView(youWinText, new AbsoluteLayout.LayoutParams(mw, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, Math.round(mh * .5f)));

        animSet = new AnimatorSet();
        // Starts at 400 ms, as the congratulations text finishes its scale-up.
        animSet.setStartDelay(YOU_WIN_INTRO_TIME);
        animSet.setDuration(YOU_WIN_INTRO_TIME);
        animSet.setInterpolator(new OvershootInterpolator(YOU_WIN_TEXT_OVERSHOOT_TENSION));
        animSet.play(ObjectAnimator.ofFloat(youWinText, "scaleX", YOU_WIN_TEXT_SCALE_MIN, 1))
                .with(ObjectAnimator.ofFloat(youWinText, "scaleY", YOU_WIN_TEXT_SCALE_MIN, 1));
        animSet.start();
        allAnimations.add(animSet);

        // halo burst

        final int haloSize = Math.min(mw, mh);
        // 400 * 2 / 5 = 160 ms, so the halo scales up between 160 ms and 460 ms.
        final int haloStartDelay = YOU_WIN_INTRO_TIME * 2 / 5;
        final int haloScaleTime = 300;
        final int haloFadeTime = 150;

        haloView = new ImageView(context);
        haloView.setImageDrawable(Shared.getDrawableFromResourceName(context, "halo_temp"));
        haloView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zero width hides the halo until its delayed scale-up begins.
        haloView.setScaleX(0);
        mainLayout.addView(haloView, new AbsoluteLayout.LayoutParams(haloSize, haloSize, mw / 2 - haloSize / 2, animCenterY - haloSize / 2));

        animSet = new AnimatorSet();
        animSet.setDuration(haloScaleTime);
        animSet.setInterpolator(new LinearInterpolator());
        animSet.setStartDelay(haloStartDelay);
        animSet.play(ObjectAnimator.ofFloat(haloView, "scaleX", 0, 3))
            .with(ObjectAnimator.ofFloat(haloView, "scaleY", 0, 3));
        animSet.start();
        allAnimations.add(animSet);

        ObjectAnimator objAnim = ObjectAnimator.ofFloat(haloView, "alpha", 1, 0);
        // The fade runs from 310 ms to 460 ms, so it ends at the same moment as the scale-up.
        objAnim.setStartDelay(haloStartDelay + haloFadeTime);
        objAnim.setInterpolator(new LinearInterpolator());
        objAnim.setDuration(haloFadeTime);
        objAnim.start();
        allAnimations.add(objAnim);

        // delay the star animation a skosh

        Shared.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After cancel(), or once a later run has started, the sparkle field is never started.
                if(!canceled && run == runNumber) {
                    final int sparkleFieldSize = Math.min(mw, mh);
                    Rect sparkleFieldRect = new Rect((mw - sparkleFieldSize) / 2, (mh - sparkleFieldSize) / 2, (mw - sparkleFieldSize) / 2 + sparkleFieldSize, (mh - sparkleFieldSize) / 2 + sparkleFieldSize);
                    // The field starts at 400 / 5 = 80 ms and is given 2000 - 80 - 200 = 1720 ms,
                    // so it ends 200 ms before the finish at 2000 ms.
                    sparkleParticlesView = SFLProgressionAnimations.startSparkleFieldAnimation(sparkleFieldRect, Shared.getDrawableFromResourceName(context, "star_temp"), Math.round(sparkleFieldSize * .1f), 15, (YOU_WIN_TOTAL_TIME - YOU_WIN_INTRO_TIME / 5 - 200), 250);
                }
            }
        }, YOU_WIN_INTRO_TIME / 5);

        // scale down all the text and fade it out

        Shared.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped after cancel(), because cancelAllAnimators has already run over the list
                // and would not stop animators added later, and skipped once a later run has
                // started, whose views these are.
                if(!canceled && run == runNumber) {
                    AnimatorSet animSet = new AnimatorSet();
                    // Runs from 1500 ms to 2000 ms, ending together with the finish.
                    animSet.setDuration(YOU_WIN_OUTRO_TIME);
                    animSet.setInterpolator(new AnticipateInterpolator(3));
                    animSet.play(ObjectAnimator.ofFloat(congratsText, "scaleX", 1, YOU_WIN_TEXT_SCALE_MIN))
                            .with(ObjectAnimator.ofFloat(congratsText, "scaleY", 1, YOU_WIN_TEXT_SCALE_MIN))
                            .with(ObjectAnimator.ofFloat(youWinText, "scaleX", 1, YOU_WIN_TEXT_SCALE_MIN))
                            .with(ObjectAnimator.ofFloat(youWinText, "scaleY", 1, YOU_WIN_TEXT_SCALE_MIN));
                    animSet.start();
                    allAnimations.add(animSet);

                    animSet = new AnimatorSet();
                    // The fade ends at 1900 ms, 100 ms before the views are removed. The halo is
                    // left out because its fade is already done at 460 ms.
                    animSet.setDuration(YOU_WIN_OUTRO_TIME - 100);
                    animSet.setInterpolator(new LinearInterpolator());
                    animSet.play(ObjectAnimator.ofFloat(congratsText, "alpha", 1, 0))
                            .with(ObjectAnimator.ofFloat(youWinText, "alpha", 1, 0))
                            .with(ObjectAnimator.ofFloat(starburstView, "alpha", 1, 0));
                    animSet.start();
                    allAnimations.add(animSet);
                }
            }
        }, YOU_WIN_TOTAL_TIME - YOU_WIN_OUTRO_TIME);

        // we're all done, tie up loose strings
        Shared.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This also runs after cancel(); finish() then does nothing, because cancel()
                // already cleared isRunning. A later run is left to its own finish.
                if(run == runNumber) {
                    finish();
                }
            }
        }, YOU_WIN_TOTAL_TIME);
    }

    /**
     * Cancel the You Win animation if it's currently running
     */
    public void cancel() {
        // Only the first cancel of a running animation does anything; repeat calls, and calls
        // after the animation has finished, are ignored.
        if(isRunning && !canceled) {
            canceled = true;
            Shared.cancelAllAnimators(allAnimations);
            // the sparkle field only exists once its delayed start has run
            if(sparkleParticlesView != null) {
                sparkleParticlesView.killAllParticles();
            }
            finish();
        }
    }

    /**
     * Determine if the You Win animation is currently running
     * @return true if the you win animation is currently running, false otherwise
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Clean up the views/animations that were created and fire the onFinishedAction or onCanceledAction if they exist
     */
    private void finish() {
        // Both cancel() and the delayed call at YOU_WIN_TOTAL_TIME reach this, so the guard lets
        // the views be removed and a callback fire only once per start().
        if(isRunning) {
            isRunning = false;
            mainLayout.removeView(starburstView);
            mainLayout.removeView(congratsText);
            mainLayout.removeView(youWinText);
            mainLayout.removeView(haloView);

            // cancel() sets canceled before it calls finish(), which is how this branch picks
            // onCanceledAction over onFinishedAction.
            if(canceled) {
                if(onCanceledAction != null) {
                    onCanceledAction.run();
                }

            } else {
                if(onFinishedAction != null) {
                    onFinishedAction.run();
                }
            }
        }
    }
}
