/*
 * Holds one inbox message; it is Serializable, and so is its sender, so the whole message can be
 * serialized.
 */
package com.valvobex.api;

import java.io.Serializable;
import java.util.Date;

/**
 * A private (inbox) message.
 */
public class ValvobexMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	public ValvobexUser sender;
	public String message;
	public String contentType;
	public int messageId;
	public int messageType;
	public boolean isSystem;
	public String messageName;
	public String extraData;
	public Date time;
}
