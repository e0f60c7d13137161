package com.valvobex.api;

/**
 * One row of a leaderboard.
 */
public class ValvobexScore {

	public int position;
	/**
	 * A float, the same type as ValvobexUser.score.
	 */
	public float score;
	public ValvobexUser user;
}
