// Stands in for the servers the program can't reach here: the SDK's JSON server (SdkServer),
// Twitter's API (TwitterApi), the odds feeds (OddsFeeds) and the ad networks (AdNetworks), all in
// one JDK HttpServer on one port. Requests for the feed and ad hosts arrive through the JVM's proxy
// setting (http.proxyHost/http.proxyPort) and are told apart by host; the rest by path.
// Uses org.json, so it runs where android-all is on the classpath (tests, the launcher, or
// java -cp <android-all jar>:<classes> server.StubServers).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServers {

	public final int port;
	public final File dataDir;
	public final File feedsDir;
	public final SdkServer sdk;
	public final TwitterApi twitter;
	public final OddsFeeds feeds;
	public final AdNetworks ads;
	private final HttpServer http;
	private final ExecutorService executor;

	private StubServers(int port, File dataDir, File feedsDir) throws Exception {
		this.dataDir = dataDir;
		this.feedsDir = feedsDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		this.port = http.getAddress().getPort();
		JSONArray apps = new JSONArray(readJson(new File(dataDir, "apps.json"), "[]"));
		sdk = new SdkServer(baseUrl(), new JSONObject(readJson(new File(dataDir, "app.json"), "{}")),
				new JSONObject(readJson(new File(dataDir, "quizzes.json"), "{}")), apps);
		twitter = new TwitterApi(baseUrl(), new JSONObject(readJson(new File(dataDir, "twitter.json"), "{}")));
		feeds = new OddsFeeds(feedsDir);
		ads = new AdNetworks(sdk.apps);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-servers");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::route);
		http.start();
	}

	/** Starts all stand-ins on the port (0 picks a free one), with the data in stubs/data. */
	public static StubServers start(int port) throws Exception {
		File data = new File(System.getProperty("stubs.data", "stubs/data"));
		return start(port, data, new File(System.getProperty("stubs.feeds", new File(data, "feeds").getPath())));
	}

	public static StubServers start(int port, File dataDir, File feedsDir) throws Exception {
		return new StubServers(port, dataDir, feedsDir);
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** The value for ValvobexHelper.setServerAddress(...). */
	public String serverAddress() {
		return baseUrl() + "/server/api?command=";
	}

	/** The JVM settings that send the feed, ad and Twitter requests here. */
	public Map<String, String> systemProperties() {
		Map<String, String> p = new HashMap<>();
		p.put("http.proxyHost", "127.0.0.1");
		p.put("http.proxyPort", "" + port);
		p.put("twitter4j.restBaseURL", baseUrl() + "/twitter/1.1/");
		p.put("twitter4j.oauth.requestTokenURL", baseUrl() + "/twitter/oauth/request_token");
		p.put("twitter4j.oauth.accessTokenURL", baseUrl() + "/twitter/oauth/access_token");
		p.put("twitter4j.oauth.authorizationURL", baseUrl() + "/twitter/oauth/authorize");
		p.put("twitter4j.oauth.authenticationURL", baseUrl() + "/twitter/oauth/authenticate");
		return p;
	}

	public void setSystemProperties() {
		systemProperties().forEach(System::setProperty);
	}

	/**
	 * Unlike a real HTTP proxy, this forwards nothing: a proxied request for a host outside the
	 * feed and ad lists is routed by its path like a local one, so it is answered here or gets a
	 * 404.
	 */
	private void route(HttpExchange ex) {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			String path = uri.getPath() == null ? "/" : uri.getPath();
			if (OddsFeeds.HOSTS.contains(host)) {
				feeds.handle(ex, host, path);
			} else if (AdNetworks.HOSTS.contains(host)) {
				ads.handle(ex, host, path);
			} else if (path.startsWith("/twitter/")) {
				twitter.handle(ex, path.substring("/twitter/".length()));
			} else if (path.startsWith("/server/")) {
				sdk.handle(ex, path);
			} else if (path.startsWith("/files/") && path.substring(7).matches("[\\w.-]+")
					&& new File(dataDir, path.substring(7)).isFile()) {
				File f = new File(dataDir, path.substring(7));
				send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** The query's parameters, and a form body's for a POST. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		parseForm(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	static void parseForm(String s, Map<String, String> p) {
		if (s == null) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			if (!k.isEmpty()) {
				p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String readJson(File f, String missing) throws IOException {
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : missing;
	}

	/** Usage: server.StubServers [port [dataDir [feedsDir]]] (default 8765, stubs/data, dataDir/feeds). */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.port", 8765);
		File data = new File(args.length > 1 ? args[1] : System.getProperty("stubs.data", "stubs/data"));
		File feedsDir = new File(args.length > 2 ? args[2] : System.getProperty("stubs.feeds", new File(data, "feeds").getPath()));
		StubServers s = start(port, data, feedsDir);
		System.out.println("Stand-in servers on " + s.baseUrl() + " (data " + data + ", feeds " + feedsDir + ")");
		System.out.println("SDK server address: " + s.serverAddress());
		s.systemProperties().forEach((k, v) -> System.out.println("-D" + k + "=" + v));
		Thread.currentThread().join();
	}
}
