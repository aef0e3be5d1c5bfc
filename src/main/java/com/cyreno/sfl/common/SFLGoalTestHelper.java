package com.cyreno.sfl.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * helper class to aid in data collection and analysis of goal system changes
 */
@SuppressWarnings("boxing")
public class SFLGoalTestHelper {
    /**
     * Singleton holding goal-system test counters per goal slot. Counters persist across app
     * restarts through SFLStorageManager.
     */
    private static final String TAG = "SFL.GoalTestHelper";
    private static final String SAVE_PREFIX = "SFLGoalTest_";
    private static final String DATA_VERSION = "1.0.0";
    private static boolean SEND_GAME_EVENTS = true;   // lets us prevent firing to game events for quick tests
    private static boolean SEND_GOAL_EVENTS = true;

    private static SFLGoalTestHelper self = null;

    private boolean testEnabled = false;
    private String playLogUrl = null;

    private SlotData[] slotDataList;
    private int currGameId = -1;
    private long lastGameWonEventID = -1;  // so we can tell when we need to manually record a goal completion


    /**
     * singleton manager
     */
    public static synchronized SFLGoalTestHelper instance() {
        // Created on the first call. The method is synchronized so concurrent first calls share
        // one instance.
        if (self == null) {
            self = new SFLGoalTestHelper();
        }

        return self;
    }

    /**
     * returns true after turnTestOn() has been called
     */
    public boolean isTestOn() {
        return testEnabled;
    }

    /**
     * starts recording data & firing off data events
     * also starts listening for events
     */
    @SuppressWarnings("boxing")
    public void turnTestOn(String url) {
        // Must be set before loadData() below, which returns without restoring anything while the
        // test is off.
        testEnabled = true;
        playLogUrl = url;

        // create handler for events
        EventManager.EventHandler eventHandler = new EventManager.EventHandler() {
            @Override
            public EventManager.EventStatus handleEvent(Event event) {
                SFLGoalTestHelper.this.handleEvent(event);
                return EventManager.EventStatus.DONT_CARE;
            }
        };

        // listen for events from manager
        EventManager.instance().registerEventTopics(eventHandler, "SFL.GameWon",
                "SFL.GameLost", "SFL.GameDealt",
                "SFL.MoveMade");
        EventManager.instance().registerEventTopics(eventHandler, "SFL.AppPaused",
                "SFL.AppResumed");

        // init
        slotDataList = new SlotData[SFLGoalManager.instance().getNumGoalSlots()];
        // One SlotData per goal slot. Indices line up with the goal manager's slot indices, and
        // that count is fixed here.
        for (int i = 0; i < slotDataList.length; i++) {
            slotDataList[i] = new SlotData();
        }

        // Saved values override the fresh ones. Any key missing from storage keeps the fresh
        // default (counters 0, goal id -1).
        loadData(); // restore any old data in case we were killed & restarted
    }

    /**
     * processes any messages broadcast by goal manager
     * @param event  incoming message
     */
    private void handleEvent(Event event) {
        if (!testEnabled) {
            return;
        }

        if (event.isTopic("SFL.GameWon")) {
            // Every slot counts the same games independently, each since its own goal was bound.
            for (SlotData data : slotDataList) { // update counts for all slots
                data.numGamesWon++;
            }

            // onGoalCompleted compares against this id, so a goal completed by this same win
            // doesn't count the win twice.
            lastGameWonEventID = event.getID(); // so we know when we need to manually add goal

            // Only wins get addWinData, so lost-game packets carry no play time, moves, undos or
            // hints.
            Map<String, String> playData = createGamePlayLogData(event, true);
            addWinData(playData, event);

            if (SEND_GAME_EVENTS) Shared.httpPostRequest(playLogUrl, playData);
            Log.i(TAG, "game won: " + playData.toString());

        } else if (event.isTopic("SFL.GameLost")) {
            for (SlotData data : slotDataList) { // update counts for all slots
                data.numGamesLost++;
            }

            Map<String, String> playData = createGamePlayLogData(event, false);

            if (SEND_GAME_EVENTS) Shared.httpPostRequest(playLogUrl, playData);
            Log.i(TAG, "game lost: " + playData.toString());

        } else if (event.isTopic("SFL.GameDealt")) {
            // Cleared first so a deal without a GameID never keeps the previous game's id.
            currGameId = -1;
            if (event.getProperty("GameID") != null) { // games with IDs have this property set
                currGameId = event.getIntProperty("GameID");
            }

            for (SlotData data : slotDataList) { // update counts for all slots & fill in slot ID field
                data.numGamesStarted++;

                // if our game type matches the goal's game-type, increment goal attempts
                SFLGoal currGoal = SFLGoalManager.instance().getGoalWithID(data.currGoalId);
                if (currGoal != null) {
                    Integer goalGameId = Shared.getIntFromObject(currGoal.getDetailInfo().requiredGameId);
                    // The null check must come first, because comparing a null Integer with an int
                    // unboxes it and throws.
                    if ((goalGameId != null) && (goalGameId == currGameId)) {
                        data.currGoalAttempts++;
                    }
                }

                boolean isGameRandom = event.getProperty("GameType").equals("Random");

                if (isGameRandom) {
                    data.numGamesStartedRandom++;
                }
            }

        } else if (event.isTopic("SFL.MoveMade")) {
            // moves are not tracked

        } else if (event.isTopic("SFL.AppPaused")) {
            saveData();  // save to file so we're datafeeds restart after app reboot

        } else if (event.isTopic("SFL.AppResumed")) {
            // Rebinds slots whose goal was completed (id set to -1 in onGoalCompleted) or never
            // bound to the slot's current goal, with all counters zeroed.
            for (int i=0; i < slotDataList.length; i++) { // for slots that haven't been started at app start yet...
                if (slotDataList[i].currGoalId < 0) {
                    slotDataList[i].reset(SFLGoalManager.instance().getGoalSlotWithIndex(i).getCurrentGoal().getId());
                }
            }
        }
    }

    /**
     * helper for adding ints values to map (which requires String values)
     */
    @SuppressWarnings("boxing")
    private void addInt(Map<String, String> map, String key, Integer value) {
        // Null values are left out of the map rather than written as text.
        if (value != null) {
            map.put(key, Integer.toString(value));
        }
    }

    /**
     *
     * @return  map populated with info that goes into all play log data packets
     */
    @SuppressWarnings("boxing")
    private Map<String, String> createBasicPlayLogData() {
        Map<String, String> requestData = new HashMap<String, String>();

        requestData.put("GAME", SFLApp.Resource.STRING_APP_NAME.getString());
        requestData.put("OS", "Android_v" + DATA_VERSION);
        requestData.put("PlayerID", SFLApp.getAdvertisingId());

        return requestData;
    }

    /**
     * creates new play log data packet for a finished game
     *
     * @param winEvent the event that ended this game
     * @param wasVictory true if the user won this game
     */
    @SuppressWarnings("boxing")
    private Map<String, String> createGamePlayLogData(Event winEvent, boolean wasVictory) {
        Map<String, String> requestData = createBasicPlayLogData();

        requestData.put("TYPE", "GAME");
        requestData.put("Completed", wasVictory ? "Yes" : "No");

        // for collection testing only -- add progression tokens collected
        int tokensDealt = 0;
        int tokensCollectedWhenGameEnded = 0;
        // Every token of the current game counts as dealt, and collected ones are a subset. For
        // example, 5 tokens with 2 collected gives TokensDealt "5" and TokensCollected "2".
        for (SFLProgressionToken pt : SFLProgressionManager.instance().getCurrGameTokens()) {
            tokensDealt++;
            if (pt.isCollected()) {
                tokensCollectedWhenGameEnded++;
            }
        }
        addInt(requestData, "TokensDealt", tokensDealt);
        addInt(requestData, "TokensCollected", tokensCollectedWhenGameEnded);

        addGameId(requestData, winEvent);

        return requestData;
    }

    /**
     * creates new play log data packet for completed goal
     *
     * @param winEvent the game event that triggered completion of the goal
     * @param goal completed goal
     */
    @SuppressWarnings("boxing")
    private Map<String, String> createGoalLogData(Event winEvent, SFLGoal goal, SlotData slotData) {
        SFLGoal.GoalDetailInfo detailInfo = goal.getDetailInfo();
        Map<String, String> requestData = createBasicPlayLogData();

        requestData.put("TYPE", "GOAL");

        requestData.put("GoalID", Integer.toString(goal.getId()));
        requestData.put("Completed", "Yes");

        addGoalDifficulty(requestData, goal);
        addInt(requestData, "RequiredRank", detailInfo.requiredRank);
        addInt(requestData, "RequiredCards", detailInfo.requiredCards);
        addInt(requestData, "RequiredMoves", detailInfo.requiredMoves);
        addInt(requestData, "RequiredTime", detailInfo.requiredTime);
        addInt(requestData, "RequiredGamesWonCount", detailInfo.requiredGamesWon);
        // Attempts only grow on deals whose GameID matches the goal's required id, so the count is
        // reported only for such goals.
        if (detailInfo.requiredGameId != null) {
            addInt(requestData, "GoalAttempts", slotData.currGoalAttempts);
        }
        addInt(requestData, "RequiredValue", detailInfo.requiredValue);

        addInt(requestData, "GameStarts", slotData.numGamesStarted);
        addInt(requestData, "GameLoses", slotData.numGamesLost);
        addInt(requestData, "GameWins", slotData.numGamesWon);
        addInt(requestData, "RandomStarts", slotData.numGamesStartedRandom);

        requestData.put("Description", goal.getClass().getSimpleName());

        addGameId(requestData, winEvent);

        addWinData(requestData, winEvent);

        String completedBonusString = "";
        // Indexed by slot index, so slot indices must stay within 0..2.
        char slotLetters[] = {'E', 'M', 'H'};
        for (SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots()) {
            // For example, completed slots 0 and 2 give "EH". GoalsBonus is omitted when no slot
            // has completed a goal.
            if (slot.isCompletedAnyGoal()) {
                completedBonusString += slotLetters[slot.getIndex()];
            }
        }
        if (completedBonusString.length() > 0) {
            requestData.put("GoalsBonus", completedBonusString);
        }

        return requestData;
    }

    private void addGoalDifficulty(Map<String, String> requestData, SFLGoal goal) {
        String goalDifficulty = "";
        // A difficulty outside these three cases is still written, as an empty string.
        switch (goal.getDifficulty()) {
            case EASY:
                goalDifficulty = "Easy";
                break;
            case MEDIUM:
                goalDifficulty = "Medium";
                break;
            case HARD:
                goalDifficulty = "Hard";
                break;
        }
        requestData.put("GoalDifficulty", goalDifficulty);
    }

    private void addGameId(Map<String, String> requestData, Event winEvent) {
        // The event's own GameID wins. Otherwise the id from the last deal is used, which is -1 if
        // that deal had none.
        int id = currGameId;
        if (winEvent.getProperty("GameID") != null) {
            id = winEvent.getIntProperty("GameID");
        }
        addInt(requestData, "GameID", id);
    }

    private void addWinData(Map<String, String> requestData, Event winEvent) {
        addInt(requestData, "PlayTime", winEvent.getIntProperty("Time"));
        addInt(requestData, "Moves", winEvent.getIntProperty("Moves"));
        addInt(requestData, "Undos", winEvent.getIntProperty("UndosUsed"));
        addInt(requestData, "Hints", winEvent.getIntProperty("HintsUsed"));
    }

    /**
     * needs to be called when a goal is first started -- helps us associate newly started goal with existing data
     * @param goal new goal
     */
    public void onGoalStarted(SFLGoal goal) {
        if (!testEnabled) {
            return;
        }

        // The goal must already sit in a slot. That slot's index selects the matching SlotData.
        SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithGoal(goal); // find slot goal has moved into
        slotDataList[slot.getIndex()].reset(goal.getId()); // reset thjat slots data points back to 0
    }

    /**
     * call after goal is modified by some game event to help track goal histories
     * @param completedGoal goal that was just completed
     * @param eventThatTriggeredCompletion event that earned us the completion
     */
    public void onGoalCompleted(SFLGoal completedGoal, Event eventThatTriggeredCompletion) {
        if (!testEnabled) {
            return;
        }

        if (eventThatTriggeredCompletion == null) {
            return;   // ignore achievements -- they don't do anything to our tracking algos
        }

        SlotData data = getSlotDataForGoal(completedGoal);
        if (data == null) {
            return;  // don't report if somehow we're not competed goal we think we are
        }

        // When the trigger is the GameWon already counted in handleEvent, the win isn't counted
        // again.
        if (lastGameWonEventID != eventThatTriggeredCompletion.getID()) {
            data.numGamesWon++;  // this player has won w/o losing a life (won an extra game after winning current?)
        }

        // Built before currGoalId is cleared below, while the slot's counters still belong to this
        // goal.
        Map<String, String> playData = createGoalLogData(eventThatTriggeredCompletion, completedGoal, data);

        if (SEND_GOAL_EVENTS) Shared.httpPostRequest(playLogUrl, playData);
        Log.i(TAG, "goal completed: " + playData.toString());

        data.currGoalId = -1; // set to -1 so we know to restart it when game is dealt again
    }

    private SlotData getSlotDataForGoal(SFLGoal goal) {
        for (SlotData data : slotDataList) {
            // Returns the first slot bound to this goal's id.
            if (data.currGoalId == goal.getId()) {
                return data;
            }
        }

        return null;
    }

    /**
     * Counters for one slot since its current goal was bound. A currGoalId of -1 means no goal is
     * bound.
     */
    private class SlotData {
        private int numGamesStarted;
        private int numGamesStartedRandom;
        private int numGamesLost;
        private int numGamesWon;
        private int currGoalId;
        private int currGoalAttempts;

        public SlotData() {
            reset(-1);
        }

        public void reset(int goalId) {
            currGoalId = goalId;
            numGamesStarted = 0;
            numGamesStartedRandom = 0;
            numGamesLost = 0;
            numGamesWon = 0;
            currGoalAttempts = 0;
        }
    }

    /**
     * saves any changes entered so far
     */
    private void saveData() {
        if (!testEnabled) {
            return;
        }

        for (int i = 0; i < slotDataList.length; i++) {
            // Keys are prefix + slot index + field name, for example "SFLGoalTest_0numGamesWon".
            // The loadData keys must stay identical.
            SFLStorageManager.instance().putInt(SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted).
                    putInt(SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom).
                    putInt(SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost).
                    putInt(SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon).
                    putInt(SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId).
                    putInt(SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts);
        }
        // commit() runs once, after all slot values and currGameId have been put.
        SFLStorageManager.instance().putInt(SAVE_PREFIX + "currGameId", currGameId).commit();
    }

    /**
     * restores any earlier changes
     */
    private void loadData() {
        if (!testEnabled) {
            return;
        }

        for (int i = 0; i < slotDataList.length; i++) {
            slotDataList[i].numGamesStarted = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted);
            slotDataList[i].numGamesStartedRandom = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom);
            slotDataList[i].numGamesLost = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost);
            slotDataList[i].numGamesWon = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon);
            slotDataList[i].currGoalId = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId);
            slotDataList[i].currGoalAttempts = SFLStorageManager.instance().
                    getInt(SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts);
        }

        currGameId = SFLStorageManager.instance().getInt(SAVE_PREFIX + "currGameId", currGameId);
    }
}
