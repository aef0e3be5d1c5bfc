/*
 * Builds a slide-up tray of cross promo app buttons inside its own AbsoluteLayout, which it adds
 * to the given parent, and moves it between a shown and a hidden position with translationY. The
 * constructor creates every view, then calls layoutViews and snaps the tray hidden. layoutViews
 * can be called again later and ends by reapplying the current shown state. show, hide, toggle,
 * header taps and downward flings all go through move. move shares isShowing, moveAnimator and the
 * pending hide action, so a new move always stops the previous slide first.
 */
package com.cyreno.sfl.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.List;

// Slide-up tray that shows the cross promo app buttons.
public class SFLCrossPromoTray2 {

    private Context context;
    private AbsoluteLayout parentLayout;
    private AbsoluteLayout rootLayout;
    private ImageView backgroundView;
    private ImageView headerView;
    private TextView titleText;
    private ImageView leftArrow;
    private ImageView rightArrow;
    /**
     * Downward offset of the hidden tray, set in layoutViews to 70% of the root height; the tray
     * is also made invisible, so the remaining part does not show.
     */
    private int hiddenTranslationY;

    /**
     * Shared by every instance and read from the XML resource only on first construction. Each
     * layoutViews call overwrites its screen dimensions and root origin before using it.
     */
    private static MWXmlLayout xmlLayout;

    /**
     * A single listener is attached to the root, the header and each icon, so a downward fling on
     * any of them hides the tray.
     */
    private View.OnTouchListener gestureDetectorTouchListener;

    private class AppButton {
        public CrossPromoButtonData data;
        public ImageView iconView;
        public TextView labelView;
    }

    /**
     * Target state, set as soon as a move starts rather than when its slide ends.
     */
    private boolean isShowing;
    private List<AppButton> appButtonList;

    /**
     * Run once at the end of an animated hide and then cleared.
     */
    private Runnable onHidingFinishedAction;
    /**
     * Last slide started, kept so the next move can stop it.
     */
    private Animator moveAnimator;

    public SFLCrossPromoTray2(Context context, AbsoluteLayout parentLayout, int titleTextId) {

        this.context = context;
        this.parentLayout = parentLayout;

        if(xmlLayout == null) {
            xmlLayout = new MWXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_CROSS_PROMO_TRAY.getID());
            xmlLayout.turnAllAspectScalingOff();
        }


        // detect fling when the tray is up to close it
        final GestureDetector gestureDetector = new GestureDetector(SFLApp.getContext(), new FlingGestureListener());
        // Returning the detector's result lets a view's own click handling run whenever the
        // detector does not consume the event.
        gestureDetectorTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        rootLayout = new AbsoluteLayout(context);
        // A clickable root consumes touches on the tray's empty areas, so they do not reach views
        // behind it.
        rootLayout.setClickable(true);
        rootLayout.setOnTouchListener(gestureDetectorTouchListener);
        parentLayout.addView(rootLayout);

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(backgroundView);


        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        headerView.setOnTouchListener(gestureDetectorTouchListener);
        // Views are added in drawing order: background first, then header, title, arrows and
        // buttons on top.
        rootLayout.addView(headerView);

        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setText(titleTextId);
        rootLayout.addView(titleText);

        leftArrow = new ImageView(context);
        leftArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(leftArrow);

        rightArrow = new ImageView(context);
        rightArrow.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(rightArrow);

        // Buttons must exist before layoutViews, which positions each one.
        setupAppButtons();

        layoutViews();
        isShowing = false;
        // Starts hidden and invisible without animation.
        move(false, false);
    }


    private void setupAppButtons() {

        appButtonList = new ArrayList<AppButton>();

        // Creates one button per tray entry, and list order becomes left-to-right order.
        for(final CrossPromoButtonData buttonData : CrossPromo.instance().getTrayButtons()) {

            final AppButton button = new AppButton();
            appButtonList.add(button);

            button.data = buttonData;

            button.iconView = new ImageView(context);
            button.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    button.data.launch();
                }
            });
            button.iconView.setOnTouchListener(gestureDetectorTouchListener);
            rootLayout.addView(button.iconView);

            button.labelView = new TextView(context);
            button.labelView.setSingleLine();
            button.labelView.setText(button.data.getAppDisplayNameID());
            button.labelView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            rootLayout.addView(button.labelView);
        }
    }

    public void layoutViews() {

        boolean isPortrait = SFLApp.getWidth() < SFLApp.getHeight();

        xmlLayout.updateScreenDimensions(SFLApp.getWidth(), SFLApp.getHeight());
        xmlLayout.setRootOrigin(0, 0);

        // background and main container layout uses the image dimensions
        xmlLayout.setImageViewParams(backgroundView, "img_global_popup_bg_");
        xmlLayout.setImageViewParams(headerView,  "img_global_popup_header_");

        // The root spans the background's rect with its top raised to the header's Y, so it covers
        // both views.
        Rect rootRect = Shared.getAbsParamsRect(backgroundView);
        rootRect.top = Shared.getAbsParamY(headerView);

        Shared.setAbsParams(rootLayout, rootRect);
        // Later rects from the layout are relative to the root.
        xmlLayout.setRootOrigin(rootRect.left, rootRect.top);

        // now that main container is laid out reset origin to header and background
        Shared.offsetAbsLayoutRect(headerView, -rootRect.left, -rootRect.top);
        Shared.offsetAbsLayoutRect(backgroundView, -rootRect.left, -rootRect.top);

        xmlLayout.setTextViewParams(titleText, "text_crosspromo_header_");
        xmlLayout.setViewParams(leftArrow, "img_ingame_toolbar_arrow_up_");
        xmlLayout.setViewParams(rightArrow, "img_ingame_toolbar_arrow_up_2");

        Rect contentRect = xmlLayout.getRect("omit_crosspromo_content_");

        Rect button1Rect = xmlLayout.getRect("omit_btn_crosspromo_");
        Rect button2Rect = xmlLayout.getRect("omit_btn_crosspromo_2");
        Rect button1LabelRect = xmlLayout.getRect("text_crosspromo_");

        // The arrows keep the position from their arrow-up entries but show the arrow-down
        // drawable.
        leftArrow.setImageDrawable(SFLFancyPants.getDrawable("img_ingame_toolbar_arrow_down_", isPortrait, leftArrow, true));
        rightArrow.setImageDrawable(SFLFancyPants.getDrawable("img_ingame_toolbar_arrow_down_", isPortrait, rightArrow, true));



        // Spread the app buttons out to fill up the space.

        // Use the spacing between the first two buttons from the xml layout file as the spacing
        // between buttons, shrinking it if the buttons don't fit.
        MWXmlLayout.FancyTextAttributes buttonTextAttributes = xmlLayout.getTextAttributes("text_crosspromo_");
        int buttonHorizSpacing = button2Rect.left - button1Rect.right;

        // and also use the offset between the first button and the first button's text for the label offset
        // so that the label gets aligned with the button
        int buttonLabelLeftOffset = button1Rect.left - button1LabelRect.left;
        int buttonLabelRightOffset = button1LabelRect.right - button1Rect.right;

        int allButtonsWidth = 0;
        for(AppButton appButton : appButtonList) {
            // each button is as wide as button 1, featured buttons are twice as wide
            allButtonsWidth += button1Rect.width() * (appButton.data.isTypeTrayFeatured() ? 2 : 1);
        }

        // An empty list gives 0, which keeps the count non-negative and skips the division below.
        int numSpaces = Math.max(appButtonList.size() - 1, 0);

        int allButtonsWidthIncludeSpacing = allButtonsWidth + numSpaces * buttonHorizSpacing;

        if(numSpaces > 0 && allButtonsWidthIncludeSpacing > contentRect.width()) {
            // The gaps shrink evenly and are clamped at 0. Example: three 100-wide buttons with a
            // spacing of 60 need 420 in a 360-wide area, so the spacing becomes (360-300)/2 = 30.
            // With a spacing of 0 the buttons can still be wider than the area, as can a single
            // button, which has no gap to shrink.
            int extraSpacePerSegment = Math.max(0, (contentRect.width() - allButtonsWidth) / numSpaces);
            buttonHorizSpacing = extraSpacePerSegment;
            allButtonsWidthIncludeSpacing = allButtonsWidth + numSpaces * buttonHorizSpacing;
        }

        // Centers the row in the content area. If the row still overflows, the negative
        // half-difference makes it spill equally past both edges.
        int buttonX = contentRect.left + (contentRect.width() - allButtonsWidthIncludeSpacing) / 2;

        for(AppButton appButton : appButtonList) {

            // Must match the width summed above, or the centering is off.
            int buttonWidth = button1Rect.width() * (appButton.data.isTypeTrayFeatured() ? 2 : 1);
            int textWidth = buttonWidth + buttonLabelLeftOffset + buttonLabelRightOffset;
            Shared.setAbsParams(appButton.iconView, buttonX, button1Rect.top, buttonWidth, button1Rect.height());
            Shared.setAbsParams(appButton.labelView, buttonX - buttonLabelLeftOffset, button1LabelRect.top, textWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonX += buttonWidth + buttonHorizSpacing;

            xmlLayout.setTextAttributes(appButton.labelView, buttonTextAttributes);
            // Shrinks the label's text size until it fits the label width.
            Shared.shrinkTextToFit(0, appButton.labelView.getTextSize(), textWidth, appButton.labelView);

            // The graphic is requested at the button's width, which is doubled for featured
            // buttons.
            Drawable iconDrawable = appButton.data.getButtonGraphic().getDrawable(buttonWidth);
            appButton.iconView.setImageDrawable(SFLFancyPants.getButtonDrawables(iconDrawable, false));
        }

        // Example: a root 400 high gives a hidden offset of 280.
        hiddenTranslationY = Math.round(0.7f * rootRect.height());

        // Snaps to the current state without animation and stops any running slide.
        move(isShowing, false);
    }

    public void toggle() {

        if(isShowing) {
            hide();
        }
        else {
            show();
        }
    }

    public void show() {
        // Repeated calls do nothing, so a slide in progress is not restarted.
        if(!isShowing) {
            isShowing = true;
            move(true, true);
        }
    }

    public void hide() {
        if(isShowing) {
            isShowing = false;
            move(false, true);
        }
    }

    /**
     * If the tray is already invisible, the action runs at once. Otherwise it replaces any earlier
     * pending action and runs when an animated hide finishes.
     */
    public void setOnHidingFinishedAction(Runnable hideFinishedAction) {

        if(rootLayout.getVisibility() == View.INVISIBLE) {
            hideFinishedAction.run();
        }
        else {
            this.onHidingFinishedAction = hideFinishedAction;
        }
    }

    private void move(boolean moveToShowing, boolean animate) {

        // A slide still running is stopped without its end listener, so a hide that a show
        // reverses neither makes the tray invisible nor runs the hide action.
        if (moveAnimator != null) {
            moveAnimator.removeAllListeners();
            moveAnimator.cancel();
        }

        // An animated hide leaves the tray visible until its end listener runs.
        if (!animate || moveToShowing) {
            // set visibility right away unless animating to hidden
            rootLayout.setVisibility(moveToShowing ? View.VISIBLE : View.INVISIBLE);
        }

        // use translation Y for both the immediate and the animated move
        int newTranslationY = moveToShowing ? 0 : hiddenTranslationY;

        if (!animate) {

            rootLayout.setTranslationY(newTranslationY);
        }
        else // animate
        {

            // With a single value the slide starts from the current translation, so a move that
            // reverses a slide continues from where that slide stopped.
            ObjectAnimator anim = ObjectAnimator.ofFloat(rootLayout, "translationY", newTranslationY);
            anim.setDuration(200);
            anim.start();
            moveAnimator = anim;

            // Only hiding needs an end step: making the tray invisible and running the pending
            // action.
            if(!moveToShowing) {
                anim.addListener(new Shared.AnimatorListenerAdaptor() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rootLayout.setVisibility(View.INVISIBLE);

                        if(onHidingFinishedAction != null) {
                            onHidingFinishedAction.run();
                            onHidingFinishedAction = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Raises the tray above its siblings in the parent layout.
     */
    public void bringToFront() {
        rootLayout.bringToFront();
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // only care about fling down
            if(velocityY > 0.0f && velocityY > Math.abs(velocityX)) {
                hide();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
