/*
 * Keeps one shared, head-first feed that merges posts and like objects, and counts how many of
 * them are newer than the last-seen change numbers stored in preferences. getFeed asks the
 * protocol wrapper for data only when forced or when nothing is loaded yet. Its callback replaces
 * feedMessages and likes, rebuilds items from both lists without self-likes, and sorts items
 * newest first. onNewMessages merges pushed updates onto the front of all three lists. Both paths
 * end in updateNewFeedNumber, which recounts and notifies observers and the badge. A request that
 * fails or does not start is retried through the Handler.
 */
package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.Valvobex.ValvobexFeature;
import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ValvobexFeedController {
	/**
	 * The static register, unregister and notify methods all use the list of the shared instance,
	 * not of whichever object they are reached through.
	 */
	private List controllerObservers;
	/**
	 * Holds ValvobexFeedItem wrappers for posts and likes; it is null until the first fetch or
	 * push, and getFeed reads null as not loaded.
	 */
	protected ArrayList items;
	protected List likes;
	List feedMessages;
	protected int	nNewMessagesNumber;
	/**
	 * A Handler built without a looper argument binds to the looper of the constructing thread, so
	 * scheduled retries run on that thread.
	 */
	private Handler handler = new Handler();

	public ValvobexFeedController() {
		controllerObservers = new ArrayList();
	}
	
	/**
	 * Returns true when the like must be dropped, and only POST likes are checked; it may reorder
	 * users in place. Example: users [sender] gives true, while [sender, A] becomes [A, sender]
	 * and gives false. For POST likes, feedMessage and users must be non-null.
	 */
	final boolean filterSelfLike(ValvobexLikeObject object) {
		if (object.type == ValvobexLikeObjectType.POST) {
			// drop a post's like whose only liker is the post's sender; otherwise keep the sender out of first place
			if (object.users.size() == 1 && object.users.get(0).equals(object.feedMessage.sender)){
				return true;
			}
			else if (object.users.size() > 1 && object.users.get(0).equals(object.feedMessage.sender)) {
				Collections.swap(object.users, 0, 1);
			}
		}		
		return false;
	}
	
	/**
	 * getFeed(false) only fetches while items is null, so a retry that runs after items exist just
	 * notifies observers with the cached data.
	 */
	final void retry(int millis) {
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				getFeed(false);
			}
		}, millis);
	}
	
	public static ValvobexFeedController instance = new ValvobexFeedController();
	
	/**
	 * Observers must not register or unregister inside gotNewFeedMessages, because that changes
	 * the ArrayList mid-loop and its iterator throws ConcurrentModificationException.
	 */
	public static void notifyNewMessagesObservers() {
		for (ValvobexFeedControllerObserver observer: (List<ValvobexFeedControllerObserver>)instance.controllerObservers) {
			observer.gotNewFeedMessages();
		}
		ValvobexController.sendBadgeBroadcast(ValvobexFeature.ACTIVITY);
	}	
	
	public static void registerObserver(ValvobexFeedControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}
	
	public static void unregisterObserver(ValvobexFeedControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}
	
	public void getDataIfNecessary() {
		instance.getFeed(false);
	}
	
	public void getFeed(boolean forceRefresh) {
		if (forceRefresh || items == null) {
			ValvobexProtocolWrapper _protocolObject = new ValvobexProtocolWrapper(new ValvobexEventListener() {
	
				@Override
				public void gotFeedMessages(List messages, List likesList) {
					
					feedMessages = messages;
					synchronized (feedMessages) {
						if (feedMessages != null && feedMessages.size() > 0) {
							// Index 0 is treated as the head; its resendId becomes
							// feedChangeNumber, just as the first like's changeNumber becomes
							// likesChangeNumber below.
							ValvobexPreferences.instance.userInfo.feedChangeNumber = ((ValvobexFeedMessage)feedMessages.get(0)).resendId;					
						}	
					}
					
					likes = likesList;
					synchronized (likes) {
						if (likes != null && likes.size() > 0) {
							ValvobexPreferences.instance.userInfo.likesChangeNumber = ((ValvobexLikeObject)likes.get(0)).changeNumber;					
						}	
					}
	
					// The existing list is cleared rather than replaced, so a list already
					// returned by getItems receives the rebuilt contents.
					if (items == null) {
						items = new ArrayList();
					} else {
						synchronized (items) {
							items.clear();
						}						
					}
					
					synchronized (items) {
						synchronized (feedMessages) {
							for (ValvobexFeedMessage _item: (List<ValvobexFeedMessage>)feedMessages) {
								items.add(new ValvobexFeedMessageItem(_item));
							}
						}
					}
					
					synchronized (items) {
					
						synchronized (likes) {
							for (ValvobexLikeObject _like: (List<ValvobexLikeObject>)likes) {
								if (!filterSelfLike(_like)) {
									items.add(new ValvobexLikeObjectItem(_like));										
								}
							}
						}
	
						// Example: an item at 10:00 compared with one at 09:00 gets -1 and goes
						// first. Equal times return 0, and Collections.sort is stable, so messages
						// keep their place ahead of likes with the same time.
						Collections.sort(items, new Comparator() {
					        public int compare(Object o1, Object o2) {
					    		Date s1 = ((ValvobexFeedItem)o1).time;
					    		Date s2 = ((ValvobexFeedItem)o2).time;
					    		if (s1.before(s2)) {
					    			return 1;
					    		}
					    		else if (s1.after(s2)) {
					    			return -1;
					    		}	
					    		return 0;
					        }
					    });
					}
									
					
					// inform observers
					updateNewFeedNumber();
				}

				@Override
				public void onError(String message) {
					retry(3000);
				}			
			});
			// A false return means no request was started, so the retry comes after 1 second;
			// onError retries after 3 seconds.
			if (!_protocolObject.getFeed()) {
				retry(1000);
			}
		}
		else {
			// No request is made; observers and the badge are notified with the data already held.
			notifyNewMessagesObservers();
		}
	}
	
	public List getItems() {
		return items;
	}
	
	public int getNewMessagesNumber() {
		return nNewMessagesNumber;
	}
	
	/**
	 * Preferences are written only if at least one list had a head entry. Example: with head
	 * resendId 42 and messages 42 and 40, the recount finds no unseen messages.
	 */
	public void markAllAsSeen() {
		boolean fRefresh = false;
		if (feedMessages != null && feedMessages.size() > 0) {
			ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber = ((ValvobexFeedMessage)feedMessages.get(0)).resendId;
			fRefresh = true;
		}
		if (likes != null && likes.size() > 0) {
			ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber = ((ValvobexLikeObject)likes.get(0)).changeNumber;					
			fRefresh = true;
		}
		
		if (fRefresh) {
			ValvobexPreferences.instance.write();
		}
		
		updateNewFeedNumber();
	}
	
	public void onNewMessages(List messages, List likesList) {		
		if (feedMessages == null) {
			feedMessages = new ArrayList();
		}

		if (likes == null) {
			likes = new ArrayList();
		}
		
		if (items == null) {
			items = new ArrayList();
		}

		if (messages != null) {
			synchronized (items) {
				synchronized (feedMessages) {
					// Walking the input back to front while inserting at index 0 keeps its order:
					// [m3, m2] inserts m2, then m3, giving [m3, m2, ...]. A resendId that is
					// already present is skipped in both lists.
					for (int i = messages.size() - 1; i >= 0;--i) {
						ValvobexFeedMessage _msg = (ValvobexFeedMessage)messages.get(i);
						boolean bFound = false;
						for (ValvobexFeedMessage msg: (List<ValvobexFeedMessage>)feedMessages) {
							if (_msg.resendId == msg.resendId) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							feedMessages.add(0, _msg);
							items.add(0, new ValvobexFeedMessageItem(_msg));
						}
					}
				}
			}
		}
		
		if (likesList != null) {

			synchronized (likes) {
				for (int i = likesList.size() - 1; i >= 0 ;--i) {
					ValvobexLikeObject _like = (ValvobexLikeObject)likesList.get(i);
					
					if (filterSelfLike(_like)) {
						continue;
					}
					
					
					// Likes are matched by objectId. A higher changeNumber replaces the old entry:
					// the old users are appended to the incoming users, and the incoming like
					// moves to the front. Example: against an existing changeNumber 5, an incoming
					// 6 replaces it, while an incoming 5 or lower is dropped.
					int index = -1;
					int j = 0;
					boolean newChangeNumber = false;
					for(ValvobexLikeObject like: (List<ValvobexLikeObject>)likes) {
						if (_like.objectId == like.objectId) {
							
							newChangeNumber = _like.changeNumber > like.changeNumber;
							
							index = j;
							break;
						}
						j++;
					}
					
					if (index != -1) {
						if (newChangeNumber) {
							_like.users.addAll(((ValvobexLikeObject)likes.get(index)).users);
							likes.remove(index);
							likes.add(0, _like);							
						}
					}
					else {
						likes.add(0, _like);						
					}
					
				}
			}
			
			synchronized (items) {
		
				// This pass repeats the match against items, comparing with the wrapped objects'
				// change numbers. It wraps the same incoming objects, so a rebuilt item shows the
				// users merged above; items are not re-sorted.
				for (int i = likesList.size() - 1; i >= 0 ;--i) {
					ValvobexLikeObject _like = (ValvobexLikeObject)likesList.get(i);
					
					if (filterSelfLike(_like)) {
						continue;
					}
	
		
					int index = -1;
					int j = 0;
					boolean newChangeNumber = false;
					for(ValvobexFeedItem _item: (List<ValvobexFeedItem>)items) {
						if (_item instanceof ValvobexLikeObjectItem) {
							if (((ValvobexLikeObjectItem)_item).object.objectId == _like.objectId) {
								
								newChangeNumber = _like.changeNumber > ((ValvobexLikeObjectItem)_item).object.changeNumber;
								index = j;
								break;
							}
						}
						j++;
					}
					
					if (index == -1) {
						items.add(0, new ValvobexLikeObjectItem(_like));					
					}
					else {
						if (newChangeNumber) {
							items.remove(index);
							items.add(0, new ValvobexLikeObjectItem(_like));							
						}
					}
				}
			}
		}
		updateNewFeedNumber();		
	}
	
	public void updateNewFeedNumber() {
		// Example: with lastSeenFeedChangeNumber 40, messages 42, 41 and 40 add 2. Likes are
		// counted the same way against lastSeenLikesChangeNumber, and each recount notifies
		// observers.
		nNewMessagesNumber = 0;
		if (feedMessages != null) {
			synchronized (feedMessages) {
				for (ValvobexFeedMessage msg: (List < ValvobexFeedMessage>)feedMessages) {
					if (ValvobexPreferences.instance.userInfo.lastSeenFeedChangeNumber < msg.resendId) {
						nNewMessagesNumber ++;
					}	
				}	
			}
		}
		
		if (likes != null) {
			synchronized (likes) {
				for (ValvobexLikeObject like: (List < ValvobexLikeObject>)likes) {
					if (ValvobexPreferences.instance.userInfo.lastSeenLikesChangeNumber < like.changeNumber) {
						nNewMessagesNumber ++;
					}	
				}	
			}
		}
		notifyNewMessagesObservers();
	}
	
}
