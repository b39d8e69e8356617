// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.dialogs;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows dialogs in the caller's row layout. The row views are found by their id names in the app's
 * resources (all optional): dialogAvatar, dialogName, dialogDate, dialogLastMessage,
 * dialogLastMessageUserAvatar, dialogUnreadBubble.
 */
public class DialogsListAdapter<DIALOG extends IDialog>
        extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    private final int itemLayoutId;
    private final ImageLoader imageLoader;
    private final List<DIALOG> items = new ArrayList<>();
    private DateFormatter.Formatter datesFormatter;
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private OnDialogLongClickListener<DIALOG> onDialogLongClickListener;

    public DialogsListAdapter(int itemLayoutId, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.imageLoader = imageLoader;
    }

    /** Replaces all rows. */
    public void setItems(List<DIALOG> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
        notifyDataSetChanged();
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setOnDialogLongClickListener(OnDialogLongClickListener<DIALOG> onDialogLongClickListener) {
        this.onDialogLongClickListener = onDialogLongClickListener;
    }

    @Override
    public DialogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new DialogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DialogViewHolder holder, int position) {
        final DIALOG dialog = items.get(position);

        if (holder.avatar != null) {
            loadImage(holder.avatar, dialog.getDialogPhoto());
        }
        if (holder.name != null) {
            holder.name.setText(dialog.getDialogName());
        }

        IMessage lastMessage = dialog.getLastMessage();
        Date date = lastMessage != null ? lastMessage.getCreatedAt() : null;
        if (holder.lastMessage != null) {
            holder.lastMessage.setText(lastMessage != null ? lastMessage.getText() : null);
        }
        if (holder.date != null) {
            // With no formatter set, this stub shows the default locale's short date and time,
            // while ChatKit falls back to its own time-only template.
            holder.date.setText(date == null ? null
                    : datesFormatter != null ? datesFormatter.format(date)
                    : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date));
        }
        // This stub loads the sender avatar whenever the row has the view and the last message has
        // a user, while ChatKit also hides it for one-user dialogs or when its style turns it off.
        if (holder.lastMessageUserAvatar != null && lastMessage != null && lastMessage.getUser() != null) {
            loadImage(holder.lastMessageUserAvatar, lastMessage.getUser().getAvatar());
        }
        if (holder.unreadBubble != null) {
            int unread = dialog.getUnreadCount();
            holder.unreadBubble.setText(String.valueOf(unread));
            holder.unreadBubble.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (onDialogClickListener != null) {
                onDialogClickListener.onDialogClick(dialog);
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (onDialogLongClickListener != null) {
                onDialogLongClickListener.onDialogLongClick(dialog);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Nothing to load for an empty url. */
    private void loadImage(ImageView view, String url) {
        // ChatKit hands the url to its loader without this empty check.
        if (imageLoader != null && !TextUtils.isEmpty(url)) {
            imageLoader.loadImage(view, url);
        }
    }

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    public interface OnDialogLongClickListener<DIALOG extends IDialog> {
        void onDialogLongClick(DIALOG dialog);
    }

    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView date;
        final TextView lastMessage;
        final ImageView lastMessageUserAvatar;
        final TextView unreadBubble;

        DialogViewHolder(View itemView) {
            super(itemView);
            avatar = find(itemView, "dialogAvatar");
            name = find(itemView, "dialogName");
            date = find(itemView, "dialogDate");
            lastMessage = find(itemView, "dialogLastMessage");
            lastMessageUserAvatar = find(itemView, "dialogLastMessageUserAvatar");
            unreadBubble = find(itemView, "dialogUnreadBubble");
        }

        @SuppressWarnings("unchecked")
        private static <T extends View> T find(View root, String idName) {
            // Ids are looked up by name in the app's own package, unlike ChatKit's holders, which
            // use the library's ids; a name the app does not define gives 0 here, so that field
            // stays null and its part of the row is skipped.
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            return id == 0 ? null : (T) root.findViewById(id);
        }
    }
}
