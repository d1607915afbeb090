/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), not served here:
 * the listener BottomBar tells which tab the user picked.
 */
package com.roughike.bottombar;

public interface OnTabSelectListener {
    /** Called with the id of the newly selected tab (the tab's id in its tab xml). */
    void onTabSelected(int tabId);
}
