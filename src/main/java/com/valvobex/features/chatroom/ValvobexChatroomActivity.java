/*
 * Lists the chat room's topics from ValvobexChatroomController, which this screen observes between
 * onCreate and onDestroy. The controller's callbacks, gotNewTopics and gotTopicUpdate, both
 * refresh the adapter on the UI thread and hide the progress bar once the controller reports it
 * has data. Tapping a topic opens ValvobexTopicActivity with its id, for a result.
 */
package com.valvobex.features.chatroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * The chat room: the list of topics. A topic opens in ValvobexTopicActivity.
 */
public class ValvobexChatroomActivity extends ValvobexFeatureActivity implements ValvobexChatroomControllerObserver {

	ListView listView;
	ValvobexChatroomAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_topics"));

		// Registered before getDataIfNecessary below, so the answer to that request reaches this
		// screen.
		ValvobexChatroomController.registerObserver(this);

		ValvobexEventLogger.instance.addFeatureViewedEvent("blog");

		initTitleBar("blog", "Chat Room");

		listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		adapter = new ValvobexChatroomAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ValvobexTopic topic = (ValvobexTopic) adapter.getItem(position);

				Intent i = new Intent(ValvobexChatroomActivity.this, ValvobexTopicActivity.class);
				i.putExtra("topicId", topic.id);
				startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});

		// The progress bar is shown or hidden according to the boolean that getDataIfNecessary
		// returns.
		ValvobexDisplayUtils.setProgressBar(this, ValvobexChatroomController.instance.getDataIfNecessary());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A topic that was read is no longer new; recounting also refreshes the list.
		ValvobexChatroomController.instance.updateNewTopicsNumber();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the controller calling back into a destroyed screen.
		ValvobexChatroomController.unregisterObserver(this);
	}

	/**
	 * Observer callbacks may come from any thread, while notifyDataSetChanged and the progress bar
	 * must be touched on the UI thread.
	 */
	final void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				// Updates that arrive before the controller has its data leave the progress bar
				// showing.
				if (ValvobexChatroomController.instance.getGotData()) {
					ValvobexDisplayUtils.setProgressBar(ValvobexChatroomActivity.this, false);
				}
			}
		});
	}

	public void gotNewTopics() {
		updateList();
	}

	public void gotTopicUpdate(ValvobexTopic topic) {
		updateList();
	}
}
