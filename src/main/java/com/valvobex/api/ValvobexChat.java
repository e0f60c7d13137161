package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation with one other user.
 */
public class ValvobexChat {

	public ValvobexUser user;
	public boolean isSystem;
	/**
	 * This starts empty rather than null.
	 */
	public List<ValvobexMessage> messages = new ArrayList<ValvobexMessage>();
}
