/*
 * Runs the example activity under Robolectric through a player's session and captures each screen
 * it reaches. Taps are sent through the activity's dispatchTouchEvent, so the popup manager gets
 * them before the views do. After each action the test idles the main looper, so posted work runs
 * before the next lookup. show() prints the shown texts of one popup and saves the content view
 * and that popup together as a PNG.
 */
package com.cyreno.sfl.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLPlayMenu;
import com.cyreno.sfl.common.Shared;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Starts the example host under Robolectric (no device is needed), prints what each screen shows
 * and saves it as a PNG under target/example/: the play menu, then the goals and statistics
 * screens opened by tapping their buttons, as a player would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SFLExampleLauncher
{
	/**
	 * Set once in run(); tap and show read its mainLayout for the touch offset and the capture
	 * size.
	 */
	private SFLExampleActivity activity;

	@Test
	public void run() throws IOException
	{
		activity = Robolectric.buildActivity(SFLExampleActivity.class).setup().get();
		settle();
		show("play-menu", activity.playMenu);

		// find matches text equal to the enum constant's name, so the Goals button must show
		// exactly that text to be found.
		tap(activity.playMenu, SFLPlayMenu.ButtonType.GOALS.toString());
		show("goals", activity.goalsScreen);
		// Goes through the activity's onBackPressed, which asks the popup manager before the
		// activity itself, and then settles before the next tap looks for Statistics.
		activity.onBackPressed();
		settle();

		tap(activity.playMenu, activity.getString(com.cyreno.sfl.common.R.string.statistics));
		show("statistics", activity.statsScreen);
	}

	private void settle()
	{
		// Runs main-looper tasks due within one second of looper time and advances the clock by
		// that much; tasks posted further ahead stay queued.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Touches the middle of the popup's first shown text view with that text, through the activity.
	 */
	private void tap(View popup, String text)
	{
		TextView target = find(popup, text);
		int[] contentAt = new int[2];
		activity.mainLayout.getLocationOnScreen(contentAt);
		float x = Shared.getAbsParamsRect(target).centerX();
		// Only y is shifted by the content's on-screen top, contentAt[1]; contentAt[0] is not
		// added to x.
		float y = Shared.getAbsParamsRect(target).centerY() + contentAt[1];
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The UP event comes 50 ms after DOWN at the same point, so the pair makes a tap.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private TextView find(View view, String text)
	{
		// Depth-first, so the first shown match in child order wins; hidden views are never
		// matched.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void show(String name, View popup) throws IOException
	{
		StringBuilder texts = new StringBuilder();
		collectTexts(popup, texts);
		System.out.println("== " + name + " ==" + texts);

		View content = activity.mainLayout;
		Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		content.draw(canvas);
		// The popup is drawn over the content on the same canvas.
		popup.draw(canvas);
		File file = new File("target/example/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file.getPath());
	}

	private void collectTexts(View view, StringBuilder texts)
	{
		// A hidden view's whole subtree is skipped, and empty texts add nothing.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n   ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
