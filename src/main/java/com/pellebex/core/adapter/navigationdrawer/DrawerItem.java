/*
 * Holds one drawer row's data as a plain bean with a getter and setter per field and no logic. The
 * sub-rows are the same type, so the rows can form a tree.
 */
package com.pellebex.core.adapter.navigationdrawer;

import java.util.ArrayList;

/**
 * One drawer row: id, icon, name, its sub-rows (null when it has none) and whether it is the
 * selected one.
 */
public class DrawerItem {
    private int id;
    private int itemIcon;
    private String itemName;
    private ArrayList<DrawerItem> childDrawerItems;
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemIcon() {
        return itemIcon;
    }

    public void setItemIcon(int itemIcon) {
        this.itemIcon = itemIcon;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public ArrayList<DrawerItem> getChildDrawerItems() {
        return childDrawerItems;
    }

    public void setChildDrawerItems(ArrayList<DrawerItem> childDrawerItems) {
        this.childDrawerItems = childDrawerItems;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Nothing here clears other items' flags; keeping only one row selected is left to the caller.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
