// Stand-in for HandyTabBar (com.whl.handytabbar), which no repository serves: a row of icon tabs,
// one per page of a ViewPager. The selected page's tab shows its "on" icon, a tap on a tab selects
// its page, and page changes are passed on to the listener given to setOnPageChangeListener.
package com.whl.handytabbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HandyTabBar extends LinearLayout {

    /**
     * Supplies each tab's icon resource: the "on" icon when selected is true.
     */
    public interface TabIconProvider {
        int getTabIcon(int position, boolean selected);
    }

    private static final int LINE_COLOR = 0xFFBDBDBD;
    private static final int INDICATOR_COLOR = 0xFF424242;

    private ViewPager viewPager;
    private TabIconProvider iconProvider;
    private TabBarStyle style;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private final Paint paint = new Paint();

    public HandyTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    /**
     * Builds one tab per page of the pager's adapter, which must be set first.
     */
    public void attachToViewPager(ViewPager viewPager, TabIconProvider iconProvider, TabBarStyle style) {
        this.viewPager = viewPager;
        this.iconProvider = iconProvider;
        this.style = style;

        removeAllViews();
        int count = viewPager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandyTabBar.this.viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateTabs();
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        updateTabs();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void updateTabs() {
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            ImageView tab = (ImageView) getChildAt(i);
            tab.setImageResource(iconProvider.getTabIcon(i, i == selected));
            tab.setSelected(i == selected);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (style == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(LINE_COLOR);
        if (style.lineWidth > 0) {
            canvas.drawRect(0, 0, getWidth(), style.lineWidth, paint);
        }
        if (style.drawDivider) {
            float inset = getHeight() / 4f;
            for (int i = 1; i < getChildCount(); i++) {
                float x = getChildAt(i).getLeft();
                canvas.drawRect(x, inset, x + density, getHeight() - inset, paint);
            }
        }
        if (style.drawIndicator && getChildCount() > 0) {
            View tab = getChildAt(viewPager.getCurrentItem());
            paint.setColor(INDICATOR_COLOR);
            canvas.drawRect(tab.getLeft(), getHeight() - 3 * density, tab.getRight(), getHeight(), paint);
        }
    }
}
