// Stand-in for FlowLayout (not served by Maven Central): only the members this app calls.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A FlowLayout of tags from a TagAdapter. Tapping a tag selects it (View.setSelected) and
 * deselects the one selected before; tapping the selected tag deselects it.
 */
public class TagFlowLayout extends FlowLayout {

    private TagAdapter adapter;
    private final Set<Integer> selected = new HashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tag = adapter.getView(this, i, adapter.getItem(i));
            final int position = i;
            tag.setOnClickListener(v -> onTagClicked(position));
            addView(tag);
        }
        applySelection(adapter.getPreselected());
    }

    public TagAdapter getAdapter() {
        return adapter;
    }

    /** The selected positions (a copy). */
    public Set<Integer> getSelectedList() {
        return new HashSet<>(selected);
    }

    void applySelection(Set<Integer> positions) {
        selected.clear();
        for (Integer position : positions) {
            if (position != null && position >= 0 && position < getChildCount()) {
                selected.add(position);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(selected.contains(i));
        }
    }

    private void onTagClicked(int position) {
        Set<Integer> positions = new HashSet<>();
        if (!selected.contains(position)) {
            positions.add(position);
        }
        applySelection(positions);
    }
}
