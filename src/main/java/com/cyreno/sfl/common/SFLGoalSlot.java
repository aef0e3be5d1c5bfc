package com.cyreno.sfl.common;

/**
 * One of the daily goal slots (index 0 easy, 1 medium, 2 hard) and the state of its current goal.
 */
public class SFLGoalSlot {
	public enum State { GOAL_INCOMPLETE, GOAL_COMPLETE }

	private final int index;
	private SFLGoal currentGoal;
	private State currentGoalState = State.GOAL_INCOMPLETE;
	private boolean completedAnyGoal;

	SFLGoalSlot(int index) {
		this.index = index;
	}

	/** Puts a new goal in the slot, incomplete, and clears the completed-any flag (a new day). */
	void reset(SFLGoal goal) {
		currentGoal = goal;
		currentGoalState = State.GOAL_INCOMPLETE;
		completedAnyGoal = false;
	}

	void setCurrentGoalState(State state) {
		currentGoalState = state;
		if (state == State.GOAL_COMPLETE) {
			completedAnyGoal = true;
		}
	}

	void setCompletedAnyGoal(boolean completed) {
		completedAnyGoal = completed;
	}

	public int getIndex() {
		return index;
	}

	public SFLGoal getCurrentGoal() {
		return currentGoal;
	}

	public State getCurrentGoalState() {
		return currentGoalState;
	}

	/** True once this slot has completed a goal since the last reset. */
	public boolean isCompletedAnyGoal() {
		return completedAnyGoal;
	}
}
