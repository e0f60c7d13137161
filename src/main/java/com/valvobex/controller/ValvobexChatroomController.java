package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.Valvobex.ValvobexFeature;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValvobexChatroomController {

	public static ValvobexChatroomController instance = new ValvobexChatroomController();

	private int nNewTopicsNumber;
	
	private Handler handler=new Handler();
	
	List curTopics = new ArrayList();

	boolean gotData;
	
	// current topic id, -1 if none is set
	private int topicId=-1;
	
	Map topicMap = new HashMap();

	private List controllerObservers = new ArrayList();

	public static void notifyNewTopicsObservers() {
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexChatroomControllerObserver o = (ValvobexChatroomControllerObserver) i
					.next();

			o.gotNewTopics();
		}

		ValvobexController.sendBadgeBroadcast(ValvobexFeature.CHAT_ROOMS);
	}

	public static void notifyTopicUpdateObservers(ValvobexTopic topic) {
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexChatroomControllerObserver o = (ValvobexChatroomControllerObserver) i
					.next();

			o.gotTopicUpdate(topic);
		}
	}

	/**
	 * observer method management. observers (e.g., activities) can register to
	 * observe this controller
	 * 
	 * @param o
	 */
	public static void registerObserver(ValvobexChatroomControllerObserver o) {
		instance.controllerObservers.add(o);
	}

	final void retry(int interval,final boolean force) {
		Runnable toExec = new Runnable() {
			public void run() {
				getTopics(force);
			}
		};
		// Runs getTopics again after the delay in milliseconds on this controller's handler,
		// keeping the same force flag, so failures retry without limit.
		handler.postDelayed(toExec,interval);
	}

	/** remove a certain observer from the controller's list of observers */
	public static void unregisterObserver(ValvobexChatroomControllerObserver o) {
		instance.controllerObservers.remove(o);
	}

	
	public void addObjectTopic(ValvobexTopic topic) {
		if (topic.text!=null) {
			topic.localIsLike = ValvobexPreferences.instance.userInfo.getObjectLiked(topic.text);
		}
		topicMap.put(topic.id,topic);		
	}
	
	/**
	 * get topics - if we already got data, don't do anything. otherwise call get topics
	 * @return true if topics were requested, or false if data was already held.
	 */
	public boolean getDataIfNecessary() {
		if (!gotData) {
			getTopics(false);
			return true;
		}
		return false;
	}
	
	/**
	 * whether topics data was received
	 */
	public boolean getGotData() {
		return gotData;
	}

	/**
	 * the number of topics that have new content
	 */
	public int getNewTopicsNumber() {
		return nNewTopicsNumber;
	}
	
	public ValvobexTopic getTopicById(int id) {
		if (curTopics == null) {
			return null;
		}
		// Locks on the list object while reading the map, but none of the writes to topicMap in
		// this class take that lock.
		synchronized (curTopics) {
			return (ValvobexTopic) topicMap.get(id);
		}
	}
	
	/**
	 * get current topic (room) changeNumber
	 * @return the current room changeNumber
	 */
	public int getTopicChangeNumber() {
		// Returns -1 when no topic is selected or the selected id is not in the map.
		if (topicId==-1) {
			return -1;
		}
		ValvobexTopic curTopic = (ValvobexTopic)topicMap.get(topicId);
		if (curTopic==null) {
			return -1;
		}
		return curTopic.changeNumber;
	}
	
	public int getTopicId() {
		return topicId;
	}
	
	/**
	 * get the current topics
	 * 
	 * @return
	 */
	public List getTopics() {
		return curTopics;
	}

	/**
	 * call the wrapper to get fresh topics from the server
	 * 
	 * @param force
	 *            if true - even if previous data is available, send the request.
	 */
	public void getTopics(final boolean force) {
		// Unless forced, a non-empty list is kept and only the new-topic count and observers are
		// refreshed.
		if (!force && curTopics.size() > 0) {
			updateNewTopicsNumber();
			// already have data -- not forcing
			return;
		}
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {

					@Override
					public void gotTopics(int topicsChangeNumber, List topics) {
						// Replaces the list wholesale, but entries already in topicMap are neither
						// cleared nor removed, so ids missing from this response stay reachable
						// through getTopicById.
						gotData = true;
						curTopics = topics;
						ValvobexPreferences.instance.userInfo.topicsChangeNumber = topicsChangeNumber;
						for (Iterator i = topics.iterator(); i.hasNext();) {
							ValvobexTopic topic = (ValvobexTopic) i.next();
							topic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(topic);
							topicMap.put(topic.id, topic);
						}
						updateNewTopicsNumber();

					}

					@Override
					public void onError(String errorMessage) {
						// A server error retries after 3 seconds; a request that could not be sent
						// at all retries after 1 second.
						retry(3000,force);
					}
				});

		if (!wrapper.getTopics()) {
			retry(1000,force);
		}
	}


	public void onNewTopics(final List topics) {
		// Posted to the handler so the merge runs on the handler's thread, together with retries,
		// rather than on the caller's thread.
		handler.post(new Runnable() {
			public void run() {
				for (Iterator i = topics.iterator(); i.hasNext();) {
					ValvobexTopic newTopic = (ValvobexTopic) i.next();
					// A removed topic is dropped from both the list and the map; one that is not
					// already known is ignored.
					if (newTopic.removed) {
						if ((topicMap.containsKey(newTopic.id))) {
							ValvobexTopic curTopic = (ValvobexTopic) topicMap.get(newTopic.id);
							if (curTopics != null) {
								curTopics.remove(curTopic);
							}
							topicMap.remove(newTopic.id);
						}
						continue;
					} else if ((topicMap.containsKey(newTopic.id))) {
						ValvobexTopic curTopic = (ValvobexTopic) topicMap.get(newTopic.id);
						curTopic.title = newTopic.title;
						curTopic.time = newTopic.time;
						curTopic.text = newTopic.text;
						// A topic is marked new only when its comment count grows; a lower or
						// equal count leaves hasNew as it was.
						if (newTopic.nComments>curTopic.nComments) {
							curTopic.hasNew = true;
						}
						curTopic.nComments = newTopic.nComments;
						curTopic.nLikes = newTopic.nLikes;					
						curTopic.photoUrl = newTopic.photoUrl;
						curTopic.user = newTopic.user;
					} else {
						// An unknown topic is appended and marked new, and its like state is read
						// from the stored user info.
						curTopics.add(newTopic);

						newTopic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(newTopic);

						newTopic.hasNew = true;
						topicMap.put(newTopic.id, newTopic);
					}
				}
				if (!ValvobexPreferences.instance.applicationData.fixedTopicsOrder) {
					Collections.sort(curTopics,new Comparator<ValvobexTopic>() {
					  public int compare(ValvobexTopic a, ValvobexTopic b) {
						  // Newest first; topics with equal times keep their order.
						  return b.time.compareTo(a.time);
					  }
					});
				}
				updateNewTopicsNumber();
			}
		});
		
	}
	
	public void onTopicUpdate(ValvobexTopic topic,int topicId) {
		ValvobexChatroomController.notifyTopicUpdateObservers(topic);
	}
	
	public void resetGotData() {
		gotData=false;
	}
	
	public void resetTopicId() {
		topicId = -1;
	}

	public void setTopicId(int id) {
		topicId=id;
	}
	
	/**
	 * Always notifies observers and sends a chat-room badge broadcast, even when the count has not
	 * changed.
	 */
	public void updateNewTopicsNumber() {
		nNewTopicsNumber=0;
		if (curTopics!=null) {
			for (Iterator i = curTopics.iterator(); i.hasNext();) {
				ValvobexTopic topic = (ValvobexTopic)i.next();
				if (topic.hasNew) nNewTopicsNumber++;
			}
		}
		ValvobexChatroomController.notifyNewTopicsObservers();
	}
	
}
