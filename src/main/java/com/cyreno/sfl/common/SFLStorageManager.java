/*
 * Wraps one private SharedPreferences file behind a lazily created single instance. Each put opens
 * and applies its own edit and returns the manager, so callers chain commit() after one or more
 * puts. commit() commits a fresh, empty edit and returns its success flag. Each get returns the
 * default when the key is absent.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's saved values, in the SharedPreferences file "SFLStorage". Each put is applied at
 * once (a get right after sees it); commit() writes to disk synchronously.
 */
public class SFLStorageManager
{
	private static final String PREFS_NAME = "SFLStorage";

	private static SFLStorageManager self = null;

	private final SharedPreferences prefs;

	public static SFLStorageManager instance()
	{
		if (self == null) {
			self = new SFLStorageManager();
		}
		return self;
	}

	private SFLStorageManager()
	{
		// The file is opened on the first instance() call, through SFLApp's context.
		prefs = SFLApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public SFLStorageManager putInt(String key, int value)
	{
		prefs.edit().putInt(key, value).apply();
		return this;
	}

	public SFLStorageManager putBoolean(String key, boolean value)
	{
		prefs.edit().putBoolean(key, value).apply();
		return this;
	}

	public SFLStorageManager putLong(String key, long value)
	{
		prefs.edit().putLong(key, value).apply();
		return this;
	}

	public SFLStorageManager putString(String key, String value)
	{
		prefs.edit().putString(key, value).apply();
		return this;
	}

	public boolean commit()
	{
		return prefs.edit().commit();
	}

	public int getInt(String key, int defaultValue)
	{
		// A key saved with a different type makes this throw ClassCastException, as
		// SharedPreferences does.
		return prefs.getInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}

	public long getLong(String key, long defaultValue)
	{
		return prefs.getLong(key, defaultValue);
	}

	public String getString(String key, String defaultValue)
	{
		return prefs.getString(key, defaultValue);
	}
}
