/*
 * Shows a user's profile screen. The user comes from the local repository, or from the server when
 * the cached entry is missing or anonymous. The screen fills in the header, counts and bio, and
 * links the buttons to chat, the follower and following lists, and the full feed. It then loads
 * that user's feed messages and likes into one newest-first list. updateData needs a non-null user
 * and creates the adapter before getFeed runs, because the feed callback writes into that adapter.
 * Block and report toggle the local flags only after the server reports the change done.
 */
package com.valvobex.features.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexProtocolWrapper.ValvobexUserRelation;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feed.ValvobexFeedAdapter;
import com.valvobex.features.feed.ValvobexFeedItem;
import com.valvobex.features.feed.ValvobexFeedMessageItem;
import com.valvobex.features.feed.ValvobexLikeObjectItem;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Registered as a friends-controller observer for the life of the activity. Only gotFollowers does
 * work; it refreshes the three counters.
 */
public class ValvobexProfileActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {
	private ValvobexTitleBar titleBar;
	
	/**
	 * Null until onCreate resolves it from the repository or the gotUser callback sets it. Nearly
	 * every method here dereferences it without a check.
	 */
	ValvobexUser user;
	
	/**
	 * Replaced with a fresh list on each feed response. Feed messages are added first, then likes,
	 * and then the whole list is sorted.
	 */
	protected ArrayList items;
	/**
	 * Recreated on every updateData call. getFeed's callback and updateList use it, so neither may
	 * run before updateData.
	 */
	ValvobexFeedAdapter adapter;
	ImageView userImage;
	
	/**
	 * Gets the user's feed.
	 */
	private void getFeed() {	
		// The listener only handles gotFeedMessages. The request names the profile user by both
		// appId and userId. The progress bar is switched on after the request is sent and switched
		// off in updateList.
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotFeedMessages(List feedMessages, List likeObjects) {
				items = new ArrayList<ValvobexFeedItem>();
				
				// The callback lists are raw types, so each is cast to its element type here.
				for (ValvobexFeedMessage msg : (List<ValvobexFeedMessage>)feedMessages) {
					ValvobexFeedMessageItem item = new ValvobexFeedMessageItem(msg);
					
					items.add(item);
				}
				
				for (ValvobexLikeObject like : (List<ValvobexLikeObject>)likeObjects) {
					ValvobexLikeObjectItem item = new ValvobexLikeObjectItem(like);
					
					items.add(item);
				}
				
				// Example: a message at 10:00, a like at 11:00 and a message at 09:00 sort to like
				// 11:00, message 10:00, message 09:00.
				Collections.sort(items, new Comparator<ValvobexFeedItem>() {
					
					@Override
					public int compare(ValvobexFeedItem first, ValvobexFeedItem second) {
						// Sorts newest first: an item whose time is earlier than the other's goes
						// after it, so feed messages and likes end up interleaved by time rather
						// than grouped by kind; items of the same time keep their order.
						if(first.time.before(second.time)) {
							return 1;
						} else if(second.time.before(first.time)) {
							return -1;
						} else {
							return 0;
						}
					}
				});
				
				// This callback may arrive off the UI thread, so the items are set and the adapter
				// is refreshed there; updateList also clears the progress bar shown below.
				final List sorted = items;
				// The list is captured in a local variable so that this runnable hands the adapter
				// this exact list, even if a later response has replaced the field by then.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.setItems(sorted);
						// updateList posts its own UI-thread runnable, so the progress bar clears
						// one message-loop turn after the items are set.
						updateList();
					}
				});
			}				
		}).getOtherFeed(user.appId, user.userId);
		
		// Runs right after the request is sent, so the spinner shows while the feed loads.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	/**
	 * Builds a fresh overlay dialog on each tap, with block, report and close actions. The block
	 * and report labels are chosen from the user's current flags when the dialog opens.
	 */
	private void setMoreActions(View more) {
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A translucent, title-less window dimmed 60% behind it, so the profile stays
				// faintly visible.
				final Dialog dialog = new Dialog(ValvobexProfileActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
				
				WindowManager.LayoutParams WMLP = dialog.getWindow().getAttributes();
				WMLP.dimAmount = 0.6f;
				dialog.getWindow().setAttributes(WMLP);
				dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
				dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_profile_more_dialog"));				
				
				String blockTitle;
				String blockMessage;
				
				Button block = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexBlock"));
				
				// Example: if isBlocked is true, the button reads as the unblock title and its
				// confirmation uses the unblock message; otherwise it uses the block texts.
				if(user.isBlocked) {
					blockTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_unblock_user_title"));
					blockMessage = getString(ValvobexResources.getResourceId("string/valvobex_text_unblock_user_message"));
				} else {
					blockTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_block_user_title"));
					blockMessage = getString(ValvobexResources.getResourceId("string/valvobex_text_block_user_message"));
				}
				
				block.setText(blockTitle);
				
				block.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, blockTitle, blockMessage, getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch(which) {
								// Only the confirm button sends a request; any other button leaves
								// everything unchanged.
								case DialogInterface.BUTTON_POSITIVE:
									// The request carries !user.isBlocked, read when the call is
									// made, which is the desired new state. The flag flips only in
									// onDone, after the server replies.
									new ValvobexProtocolWrapper(new ValvobexEventListener(){
										@Override
										public void onDone() {
											// Runs on the callback's thread; the UI work is posted
											// below. The flip assumes the request asked for the
											// opposite of the current state.
											user.isBlocked = !user.isBlocked;
											
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													String message;
													
													if(user.isBlocked) {
														message = getString(ValvobexResources.getResourceId("string/valvobex_text_blocked_title")); 
													} else {
														message = getString(ValvobexResources.getResourceId("string/valvobex_text_unblocked_title"));
													}
													
													ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, message);
												}
											});
										}
									}).setUserRelation(user, ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK, !user.isBlocked);
									
									// The options dialog closes right away rather than waiting for
									// onDone, so the blocked/unblocked notice appears on its own
									// afterward.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
									
									break;
									
								default:
									break;
								}
							}
						});
					}
				});
				
				// Mirrors the block flow, driven by isReported and the report relation.
				String reportTitle;
				String reportMessage;
				
				Button report = (Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexReport"));
				
				if(user.isReported) {
					reportTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_report_title"));
					reportMessage = getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_report_message"));
				} else {
					reportTitle = getString(ValvobexResources.getResourceId("string/valvobex_text_report_user_title"));
					reportMessage = getString(ValvobexResources.getResourceId("string/valvobex_text_report_user_message"));
				}
				
				report.setText(reportTitle);
				
				report.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ValvobexDisplayUtils.displayYesNoDialog(ValvobexProfileActivity.this, reportTitle, reportMessage, getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Sends !user.isReported as the desired report state; the
									// local flag flips in onDone once the server confirms.
									new ValvobexProtocolWrapper(new ValvobexEventListener(){
										@Override
										public void onDone() {
											user.isReported = !user.isReported;
											
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													String message;
													
													if(user.isReported) {
														message = getString(ValvobexResources.getResourceId("string/valvobex_text_reported_title")); 
													} else {
														message = getString(ValvobexResources.getResourceId("string/valvobex_text_unreported_title"));
													}
													
													ValvobexDisplayUtils.displayCheckDialog(ValvobexProfileActivity.this, message);
												}
											});
										}
									}).setUserRelation(user, ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT, !user.isReported);
									
									// Closes the options dialog without waiting for the report
									// request to finish.
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											dialog.dismiss();
										}
									});
									
									break;
									
								default:
									break;
								}
							}
						});
					}
				});
				
				// Closes the options dialog without any request.
				dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				
								
				dialog.show();
			}
		});
	}

	/**
	 * Updates the data of the activity.
	 */
	final void updateData() {
		// Must run on the UI thread with user set; it is called from onCreate or from the gotUser
		// runnable. A profile-other view is logged only when the profile is not the signed-in
		// user's own.
		if(!user.isMe()) {
			ValvobexEventLogger.instance.addFeatureViewedEvent("profile-other");
		}
		
		titleBar.setTitle(ValvobexDisplayUtils.getDisplayName(user));
		
		userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexUserLocation"))).setText(user.city);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).setText(ValvobexDisplayUtils.getDisplayName(user));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexUserName"))).setTextColor(ValvobexDisplayUtils.getLeadingColor());
		
		View more = findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		//hides more button
		if(ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous() || user.isMe()) {
			more.setVisibility(View.GONE);
		}
		// The listener is attached even when the button is gone, but a view set to GONE receives
		// no taps, so the dialog is only reachable when it is shown.
		setMoreActions(more);
		
		// After the repository reports the image fetched, the same call is repeated on the UI
		// thread with a null listener. That sets the picture without asking for another callback.
		ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, new ValvobexImageRepositoryListener() {
			
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable(){
					public void run() {						
						ValvobexDisplayUtils.getImage(user.getPhotoUrl(), userImage, null);
					}
				});
			}
		});
		
		// Fills the three counters from the user's current numbers; gotFollowers also calls this.
		updateUserNumbers();
		
		// The bio comes from customString1; its whole section is hidden when that is null or an
		// empty string.
		if(user.customString1 == null || user.customString1.equals("")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.GONE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexBioLayout")).setVisibility(View.VISIBLE);
			((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexBio"))).setText(user.customString1);
		}
		
		View followBar = findViewById(ValvobexResources.getResourceId("id/valvobexFollowBar"));
		// On one's own profile the follow bar gives way to the dash view; on anyone else's profile
		// it is the other way round.
		if(user.isMe()) {
			followBar.setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.VISIBLE);
		} else {
			followBar.setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
		}
		
		findViewById(ValvobexResources.getResourceId("id/valvobexChat")).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// With no signed-in user, or an anonymous one, a sign-in prompt appears instead of
				// the chat.
				if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
                    ValvobexDisplayUtils.displaySignInDialog(ValvobexProfileActivity.this, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_message")));
                } else {
                	Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexChatActivity.class);
                	intent.putExtra("user", new ValvobexUserIdentifier(user));		
                    startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
                }
			}
		});
		
		final ValvobexFollowButton button = (ValvobexFollowButton) findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));
		// Starts from the user's isFavorite flag; ValvobexActionUtils handles the toggling on tap.
		button.setFollowing(this, user.isFavorite);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ValvobexActionUtils.onClickFollow(ValvobexProfileActivity.this, user, button);
			}
		});
		
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowingLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the following list; the followers handler below opens the same activity
				// with the extra "followers" set to true.
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexFollowersLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFollowersActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				intent.putExtra("followers", true);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexPostsLayout")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full feed activity for this user, identified the same way as the other
				// screens.
				Intent intent = new Intent(ValvobexProfileActivity.this, ValvobexFeedActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(user));
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
		
		ListView list = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// A new adapter replaces any earlier one on each updateData call, and getFeed then fills
		// it.
		adapter = new ValvobexFeedAdapter(ValvobexProfileActivity.this, false);
		
		list.setAdapter(adapter);
		
		getFeed();
	}
	
	/**
	 * The "" + int concatenation turns each count into text for setText.
	 */
	final void updateUserNumbers() {
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFollowing"))).setText("" + user.numFollowing);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFollowers"))).setText("" + user.numFollowers);
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPosts"))).setText("" + user.numFeeds);
	}
	
	/**
	 * The nearby list is not shown on this screen, so the callback does nothing.
	 */
	@Override
	public void gotNearby() {};
	
	@Override
	public void gotFollowers() {
		// The view updates are posted to the UI thread because this observer callback may arrive
		// on another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null user is still being fetched; updateData shows its numbers once it arrives.
				if (user != null) {
					updateUserNumbers();
				}
			}
		});
	}

	/**
	 * Unfollowed friends do not affect this screen.
	 */
	@Override
	public void gotUnfollowedFriends() {};
	
	/**
	 * Order matters: the layout must be set before initTitleBar and findViewById, and the observer
	 * is registered before the user is known.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);        
        setContentView(ValvobexResources.getResourceId("layout/valvobex_profile"));
        
        // Paired with the unregister call in onDestroy so the controller stops calling back into a
        // destroyed activity.
        ValvobexFriendsController.registerObserver(this);
        
        titleBar = initTitleBar();
         
        // The launching intent must carry a ValvobexUserIdentifier under "user"; the lookup below
        // dereferences it directly.
        ValvobexUserIdentifier identifier = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
        // A repository hit can be shown at once; a null result or an anonymous user falls through
        // to a server fetch.
        user = ValvobexUserRepository.instance.getUser(identifier.appId, identifier.userId);
        
        if(user == null || user.isAnonymous()) {
        	// The fetch passes only the userId. When it returns, the user field is replaced, the
        	// spinner is cleared and updateData runs on the UI thread.
        	new ValvobexProtocolWrapper(new ValvobexEventListener() {
				@Override
				public void gotUser(ValvobexUser fetchedUser, Date serverTime) {
					// Assigned on the callback's thread before the UI runnable is posted, so
					// updateData sees the fetched user.
					user = fetchedUser;
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ValvobexDisplayUtils.setProgressBar(ValvobexProfileActivity.this, false);
							
							updateData();
						}
					});
				}
			}).getOtherUserData(identifier.userId);
        	
        	// Shown while the user is fetched; the gotUser runnable turns it off.
        	ValvobexDisplayUtils.setProgressBar(this, true);
        } else {           
        	updateData();
        }        
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Runs after super.onDestroy, ending the observer registration made in onCreate.
	    ValvobexFriendsController.unregisterObserver(this);
	}
    
    /**
	 * Refreshes the feed list.
	 */
	protected void updateList() {
		// Posts to the UI thread so it may be called from any thread. It redraws the list and
		// clears the progress bar that getFeed switched on.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexProfileActivity.this, false);
			}
		});
	}
}
