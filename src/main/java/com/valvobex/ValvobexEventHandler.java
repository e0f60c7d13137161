package com.valvobex;

/**
 * This class handles Valvobex events
 */
public class ValvobexEventHandler {

    /**
     * Call this function when Valvobex initialization is completed
     */
    public void onInitCompleted() {
    }

    /**
     * Call this function (implemented at your code) when the user clicks on a menu item
     */
    public void onMenuItemClicked(String name) {
    }


    /**
     * Empty by default; override to react when a post by the given user is clicked.
     */
    public void onPostItemClicked(String userName) {
    }

}
