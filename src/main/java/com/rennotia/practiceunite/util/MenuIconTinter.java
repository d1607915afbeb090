/*
 * Tints menu icons: tintMenu gives every item the default grey, and tintMenuItemColor does the
 * work for one item.
 */
package com.rennotia.practiceunite.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.rennotia.practiceunite.R;
import androidx.core.content.ContextCompat;

public final class MenuIconTinter {

    public static void tintMenu(Context context, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItem(context, menu.getItem(i));
        }
    }

    public static void tintMenuItem(Context context, MenuItem menuItem) {
        tintMenuItemColor(context, menuItem, R.color.grey_800);
    }

    /**
     * color is a color resource id, resolved through ContextCompat.getColor. The icon is wrapped
     * and set back on the item so the tinted drawable is the one shown; a null context, item or
     * icon leaves the item untouched.
     */
    public static void tintMenuItemColor(Context context, MenuItem menuItem, int color) {
        if (context == null || menuItem == null) return;

        Drawable drawable = menuItem.getIcon();
        if (drawable == null) return;

        drawable = DrawableCompat.wrap(drawable);
        if (drawable == null) return;

        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
        menuItem.setIcon(drawable);
    }
}
