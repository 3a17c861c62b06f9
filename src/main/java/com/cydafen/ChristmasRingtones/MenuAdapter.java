/*
 * Turns each MenuItems entry into a list row with an icon and a label, and reuses row views
 * through a ViewHolder kept in each view's tag.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Data comes from MenuItems's items list rather than ArrayAdapter's own storage. getCount,
 * getItem and getView all read items.items.
 */
public class MenuAdapter extends ArrayAdapter {

    /**
     * Caches a row's two child views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView label;
    }

    int layoutId;
    Context context;
    MenuItems items;

    @Override
    public MenuItems.MenuItem getItem(int position) {
        // A null items object or a position past the end gives null instead of throwing.
        if( items != null && position < items.items.size()) {
            return (MenuItems.MenuItem)items.items.get(position);
        }
        return null;
    }

    public MenuAdapter(Context context, int layoutId, MenuItems items)
    {
        super(context, layoutId);
        this.layoutId = layoutId;
        this.context  = context;
        this.items    = items;
    }

    @Override
    public int getCount()
    {
        int result = 0;
        // A null items object reports zero rows, so the list shows nothing.
        if(this.items != null) { result = this.items.items.size(); }
        return result;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        ViewHolder holder;
        View view = convertView;
        // A fresh row is inflated without a parent and gets a new holder stored as its tag. A
        // recycled row gets its holder back from the tag, which works because every row this
        // adapter makes is tagged here.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(this.layoutId, null);
            holder = new ViewHolder();
            holder.icon = view.findViewById(R.id.menuListItemImage);
            holder.label = view.findViewById(R.id.menuListItemName);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        // Out-of-range positions return the view unchanged, keeping whatever a recycled row showed
        // before.
        if(position < this.items.items.size()) {
            holder.icon.setImageResource(((MenuItems.MenuItem)this.items.items.get(position)).iconResId);
            holder.label.setText(((MenuItems.MenuItem)this.items.items.get(position)).label);
            holder.label.setContentDescription(((MenuItems.MenuItem)this.items.items.get(position)).label);
        }
        return view;
    }
}
