/*
 * Adapts a list of catalog lines to rows of a cell layout that holds one text view.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.ui.ItemsAdapterBase;
import com.evlerio.home.R;

import java.util.LinkedList;
import java.util.List;

public class BookCatalogListAdapter extends ItemsAdapterBase{

    private List<String> mStringlist = new LinkedList<>();
    private Context mContext;
    /**
     * The adapter keeps the caller's list itself, not a copy, and this replaces the field's
     * initial empty list. Later changes the caller makes to that list are therefore seen by
     * getItemCount and getItemView.
     */
    public BookCatalogListAdapter(Context context,List<String> stringList) {
        this.mContext = context;
        this.mStringlist = stringList;
    }
    @Override
    public int getItemCount() {
        return mStringlist.size();
    }

    @Override
    public Object getItem(int index) {
        return mStringlist.get(index);
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its title text is reset.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.book__catalog__cell_view, parent, false);
        }
        String title = mStringlist.get(index);
        TextView cataTitle = (TextView) convertView.findViewById(R.id.book_catalog__cell_title);
        cataTitle.setText(title);
        return convertView;
    }
}
