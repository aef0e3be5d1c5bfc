package com.cyreno.sfl.common;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyreno.sfl.example.SFLExampleActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Runs each test on a fresh library: Robolectric keeps static state across tests, so the singletons
 * are dropped first. startHost() starts the example activity as the library's host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class SFLTestBase
{
	protected SFLExampleActivity activity;

	@Before
	public void resetLibrary() throws Exception
	{
		for (Class<?> singleton : new Class<?>[] {SFLPopupViewManager.class, SFLProgressionManager.class, SFLGoalManager.class,
				EventManager.class, SFLStorageManager.class, SFLGoalTestHelper.class}) {
			Field self = singleton.getDeclaredField("self");
			self.setAccessible(true);
			self.set(null, null);
		}
	}

	protected SFLExampleActivity startHost()
	{
		activity = Robolectric.buildActivity(SFLExampleActivity.class).setup().get();
		idle(100);
		return activity;
	}

	/** Runs the main looper (posts, animations) for that many milliseconds. */
	protected static void idle(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Sends an event with key, value pairs as its properties, as a game reports play. */
	protected static Event sendEvent(String topic, Object... keyValues)
	{
		Event event = new Event(topic);
		for (int i = 0; i < keyValues.length; i += 2) {
			event.setProperty((String) keyValues[i], keyValues[i + 1]);
		}
		EventManager.instance().sendEvent(event);
		return event;
	}

	/** A tap in the middle of a popup's child, through the host activity as a player's finger. */
	protected void tap(View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int[] contentAt = new int[2];
		activity.mainLayout.getLocationOnScreen(contentAt);
		float x = at[0] + view.getWidth() / 2f;
		float y = contentAt[1] + at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(50);
	}
}
