package com.cyreno.sfl.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Three daily goal slots (easy, medium, hard), filled from a small built-in list at local midnight,
 * advanced by SFL.GameWon events and kept in SFLStorageManager across restarts.
 */
public class SFLGoalManager {
	private static final String TAG = "SFL.GoalManager";
	private static final String SAVE_PREFIX = "SFLGoals_";
	private static final int MAX_DEAL_NUMBER = 1000000;

	private static SFLGoalManager self = null;

	private final List<SFLGoalSlot> slots = new ArrayList<SFLGoalSlot>();
	private int day;
	private long nextResetTime;
	private boolean bonusEarned;
	private boolean registered;

	public static synchronized SFLGoalManager instance() {
		if (self == null) {
			self = new SFLGoalManager();
		}
		return self;
	}

	/**
	 * Loads the saved goals (first call only), starts new ones when there are none or local
	 * midnight has passed, and listens for won games.
	 */
	public void init() {
		if (slots.isEmpty()) {
			load();
		}
		startNewGoalsIfNeeded();

		if (!registered) {
			registered = true;
			EventManager.instance().registerEventTopics(new EventManager.EventHandler() {
				@Override
				public EventManager.EventStatus handleEvent(Event event) {
					onGameWon(event);
					return EventManager.EventStatus.DONT_CARE;
				}
			}, "SFL.GameWon");
		}
	}

	/** The built-in goals for a day; the deal goal's deal number is the day's. */
	private static List<SFLGoal> createGoalList(int dealNumber) {
		List<SFLGoal> goals = new ArrayList<SFLGoal>();
		goals.add(new SFLGoal.WinGamesGoal(1, SFLGoal.Difficulty.EASY, 2));
		goals.add(new SFLGoal.WinInTimeGoal(2, SFLGoal.Difficulty.EASY, 600));
		goals.add(new SFLGoal.WinInMovesGoal(101, SFLGoal.Difficulty.MEDIUM, 150));
		goals.add(new SFLGoal.WinInTimeGoal(102, SFLGoal.Difficulty.MEDIUM, 300));
		goals.add(new SFLGoal.WinGamesGoal(103, SFLGoal.Difficulty.MEDIUM, 3));
		goals.add(new SFLGoal.WinInMovesGoal(201, SFLGoal.Difficulty.HARD, 100));
		goals.add(new SFLGoal.WinInTimeGoal(202, SFLGoal.Difficulty.HARD, 180));
		goals.add(new SFLGoal.WinDealGoal(203, SFLGoal.Difficulty.HARD, dealNumber));
		return goals;
	}

	/** The day's goal for each slot, the same every time for the same day. */
	private static List<SFLGoal> pickGoalsForDay(int day) {
		// Spread the seed: java.util.Random gives nearly the same first values for nearby seeds.
		Random random = new Random(day * 0x9E3779B97F4A7C15L);
		List<SFLGoal> all = createGoalList(1 + random.nextInt(MAX_DEAL_NUMBER));
		List<SFLGoal> picked = new ArrayList<SFLGoal>();
		for (SFLGoal.Difficulty difficulty : SFLGoal.Difficulty.values()) {
			List<SFLGoal> candidates = new ArrayList<SFLGoal>();
			for (SFLGoal goal : all) {
				if (goal.getDifficulty() == difficulty) {
					candidates.add(goal);
				}
			}
			picked.add(candidates.get(random.nextInt(candidates.size())));
		}
		return picked;
	}

	/**
	 * Starts the day's goals when there are none yet or local midnight has passed. Also asked on
	 * reads, so the screens show the new goals once the timer runs out.
	 */
	private void startNewGoalsIfNeeded() {
		if (slots.isEmpty() || System.currentTimeMillis() >= nextResetTime) {
			startNewGoals();
		}
	}

	private void startNewGoals() {
		Calendar calendar = Calendar.getInstance();
		day = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		nextResetTime = calendar.getTimeInMillis();
		bonusEarned = false;

		// Slots are kept and given their new goals in place, so screens holding them stay current.
		List<SFLGoal> goals = pickGoalsForDay(day);
		for (int i = 0; i < goals.size(); i++) {
			if (slots.size() <= i) {
				slots.add(new SFLGoalSlot(i));
			}
			slots.get(i).reset(goals.get(i));
		}
		save();

		for (SFLGoalSlot slot : slots) {
			SFLGoalTestHelper.instance().onGoalStarted(slot.getCurrentGoal());
		}
	}

	private void onGameWon(Event event) {
		startNewGoalsIfNeeded();

		for (SFLGoalSlot slot : slots) {
			SFLGoal goal = slot.getCurrentGoal();
			if (slot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_INCOMPLETE || !goal.countGameWon(event)) {
				continue;
			}
			if (goal.getCurrSteps() >= goal.getTotalSteps()) {
				slot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE);
				SFLProgressionManager.instance().addExperience(SFLProgressionManager.instance().getGoalCompleteExperience(goal.getDifficulty()));
				SFLGoalTestHelper.instance().onGoalCompleted(goal, event);
			}
		}

		if (!bonusEarned) {
			boolean allCompleted = true;
			for (SFLGoalSlot slot : slots) {
				allCompleted &= slot.isCompletedAnyGoal();
			}
			if (allCompleted) {
				bonusEarned = true;
				SFLProgressionManager.instance().addExperience(SFLProgressionManager.instance().getBonusExperience());
			}
		}
		save();
	}

	private void save() {
		SFLStorageManager storage = SFLStorageManager.instance();
		storage.putInt(SAVE_PREFIX + "Day", day).putLong(SAVE_PREFIX + "ResetTime", nextResetTime).putBoolean(SAVE_PREFIX + "BonusEarned", bonusEarned);
		for (SFLGoalSlot slot : slots) {
			String key = SAVE_PREFIX + slot.getIndex();
			storage.putInt(key + "GoalId", slot.getCurrentGoal().getId()).
					putInt(key + "Steps", slot.getCurrentGoal().getCurrSteps()).
					putString(key + "State", slot.getCurrentGoalState().name()).
					putBoolean(key + "CompletedAny", slot.isCompletedAnyGoal());
		}
		storage.commit();
	}

	/** Restores the saved day's goals; leaves the slots empty when nothing usable was saved. */
	private void load() {
		SFLStorageManager storage = SFLStorageManager.instance();
		int savedDay = storage.getInt(SAVE_PREFIX + "Day", 0);
		if (savedDay == 0) {
			return;
		}

		List<SFLGoal> goals = pickGoalsForDay(savedDay);
		for (int i = 0; i < goals.size(); i++) {
			String key = SAVE_PREFIX + i;
			if (storage.getInt(key + "GoalId", -1) != goals.get(i).getId()) {
				slots.clear();
				return;
			}
			SFLGoalSlot slot = new SFLGoalSlot(i);
			slot.reset(goals.get(i));
			goals.get(i).setCurrSteps(storage.getInt(key + "Steps", 0));
			slot.setCurrentGoalState(SFLGoalSlot.State.valueOf(storage.getString(key + "State", SFLGoalSlot.State.GOAL_INCOMPLETE.name())));
			slot.setCompletedAnyGoal(storage.getBoolean(key + "CompletedAny", false));
			slots.add(slot);
		}
		day = savedDay;
		nextResetTime = storage.getLong(SAVE_PREFIX + "ResetTime", 0);
		bonusEarned = storage.getBoolean(SAVE_PREFIX + "BonusEarned", false);
	}

	public int getNumGoalSlots() {
		return slots.size();
	}

	public SFLGoalSlot getGoalSlotWithIndex(int index) {
		startNewGoalsIfNeeded();
		return slots.get(index);
	}

	/** The slot whose current goal is that goal or has its id; null when none. */
	public SFLGoalSlot getGoalSlotWithGoal(SFLGoal goal) {
		for (SFLGoalSlot slot : slots) {
			if (slot.getCurrentGoal() == goal || slot.getCurrentGoal().getId() == goal.getId()) {
				return slot;
			}
		}
		return null;
	}

	public List<SFLGoalSlot> getGoalSlots() {
		return slots;
	}

	/** The slots' current goal with that id; null when none. */
	public SFLGoal getGoalWithID(int id) {
		for (SFLGoalSlot slot : slots) {
			if (slot.getCurrentGoal().getId() == id) {
				return slot.getCurrentGoal();
			}
		}
		return null;
	}

	/** Wall-clock millis of the next local midnight, when new goals start. */
	public long getNextTimerExpireTime() {
		return nextResetTime;
	}

	/** Time left until new goals as "H:MM:SS" (0:00:00 once it has passed). */
	public String getNextTimerExpireInTimeString() {
		startNewGoalsIfNeeded();
		long seconds = Math.max(0, nextResetTime - System.currentTimeMillis()) / 1000;
		return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public boolean hasBonusBeenEarned() {
		return bonusEarned;
	}

	/** True while the day's goals are all untouched: no slot has steps or a completed goal. */
	public boolean shouldShowNewGoalsBadge() {
		startNewGoalsIfNeeded();
		for (SFLGoalSlot slot : slots) {
			if (slot.getCurrentGoal().getCurrSteps() > 0 || slot.isCompletedAnyGoal()) {
				return false;
			}
		}
		return true;
	}
}
