package com.valvobex.general;

/**
 * The address of the server that ValvobexProtocolWrapper sends its commands to.
 */
public class ValvobexConstants {

	/**
	 * The prefix that a command name and its parameters are appended to, so it ends with
	 * "?command=".
	 */
	private static String serverAddress = "https://srv1.api-host.example/server/api?command=";

	public static String getServerAddress() {
		return serverAddress;
	}

	/**
	 * Points all later requests at another server; the url has the same form as the default, for
	 * example "http://127.0.0.1:8080/server/api?command=".
	 */
	public static void setServerAddress(String url) {
		// Stored as given with no check of its form; the field is static, so the change holds for
		// the whole process.
		serverAddress = url;
	}
}
