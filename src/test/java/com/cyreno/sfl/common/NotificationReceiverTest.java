/*
 * Checks the daily-goals notification flow. Accepting the notification prompt should schedule an
 * alarm at the goal manager's next expiry. Firing that alarm should post one notification with the
 * app title, goals text and icon. Prompting again should show nothing new. The receiver alone,
 * given an intent without a title, should post nothing.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.sfl.example.SFLExampleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationReceiverTest extends SFLTestBase
{
	/**
	 * Reads the posted notifications through Robolectric's shadow of the system
	 * NotificationManager.
	 */
	private static ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Looks at direct children only and fails with the wanted text when none matches.
	 */
	private static View find(ViewGroup group, String text)
	{
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		}
		throw new AssertionError(text);
	}

	@Test
	public void acceptedPromptAlarmPostsNewGoalsNotification()
	{
		startHost();
		SFLProgressionManager.instance().promptForNotificationsIfNeeded();
		idle(600);
		ViewGroup popups = (ViewGroup) activity.playMenu.getParent();
		// The prompt is expected to be the last child of the play menu's parent.
		tap(find((ViewGroup) popups.getChildAt(popups.getChildCount() - 1), "Yes"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// The alarm's trigger time must equal the goal manager's next expiry.
		assertEquals(SFLGoalManager.instance().getNextTimerExpireTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// The scheduled alarm is fired directly, and idling runs the receiver.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle(100);
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals("Solitaire", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your new daily goals are ready!", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
		SFLProgressionManager.instance().promptForNotificationsIfNeeded();
		idle(600);
		// After acceptance, a second prompt adds nothing above the play menu, so the menu stays
		// the last child.
		assertEquals(popups.getChildCount() - 1, popups.indexOfChild(activity.playMenu));
	}

	@Test
	public void missingTitlePostsNothing()
	{
		// The intent carries the activity class, text and icon but no title key.
		Intent intent = new Intent().putExtra(SFLNotificationBroadcastReceiver.MAIN_ACTIVITY_CLASS_KEY, SFLExampleActivity.class)
				.putExtra(SFLNotificationBroadcastReceiver.CONTENT_TEXT_STRING_KEY, "X")
				.putExtra(SFLNotificationBroadcastReceiver.SMALL_ICON_ID_KEY, R.drawable.notification_icon);
		new SFLNotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
		assertEquals(0, notifications().size());
	}
}
