/*
 * A RecyclerView adapter that lists RegionItems by name for the province, city and county pickers.
 * When the adapter is given a selected region, setRegions moves the entry with the same code to
 * position 0, and that row uses the selected-item layout. Every row shares one click listener,
 * which reads the row's title text and reports the first item with that name to
 * OnRegionSelectedListener. onBindViewHolder sets each row's padding and divider from its
 * position.
 */
package com.bralevex.app.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevex.app.R;

import java.util.List;

public class RegionAdapter extends RecyclerView.Adapter<RegionAdapter.RegionViewHolder> {
    private OnRegionSelectedListener listener;
    private List<RegionItem> regions;
    private Context context;
    /**
     * Taps are resolved by the row's displayed name, not by its position, so the first item with
     * that name wins. An empty title reports null.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                TextView titleView = (TextView) v.findViewById(R.id.title);
                listener.onRegionSelected(findRegionByName(titleView.getText().toString()));
            }
        }
    };
    /**
     * When this is non-null, setRegions pins the item with the same code at position 0.
     */
    private RegionItem selectedRegion;

    public RegionAdapter(Context context, RegionItem selectedRegion) {
        this.context = context;
        this.selectedRegion = selectedRegion;
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 gets type 0, and only when a selected region exists; this depends on
        // setRegions having put that item first.
        if (position == 0 && selectedRegion != null) {
            // the first item is reserved for the selected region
            return 0;
        }

        return 1;
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = R.layout.layout_region_item;
        switch (viewType) {

            case 0:
                layoutId = R.layout.layout_selected_region_item;
                break;

            default:
                break;
        }
        View rootView = LayoutInflater.from(context).inflate(layoutId, null);
        RegionViewHolder viewHolder = new RegionViewHolder(rootView, clickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        RegionItem item = regions.get(position);
        holder.titleView.setText(item.name);
        // The pinned row gets both paddings, and its divider keeps whatever the selected layout
        // sets.
        if (getItemViewType(position) == 0) {
            holder.topPadding.setVisibility(View.VISIBLE);
            holder.bottomPadding.setVisibility(View.VISIBLE);

        } else {
            // Example with three unpinned rows: row 0 has top padding and a divider, row 1 has
            // only a divider, and row 2 has no divider but bottom padding. When a row is pinned,
            // row 1 gets no top padding.
            if (position == 0) {
                holder.topPadding.setVisibility(View.VISIBLE);

            } else {
                holder.topPadding.setVisibility(View.GONE);
            }

            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
                holder.bottomPadding.setVisibility(View.VISIBLE);

            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.bottomPadding.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Before setRegions is first called, the list is null and counts as empty.
        return regions == null ? 0 : regions.size();
    }

    public void setRegions(List<RegionItem> regions) {
        // The caller's list is kept and reordered in place, not copied.
        this.regions = regions;

        if (selectedRegion != null) {
            RegionItem itemByKey = null;
            // Example: rows [A, B, C] with the selected code equal to B's become [B, A, C].
            for (int i = 0; i < this.regions.size(); i++) {
                if (selectedRegion.code.equals(this.regions.get(i).code)) {
                    itemByKey = this.regions.remove(i);
                    break;
                }
            }

            // move this item to the front
            this.regions.add(0, itemByKey);
        }

        notifyDataSetChanged();
    }

    public void setOnRegionSelectedListener(OnRegionSelectedListener listener) {
        this.listener = listener;
    }

    private RegionItem findRegionByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            // Clicks only come from bound rows, which exist only after setRegions, so regions is
            // set by then.
            for (RegionItem item : regions) {
                if (item.name.equals(name)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static class RegionViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public View divider;
        public View topPadding;
        public View bottomPadding;

        public RegionViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);

            container = (ViewGroup) itemView.findViewById(R.id.container);
            // The click is attached to the inner container view, not to the whole item view.
            container.setOnClickListener(clickListener);
            titleView = (TextView) itemView.findViewById(R.id.title);
            divider = itemView.findViewById(R.id.divider);
            topPadding = itemView.findViewById(R.id.top_padding);
            bottomPadding = itemView.findViewById(R.id.bottom_padding);
        }
    }

    public interface OnRegionSelectedListener {
        void onRegionSelected(RegionItem regionItem);
    }
}
