/*
 * Binds posters to list rows that show an image, a title and a formatted create date, and reports
 * image taps through OnPosterClickListener. The poster list is kept free of duplicates and in
 * Poster's natural order: setPosters and appendPosters both pass it through distinctSorted.
 * DiscoverFragment relies on that order when it reads the first and last create times as request
 * cursors. One click listener serves every row and reads the bound poster from the image's tag, so
 * recycled rows report the poster they currently show.
 */
package com.bralevex.app.homepage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.webservice.poster.Poster;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PosterAdapter extends RecyclerView.Adapter<PosterAdapter.PosterViewHolder> {

    private Context context;
    /**
     * Replaced by a fresh list on every sort, so callers' lists are never stored here.
     */
    private List<Poster> posters = new ArrayList<>();
    private OnPosterClickListener clickListener;
    private int topPadding = 0;
    /**
     * One Date is reset on each bind and formatted in the default locale's date style.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance();
    private Date date = new Date();

    public PosterAdapter(Context context) {
        this.context = context;
    }

    @Override
    public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_style_1, null);
        return new PosterViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(PosterViewHolder holder, int position) {
        Poster poster = posters.get(position);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int margin = context.getResources().getDimensionPixelSize(R.dimen.list_item_horizontal_margin);
        // Images span the screen minus both side margins; e.g. 1080 px with 30 px margins gives
        // 1020 px.
        holder.imageView.getLayoutParams().width = screenWidth - 2 * margin;
        // When padding is set, row 0 gets it and every other row is reset to 0 because holders are
        // recycled; when it is 0, the layout's own top padding is left alone.
        if (topPadding > 0) {
            if (position == 0) {
                holder.itemView.setPadding(
                        holder.itemView.getPaddingLeft(),
                        topPadding,
                        holder.itemView.getPaddingRight(),
                        holder.itemView.getPaddingBottom()
                );
            } else {
                holder.itemView.setPadding(
                        holder.itemView.getPaddingLeft(),
                        0,
                        holder.itemView.getPaddingRight(),
                        holder.itemView.getPaddingBottom()
                );
            }
        }
        holder.imageView.setImageURI(poster.picUrl);
        holder.imageView.setTag(poster);
        holder.titleView.setText(poster.title);
        date.setTime(poster.createTime);
        holder.codeView.setText(dateFormat.format(date));
    }

    @Override
    public int getItemCount() {
        return posters == null ? 0 : posters.size();
    }

    public void setPosters(List<Poster> posters) {
        setPostersSorted(posters, true);
    }

    /**
     * A null list is ignored and the current posters stay; with needSort false the given order is
     * kept as it is, duplicates included.
     */
    public void setPostersSorted(List<Poster> posters, boolean needSort) {
        if (posters != null) {
            this.posters.clear();
            this.posters.addAll(posters);
            if (needSort) {
                this.posters = distinctSorted(this.posters);
            }
            notifyDataSetChanged();
        }
    }

    public void appendPosters(List<Poster> posters) {
        // Unlike setPosters, a null list throws from addAll. Existing posters win over equal new
        // ones, because distinctSorted keeps the first of any equal items it sees.
        this.posters.addAll(posters);
        this.posters = distinctSorted(this.posters);
        notifyDataSetChanged();
    }

    public long getFirstCreateTime() {
        // Both cursors return 0 on an empty list, and DiscoverFragment sends that as its starting
        // point.
        if (posters.size() == 0) {
            return 0;
        }
        return posters.get(0).createTime;
    }

    public long getLastCreateTime() {
        if (posters.size() == 0) {
            return 0;
        }
        return posters.get(posters.size() - 1).createTime;
    }

    public void setClickListener(OnPosterClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onPosterClick((Poster) v.getTag());
            }
        }
    };

    private List<Poster> distinctSorted(List<Poster> posters) {
        // Equality comes from Poster's equals and hashCode and order from its compareTo; the set
        // drops the order and the sort restores it, e.g. [B, A, B] becomes [A, B].
        HashSet<Poster> set = new HashSet<>(posters);
        List<Poster> fin = new ArrayList<>(set);
        Collections.sort(fin);
        return fin;
    }

    public static class PosterViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public SimpleDraweeView imageView;
        public TextView titleView;
        public TextView codeView;

        public PosterViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView);
            this.itemView = itemView;
            imageView = itemView.findViewById(R.id.image);
            // Only the image is clickable, not the whole row.
            imageView.setOnClickListener(clickListener);
            titleView = itemView.findViewById(R.id.title);
            codeView = itemView.findViewById(R.id.code);
        }
    }

    public interface OnPosterClickListener {
        void onPosterClick(Poster poster);
    }
}
