/*
 * Feeds a two-level expandable navigation drawer from a list of DrawerItem objects, where each
 * top-level item may carry its own list of child items. The expandable list calls the count and
 * lookup methods to size itself, then calls getGroupView and getChildView to build rows. Both of
 * those inflate a layout, fill in the icon and name, and hand the row's views to showSelectedView,
 * which picks the colours and the arrow image. The isMenuDisable flag and each item's selected
 * flag together decide whether a row is highlighted, and the whole item list can be swapped
 * through setDrawerItems.
 */
package com.pellebex.core.adapter.navigationdrawer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellebex.R;

import java.util.ArrayList;

public class DrawerMenuAdaptor extends BaseExpandableListAdapter {
    /**
     * Used both for inflating rows and for resolving colour resources.
     */
    private final Activity activity;
    private ArrayList<DrawerItem> drawerItems;
    /**
     * Set only in the constructor; when false, even a selected item is drawn in gray like every
     * other row.
     */
    private boolean isMenuDisable;

    public DrawerMenuAdaptor(Activity activity, boolean isMenuDisable, ArrayList<DrawerItem> drawerItems) {
        this.activity = activity;
        this.isMenuDisable = isMenuDisable;
        this.drawerItems = drawerItems;
    }

    @Override
    public int getGroupCount() {
        return drawerItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with a null child list counts as having no children, so the list never asks
        // getChild for it.
        if (drawerItems.get(groupPosition).getChildDrawerItems() == null)
            return 0;
        else
            return drawerItems.get(groupPosition).getChildDrawerItems().size();
    }

    @Override
    public DrawerItem getGroup(int groupPosition) {
        return drawerItems.get(groupPosition);
    }

    @Override
    public DrawerItem getChild(int groupPosition, int childPosition) {
        // Only called for child positions below getChildrenCount, so the child list is non-null
        // here.
        return drawerItems.get(groupPosition).getChildDrawerItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false: an id moves to a
        // different item whenever the list is replaced or reordered.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public ArrayList<DrawerItem> getDrawerItems() {
        return drawerItems;
    }

    public void setDrawerItems(ArrayList<DrawerItem> drawerItems) {
        // Replaces the list that every count and lookup above reads from.
        this.drawerItems = drawerItems;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = activity.getLayoutInflater();

        DrawerItem drawerItem = getGroup(groupPosition);

        // A fresh row is inflated on every call, so convertView is never reused. With a null
        // parent, the root layout attributes of the XML are not applied, which is what the lint
        // suppression covers.
        rowView = inflater.inflate(R.layout.drawer_menu_item, null);

        ImageView ivMenu = (ImageView) rowView.findViewById(R.id.drawer_menu_icon);
        TextView tvMenuText = (TextView) rowView.findViewById(R.id.drawer_menu_text);
        TextView leftView = (TextView) rowView.findViewById(R.id.left_view);
        ImageView ivArrow = (ImageView) rowView.findViewById(R.id.iv_arrow);

        // Only groups with a child list get the expand arrow; a group whose list is empty but
        // non-null still shows it.
        if (drawerItem.getChildDrawerItems() != null) {
            ivArrow.setVisibility(View.VISIBLE);
        } else {
            ivArrow.setVisibility(View.GONE);
        }

        ivMenu.setImageResource(drawerItem.getItemIcon());
        tvMenuText.setText(drawerItem.getItemName());

        showSelectedView(drawerItem.isSelected(), leftView, ivMenu, tvMenuText, ivArrow, isExpanded);

        rowView.setId(groupPosition);

        return rowView;
    }

    /**
     * Has three cases. When the item is selected and isMenuDisable is true, the left bar, icon,
     * text and arrow are drawn in btn_bg_color. When the item is selected but isMenuDisable is
     * false, or when it is not selected, they are drawn in dark gray with the left bar hidden. For
     * example, a selected, expanded group with isMenuDisable true gets arrow_up tinted
     * btn_bg_color and a visible bar. A null arrow is skipped, which is how child rows opt out.
     */
    public void showSelectedView(boolean isSelected, TextView leftView, ImageView ivMenu, TextView tvMenuText, ImageView ivArrow, boolean isExpended) {
        if (isSelected) {
            if (isMenuDisable) {
                if (ivArrow != null) {
                    // The arrow image follows the expanded state: up when the group is open, down
                    // when it is closed.
                    if (isExpended) {
                        ivArrow.setBackgroundResource(R.drawable.arrow_up);
                    } else {
                        ivArrow.setBackgroundResource(R.drawable.arrow_down);
                    }

                    // SRC_ATOP tints the drawable's opaque pixels with the colour while keeping
                    // its transparent areas.
                    ivArrow.setColorFilter(ContextCompat.getColor(activity, R.color.btn_bg_color),
                            PorterDuff.Mode.SRC_ATOP);
                }
                leftView.setVisibility(View.VISIBLE);
                leftView.setBackgroundColor(activity.getResources().getColor(R.color.btn_bg_color));
                ivMenu.setColorFilter(ContextCompat.getColor(activity, R.color.btn_bg_color),
                        PorterDuff.Mode.SRC_ATOP);
                tvMenuText.setTextColor(activity.getResources().getColor(R.color.btn_bg_color));
            } else {
                if (ivArrow != null) {
                    if (isExpended) {
                        ivArrow.setBackgroundResource(R.drawable.arrow_up);
                    } else {
                        ivArrow.setBackgroundResource(R.drawable.arrow_down);
                    }

                    ivArrow.setColorFilter(
                            ContextCompat.getColor(activity, android.R.color.darker_gray),
                            PorterDuff.Mode.SRC_ATOP);
                }
                // INVISIBLE rather than GONE keeps the bar's space, so the text does not shift
                // between selected and unselected rows.
                leftView.setVisibility(View.INVISIBLE);
                leftView.setBackgroundColor(activity.getResources().getColor(android.R.color.darker_gray));
                ivMenu.setColorFilter(
                        ContextCompat.getColor(activity, android.R.color.darker_gray),
                        PorterDuff.Mode.SRC_ATOP);
                tvMenuText.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
            }
        } else {
            if (ivArrow != null) {
                if (isExpended) {
                    ivArrow.setBackgroundResource(R.drawable.arrow_up);
                } else {
                    ivArrow.setBackgroundResource(R.drawable.arrow_down);
                }

                ivArrow.setColorFilter(
                        ContextCompat.getColor(activity, android.R.color.darker_gray),
                        PorterDuff.Mode.SRC_ATOP);
            }
            leftView.setVisibility(View.INVISIBLE);
            leftView.setBackgroundColor(activity.getResources().getColor(android.R.color.darker_gray));
            ivMenu.setColorFilter(
                    ContextCompat.getColor(activity, android.R.color.darker_gray),
                    PorterDuff.Mode.SRC_ATOP);
            tvMenuText.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView;
        LayoutInflater inflater = activity.getLayoutInflater();

        DrawerItem drawerItem = getChild(groupPosition, childPosition);

        // Child rows use their own sub-item layout, which has no arrow view.
        rowView = inflater.inflate(R.layout.drawer_menu_sub_item, null);

        ImageView ivMenu = (ImageView) rowView.findViewById(R.id.drawer_menu_icon);
        TextView tvMenuText = (TextView) rowView.findViewById(R.id.drawer_menu_text);
        TextView leftView = (TextView) rowView.findViewById(R.id.left_view);

        ivMenu.setImageResource(drawerItem.getItemIcon());
        tvMenuText.setText(drawerItem.getItemName());

        // Passing null for the arrow and false for expanded means only the bar, icon and text are
        // styled.
        showSelectedView(drawerItem.isSelected(), leftView, ivMenu, tvMenuText, null, false);

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child rows receive clicks.
        return true;
    }

}
