/*
 * Wraps the support library popup menu anchored to a view: a caller fills the menu through getMenu
 * or getMenuInflater, sets a click listener, then calls show.
 */
package pt.rocket.view.utils.popup;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Popup menu anchored to a view, for the item actions of the lists.
 */
public class CustomPopupMenu {

    private final PopupMenu mPopupMenu;

    /**
     * Receives the item the user picked.
     */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public CustomPopupMenu(Context context, View anchor) {
        mPopupMenu = new PopupMenu(context, anchor);
    }

    public Menu getMenu() {
        return mPopupMenu.getMenu();
    }

    public MenuInflater getMenuInflater() {
        return mPopupMenu.getMenuInflater();
    }

    /**
     * The listener is wrapped in the support menu's own listener type, so callers depend only on
     * this class; a null listener would throw once an item is picked.
     */
    public void setOnMenuItemClickListener(final OnMenuItemClickListener listener) {
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The listener's return value is passed back, true marking the pick as handled.
                return listener.onMenuItemClick(item);
            }
        });
    }

    public void show() {
        mPopupMenu.show();
    }
}
