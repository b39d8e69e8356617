/*
 * An arrow icon that opens a PopupMenu anchored to itself. The icon switches between a down arrow
 * and a collapse arrow as the menu opens and closes. collapse() shows the menu, and the dismiss
 * listener restores the down arrow.
 */
package com.bralevex.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Gravity;

import com.bralevex.app.R;

@SuppressWarnings("unused")
public class PopupSelectionView extends AppCompatImageView {

    private PopupMenu popupMenu;

    public PopupSelectionView(Context context) {
        super(context);

        initView();
    }

    public PopupSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public PopupSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    protected void initView(){
        setImageResource(R.drawable.ic_down_arrow);

        popupMenu = new PopupMenu(getContext(), this);
        // Right gravity is the default; setGravity replaces it.
        popupMenu.setGravity(Gravity.RIGHT);
        popupMenu.setOnDismissListener(menu -> PopupSelectionView.this.onPopupDismissed(menu));
    }

    private void onPopupDismissed(PopupMenu menu){
        setImageResource(R.drawable.ic_down_arrow);
    }

    public void setGravity(int gravity){
        popupMenu.setGravity(gravity);
    }

    /**
     * Appends to any existing items, so calling it twice adds duplicates; a null array is ignored.
     * Items added by title alone get no distinct ids, so a click listener has to tell them apart
     * some other way, such as by title.
     */
    public void setItems(String items[]){
        if(items != null){
            for(String item : items)
                popupMenu.getMenu().add(item);
        }
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener){
        popupMenu.setOnMenuItemClickListener(listener);
    }

    public void collapse() {
        popupMenu.show();
        setImageResource(R.drawable.ic_collapse_arrow);
    }
}
