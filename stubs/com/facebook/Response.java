// Stand-in for the Facebook SDK 3.x Response: the answer of a stand-in Request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;
	private final FacebookException error;

	Response(GraphObject graphObject, FacebookException error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	/**
	 * The SDK returns a FacebookRequestError here, not a FacebookException.
	 */
	public FacebookException getError() {
		return error;
	}
}
