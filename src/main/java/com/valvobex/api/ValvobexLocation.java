package com.valvobex.api;

import java.io.Serializable;

/**
 * A user's position as the server reports it; distance is from the current user.
 */
public class ValvobexLocation implements Serializable {

	/**
	 * Fixed serial version: keep it matching whenever fields change, or stored locations can no
	 * longer be read back.
	 */
	private static final long serialVersionUID = 1L;

	public double longitude;
	public double latitude;
	public double distance;
}
