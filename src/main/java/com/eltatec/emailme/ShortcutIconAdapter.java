/*
 * Feeds a list of ShortcutIcon objects to a list or spinner, showing each one as a row with its
 * drawable and name. Each row is inflated once, and its image and text views are cached in a
 * holder stored as the view's tag, so recycled rows are only rebound.
 */
package com.eltatec.emailme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShortcutIconAdapter extends BaseAdapter {
    private List<ShortcutIcon> mIcons;
    private final Context mContext;
    private final LayoutInflater mInflater;

    public ShortcutIconAdapter(Context context, int textViewResourceId, List<ShortcutIcon> icons) {
        mContext = context;
        mIcons = icons;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * The dropdown reuses the same row layout as the closed view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return mIcons.size();
    }

    @Override
    public Object getItem(int position) {
        return mIcons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the icon's own id rather than its position, so selection listeners receive that
        // id.
        return mIcons.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShortcutIcon icon = mIcons.get(position);

        ShortcutIconHolder holder = null;

        // A new row gets a holder, while a recycled row already carries one, so each row's views
        // are looked up only once.
        if (convertView == null) {
            holder = new ShortcutIconHolder();
            convertView = mInflater.inflate(R.layout.create_shortcut_icon_row, null);
            holder.image = (ImageView) convertView.findViewById(R.id.create_shortcut_icon_row_imageview);
            holder.name = (TextView) convertView.findViewById(R.id.create_shortcut_icon_row_textview);
            convertView.setTag(holder);
        }
        else {
            holder = (ShortcutIconHolder) convertView.getTag();
        }

        holder.image.setImageDrawable(icon.getImg());
        holder.name.setText(icon.getName());

        return convertView;
    }

    static class ShortcutIconHolder
    {
        ImageView image;
        TextView name;
    }
}
