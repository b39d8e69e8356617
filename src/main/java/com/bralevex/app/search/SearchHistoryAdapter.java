/*
 * CursorAdapter calls newView only when no row can be reused, then bindView for each row at the
 * cursor's current position.
 */
package com.bralevex.app.search;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.bralevex.app.R;

/**
 * Text search history rows of TextSearchActivity: one TextView per row showing search_string.
 */
public class SearchHistoryAdapter extends CursorAdapter {

    public SearchHistoryAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with the parent for layout params but not attached; bindView casts the root to
        // TextView, so the layout's root must be one.
        return LayoutInflater.from(context).inflate(R.layout.list_item_text_search_history, parent, false);
    }

    /**
     * The cursor needs a search_string column; otherwise getColumnIndex gives -1 and getString
     * fails.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view).setText(cursor.getString(cursor.getColumnIndex("search_string")));
    }
}
