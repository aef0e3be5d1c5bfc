/*
 * Keeps the player's experience total and derives level, title and stats-bar text from it. It
 * saves experience, chosen title, new-title count and a prompted flag through SFLStorageManager,
 * under keys that share one prefix. The single instance registers its event handler when first
 * created, so won games add experience only after instance() has been called once. Levels follow a
 * triangular XP curve capped at MAX_LEVEL, and titles advance every LEVELS_PER_TITLE levels up to
 * the last entry of the titles array. addExperience grows the new-titles count that the badge and
 * title rows read until clearNewTitlesCount resets it.
 */
package com.cyreno.sfl.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Experience, levels and titles, kept across restarts in SFLStorageManager. Listens for SFL.GameWon
 * (adds the game-won experience) and SFL.GameDealt (forgets the previous game's tokens).
 */
public class SFLProgressionManager
{
	@SuppressWarnings("unused")
	private static final String TAG = "SFL.ProgressionManager";
	private static final String SAVE_PREFIX = "SFLProgression_";
	private static final String EXPERIENCE_KEY = SAVE_PREFIX + "Experience";
	private static final String USER_TITLE_INDEX_KEY = SAVE_PREFIX + "UserTitleIndex";
	private static final String NEW_TITLES_COUNT_KEY = SAVE_PREFIX + "NewTitlesCount";
	private static final String NOTIFICATION_PROMPTED_KEY = SAVE_PREFIX + "NotificationPrompted";

	private static final int GAME_WON_EXPERIENCE = 150;
	private static final int GOAL_EASY_EXPERIENCE = 100;
	private static final int GOAL_MEDIUM_EXPERIENCE = 200;
	private static final int GOAL_HARD_EXPERIENCE = 300;
	private static final int BONUS_EXPERIENCE = 300;

	// Reaching level L takes LEVEL_EXPERIENCE_STEP * (L-1) * L / 2 XP: 0, 250, 750, 1500, 2500, ...
	private static final int LEVEL_EXPERIENCE_STEP = 250;
	/**
	 * At the cap, level 50 needs 250 * 49 * 50 / 2 = 306250 XP, and any larger total stays level
	 * 50.
	 */
	private static final int MAX_LEVEL = 50;
	/**
	 * Levels 1 to 5 map to title index 0, levels 6 to 10 to index 1, and so on.
	 */
	private static final int LEVELS_PER_TITLE = 5;

	private static SFLProgressionManager self = null;

	/**
	 * Held in memory only and never saved; a deal clears it, and getCurrGameTokens hands out this
	 * same list.
	 */
	private final List<SFLProgressionToken> currGameTokens = new ArrayList<SFLProgressionToken>();

	/**
	 * singleton manager
	 */
	public static synchronized SFLProgressionManager instance()
	{
		// Synchronized so two threads cannot build two managers, each of which would register its
		// own handler and count every won game twice.
		if (self == null)
		{
			self = new SFLProgressionManager();
		}
		return self;
	}

	private SFLProgressionManager()
	{
		EventManager.instance().registerEventTopics(new EventManager.EventHandler()
		{
			@Override
			public EventManager.EventStatus handleEvent(Event event)
			{
				if (event.isTopic("SFL.GameWon"))
				{
					// Goes through addExperience like any other award, so crossing a title band
					// here also counts a new title.
					addExperience(getGameWonExperience());
				}
				else if (event.isTopic("SFL.GameDealt"))
				{
					currGameTokens.clear();
				}
				return EventManager.EventStatus.DONT_CARE;
			}
		}, "SFL.GameWon", "SFL.GameDealt");
	}

	// ---- experience values

	public int getGameWonExperience()
	{
		return GAME_WON_EXPERIENCE;
	}

	public int getGoalCompleteExperience(SFLGoal.Difficulty difficulty)
	{
		// Any difficulty other than HARD or MEDIUM, EASY included, earns the easy amount; a null
		// difficulty makes the switch throw NullPointerException.
		switch (difficulty)
		{
			case HARD:
				return GOAL_HARD_EXPERIENCE;
			case MEDIUM:
				return GOAL_MEDIUM_EXPERIENCE;
			default:
				return GOAL_EASY_EXPERIENCE;
		}
	}

	public int getBonusExperience()
	{
		return BONUS_EXPERIENCE;
	}

	// ---- experience and levels

	public long getCurrentExperience()
	{
		return SFLStorageManager.instance().getLong(EXPERIENCE_KEY, 0);
	}

	public int getCurrentLevel()
	{
		return getLevelFromExperience(getCurrentExperience());
	}

	/**
	 * Adds and saves the experience. Each title band entered counts as one more new title.
	 */
	public void addExperience(long xp)
	{
		// The old title is read before the new total is stored, because getCurrentLevel reads the
		// stored XP. Example: 3700 XP is level 5, title 0; adding 150 gives 3850, which is level 6
		// (needs 3750) and title 1, so the count grows by one.
		int oldTitleIndex = getTitleIndexForLevel(getCurrentLevel());
		long newXp = getCurrentExperience() + xp;
		int newTitleIndex = getTitleIndexForLevel(getLevelFromExperience(newXp));

		SFLStorageManager storage = SFLStorageManager.instance();
		storage.putLong(EXPERIENCE_KEY, newXp);
		if (newTitleIndex > oldTitleIndex)
		{
			// A jump across several bands adds one per band; a drop in XP never lowers the count.
			storage.putInt(NEW_TITLES_COUNT_KEY, getNewTitlesCount() + newTitleIndex - oldTitleIndex);
		}
		// Both puts are already applied in memory; this writes them to disk together.
		storage.commit();
	}

	/**
	 * XP needed to reach the level; level 1 needs none.
	 */
	public long getExperienceForLevel(int level)
	{
		// Clamped to 1..50, so level 0 or below needs 0 XP and anything past 50 needs what level
		// 50 needs.
		int l = Math.max(1, Math.min(level, MAX_LEVEL));
		// The long cast comes first so the product cannot overflow int, and (l - 1) * l is always
		// even, so the halving is exact. Level 4: 250 * 3 * 4 / 2 = 1500.
		return (long) LEVEL_EXPERIENCE_STEP * (l - 1) * l / 2;
	}

	/**
	 * Negative XP is level 1.
	 */
	public int getLevelFromExperience(long xp)
	{
		int level = 1;
		// Climbs one level at a time, at most 49 steps. For 1000 XP: level 2 needs 250 and level 3
		// needs 750, both met; level 4 needs 1500, so the result is 3.
		while (level < MAX_LEVEL && xp >= getExperienceForLevel(level + 1))
		{
			level++;
		}
		return level;
	}

	public float getPercentToNextLevel()
	{
		return getPercentToNextLevel(getCurrentExperience());
	}

	/**
	 * Progress from the XP's level to the next, 0..1; 1 at the max level.
	 */
	public float getPercentToNextLevel(long xp)
	{
		int level = getLevelFromExperience(xp);
		if (level >= MAX_LEVEL)
		{
			return 1.0f;
		}
		long start = getExperienceForLevel(level);
		// For 1000 XP, level 3 starts at 750 and level 4 at 1500, giving 250 / 750 = 0.33. The gap
		// is 250 * level, never zero below the cap.
		float percent = (float) (xp - start) / (getExperienceForLevel(level + 1) - start);
		// Only negative XP can fall outside 0..1 here: -100 XP is level 1, and -100 / 250 = -0.4
		// is clamped to 0.
		return Math.max(0.0f, Math.min(1.0f, percent));
	}

	public String getStatsBarLevelText()
	{
		return getStatsBarLevelText(getCurrentLevel());
	}

	public String getStatsBarLevelText(int level)
	{
		return SFLApp.Resource.STRING_PROGRESSION_LEVEL_TEXT.getString(level);
	}

	public String getStatsBarXPText()
	{
		return getStatsBarXPText(getCurrentExperience());
	}

	/**
	 * Total XP over the XP needed for the next level ("300 / 750 XP"); at the max level both
	 * numbers are the total.
	 */
	public String getStatsBarXPText(long xp)
	{
		int level = getLevelFromExperience(xp);
		// For 1000 XP the pair is 1000 and 1500, the XP for level 4.
		long next = (level >= MAX_LEVEL) ? xp : getExperienceForLevel(level + 1);
		return SFLApp.Resource.STRING_PROGRESSION_XP_TEXT.getString(xp, next);
	}

	// ---- titles

	private String[] getTitles()
	{
		// Read from resources on each call; its length sets the highest title index.
		return SFLApp.getContext().getResources().getStringArray(SFLApp.Resource.ARRAY_PROGRESSION_TITLES.getID());
	}

	private int getTitleIndexForLevel(int level)
	{
		// Level 12 gives (12 - 1) / 5 = 2; with only two titles the result is capped at 1.
		return Math.min((level - 1) / LEVELS_PER_TITLE, getTitles().length - 1);
	}

	private int getHighestEarnedTitleIndex()
	{
		return getTitleIndexForLevel(getCurrentLevel());
	}

	public String getTitle(int index)
	{
		// The index is not range-checked; one outside the array throws
		// ArrayIndexOutOfBoundsException.
		return getTitles()[index];
	}

	public String getTitleForLevel(int level)
	{
		return getTitle(getTitleIndexForLevel(level));
	}

	/**
	 * The title the user chose, else the highest one earned.
	 */
	public int getCurrentTitleIndex()
	{
		// -1 stands for no choice; any stored value of 0 or above is used as is, even past the
		// highest earned title.
		int userIndex = SFLStorageManager.instance().getInt(USER_TITLE_INDEX_KEY, -1);
		return (userIndex >= 0) ? userIndex : getHighestEarnedTitleIndex();
	}

	public String getCurrentTitle()
	{
		return getTitle(getCurrentTitleIndex());
	}

	public void setUserTitleIndex(int index)
	{
		SFLStorageManager.instance().putInt(USER_TITLE_INDEX_KEY, index).commit();
	}

	/**
	 * Every earned title in order; the last getNewTitlesCount() of them are new.
	 */
	public List<SFLStatsScreen.TitleRow> getTitleRows()
	{
		int highest = getHighestEarnedTitleIndex();
		// With highest 3 and a count of 2, firstNew is 2 and rows 2 and 3 are flagged new; a count
		// above highest + 1 makes firstNew negative and flags every row.
		int firstNew = highest + 1 - getNewTitlesCount();
		List<SFLStatsScreen.TitleRow> rows = new ArrayList<SFLStatsScreen.TitleRow>();
		for (int i = 0; i <= highest; i++)
		{
			rows.add(new SFLStatsScreen.TitleRow(i, i >= firstNew));
		}
		return rows;
	}

	public int getNewTitlesCount()
	{
		return SFLStorageManager.instance().getInt(NEW_TITLES_COUNT_KEY, 0);
	}

	public boolean shouldShowNewTitlesBadge()
	{
		return getNewTitlesCount() > 0;
	}

	public void clearNewTitlesCount()
	{
		SFLStorageManager.instance().putInt(NEW_TITLES_COUNT_KEY, 0).commit();
	}

	// ---- stats

	public List<SFLStatsScreen.StatRow> getStatRows()
	{
		List<SFLStatsScreen.StatRow> rows = new ArrayList<SFLStatsScreen.StatRow>();
		rows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_STAT_LEVEL.getString(), Integer.toString(getCurrentLevel())));
		rows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_STAT_XP.getString(), Long.toString(getCurrentExperience())));
		rows.add(new SFLStatsScreen.StatRow(SFLApp.Resource.STRING_PROGRESSION_STAT_TITLES.getString(), Integer.toString(getHighestEarnedTitleIndex() + 1)));
		return rows;
	}

	// ---- current game's tokens

	public List<SFLProgressionToken> getCurrGameTokens()
	{
		return currGameTokens;
	}

	public void addCurrGameToken(SFLProgressionToken token)
	{
		currGameTokens.add(token);
	}

	// ---- notifications

	/**
	 * Asks once ever whether to notify the user when new goals are ready.
	 */
	public void promptForNotificationsIfNeeded()
	{
		// The flag is saved before the box shows, so dismissing it or answering No still counts as
		// asked.
		if (SFLStorageManager.instance().getBoolean(NOTIFICATION_PROMPTED_KEY, false))
		{
			return;
		}
		SFLStorageManager.instance().putBoolean(NOTIFICATION_PROMPTED_KEY, true).commit();

		new SFLPopupMessageBox.Builder(SFLApp.getMainActivity())
				.setMessage(SFLApp.Resource.STRING_PROGRESSION_NOTIFICATION_PROMPT.getString())
				.setButton1(SFLApp.Resource.STRING_NO.getString(), null)
				.setButton2(SFLApp.Resource.STRING_YES.getString(), new Runnable()
				{
					@Override
					public void run()
					{
						scheduleNewGoalsNotification();
					}
				})
				.create().show();
	}

	/**
	 * Has SFLNotificationBroadcastReceiver post the new-goals notification when the goal timer runs out.
	 */
	private void scheduleNewGoalsNotification()
	{
		Context context = SFLApp.getContext();
		Intent intent = new Intent(context, SFLNotificationBroadcastReceiver.class);
		// Class implements Serializable, so the main activity's class can travel as an extra.
		intent.putExtra(SFLNotificationBroadcastReceiver.MAIN_ACTIVITY_CLASS_KEY, (Serializable) SFLApp.getMainActivity().getClass());
		intent.putExtra(SFLNotificationBroadcastReceiver.CONTENT_TITLE_STRING_KEY, SFLApp.Resource.STRING_APP_NAME.getString());
		intent.putExtra(SFLNotificationBroadcastReceiver.CONTENT_TEXT_STRING_KEY, SFLApp.Resource.STRING_PROGRESSION_NOTIFICATION_TEXT.getString());
		intent.putExtra(SFLNotificationBroadcastReceiver.SMALL_ICON_ID_KEY, R.drawable.notification_icon);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. With request code 0 and no flags, a later call with an
		// equal intent reuses the existing PendingIntent with its first extras, and set replaces
		// the earlier alarm.
		alarmManager.set(AlarmManager.RTC, SFLGoalManager.instance().getNextTimerExpireTime(), PendingIntent.getBroadcast(context, 0, intent, 0));
	}
}
