/*
 * Collects every reply type of the protocol wrapper's requests as one empty method each. The class
 * is abstract but declares no abstract methods, so a caller can pass an anonymous subclass that
 * overrides only the replies it cares about. Every other reply is then silently ignored.
 */
package com.valvobex.api;

import java.util.Date;
import java.util.List;

/**
 * The answers of ValvobexProtocolWrapper's requests. Every callback is an empty default, so
 * subclasses override only what they need.
 */
public abstract class ValvobexEventListener {

	public void onDone() {}
	public void onError(String errorMessage) {}
	public void onNetworkWarning() {}
	public void onUserCreated(String userId) {}
	public void onDeviceCreated(String deviceId) {}
	public void gotApplicationData(ValvobexApplicationData applicationData) {}
	public void gotFeedMessages(List<ValvobexFeedMessage> feedMessages, List<ValvobexLikeObject> likeObjects) {}
	public void gotOneFeed(ValvobexFeedMessage feedMessage) {}
	public void gotChatroomData(int topicId, int nComments) {}
	public void gotLikes(ValvobexLikeObject likeObject) {}
	public void gotUsers(List<ValvobexUser> users) {}
	public void gotSocialNetworkUsers(List<ValvobexSocialNetworkUser> users) {}
	public void gotScores(List<ValvobexScore> topScores, List<ValvobexScore> userAreaScores) {}
	public void gotAppAds(List<ValvobexAppAd> appAds) {}
	public void gotUser(ValvobexUser user, Date serverTime) {}
	public void gotId(int id) {}
	public void gotUrl(String url) {}
	public void gotChats(List<ValvobexChat> chats) {}
	public void gotChat(ValvobexChat chat) {}
	public void gotQuizzes(List<ValvobexQuiz> quizzes, Integer unlockAllQuizzesCoins) {}
	public void gotQuiz(ValvobexQuiz quiz) {}
	public void gotTopics(int changeNumber, List<ValvobexTopic> topics) {}
	public void gotTopic(ValvobexTopic topic) {}
	/**
	 * Each list arrives with its own change number. numFollowers, coins and score are boxed, so
	 * unlike the int parameters they can carry null.
	 */
	public void gotUpdate(List<ValvobexMessage> messages, int messagesChangeNumber, List<ValvobexFeedMessage> feedMessages, int feedChangeNumber,
			List<ValvobexLikeObject> likes, int likesChangeNumber, List<ValvobexTopic> topics, int topicsChangeNumber, ValvobexTopic topic,
			int topicChangeNumber, Integer numFollowers, Integer coins, Float score) {}
}
