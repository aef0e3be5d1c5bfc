/*
 * A process-wide singleton that stacks SFLPopupViews in one PopupWindow shown over the main
 * activity's decor view. popupViewList holds popups in stacking order, with the last one topmost,
 * and drives back handling, dimming and whether the window stays shown. A single shared dimView is
 * moved so it sits just below the topmost popup that asks for a standard dim. The host must report
 * window attach and detach, because the window is shown only while attached. It must also pass
 * touches through dispatchTouchEvent, because the window itself is not touchable.
 */
package com.cyreno.sfl.common;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SFLPopupViewManager
{
	private static final String TAG = "SFL.PopupManager";

	/**
	 * Black at alpha 77 of 255, about 30%. SFLPopupView also uses it for dialog-hosted popups.
	 */
	public static final int DEFAULT_DIM_COLOR = Color.argb(77, 0, 0, 0);

	private static SFLPopupViewManager self = null;

	private List<SFLPopupView> popupViewList = new LinkedList<SFLPopupView>();

	private boolean isActivityAttachedToWindow; 
	private PopupWindow popupWindow = null;
	private ViewGroup popupContentView;
	private View dimView;

	/**
	 * The top of the popup window's on-screen rectangle, subtracted from forwarded touch
	 * coordinates.
	 */
	private int popupWindowCurrY;

	/**
	 * Only creation is synchronized; the other methods do no locking.
	 */
	public static synchronized SFLPopupViewManager instance()
	{
		if (self == null) {
			self = new SFLPopupViewManager();
		}
		return self;
	}

	public void addPopupView(final SFLPopupView view)
	{
		// Ignores null and any view that already has a parent, so adding the same popup twice does
		// nothing.
		if ((view != null) && (view.getParent() == null)) {
			createPopupWindowIfNeeded();
			if (!popupWindow.isShowing()) {
				showPopupWindow();
			}
			// For a dimmed popup, the shared dim view is first detached. For STANDARD it is
			// re-added on top, so it lies directly beneath the new popup. For CUSTOM it stays
			// detached.
			if (view.getBackgroundDimType() != SFLPopupView.BackgroundDimType.NONE) {
				if (dimView.getParent() != null) {
					popupContentView.removeView(dimView); // Move the dim view to top!
				}
				if (view.getBackgroundDimType() == SFLPopupView.BackgroundDimType.STANDARD) {
					popupContentView.addView(dimView);
				}
				// The previous top popup's custom dim is turned off, so only the newest dim shows.
				if (popupViewList.size() > 0) {
					final SFLPopupView prevViewOnTop = popupViewList.get(popupViewList.size() - 1);
					if (prevViewOnTop.getBackgroundDimType() == SFLPopupView.BackgroundDimType.CUSTOM) {
						prevViewOnTop.enableCustomBackgroundDim(false);
					}
				}
			}
			popupContentView.addView(view);
			popupViewList.add(view);
			// Layout runs before the show animation so that currRootHeight, which sizes the slide,
			// is set.
			layoutView(view);

			view.performShowAnimation();
		}
	}

	public void removePopupView(final SFLPopupView view)
	{
		if ((view != null) && (view.getParent() != null)) {
			if (popupViewList.contains(view)) {
				// The popup leaves the list at once, but the view stays attached until its hide
				// animation finishes.
				popupViewList.remove(view);

				Runnable removeViewAction = new Runnable() {
					@Override
					public void run() {
						if (view.getParent() != null) {
							popupContentView.removeView(view);
						}
						// The window is hidden only if the list is still empty when the removal
						// finally runs.
						if (popupViewList.isEmpty()) {
							hidePopupWindow();
						}
					}
				};

				if (view.useStandardHideAnimation()) {
					view.performHideAnimation(removeViewAction);
				} else {
					removeViewAction.run();
				}

				// The shared dim is removed at once rather than after the hide animation.
				if (view.getBackgroundDimType() == SFLPopupView.BackgroundDimType.STANDARD) {
					popupContentView.removeView(dimView);
				}
 
				// Walks down from the new top and restores the dim of the highest popup that uses
				// one, skipping popups with NONE. For example, with [A STANDARD, B NONE] left, the
				// dim is inserted at A's index, just beneath A.
				if (popupViewList.isEmpty() == false && view.getBackgroundDimType() != SFLPopupView.BackgroundDimType.NONE) {
					for (int i = popupViewList.size() - 1; i >= 0; i--) {
						SFLPopupView v = popupViewList.get(i);
						if (v.getBackgroundDimType() == SFLPopupView.BackgroundDimType.STANDARD) {
							// Still in place when a popup below the one holding it was removed.
							if (dimView.getParent() == null) {
								popupContentView.addView(dimView, popupContentView.indexOfChild(v));
							}
							break;
						} else if (v.getBackgroundDimType() == SFLPopupView.BackgroundDimType.CUSTOM) {
							v.enableCustomBackgroundDim(true);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Only reorders the list. The view's order among the content view's children is changed by
	 * SFLPopupView.bringToFront itself.
	 */
	public void bringToFront(SFLPopupView view)
	{
		if (popupViewList.contains(view)) {
			popupViewList.remove(view);
			popupViewList.add(view);
		}
	}

	public void onAttachedToWindow()
	{
		isActivityAttachedToWindow = true;
		showPopupWindow();
	}

	public void onDetachedFromWindow()
	{
		isActivityAttachedToWindow = false;
		hidePopupWindow();
	}

	public void layoutViews()
	{
		// Does nothing before the first popup creates the window, or while the activity is
		// detached.
		if ((popupWindow != null) && isActivityAttachedToWindow) {
			updatePopupWindow();
			// Call layout on all popup views:
			List<SFLPopupView> iterableList = new ArrayList<SFLPopupView>(popupViewList); // temporary copy to help prevent "concurrent modification" crash
			for (SFLPopupView popupView : iterableList) {
				layoutView(popupView);
			}
		}
	}

	/**
	 * Offers the back press to popups from the top down and stops at the first that consumes it.
	 * Returns false when no popups are listed.
	 */
	public boolean onBackPressed()
	{
		boolean handled = false;

		for (int i = popupViewList.size() - 1; i >= 0; i--) {
			SFLPopupView view = popupViewList.get(i);
			if (view.onBackPressed()) {
				handled = true;
				break;
			}
		}

		return handled;
	}

	/**
	 * Forwards a touch event to the popup content view, offset by the popup window position.
	 */

	public boolean dispatchTouchEvent(MotionEvent event)
	{
		boolean ate;

		// Nothing is forwarded while no popups are listed, so the activity keeps the event.
		if (popupContentView != null && popupViewList.size() > 0) {
			// Update offset:
			MotionEvent eventCopy = MotionEvent.obtain(event);
			eventCopy.offsetLocation(0, -popupWindowCurrY);
			// Forward the event to the popup window!
			ate = popupContentView.dispatchTouchEvent(eventCopy);
		} else {
			ate = false;
		}

		return ate;
	}

	/*
	 * "Private" Methods
	 */

	private SFLPopupViewManager()
	{

	}

	private void createPopupWindowIfNeeded()
	{
		if (popupWindow == null) {
			Log.i(TAG, "Creating popup window");
			popupContentView = new AbsoluteLayout(SFLApp.getContext());
			// The window is not focusable and has no window animation. Because it is made
			// untouchable, touches reach it only through dispatchTouchEvent.
			popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
			popupWindow.setAnimationStyle(0);
			popupWindow.setClippingEnabled(Shared.shouldPopupWindowClippingBeEnabled());
			popupWindow.setTouchable(false); 

			dimView = new View(SFLApp.getContext());
			dimView.setBackgroundColor(DEFAULT_DIM_COLOR);
			dimView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
		}
	}

	private void showPopupWindow()
	{
		// The window needs both the attached flag and a main activity. While detached, the call is
		// skipped and onAttachedToWindow shows the window later.
		if (isActivityAttachedToWindow) {
			try {
				if (popupWindow != null && SFLApp.getMainActivity() != null) {
					popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
					updatePopupWindow();
				}
			} catch (Throwable t) {
				Log.e(TAG, "Exception", t);
			}
		}
	}

	private void hidePopupWindow()
	{
		try {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		} catch (Throwable t) {
			Log.e(TAG, "Exception", t);
		}
	}

	private void updatePopupWindow()
	{
		// Only the top of the returned rectangle is kept, for offsetting touches.
		Rect rect = Shared.updatePopupWindow(popupWindow);

		popupWindowCurrY = rect.top;
	}

	private void layoutView(SFLPopupView view)
	{
		view.forceLayoutViews(SFLApp.getWidth(), SFLApp.getHeight());
	}

}
