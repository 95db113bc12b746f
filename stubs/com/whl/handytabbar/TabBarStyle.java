// Stand-in for HandyTabBar's TabBarStyle (com.whl.handytabbar), which no repository serves: how
// the tab bar is drawn. drawLine is the thickness in dp of a line along the bar's top edge (0 for
// none), drawDivider draws lines between tabs, drawIndicator underlines the selected tab.
package com.whl.handytabbar;

import android.content.Context;

public class TabBarStyle {

    final boolean drawIndicator;
    final boolean drawDivider;
    final int lineWidth;

    private TabBarStyle(Builder builder) {
        float density = builder.context.getResources().getDisplayMetrics().density;
        drawIndicator = builder.drawIndicator;
        drawDivider = builder.drawDivider;
        lineWidth = Math.round(builder.drawLine * density);
    }

    public static class Builder {

        private final Context context;
        private boolean drawIndicator;
        private boolean drawDivider;
        private int drawLine;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDrawIndicator(boolean drawIndicator) {
            this.drawIndicator = drawIndicator;
            return this;
        }

        public Builder setDrawDivider(boolean drawDivider) {
            this.drawDivider = drawDivider;
            return this;
        }

        public Builder setDrawLine(int drawLine) {
            this.drawLine = drawLine;
            return this;
        }

        public TabBarStyle build() {
            return new TabBarStyle(this);
        }
    }
}
