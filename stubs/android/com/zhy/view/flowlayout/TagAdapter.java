// Stand-in for FlowLayout (not served by Maven Central): only the members this app calls.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The tags of a TagFlowLayout: one view for each item.
 */
public abstract class TagAdapter<T> {

    private final List<T> datas;
    private final Set<Integer> selected = new HashSet<>();
    private TagFlowLayout layout;

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Selects these positions in the layout (null or empty: none). */
    public void setSelectedList(Set<Integer> set) {
        selected.clear();
        if (set != null) {
            selected.addAll(set);
        }
        if (layout != null) {
            layout.applySelection(selected);
        }
    }

    Set<Integer> getPreselected() {
        return selected;
    }

    void attach(TagFlowLayout layout) {
        this.layout = layout;
    }
}
