/*
 * Builds a fixed menu of entries, each pairing a drawable resource with a label read from the
 * Context's string resources, and lets callers remove an entry later. The drawable id also serves
 * as the entry's identifier, so removal is keyed on it.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;

import java.util.ArrayList;

public class MenuItems {
    public ArrayList items;

    public class MenuItem {
        public int iconResId;
        public String label;

        public MenuItem(int icon, String title) {
            this.iconResId = icon;
            this.label = title;
        }
    }

    /**
     * Removes only the first entry whose drawable id equals id. The loop breaks right after
     * removing, so it never walks the shifted indices. An unknown id or a null list changes
     * nothing.
     */
    public void removeItemById(int id) {
        if (this.items != null) {
            for (int i=0; i < this.items.size(); i++) {
                if (((MenuItem)this.items.get(i)).iconResId == id) {
                    this.items.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Labels are resolved once, here, using the Context's current configuration. The ten entries
     * keep the order in which they are added.
     */
    public MenuItems(Context context) {
        ArrayList menu = new ArrayList();

        menu.add(new MenuItem(R.drawable.menu_buttons_hand, context.getString(R.string.rateBtnTxt)));

        menu.add(new MenuItem(R.drawable.menu_buttons_default, context.getString(R.string.revertToDefault)));

        menu.add(new MenuItem(R.drawable.menu_buttons_sorting, context.getString(R.string.sorting_option_name)));

        menu.add(new MenuItem(R.drawable.menu_buttons_share, context.getString(R.string.shareApp)));

        menu.add(new MenuItem(R.drawable.menu_buttons_licenses, context.getString(R.string.licence)));

        menu.add(new MenuItem(R.drawable.menu_buttons_termofuse, context.getString(R.string.terms_of_use)));

        menu.add(new MenuItem(R.drawable.menu_buttons_message, context.getString(R.string.errorReport)));

        menu.add(new MenuItem(R.drawable.menu_buttons_flag, context.getString(R.string.jezyk)));

        menu.add(new MenuItem(R.drawable.menu_buttons_more, context.getString(R.string.otherAppsTitle)));

        menu.add(new MenuItem(R.drawable.menu_buttons_removeads, context.getString(R.string.removeAdView)));

        this.items = menu;
    }
}
