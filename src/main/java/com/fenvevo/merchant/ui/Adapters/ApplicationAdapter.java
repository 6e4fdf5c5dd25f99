/*
 * Shows each card application button as one row of the platform's simple list item. The row's text
 * is the button's name, and the row is greyed out and cannot be clicked when the button is marked
 * disabled.
 */
package com.fenvevo.merchant.ui.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvevo.merchant.serverdriven.model.ButtonData;

import java.util.List;

/**
 * Lists the card applications offered for selection, one row per application button.
 */
public class ApplicationAdapter extends ArrayAdapter<ButtonData> {

    public ApplicationAdapter(Context context, List<ButtonData> applications) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, applications);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent inflates or reuses the row and first binds the item's toString() into text1,
        // so the text is overwritten here with the button name.
        View view = super.getView(position, convertView, parent);
        TextView name = view.findViewById(android.R.id.text1);
        name.setText(getItem(position).getName());
        name.setEnabled(isEnabled(position));
        return view;
    }

    /**
     * ListView checks this before allowing a click on a row, and getView reuses it so the text's
     * enabled look matches.
     */
    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isDisabled();
    }
}
