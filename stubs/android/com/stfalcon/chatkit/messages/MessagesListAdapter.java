// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Messages newest first (position 0 is the newest; MessagesList draws it at the bottom), with a
 * date header above the first message of each day.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Load more when the oldest shown message is this close to the top. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> messages = new ArrayList<>();
    /** messages and date headers (Date) in display order */
    private final List<Object> rows = new ArrayList<>();

    private DateFormatter.Formatter dateHeadersFormatter;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    private OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private int loadMoreRequestedAt = -1;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message; scroll brings the list to it. */
    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        rebuildRows();
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /** Adds older messages, given newest first (or oldest first with reverse). */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) {
            Collections.reverse(older);
        }
        this.messages.addAll(older);
        rebuildRows();
    }

    /** Replaces the message with the same id; false if there is none. */
    public boolean update(MESSAGE message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() != null && messages.get(i).getId().equals(message.getId())) {
                messages.set(i, message);
                rebuildRows();
                return true;
            }
        }
        return false;
    }

    public void deleteByIds(String[] ids) {
        Set<String> idSet = new HashSet<>(Arrays.asList(ids));
        Iterator<MESSAGE> iterator = messages.iterator();
        while (iterator.hasNext()) {
            if (idSet.contains(iterator.next().getId())) {
                iterator.remove();
            }
        }
        rebuildRows();
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private void rebuildRows() {
        rows.clear();
        for (int i = 0; i < messages.size(); i++) {
            MESSAGE message = messages.get(i);
            rows.add(message);
            Date date = message.getCreatedAt();
            Date olderDate = i + 1 < messages.size() ? messages.get(i + 1).getCreatedAt() : null;
            // the header goes above the oldest message of its day
            if (date != null && !DateFormatter.isSameDay(date, olderDate)) {
                rows.add(date);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (row instanceof Date) {
            return MessageHolders.VIEW_TYPE_DATE_HEADER;
        }
        return holders.getViewType((IMessage) row, senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Date) {
            Date date = (Date) row;
            ((MessageHolders.DateHeaderViewHolder) holder).text.setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(date) : DateFormat.getDateInstance().format(date));
            return;
        }
        final MESSAGE message = (MESSAGE) row;
        MessageHolders.BaseMessageViewHolder<MESSAGE> messageHolder = (MessageHolders.BaseMessageViewHolder<MESSAGE>) holder;
        messageHolder.imageLoader = imageLoader;
        // set before onBind, so that a holder may put its own click handling on the bubble
        View bubble = messageHolder.bubble;
        bubble.setOnClickListener(onMessageClickListener == null ? null
                : v -> onMessageClickListener.onMessageClick(message));
        bubble.setOnLongClickListener(onMessageLongClickListener == null ? null : v -> {
            onMessageLongClickListener.onMessageLongClick(message);
            return true;
        });
        messageHolder.onBind(message);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(loadMoreScrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(loadMoreScrollListener);
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * When the user scrolls near the oldest message: onLoadMore(messages shown, rows shown); the
     * app's ChatKit hands the number of messages already shown, the row offset of the next page.
     * Asked once for each number of rows, so a load that adds nothing ends the asking.
     */
    private final RecyclerView.OnScrollListener loadMoreScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (loadMoreListener == null || dy == 0
                    || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                return;
            }
            int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            int total = getItemCount();
            if (total != loadMoreRequestedAt && lastVisible >= total - 1 - LOAD_MORE_THRESHOLD) {
                loadMoreRequestedAt = total;
                loadMoreListener.onLoadMore(messages.size(), total);
            }
        }
    };

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int offset, int totalItemsCount);
    }
}
