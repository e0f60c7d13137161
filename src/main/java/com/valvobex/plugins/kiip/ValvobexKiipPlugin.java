/*
 * Connects the app to the Kiip rewards SDK in two stages: a static setup on the Application that
 * creates the shared Kiip instance, and a per-activity init that attaches a headless
 * KiipFragmentCompat. That fragment shows the poptarts returned by sessions and saved moments.
 * Every method first asks ValvobexKiipPluginChecker whether the SDK classes are present and checks
 * the static initialized flag, so none of them touch Kiip before one of the setup methods has
 * succeeded. saveMoment also needs init to have stored an activity.
 */
package com.valvobex.plugins.kiip;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;

import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;
import me.kiip.sdk.Poptart;

public class ValvobexKiipPlugin {
	
	private static final String VALVOBEX_KIIP_TAG = "valvobex_kiip_fragment_tag";
	
	/**
	 * Static, so it is shared by every plugin instance; only the two static setup methods set it.
	 */
	private static boolean initialized = false;
	
	KiipFragmentCompat mKiipFragment;
	private Activity activity;
	
	public static void initApp(Application application) {
		if (ValvobexKiipPluginChecker.isValid()) {	
			ValvobexProperties.instance.read(application);
			String key = (String) ValvobexProperties.instance.properties.get("rewards.app.key");
			String secret = (String) ValvobexProperties.instance.properties.get("rewards.app.secret");
			// If either property is missing, the flag stays false and every later call is skipped.
			if (key != null && secret != null) {
				initialized = true;
				KiipFragmentCompat.setDefaultQueue(new LinkedList<Poptart>());
				Kiip kiip = Kiip.init(application, key, secret);
				Kiip.setInstance(kiip);
			} else {
				ValvobexLogger.e("rewards.app.key or rewards.app.secret not set in assets/valvobex.properties file");
			}	
		}
	}
	
	public static void initAppWithValvobexCredentials(Application application) {
		if (ValvobexKiipPluginChecker.isValid()) {	
			// Guarded so it does not replace an instance already created by initApp; initApp
			// itself has no such guard.
			if (!initialized) {
				initialized = true;
				KiipFragmentCompat.setDefaultQueue(new LinkedList<Poptart>());
				Kiip kiip = Kiip.init(application, "YOUR_KIIP_APP_KEY", "YOUR_KIIP_APP_SECRET");
				Kiip.setInstance(kiip);
			}
		}
	}
	
	public void endSession() {
		if (ValvobexKiipPluginChecker.isValid() && initialized) {
			// Any throwable from getInstance or the SDK call is logged rather than passed to the
			// caller.
			try {
				Kiip kiip = Kiip.getInstance();
				kiip.endSession(new Kiip.Callback() {
				  @Override
				  public void onFinished(Kiip kiip, Poptart poptart) {
				  }
			
				  @Override
				  public void onFailed(Kiip kiip, Exception exception) {
					  ValvobexLogger.e("Failed to end session", exception);
				  }
				});
			} catch (Throwable e) {
				ValvobexLogger.e("Failed ending reward system session, did you set an Application class for your app?", e);
			}
		}
	}
	
	public void init(Activity activity, Bundle savedInstanceState) {
		if(ValvobexKiipPluginChecker.isValid() && initialized) {
			// Stored even for a non-FragmentActivity, so saveMoment still runs there but finds no
			// fragment to show the poptart in.
			this.activity = activity;
			if (activity instanceof FragmentActivity) {
				FragmentActivity frag = (FragmentActivity)activity;
				this.activity = frag;
				// After a recreation the fragment manager restores the fragment, so it is looked
				// up by tag instead of being added a second time.
				if (savedInstanceState != null) {
					mKiipFragment = (KiipFragmentCompat) frag.getSupportFragmentManager().findFragmentByTag(VALVOBEX_KIIP_TAG);
				} else {
					mKiipFragment = new KiipFragmentCompat();
					frag.getSupportFragmentManager().beginTransaction().add(mKiipFragment, VALVOBEX_KIIP_TAG).commit();
				}
			} else {
				ValvobexLogger.e("You should extend the FragmentActivity in order to work with the reward system");
			}
		}
	}
	
	public void saveMoment(final String momentId) {		
		if (ValvobexKiipPluginChecker.isValid() && initialized) {
			if (activity != null) {
				// The SDK call is posted to the UI thread; if init was never called, the activity
				// is null and the moment is dropped without a log.
				activity.runOnUiThread(new Runnable() {		
					@Override
					public void run() {
						try {
							Kiip kiip = Kiip.getInstance();
							kiip.saveMoment(momentId, new Kiip.Callback() {
							  @Override
							  public void onFinished(Kiip kiip, Poptart poptart) {
								  // The fragment is null when init did not attach or find one, and
								  // the poptart is then not displayed.
								  if (mKiipFragment != null) {
									  mKiipFragment.showPoptart(poptart);
								  }
							  }
						
							  @Override
							  public void onFailed(Kiip kiip, Exception exception) {
								  ValvobexLogger.e("Failed to save moment", exception);
							  }
							});
						} catch(Throwable e) {
							ValvobexLogger.e("Failed saving moment to reward system, did you set an Application class for your app?", e);
						}
					}
				});
			}
		} else {
			ValvobexLogger.e("Failed saving moment to reward system, did you add the plugin's jar?");
		}
	}
	
	public void startSession() {
		if (ValvobexKiipPluginChecker.isValid() && initialized) {
			try {
				Kiip kiip = Kiip.getInstance();
				kiip.startSession(new Kiip.Callback() {
				  @Override
				  public void onFinished(Kiip kiip, Poptart poptart) {
					  if (mKiipFragment != null) {
						  mKiipFragment.showPoptart(poptart);
					  }
				  }
			
				  @Override
				  public void onFailed(Kiip kiip, Exception exception) {
					  ValvobexLogger.e("Failed to start session", exception);
				  }
				});
			} catch(Throwable e) {
				ValvobexLogger.e("Failed starting reward system session, did you set an Application class for your app?", e);
			}
		}
	}
}
