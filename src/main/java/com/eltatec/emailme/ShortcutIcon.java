/*
 * Holds one shortcut choice: an id, a display name, a drawable, a value string and a resource id,
 * all fixed at construction except the drawable.
 */
package com.eltatec.emailme;

import android.graphics.drawable.Drawable;

public class ShortcutIcon {
    private final int _id; // Id of icon
    private final String _name; // Name of icon
    private Drawable _img; // Image of icon
    private final String _val; // Shortcut value (URL, Text Message Body)
    private final int mResourceId;

    public ShortcutIcon(int id, String name, Drawable img, String val, int resourceId) {
        _id = id;
        _name = name;
        _img = img;
        _val = val;
        mResourceId = resourceId;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * The drawable is the only field that can be replaced after construction.
     */
    public void setImg(Drawable value) {
        _img = value;
    }

    public Drawable getImg() {
        return _img;
    }

    public String getVal() {
        return _val;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
