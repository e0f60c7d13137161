package com.valvobex.controller;

import android.os.Handler;

import com.valvobex.Valvobex.ValvobexFeature;
import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton that holds the inbox chats, newest first, merges the messages that updates bring, and
 * counts the chats that have unread messages.
 */
public class ValvobexInboxController {

	public static ValvobexInboxController instance = new ValvobexInboxController();

	private int nNewChatsNumber;

	/**
	 * Created when the class loads, so that must happen on a thread with a Looper; retries run on
	 * that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * gotChats replaces this list wholesale, so a list returned earlier by getChats may no longer
	 * be the current one.
	 */
	List chats = new ArrayList();

	boolean gotData;

	private List controllerObservers = new ArrayList();

	public static void notifyNewChatsObservers() {
		// Observers must not register or unregister inside a callback, because the live iterator
		// would then throw.
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexInboxControllerObserver o = (ValvobexInboxControllerObserver) i.next();

			o.gotNewChats();
		}

		ValvobexController.sendBadgeBroadcast(ValvobexFeature.INBOX);
	}

	public static void notifyNewMessagesObservers(List messages) {
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexInboxControllerObserver o = (ValvobexInboxControllerObserver) i.next();

			o.gotNewMessages(messages);
		}
	}

	public static void notifyUpdateDoneObservers() {
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexInboxControllerObserver o = (ValvobexInboxControllerObserver) i.next();

			o.onUpdateDone();
		}
	}

	public static void registerObserver(ValvobexInboxControllerObserver o) {
		instance.controllerObservers.add(o);
	}

	public static void unregisterObserver(ValvobexInboxControllerObserver o) {
		instance.controllerObservers.remove(o);
	}

	/**
	 * Keeps the caller's force flag. There is no limit on retries: 3 s after a server error, 1 s
	 * when the request is not sent at all.
	 */
	final void retry(int interval, final boolean force) {
		handler.postDelayed(new Runnable() {
			public void run() {
				getInbox(force);
			}
		}, interval);
	}

	/**
	 * get the inbox if it was not received yet
	 * @return true if the inbox was requested, or false if data was already held.
	 */
	public boolean getDataIfNecessary() {
		if (!gotData) {
			getInbox(false);
			return true;
		}
		return false;
	}

	public List getChats() {
		return chats;
	}

	public boolean getGotData() {
		return gotData;
	}

	/**
	 * call the wrapper to get fresh chats from the server
	 * 
	 * @param force
	 *            if true - even if previous data is available, send the request.
	 */
	public void getInbox(final boolean force) {
		// Without force, chats already held are only recounted; getDataIfNecessary covers the
		// first load.
		if (!force && chats.size() > 0) {
			updateNewChatsNumber();
			return;
		}
		ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

			@Override
			public void gotChats(List newChats) {
				// The only place gotData is set; resetGotData clears it.
				gotData = true;
				chats = newChats;
				updateNewChatsNumber();
			}

			@Override
			public void onError(String errorMessage) {
				retry(3000, force);
			}
		});

		if (!wrapper.getInbox()) {
			retry(1000, force);
		}
	}

	/**
	 * the number of chats that have unread messages
	 */
	public int getNewChatsNumber() {
		return nNewChatsNumber;
	}

	/**
	 * Merges messages from an update, newest first, into the chat with their sender; a sender
	 * without a chat gets a new one. The merged chats move to the front.
	 */
	public void onNewMessages(List messages) {
		synchronized (chats) {
			// The update is newest first, so walking it backwards and pushing each chat to the
			// front leaves the newest sender's chat first. For example, [C, B, A] is handled as A,
			// B, C.
			for (int i = messages.size() - 1; i >= 0; --i) {
				ValvobexMessage msg = (ValvobexMessage) messages.get(i);
				ValvobexChat chat = null;
				for (ValvobexChat c : (List<ValvobexChat>) chats) {
					// Matches on both sender (appId and userId) and isSystem.
					if (c.isSystem == msg.isSystem && c.user.equals(msg.sender)) {
						chat = c;
						break;
					}
				}
				if (chat == null) {
					chat = new ValvobexChat();
					chat.user = msg.sender;
					chat.isSystem = msg.isSystem;
				} else {
					// Removed here and added again at index 0, so the chat moves to the front.
					chats.remove(chat);
				}
				boolean found = false;
				for (ValvobexMessage m : (List<ValvobexMessage>) chat.messages) {
					if (m.messageId == msg.messageId) {
						found = true;
						break;
					}
				}
				// A repeated messageId is not added twice, but its chat still moves to the front.
				if (!found) {
					chat.messages.add(0, msg);
				}
				chats.add(0, chat);
			}
		}
		notifyNewMessagesObservers(messages);
		updateNewChatsNumber();
	}

	public void onUpdateDone() {
		notifyUpdateDoneObservers();
	}

	public void resetGotData() {
		gotData = false;
	}

	/**
	 * Recounts the chats with unread messages and notifies the observers.
	 */
	public void updateNewChatsNumber() {
		int number = 0;
		synchronized (chats) {
			for (ValvobexChat chat : (List<ValvobexChat>) chats) {
				// Assumes user info is loaded; isMe checks for null, this does not.
				if (ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chat) > 0) {
					number++;
				}
			}
		}
		nNewChatsNumber = number;
		// Observers and the badge broadcast fire on every recount, even when the number is
		// unchanged.
		notifyNewChatsObservers();
	}
}
