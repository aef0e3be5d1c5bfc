/*
 * Plays the end-of-game XP collect effect: a large XP count text pops in, rises and fades, while
 * coin particles fly to the XP earned popup. start hands the popup two runnables, one that begins
 * the coin and text stage and one that calls finish. isRunning and canceled keep cancel and finish
 * from acting twice and stop the text stage from starting after a cancel.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.List;

public class SFLEndGameXPCollectAnimation {

    private Context context;
    private AbsoluteLayout mainLayout;
    private MWXmlLayout inGameLayout;

    /**
     * isRunning is true from start until finish. canceled keeps the coin and text stage from
     * starting if cancel comes first.
     */
    private boolean isRunning;
    private boolean canceled;

    private Runnable actionWhenDone;
    private SFLXPEarnedPopup xpEarnedPopup;
    private SFLParticleRendererView coinRendererView;

    private TextView xpText;

    // start time in ms for various stages of the animations with textview pop up(0) -> move
    // up(300) --> fade out of textview(1000) -> animation done(2000)
    private static final int TOTAL_TIME = 2000;
    private static final int TEXT_INTRO_TIME = 300;
    private static final int TEXT_FADE_OUT_START_TIME = 1000;

    /**
     * Holds every animator started, so cancel can stop them all.
     */
    private List<Animator> allAnimations;

    /**
     * Resets all state on each call, so the object can be started again after it finishes.
     */
    public void start(Context context, AbsoluteLayout mainLayout, MWXmlLayout inGameLayout, SFLXPEarnedPopup xpEarnedPopup,
                      Runnable actionWhenDone, long startXp) {

        this.context = context;
        this.mainLayout = mainLayout;
        this.inGameLayout = inGameLayout;
        this.xpEarnedPopup = xpEarnedPopup;
        this.actionWhenDone = actionWhenDone;

        this.allAnimations = new ArrayList<Animator>();
        isRunning = true;
        canceled = false;

        // Example: a height of 1920 places the text at Y 768, and a shorter side of 1080 gives a
        // 216 px text size.
        int xpTextY = Math.round(SFLApp.getHeight() * 0.4f);
        float textSize = 0.2f * Math.min(SFLApp.getWidth(), SFLApp.getHeight());

        final int xpToCollect = SFLProgressionManager.instance().getGameWonExperience();

        xpText = new TextView(context);
        xpText.setText(SFLApp.Resource.STRING_PROGRESSION_XP_TALLY_TEXT.getString(xpToCollect));
        xpText.setTextColor(Color.WHITE);
        xpText.setTypeface(Typeface.DEFAULT_BOLD);
        xpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        xpText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        xpText.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK);
        // The text stays transparent until its intro animation runs.
        xpText.setAlpha(0.0f);

        // The view spans the full screen width, and its gravity centers the text horizontally.
        mainLayout.addView(xpText, new AbsoluteLayout.LayoutParams(SFLApp.getWidth(), AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, xpTextY));

        final Runnable coinAndTextAnimationRunnable = new Runnable() {
            @Override
            public void run() {

                if(!canceled) {
                    // Coins start from the text's horizontal center and Y position.
                    coinRendererView = SFLProgressionAnimations.startXPCollectAnimation(SFLApp.getWidth()/2, xpTextY, xpEarnedPopup, xpToCollect);

                    final AnimatorSet animSet = new AnimatorSet();
                    animSet.setInterpolator(new LinearInterpolator());

                    // Scale and fade-in run together for 300 ms. The rise of 20% of the screen
                    // height then runs for 1700 ms, ending at 2000 ms.
                    animSet.play(ObjectAnimator.ofFloat(xpText, "scaleX", 0.3f, 1.0f).setDuration(TEXT_INTRO_TIME))
                            .with(ObjectAnimator.ofFloat(xpText, "scaleY", 0.3f, 1.0f).setDuration(TEXT_INTRO_TIME))
                            .with(ObjectAnimator.ofFloat(xpText, "alpha", 0.0f, 1.0f).setDuration(TEXT_INTRO_TIME))
                            .before(ObjectAnimator.ofFloat(xpText, "translationY", 0, -SFLApp.getHeight() * 0.2f).setDuration(TOTAL_TIME - TEXT_INTRO_TIME));
                    animSet.start();

                    allAnimations.add(animSet);

                    // Runs alongside the set: it starts fading at 1000 ms and ends at 2000 ms,
                    // overlapping the rise.
                    final Animator fadeAnimator = ObjectAnimator.ofFloat(xpText, "alpha", 1.0f, 0.0f).setDuration(TOTAL_TIME - TEXT_FADE_OUT_START_TIME);
                    fadeAnimator.setInterpolator(new LinearInterpolator());
                    fadeAnimator.setStartDelay(TEXT_FADE_OUT_START_TIME);
                    fadeAnimator.start();

                    allAnimations.add(fadeAnimator);
                }
            }
        };

        final Runnable allAnimationsFinishedAction = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };

        // The popup counts XP from startXp up to startXp plus the won amount.
        xpEarnedPopup.show(startXp, startXp + xpToCollect, coinAndTextAnimationRunnable, allAnimationsFinishedAction, true);
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void finish() {

        // Guards against running twice, so whichever of the popup's runnable or cancel calls
        // finish first removes the text and runs the done action.
        if(isRunning) {

            isRunning = false;
            mainLayout.removeView(xpText);

            if (actionWhenDone != null) {
                actionWhenDone.run();
            }
        }
    }

    public void cancel() {

        // Works only once while running. It stops particles, animators and the popup, then still
        // finishes, so actionWhenDone runs on cancel too.
        if(isRunning && !canceled) {

            canceled = true;

            if(coinRendererView != null) {
                coinRendererView.killAllParticles();
            }
            Shared.cancelAllAnimators(allAnimations);
            xpEarnedPopup.cancel();
            finish();
        }
    }
}
