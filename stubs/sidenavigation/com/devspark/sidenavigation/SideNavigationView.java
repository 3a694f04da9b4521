/*
 * Stand-in for the side-navigation library, which no registry here serves: only the members that
 * the app calls. A hidden panel over the screen that lists a menu resource's items under a name;
 * toggleMenu shows or hides it, and tapping an item hides it and hands the item's id to the
 * callback.
 */
package com.devspark.sidenavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class SideNavigationView extends LinearLayout {

    public enum Mode {
        LEFT, RIGHT
    }

    private final TextView name;
    private ISideNavigationCallback callback;

    public SideNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF37474F);
        setVisibility(GONE);
        name = new TextView(context);
        name.setTextSize(20);
        name.setTypeface(null, Typeface.BOLD);
        name.setPadding(24, 24, 24, 24);
        addView(name);
    }

    public void setMenuItems(int menuResource) {
        Menu menu = new PopupMenu(getContext(), this).getMenu();
        new MenuInflater(getContext()).inflate(menuResource, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(18);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisibility(GONE);
                    if (callback != null) {
                        callback.onSideNavigationItemClick(item.getItemId());
                    }
                }
            });
            addView(row);
        }
    }

    public void setMenuClickCallback(ISideNavigationCallback callback) {
        this.callback = callback;
    }

    public void setName(String text) {
        name.setText(text);
    }

    public void setMode(Mode mode) {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) getLayoutParams()).gravity = mode == Mode.LEFT ? Gravity.LEFT : Gravity.RIGHT;
            requestLayout();
        }
    }

    public void toggleMenu() {
        setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
    }
}
