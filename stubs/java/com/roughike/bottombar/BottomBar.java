/*
 * Stand-in for the BottomBar library (com.roughike.bottombar), not served here:
 * a row of tabs read from a tab xml resource, which calls its OnTabSelectListener when a tab is
 * tapped. The tab xml is given with setItems(R.xml.x) or, in a layout, with the attribute
 * app:bb_tabXmlResource="@xml/x" (the app's res must declare <attr name="bb_tabXmlResource"
 * format="reference"/>). Its form: <tabs><tab id="@+id/tab_x" title="..." icon="@drawable/..."/>...</tabs>,
 * title being text or a @string reference. The first tab starts selected, and setting a listener
 * tells it the selected tab at once.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private OnTabSelectListener onTabSelectListener;
    private int currentPosition = -1;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) {
                    int xmlRes = attrs.getAttributeResourceValue(i, 0);
                    if (xmlRes != 0) {
                        setItems(xmlRes);
                    }
                }
            }
        }
    }

    /** Replaces the tabs with those of the tab xml resource and selects the first one. */
    public void setItems(int xmlRes) {
        removeAllViews();
        tabs.clear();
        currentPosition = -1;

        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                int id = parser.getAttributeResourceValue(null, "id", View.NO_ID);
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                String title = titleRes != 0 ? getResources().getString(titleRes)
                        : parser.getAttributeValue(null, "title");
                int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                addTab(new BottomBarTab(getContext(), id, title, iconRes));
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read the tab xml resource " + xmlRes, e);
        } finally {
            parser.close();
        }

        if (!tabs.isEmpty()) {
            selectPosition(0);
        }
    }

    private void addTab(final BottomBarTab tab) {
        tabs.add(tab);
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        params.gravity = Gravity.CENTER;
        addView(tab, params);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = tabs.indexOf(tab);
                if (position != currentPosition) {
                    selectPosition(position);
                }
            }
        });
    }

    private void selectPosition(int position) {
        if (currentPosition >= 0 && currentPosition < tabs.size()) {
            tabs.get(currentPosition).setSelected(false);
        }
        currentPosition = position;
        BottomBarTab tab = tabs.get(position);
        tab.setSelected(true);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.getId());
        }
    }

    /** Sets the listener and tells it the currently selected tab, if there is one. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && currentPosition >= 0) {
            listener.onTabSelected(tabs.get(currentPosition).getId());
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return tabs.get(position);
    }

    /** The position of the tab with that id, or -1 if there is none. */
    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) {
                return i;
            }
        }
        return -1;
    }

    /** The tab with that id, or null if there is none. */
    public BottomBarTab getTabWithId(int tabId) {
        int position = findPositionForTabWithId(tabId);
        return position >= 0 ? tabs.get(position) : null;
    }
}
