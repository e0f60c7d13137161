// Stands in for the odds feeds the picks screens read:
//   http://livelines.betonline.com/sys/LineXML/LiveLineObjXml.asp?sport=Football|Basketball|Hockey
//   http://www.bestecasino.com/lines/cgi/lines.cgi?tem=parse&sport=204|180&ct=text/xml&type=
// Each request is answered with the lines file its user supplies for that feed and sport, from a
// folder of XML files named betonline-<sport>.xml and bestecasino-<sport>.xml; without a file the
// answer is a feed with no games.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

public class OddsFeeds {

	static final Set<String> HOSTS = Set.of("livelines.betonline.com", "www.bestecasino.com");

	/** The folder the files are read from, on each request (a test may point it at its own). */
	public volatile File folder;

	OddsFeeds(File folder) {
		this.folder = folder;
	}

	void handle(HttpExchange ex, String host, String path) throws IOException {
		boolean betonline = host.equals("livelines.betonline.com");
		String sport = StubServers.params(ex).get("sport");
		if (!path.equals(betonline ? "/sys/LineXML/LiveLineObjXml.asp" : "/lines/cgi/lines.cgi") || sport == null || !sport.matches("\\w+")) {
			StubServers.send(ex, 404, "text/plain", "no such feed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = new File(folder, (betonline ? "betonline-" : "bestecasino-") + sport + ".xml");
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath())
				: ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + (betonline ? "<line_feed></line_feed>" : "<Lines></Lines>") + "\n").getBytes(StandardCharsets.UTF_8);
		StubServers.send(ex, 200, "text/xml; charset=utf-8", body);
	}
}
