/*
 * Shows a titled dialog that lists items, each drawn as its text with its icon at the start, and
 * reports the chosen item's position to an ItemListener.
 */
package com.pellebex.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * A titled list of items, each a word with an icon before it.
 */
public class ItemDialog {

    private final Activity activity;
    private final Item[] items;
    private final int titleResId;
    private final ItemListener itemListener;

    public ItemDialog(Activity activity, Item[] items, int titleResId, ItemListener itemListener) {
        this.activity = activity;
        this.items = items;
        this.titleResId = titleResId;
        this.itemListener = itemListener;
    }

    public void createDialog() {
        ListAdapter adapter = new ArrayAdapter<Item>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base getView fills text1 with the item's text; this override only adds the
                // icon beside it.
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // The icon goes on the left only; an icon of 0 draws none.
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                // 8dp is turned into pixels, e.g. 16 at density 2.0; the cast drops any fraction.
                textView.setCompoundDrawablePadding((int) (8 * activity.getResources().getDisplayMetrics().density));
                return view;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(titleResId)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items, in the order they were passed.
                        itemListener.onItemClick(which);
                    }
                })
                .show();
    }

    public static class Item {
        public final String text;
        public final int icon;

        public Item(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows items by toString(), so this is the visible text.
            return text;
        }
    }

    public interface ItemListener {
        void onItemClick(int position);
    }
}
