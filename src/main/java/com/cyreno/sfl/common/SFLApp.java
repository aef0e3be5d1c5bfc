package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.UUID;

/**
 * The library's link to the host app. The host's main activity calls start() once from onCreate;
 * every screen then reads its context, activity, size and resources from here.
 */
public class SFLApp
{
	private static final String SOUNDS_ENABLED_KEY = "SFLApp_SoundsEnabled";
	private static final String ADVERTISING_ID_KEY = "SFLApp_AdvertisingId";

	private static Context context;
	private static Activity mainActivity;

	/**
	 * The library's resources, each bound to its R id.
	 */
	public enum Resource
	{
		STRING_APP_NAME(R.string.app_name),
		STRING_BACK(R.string.back),
		STRING_CLOSE(R.string.close),
		STRING_DONE(R.string.done),
		STRING_GOALS(R.string.goals),
		STRING_MENU(R.string.menu),
		STRING_MENU_DAILY_CHALLENGE(R.string.menu_daily_challenge),
		STRING_MENU_REPLAY(R.string.menu_replay),
		STRING_NUMBERED_DEAL(R.string.numbered_deal),
		STRING_NO(R.string.no),
		STRING_OK(R.string.ok),
		STRING_PROGRESS(R.string.progress),
		STRING_PROGRESSION_BONUS(R.string.progression_bonus),
		STRING_PROGRESSION_BONUS_VALUE(R.string.progression_bonus_value),
		STRING_PROGRESSION_COLLECT_TOKEN_TEXT(R.string.progression_collect_token_text),
		STRING_PROGRESSION_DAILY_GOALS(R.string.progression_daily_goals),
		STRING_PROGRESSION_EARNED(R.string.progression_earned),
		STRING_PROGRESSION_GOAL_WIN_DEAL(R.string.progression_goal_win_deal),
		STRING_PROGRESSION_GOAL_WIN_GAMES(R.string.progression_goal_win_games),
		STRING_PROGRESSION_GOAL_WIN_IN_MOVES(R.string.progression_goal_win_in_moves),
		STRING_PROGRESSION_GOAL_WIN_IN_TIME(R.string.progression_goal_win_in_time),
		STRING_PROGRESSION_LEVEL_TEXT(R.string.progression_level_text),
		STRING_PROGRESSION_LEVEL_UP(R.string.progression_level_up),
		STRING_PROGRESSION_NOTIFICATION_PROMPT(R.string.progression_notification_prompt),
		STRING_PROGRESSION_NOTIFICATION_TEXT(R.string.progression_notification_text),
		STRING_PROGRESSION_REWARD(R.string.progression_reward),
		STRING_PROGRESSION_STAT_LEVEL(R.string.progression_stat_level),
		STRING_PROGRESSION_STAT_TITLES(R.string.progression_stat_titles),
		STRING_PROGRESSION_STAT_XP(R.string.progression_stat_xp),
		STRING_PROGRESSION_TIMER_TEXT(R.string.progression_timer_text),
		STRING_PROGRESSION_TITLE_EARNED(R.string.progression_title_earned),
		STRING_PROGRESSION_XP_TALLY_TEXT(R.string.progression_xp_tally_text),
		STRING_PROGRESSION_XP_TEXT(R.string.progression_xp_text),
		STRING_RANDOM_DEAL(R.string.random_deal),
		STRING_RESET(R.string.reset),
		STRING_STATISTICS(R.string.statistics),
		STRING_WINNING_DEAL(R.string.winning_deal),
		STRING_YES(R.string.yes),

		ARRAY_PROGRESSION_TITLES(R.array.progression_titles),

		XML_CROSS_PROMO_TRAY(R.xml.cross_promo_tray),
		XML_GOAL_MENU(R.xml.goal_menu),
		XML_IN_GAME(R.xml.in_game),
		XML_LEVEL_UP_SCREEN(R.xml.level_up_screen),
		XML_MESSAGE_BOX(R.xml.message_box),
		XML_PLAY_MENU(R.xml.play_menu),
		XML_STATS_SCREEN_FULLSCREEN(R.xml.stats_screen_fullscreen),
		XML_STATS_SCREEN_POPUP(R.xml.stats_screen_popup),
		XML_XP_BAR(R.xml.xp_bar),

		LAYOUT_PROGRESSION_TITLE_ROW(R.layout.progression_title_row),
		LAYOUT_STATISTICS_GROUP(R.layout.statistics_group),
		LAYOUT_STATISTICS_ITEM(R.layout.statistics_item);

		private final int id;

		Resource(int id)
		{
			this.id = id;
		}

		public int getID()
		{
			return id;
		}

		public String getString()
		{
			return context.getString(id);
		}

		public String getString(Object... args)
		{
			return context.getString(id, args);
		}
	}

	/**
	 * Called once by the host's main activity: records it, picks the asset size for its screen and
	 * sets up experience and the daily goals, which both follow the game's events from here on.
	 */
	public static void start(Activity activity)
	{
		mainActivity = activity;
		context = activity.getApplicationContext();

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		boolean isTablet = activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		SFLFancyPants.calcAssetSizeForDevice(metrics.widthPixels, metrics.heightPixels, isTablet);

		SFLProgressionManager.instance();
		SFLGoalManager.instance().init();
	}

	public static Context getContext()
	{
		return context;
	}

	public static Activity getMainActivity()
	{
		return mainActivity;
	}

	/**
	 * The width popups are laid out at: the main activity's content once it is laid out, else the
	 * screen's.
	 */
	public static int getWidth()
	{
		View content = getContentView();
		return (content != null && content.getWidth() > 0) ? content.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getHeight()
	{
		View content = getContentView();
		return (content != null && content.getHeight() > 0) ? content.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
	}

	private static View getContentView()
	{
		return (mainActivity == null) ? null : mainActivity.findViewById(android.R.id.content);
	}

	public static boolean isDebugOn()
	{
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isSoundsEnabled()
	{
		return SFLStorageManager.instance().getBoolean(SOUNDS_ENABLED_KEY, true);
	}

	/**
	 * Stand-in for the ad service's advertising id: a random id made on first use and kept in
	 * storage.
	 */
	public static String getAdvertisingId()
	{
		String id = SFLStorageManager.instance().getString(ADVERTISING_ID_KEY, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			SFLStorageManager.instance().putString(ADVERTISING_ID_KEY, id).commit();
		}
		return id;
	}
}
