package com.zalrovik.zalrovik.view;

import com.whl.handytabbar.HandyTabBar;

/**
 * Gives the tab bar the icon of each tab: the "on" icon for the selected tab, the "off" icon
 * otherwise. Both arrays are indexed by page position.
 */
public class CustomTabLayout implements HandyTabBar.TabIconProvider {

    private int[] offIcons;
    private int[] onIcons;

    public CustomTabLayout(int[] offIcons, int[] onIcons) {
        this.offIcons = offIcons;
        this.onIcons = onIcons;
    }

    @Override
    public int getTabIcon(int position, boolean selected) {
        return selected ? onIcons[position] : offIcons[position];
    }
}
