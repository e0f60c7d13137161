// Stand-in for the Facebook SDK 3.x model.GraphUser: a stand-in account as the sign-in service
// answers it.
package com.facebook.model;

import org.json.JSONObject;

/**
 * An interface in the SDK.
 */
public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return (String) getProperty("id");
	}

	public String getFirstName() {
		return (String) getProperty("first_name");
	}

	public String getLastName() {
		return (String) getProperty("last_name");
	}
}
