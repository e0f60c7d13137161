/*
 * Base activity that gives each feature screen a shared lifecycle. onCreate hides the window
 * title, initializes the controllers and, when enabled, the Kiip plugin. onStart and onStop start
 * and stop the agent, its banner observer and a Kiip session. onActivityResult offers results to
 * the store controller first; only unconsumed ones trigger the connect and general handling and
 * the forwarding to the Facebook agent. The title-bar helpers bind the close button and the title.
 */
package com.valvobex.features;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Window;

import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;
import com.valvobex.plugins.kiip.ValvobexKiipPluginChecker;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexUtils;

/*
 * Each feature activity or feature part must extend this base activity
 */

public abstract class ValvobexFeatureActivity extends FragmentActivity implements ValvobexBannerObserver {

    /**
     * One agent per activity: started in onStart and stopped in onStop.
     */
    public ValvobexAgent valvobexAgent = new ValvobexAgent();
    protected LayoutInflater inflater;
    
    /**
     * Created in the constructor only when ValvobexKiipPluginChecker.isValid(), otherwise null.
     * Every use checks for null first.
     */
    public ValvobexKiipPlugin kiipPlugin;
    
    public ValvobexFeatureActivity() {
    	super();
    	
    	if (ValvobexKiipPluginChecker.isValid()) {
	    	kiipPlugin = new ValvobexKiipPlugin(); 
    	}
    }

    /**
     * Empty banner callback; subclasses may override it. It fires only between registration in
     * onStart and unregistration in onStop.
     */
    @Override
    public void onBanner() {

    }

    /**
     * Requires a view with id valvobexTitleBar in the content layout, otherwise the cast result is
     * null and setCloseButton throws.
     */
    protected ValvobexTitleBar initTitleBar() {
        ValvobexTitleBar valvobexTitleBar = (ValvobexTitleBar) findViewById(ValvobexResources
                .getResourceId("id/valvobexTitleBar"));
        valvobexTitleBar.setCloseButton(this);
        return valvobexTitleBar;
    }
    
    /**
     * The title comes from ValvobexUtils.getFeatureName(titleBarStr). When titleBarStr is null, or
     * the lookup returns null, defaultTitle is shown instead. The same valvobexTitleBar id is
     * required as in the no-argument version.
     */
    protected ValvobexTitleBar initTitleBar(String titleBarStr , String defaultTitle) {
        ValvobexTitleBar valvobexTitleBar = (ValvobexTitleBar) findViewById(ValvobexResources
                .getResourceId("id/valvobexTitleBar"));
        valvobexTitleBar.setCloseButton(this);
		String featureName = null;
		if( titleBarStr != null)
		featureName = ValvobexUtils.getFeatureName(titleBarStr);

		if (featureName != null)
			valvobexTitleBar.setTitle(featureName);
		else
			valvobexTitleBar.setTitle(defaultTitle);
		return valvobexTitleBar;
    }
    
    /**
     * All three must hold: the plugin exists, the application data enables Kiip, and Kiip data is
     * present.
     */
    protected boolean isKiipEnabled() {
    	return kiipPlugin != null && ValvobexPreferences.instance.applicationData.kiipEnabled
		&& ValvobexPreferences.instance.applicationData.kiipData != null;
    }
        

    

    /**
     * GENERAL and CONNECT have handling below; TWITTER and PHOTO_CHOOSER get no special branch
     * here and go only to the Facebook agent.
     */
    public final static int VALVOBEX_GENERAL_REQUEST_CODE = 101;
    public final static int VALVOBEX_CONNECT_REQUEST_CODE = 102;
    public final static int VALVOBEX_TWITTER_REQUEST_CODE = 103;
    public final static int VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE = 104;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A true return means the store controller consumed the result, and then nothing else here
        // runs, not even the Facebook forwarding.
        if (!ValvobexStoreController.instance.handleActivityResult(requestCode, resultCode,
                data)) {
            
            if (requestCode == VALVOBEX_CONNECT_REQUEST_CODE && resultCode == RESULT_OK) {
                
                // Same conditions as isKiipEnabled, plus the kiipData.connect flag.
                if (this.kiipPlugin != null && ValvobexPreferences.instance.applicationData.kiipEnabled
        				&& ValvobexPreferences.instance.applicationData.kiipData != null && ValvobexPreferences.instance.applicationData.kiipData.connect) {
                	
                	this.kiipPlugin.saveMoment("connect");
                }
            }

            // Passes success upward. When each screen in a chain was started with this code, an OK
            // result closes them one after another.
            if (requestCode == VALVOBEX_GENERAL_REQUEST_CODE && resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            
            // Still forwarded after finish(), and for codes already handled above.
            ValvobexFacebookAgent.instance.onActivityResult(this, requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate, so subclasses that call super first get it before
        // they set their content view, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ValvobexController.init(this, false, null);
        ValvobexStoreController.init(this, false);
        
        // Kiip is initialized only when fully enabled, yet onStart starts a session whenever the
        // plugin simply exists.
        if (this.isKiipEnabled()) {
        	this.kiipPlugin.init(this, savedInstanceState);
        	
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        valvobexAgent.start(this);
        // Registers this activity so that onBanner receives banner callbacks.
        valvobexAgent.registerBannerObserver(this);
        
        if (this.kiipPlugin != null) {
        	this.kiipPlugin.startSession();
        }
        

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reverse of onStart: unregister the observer first, then stop the agent.
        valvobexAgent.unregisterBannerObserver();
        valvobexAgent.stop();
        
        if (this.kiipPlugin != null) {
        	this.kiipPlugin.endSession();
        }
    }

}
