// Stand-in for the Facebook SDK 3.x model.GraphObject: a JSON object answered by the stand-in
// sign-in service.
package com.facebook.model;

import org.json.JSONObject;

/**
 * An interface in the SDK, a class here.
 */
public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}

	/** The named property (a String, JSONObject, ...), or null when it is absent. */
	public Object getProperty(String name) {
		return json.opt(name);
	}
}
