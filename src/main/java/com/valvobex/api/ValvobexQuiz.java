package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz with its questions and reserve questions.
 */
public class ValvobexQuiz {

	/**
	 * One question of a quiz.
	 */
	public static class ValvobexQuestion {

		/**
		 * One possible answer of a question.
		 */
		public static class ValvobexAnswer {
			public int id;
			public String answer;
			public int hits;
			public boolean correct;
		}

		public int id;
		public String question;
		public int level;
		public int score;
		public int timeBonus;
		public int timeLimit;
		/**
		 * Starts empty and is never null, unlike the quiz's question lists, which stay null until
		 * set.
		 */
		public List<ValvobexAnswer> answers = new ArrayList<ValvobexAnswer>();
	}

	public int id;
	public String name;
	public String description;
	public int level;
	public boolean isLocked;
	public int coins;
	public List<ValvobexQuestion> questions;
	public List<ValvobexQuestion> reserves;
}
