/*
 * Holds the application's settings as plain public fields, with small nested holders for banner
 * timings, sidebar features and the Kiip reward actions. Only the feature list and product id map
 * get default values; the other object fields, including kiipData, bannerData and distanceUnits,
 * start null until set. ValvobexFeature.parseOneFeature builds one feature from JSON, and
 * setBackCompEnabledFeaturesFromString rebuilds the feature list from a comma-separated string of
 * ids.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's settings as the server sends them (getAppData) and the preferences keep them.
 */
public class ValvobexApplicationData {

	public enum DistanceUnits {
		KM, MILES
	}

	/**
	 * The banner timings (seconds) and position.
	 */
	public static class ValvobexBannerData {
		public float showInterval;
		public float changeInterval;
		public float closeInterval;
		public boolean entry;
		public float entryInterval;
		public int position;
	}

	/**
	 * A sidebar entry: a built-in feature named by id, or a custom one that fires eventId.
	 */
	public static class ValvobexFeature {
		public String id;
		public String name;
		public String icon;
		public String badgeColor;
		public boolean custom;
		public String eventId;

		/**
		 * The id is required: getString throws JSONException when it is missing. The other strings
		 * come back null when absent or JSON null, and custom defaults to false.
		 */
		public static ValvobexFeature parseOneFeature(JSONObject featureJson) throws JSONException {
			ValvobexFeature feature = new ValvobexFeature();
			feature.id = featureJson.getString("id");
			feature.name = optString(featureJson, "name");
			feature.icon = optString(featureJson, "icon");
			feature.badgeColor = optString(featureJson, "badgeColor");
			feature.custom = featureJson.optBoolean("custom", false);
			feature.eventId = optString(featureJson, "eventId");
			return feature;
		}

		/**
		 * isNull is true both for a missing key and for an explicit JSON null, so both give null
		 * rather than the text "null".
		 */
		private static String optString(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key, null);
		}
	}

	/**
	 * The actions that Kiip rewards.
	 */
	public static class ValvobexKiipData {
		public boolean feedback;
		public boolean like;
		public boolean connect;
		public boolean follow;
		public boolean rate;
	}

	public String facebookInviteCaption;
	public String theme;
	public String twitterInviteDescription;
	public String facebookInviteDescription;
	public String facebookInvitePicture;
	public String mailInviteSubject;
	public String mailInviteText;
	public String facebookInviteTitleLink;
	public String facebookInviteTitle;
	public String facebookAppId;
	public String twitterInviteLink;
	public String appName;
	public String smsText;
	public String rateUrl;
	public String twitterAppAccount;
	public String pushSenderId;
	public int actionOnIncomingMessage;
	public boolean showPulley;
	public boolean autoHidePulley;
	public double autoHidePulleyDuration;
	public int welcomePopupMode;
	public int welcomePopupType;
	public double welcomePopupDuration;
	public double welcomePopupDelay;
	public int panelColorType;
	public int changeNumber;
	public boolean displayTestUsers;
	public boolean displayAge;
	public boolean disableValvobex;
	public boolean showPanel;
	/**
	 * Starts empty, so callers can iterate it without a null check.
	 */
	public List<ValvobexFeature> enabledFeatures = new ArrayList<ValvobexFeature>();
	public Map<String, String> productIds = new HashMap<String, String>();
	public boolean enableFacebook;
	public boolean enableTwitter;
	public boolean enableInviteFacebook;
	public boolean enableInviteTwitter;
	public boolean enableInviteEmail;
	public boolean enableInviteSms;
	public boolean opensRight;
	public boolean emailSignUpEnabled;
	public boolean showPoweredBy;
	public DistanceUnits distanceUnits;
	public long leadingColor;
	public String appImage;
	public int maxMessagesPerUpdate;
	public Date lastUpdateTime;
	public boolean autoPostJoined;
	public boolean autoPostFollow;
	public boolean enableRateUs;
	public boolean enableShareFacebook;
	public boolean enableShareTwitter;
	public int appVendor;
	public int bannerVendor;
	public boolean kiipEnabled;
	public ValvobexKiipData kiipData;
	public boolean bannerEnabled;
	public ValvobexBannerData bannerData;
	public boolean overrideStrings;
	public boolean chatroomTopNewest;
	public boolean limitRadarZoom;
	public boolean fixedTopicsOrder;
	public boolean physicalReward;
	public int physicalRewardThreshold;
	public boolean appReward;
	public int appRewardQuizThreshold;

	/**
	 * Reads the older saved form of the features: their ids separated by commas, all built-in.
	 */
	public void setBackCompEnabledFeaturesFromString(String features) {
		// Clearing first makes the string replace the old list instead of adding to it.
		enabledFeatures.clear();
		// For "inbox, ,feed" the pieces are "inbox", " " and "feed"; the blank one is trimmed to
		// "" and skipped, giving two features with only id set, custom false. An empty string
		// gives an empty list, and a null string throws NullPointerException.
		for (String id : features.split(",")) {
			id = id.trim();
			if (!id.equals("")) {
				ValvobexFeature feature = new ValvobexFeature();
				feature.id = id;
				enabledFeatures.add(feature);
			}
		}
	}
}
