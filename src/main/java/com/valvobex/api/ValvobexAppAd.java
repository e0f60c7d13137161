package com.valvobex.api;

/**
 * An application advertised in the app discovery screens.
 */
public class ValvobexAppAd {

	public int vendor;
	public int id;
	public String name;
	public String icon;
	/**
	 * Price is held as text, and isFree is a separate flag.
	 */
	public String price;
	public boolean isFree;
	public String category;
	public String developer;
	public float rating;
	public int installs;
	public String description;
	public String url;
	public String impressUrl;
}
