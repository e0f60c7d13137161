// Stands in for the ad networks the SDK calls through plain URLs: Startapp's app list
// (http://www.startappexchange.com/1.1/getads?..., read by ValvobexProtocolWrapper.parseAppAd1, with
// its click and tracking URLs) and AppLovin's HTML banner (http://a.applovin.com/ad?..., read by
// ValvobexAppAdsUtils/ValvobexWebBannerView). Both serve the apps of the same app list as getApps,
// and count what was shown and clicked.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdNetworks {

	static final Set<String> HOSTS = Set.of("www.startappexchange.com", "a.applovin.com");

	private final JSONArray apps;
	/** Counts by "network.impression.appId" / "network.click.appId". */
	public final Map<String, Integer> counts = new HashMap<>();
	private int nextBanner;

	AdNetworks(JSONArray apps) {
		this.apps = apps;
	}

	public synchronized int count(String key) {
		return counts.getOrDefault(key, 0);
	}

	synchronized void handle(HttpExchange ex, String host, String path) throws Exception {
		Map<String, String> p = StubServers.params(ex);
		String network = host.equals("a.applovin.com") ? "applovin" : "startapp";
		String base = "http://" + host + (network.equals("startapp") ? "/1.1" : "");
		JSONObject app = null;
		for (int i = 0; i < apps.length(); i++) {
			if (apps.getJSONObject(i).optString("id").equals(p.get("adId"))) {
				app = apps.getJSONObject(i);
			}
		}
		if (path.equals("/1.1/getads") && network.equals("startapp")) {
			JSONArray ads = new JSONArray();
			int max = p.containsKey("adsNumber") ? Integer.parseInt(p.get("adsNumber")) : apps.length();
			for (int i = 0; i < apps.length() && i < max; i++) {
				JSONObject a = apps.getJSONObject(i);
				ads.put(new JSONObject().put("title", a.optString("name")).put("imageUrl", a.optString("icon"))
						.put("rating", a.optDouble("rating", 0)).put("installs", a.optString("installs", "0"))
						.put("developer", a.optString("developer")).put("category", a.optString("category"))
						.put("price", a.optString("price", "0")).put("description", a.optString("description"))
						.put("clickUrl", base + "/click?adId=" + a.optString("id")).put("trackingUrl", base + "/track?adId=" + a.optString("id")));
			}
			send(ex, 200, "application/json", new JSONObject().put("validResponse", true).put("adsDetails", ads).toString());
		} else if (path.equals("/ad") && network.equals("applovin") && apps.length() > 0) {
			JSONObject a = apps.getJSONObject(nextBanner++ % apps.length());
			counts.merge(network + ".impression." + a.optString("id"), 1, Integer::sum);
			send(ex, 200, "text/html", "<html><head><title>" + a.optString("name") + "</title></head><body style=\"margin:0\">"
					+ "<a href=\"" + base + "/click?adId=" + a.optString("id") + "\"><img src=\"" + a.optString("icon")
					+ "\" width=\"48\" height=\"48\"/> " + a.optString("name") + " - " + a.optString("developer") + "</a></body></html>");
		} else if (path.equals(network.equals("startapp") ? "/1.1/track" : "/track") && app != null) {
			counts.merge(network + ".impression." + app.optString("id"), 1, Integer::sum);
			send(ex, 200, "text/plain", "");
		} else if (path.equals(network.equals("startapp") ? "/1.1/click" : "/click") && app != null && !app.optString("url").isEmpty()) {
			counts.merge(network + ".click." + app.optString("id"), 1, Integer::sum);
			ex.getResponseHeaders().set("Location", app.optString("url"));
			send(ex, 302, "text/plain", "");
		} else {
			send(ex, 404, "text/plain", "no ad");
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		StubServers.send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
