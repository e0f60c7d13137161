/*
 * Runs ValvobexProtocolWrapper against a local JDK HttpServer that records the last query string
 * and replies with whatever JSON the test put in answer. Calls are asynchronous, so each test
 * waits up to ten seconds on a CountDownLatch released from the listener callback before checking
 * the request and the parsed result. A third test checks resource-name lookup on its own.
 */
package com.valvobex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A command goes out through the JSON fetcher and its parsed answer reaches the event listener. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexProtocolWrapperTest {
	private HttpServer server;
	private String lastQuery;
	/**
	 * Must be set before the call, since the handler sends it for every request.
	 */
	private String answer;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for any free port; the port is read back below to build the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api", exchange -> {
			lastQuery = exchange.getRequestURI().getQuery();
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		ValvobexConstants.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/api?command=");
		ValvobexPreferences.instance.read(RuntimeEnvironment.getApplication());
		ValvobexPreferences.appId = "app1";
		ValvobexPreferences.instance.userInfo.userId = "u1";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void otherUserDataIsParsedIntoTheUser() throws Exception {
		answer = "{\"serverTime\":\"2026-01-02 03:04:05\",\"user\":{\"appId\":\"app1\",\"userId\":\"u2\","
				+ "\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"followers\":7,\"following\":3}}";
		// Single-element arrays give the anonymous listener a slot it can write its result into.
		final ValvobexUser[] got = new ValvobexUser[1];
		final CountDownLatch done = new CountDownLatch(1);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUser(ValvobexUser user, Date serverTime) {
				got[0] = user;
				done.countDown();
			}
		}).getOtherUserData("u2");
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The command comes first in the query, with the other parameters appended after it.
		assertTrue(lastQuery.startsWith("command=getOtherUserData&"));
		assertTrue(lastQuery.contains("otherUserId=u2"));
		assertEquals("u2", got[0].userId);
		assertEquals("Ann", got[0].firstName);
		// The JSON key followers ends up in numFollowers.
		assertEquals(7, got[0].numFollowers);
	}

	@Test
	public void serverErrorReachesOnError() throws Exception {
		// A status of ERROR must reach onError with the error text, not gotUser.
		answer = "{\"status\":\"ERROR\",\"error\":\"USER_NOT_FOUND\"}";
		final String[] got = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onError(String error) {
				got[0] = error;
				done.countDown();
			}
		}).getOtherUserData("u9");
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("USER_NOT_FOUND", got[0]);
	}

	@Test
	public void resourceNamesResolveToTheTablesNumbers() {
		assertEquals(0x7f08004f, ValvobexResources.getResourceId("id/valvobexLeftDash"));
		assertEquals(0x7f060004, ValvobexResources.getResourceId("color/valvobexQuizTimerBlink1"));
		// An unknown name gives 0 instead of throwing.
		assertEquals(0, ValvobexResources.getResourceId("id/noSuchName"));
	}
}
