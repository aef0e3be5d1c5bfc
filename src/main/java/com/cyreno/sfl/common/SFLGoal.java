package com.cyreno.sfl.common;

/**
 * A daily goal. Each kind is a small subclass that decides whether an SFL.GameWon event
 * (properties Moves, Time in seconds, GameID) counts as a step; the goal is done at getTotalSteps().
 */
public abstract class SFLGoal {
	public enum Difficulty { EASY, MEDIUM, HARD }

	/**
	 * What the goal requires; only the fields its kind uses are set, the rest stay null.
	 */
	public static class GoalDetailInfo {
		public Integer requiredRank;
		public Integer requiredCards;
		public Integer requiredMoves;
		public Integer requiredTime;
		public Integer requiredGamesWon;
		public Integer requiredGameId;
		public Integer requiredValue;
	}

	private final int id;
	private final Difficulty difficulty;
	protected final GoalDetailInfo detailInfo = new GoalDetailInfo();
	private int currSteps;

	protected SFLGoal(int id, Difficulty difficulty) {
		this.id = id;
		this.difficulty = difficulty;
	}

	/** True when the won game counts as a step of this goal. */
	protected abstract boolean doesGameWonCount(Event event);

	/** Adds a step when the won game counts; returns true when it did. */
	boolean countGameWon(Event event) {
		if (!doesGameWonCount(event)) {
			return false;
		}
		currSteps++;
		return true;
	}

	void setCurrSteps(int steps) {
		currSteps = steps;
	}

	public int getId() {
		return id;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	public GoalDetailInfo getDetailInfo() {
		return detailInfo;
	}

	public int getCurrSteps() {
		return currSteps;
	}

	public int getTotalSteps() {
		return 1;
	}

	public boolean doesGoalRequireWin() {
		return true;
	}

	/** True when the goal has its own action (the goals screen's go-now button). */
	public boolean hasSpecificAction() {
		return false;
	}

	public boolean shouldShowActionNow() {
		return false;
	}

	/** Win a number of games, any way. */
	public static class WinGamesGoal extends SFLGoal {
		public WinGamesGoal(int id, Difficulty difficulty, int games) {
			super(id, difficulty);
			detailInfo.requiredGamesWon = games;
		}

		@Override
		protected boolean doesGameWonCount(Event event) {
			return true;
		}

		@Override
		public int getTotalSteps() {
			return detailInfo.requiredGamesWon;
		}

		@Override
		public String toString() {
			return SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_GAMES.getString(detailInfo.requiredGamesWon);
		}
	}

	/** Win a game in at most the given number of moves. */
	public static class WinInMovesGoal extends SFLGoal {
		public WinInMovesGoal(int id, Difficulty difficulty, int moves) {
			super(id, difficulty);
			detailInfo.requiredMoves = moves;
		}

		@Override
		protected boolean doesGameWonCount(Event event) {
			Integer moves = event.getIntProperty("Moves");
			return moves != null && moves <= detailInfo.requiredMoves;
		}

		@Override
		public String toString() {
			return SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_IN_MOVES.getString(detailInfo.requiredMoves);
		}
	}

	/** Win a game in under the given number of seconds. */
	public static class WinInTimeGoal extends SFLGoal {
		public WinInTimeGoal(int id, Difficulty difficulty, int seconds) {
			super(id, difficulty);
			detailInfo.requiredTime = seconds;
		}

		@Override
		protected boolean doesGameWonCount(Event event) {
			Integer time = event.getIntProperty("Time");
			return time != null && time < detailInfo.requiredTime;
		}

		@Override
		public String toString() {
			return SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_IN_TIME.getString(detailInfo.requiredTime);
		}
	}

	/** Win one numbered deal; the go-now button deals it while the goal is incomplete. */
	public static class WinDealGoal extends SFLGoal {
		public WinDealGoal(int id, Difficulty difficulty, int gameId) {
			super(id, difficulty);
			detailInfo.requiredGameId = gameId;
		}

		@Override
		protected boolean doesGameWonCount(Event event) {
			Integer gameId = event.getIntProperty("GameID");
			return gameId != null && gameId.equals(detailInfo.requiredGameId);
		}

		@Override
		public boolean hasSpecificAction() {
			return true;
		}

		@Override
		public boolean shouldShowActionNow() {
			return getCurrSteps() < getTotalSteps();
		}

		@Override
		public String toString() {
			return SFLApp.Resource.STRING_PROGRESSION_GOAL_WIN_DEAL.getString(detailInfo.requiredGameId);
		}
	}
}
