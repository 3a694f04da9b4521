/*
 * Stand-in for the side-navigation library, which no registry here serves: only the members that
 * the app calls. Receives the id of the menu item that was tapped.
 */
package com.devspark.sidenavigation;

public interface ISideNavigationCallback {

    void onSideNavigationItemClick(int itemId);
}
