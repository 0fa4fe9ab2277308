/*
 * Holds a label, an icon resource id and a tag, all set once in the constructor. Getters expose
 * the label and the icon, and nothing here checks the label for null or the id for validity.
 */
package com.belsanor.backup.widget;

/**
 * List item.
 */
public class IconListItem {
    /**
     * List item constructor.
     *
     * @param label list item label
     * @param iconResId list item icon resource id
     * @param tag list item tag
     */
    public IconListItem(String label, int iconResId, String tag) {
        // Immutable label and icon pair. IconListAdapter passes iconResId to setImageResource, so
        // it must be a drawable resource id.
        this.iconResId = iconResId;
        this.label = label;
        this.tag = tag;
    }

    /**
     * Get the item label.
     *
     * @return the label
     */
    public final String getLabel() {
        return label;
    }
    
    public final int getIconResId() {
        return iconResId;
    }

    private final int iconResId;
    private final String label;
    @SuppressWarnings("unused")
    private final String tag;

}
