/*
 * Holds the Tab.Type values that TabNavigator.showTab opens.
 */
package com.naver.glink.android.sdk.ui.tabs;

public class Tab {

    public enum Type {
        PROFILE
    }
}
