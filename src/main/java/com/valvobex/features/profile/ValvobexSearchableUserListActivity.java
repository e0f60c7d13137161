package com.valvobex.features.profile;

/**
 * A screen with a search box over a user list; ValvobexUserAdapter filters its users with it.
 */
public interface ValvobexSearchableUserListActivity {

	/** The search text, in lower case. */
	public String getSearchString();

	/** True while the search box holds text. */
	public boolean isSearching();
}
