/*
 * Starts a local HTTP server that stores each form-encoded POST as a map, then points
 * SFLGoalTestHelper at its URL. Games are played by sending resume, deal and win events. The test
 * polls the stored posts for a GAME record, resets and restarts the library, then wins the hard
 * slot's goal. The resulting GOAL record must count games from both runs.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalTestHelperTest extends SFLTestBase
{
	/**
	 * Written by the server's handler thread and read by await; both lock on the list itself.
	 */
	private final List<Map<String, String>> posts = new ArrayList<>();

	/**
	 * Takes alternating keys and values. Each round idles the looper 10 ms, then scans for a post
	 * matching every pair, then sleeps 50 ms. After 200 rounds, roughly ten seconds or more, it
	 * fails and lists the wanted pairs and all posts received.
	 */
	private Map<String, String> await(String... keyValues) throws Exception
	{
		for (int tries = 0; tries < 200; tries++) {
			idle(10);
			synchronized (posts) {
				for (Map<String, String> post : posts) {
					boolean match = true;
					for (int i = 0; i < keyValues.length; i += 2) match &= keyValues[i + 1].equals(post.get(keyValues[i]));
					if (match) return post;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no post " + String.join(",", keyValues) + " in " + posts);
	}

	private void play(String url, int gameId, int moves, int time)
	{
		// Logging is switched on before each play, including the play after the restart.
		SFLGoalTestHelper.instance().turnTestOn(url);
		sendEvent("SFL.AppResumed");
		sendEvent("SFL.GameDealt", "GameID", gameId, "GameType", "Random");
		sendEvent("SFL.GameWon", "GameID", gameId, "Moves", moves, "Time", time);
	}

	// Games and completed goals are posted to the play-log url; the per-slot counts survive pause and restart.
	@Test
	public void postsGamesAndGoalsAndKeepsCountsAcrossRestart() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/log", exchange -> {
			Map<String, String> form = new HashMap<>();
			// Each pair is split only at its first '=', so a value containing '=' stays whole.
			// Both parts are URL-decoded as UTF-8.
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			synchronized (posts) {
				posts.add(form);
			}
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
			startHost();
			play(url, 11, 999, 9999);
			Map<String, String> game = await("TYPE", "GAME", "GameID", "11");
			assertEquals("Yes", game.get("Completed"));
			assertEquals("999", game.get("Moves"));
			assertEquals("9999", game.get("PlayTime"));
			sendEvent("SFL.AppPaused");

			resetLibrary();
			startHost();
			// The hard goal is read from slot 2. If it requires a particular deal, that id is won;
			// otherwise game 12 is. Either way the counts of 2 include the game played before the
			// restart.
			SFLGoal hard = SFLGoalManager.instance().getGoalSlotWithIndex(2).getCurrentGoal();
			Integer deal = hard.getDetailInfo().requiredGameId;
			play(url, deal == null ? 12 : deal, 1, 1);
			Map<String, String> goal = await("TYPE", "GOAL", "GoalID", Integer.toString(hard.getId()));
			assertEquals("2", goal.get("GameWins"));
			assertEquals("2", goal.get("GameStarts"));
			assertEquals("2", goal.get("RandomStarts"));
			assertEquals("1", goal.get("Moves"));
		} finally {
			server.stop(0);
		}
	}
}
