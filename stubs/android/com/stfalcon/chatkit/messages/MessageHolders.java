// Stand-in for ChatKit (not served by Maven Central): only the members this app calls.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Which holder class and item layout show each kind of message (text, image, registered content
 * types), incoming and outgoing. The holders find their views in the item layout by id name:
 * bubble, messageText, messageTime, messageUserAvatar, image (each optional; bubble falls back
 * to the whole item).
 */
public class MessageHolders {

    static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_IMAGE = 2;
    private static final int VIEW_TYPE_CUSTOM_BASE = 1000;

    private final HolderConfig incomingText = new HolderConfig(IncomingTextMessageViewHolder.class);
    private final HolderConfig outcomingText = new HolderConfig(OutcomingTextMessageViewHolder.class);
    private final HolderConfig incomingImage = new HolderConfig(IncomingImageMessageViewHolder.class);
    private final HolderConfig outcomingImage = new HolderConfig(OutcomingImageMessageViewHolder.class);
    private final List<ContentTypeConfig> contentTypes = new ArrayList<>();

    public MessageHolders setIncomingTextLayout(int layout) {
        incomingText.layout = layout;
        return this;
    }

    public MessageHolders setIncomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, Object payload) {
        incomingText.holder = holder;
        incomingText.payload = payload;
        return this;
    }

    public MessageHolders setOutcomingTextLayout(int layout) {
        outcomingText.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingTextHolder(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, Object payload) {
        outcomingText.holder = holder;
        outcomingText.payload = payload;
        return this;
    }

    public MessageHolders setIncomingImageLayout(int layout) {
        incomingImage.layout = layout;
        return this;
    }

    public MessageHolders setIncomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder, Object payload) {
        incomingImage.holder = holder;
        incomingImage.payload = payload;
        return this;
    }

    public MessageHolders setOutcomingImageLayout(int layout) {
        outcomingImage.layout = layout;
        return this;
    }

    public MessageHolders setOutcomingImageHolder(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder, Object payload) {
        outcomingImage.holder = holder;
        outcomingImage.payload = payload;
        return this;
    }

    /**
     * A message type of its own: a MessageContentType message for which the checker answers true
     * for this type is shown with these holders and layouts. Types are tried in the order
     * registered, before the image and text kinds.
     */
    public <TYPE extends MessageContentType> MessageHolders registerContentType(byte type,
            Class<? extends BaseMessageViewHolder<TYPE>> incomingHolder, int incomingLayout, Object incomingPayload,
            Class<? extends BaseMessageViewHolder<TYPE>> outcomingHolder, int outcomingLayout, Object outcomingPayload,
            ContentChecker contentChecker) {
        // Unlike the public ChatKit, which throws IllegalArgumentException for content type 0,
        // this stub accepts every byte, including 0.
        ContentTypeConfig config = new ContentTypeConfig();
        config.type = type;
        config.checker = contentChecker;
        config.incoming = new HolderConfig(incomingHolder);
        config.incoming.layout = incomingLayout;
        config.incoming.payload = incomingPayload;
        config.outcoming = new HolderConfig(outcomingHolder);
        config.outcoming.layout = outcomingLayout;
        config.outcoming.payload = outcomingPayload;
        contentTypes.add(config);
        return this;
    }

    /**
     * Tells whether a message has the content of a registered type.
     */
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    // ---- used by MessagesListAdapter ----

    @SuppressWarnings("unchecked")
    int getViewType(IMessage message, String senderId) {
        boolean outcoming = message.getUser() != null && senderId != null
                && senderId.equals(message.getUser().getId());
        int viewType = VIEW_TYPE_TEXT;
        boolean found = false;
        if (message instanceof MessageContentType) {
            for (ContentTypeConfig config : contentTypes) {
                if (config.checker != null && config.checker.hasContentFor(message, config.type)) {
                    // The public ChatKit uses the type byte itself as the view type; this stub
                    // adds 1000 to its unsigned value, so type -1 becomes 1255 (or -1255 for an
                    // outgoing message), which keeps it apart from the text and image codes 1 and
                    // 2.
                    viewType = VIEW_TYPE_CUSTOM_BASE + (config.type & 0xFF);
                    found = true;
                    break;
                }
            }
        }
        if (!found && message instanceof MessageContentType.Image
                && ((MessageContentType.Image) message).getImageUrl() != null) {
            viewType = VIEW_TYPE_IMAGE;
        }
        return outcoming ? -viewType : viewType;
    }

    RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            return new DateHeaderViewHolder(parent);
        }
        HolderConfig config = findConfig(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(config.layout, parent, false);
        try {
            try {
                Constructor<?> constructor = config.holder.getDeclaredConstructor(View.class, Object.class);
                constructor.setAccessible(true);
                return (RecyclerView.ViewHolder) constructor.newInstance(view, config.payload);
            } catch (NoSuchMethodException e) {
                Constructor<?> constructor = config.holder.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (RecyclerView.ViewHolder) constructor.newInstance(view);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + config.holder.getName(), e);
        }
    }

    private HolderConfig findConfig(int viewType) {
        boolean outcoming = viewType < 0;
        int kind = Math.abs(viewType);
        if (kind == VIEW_TYPE_TEXT) {
            return outcoming ? outcomingText : incomingText;
        } else if (kind == VIEW_TYPE_IMAGE) {
            return outcoming ? outcomingImage : incomingImage;
        }
        for (ContentTypeConfig config : contentTypes) {
            if (VIEW_TYPE_CUSTOM_BASE + (config.type & 0xFF) == kind) {
                return outcoming ? config.outcoming : config.incoming;
            }
        }
        throw new IllegalArgumentException("Unknown view type " + viewType);
    }

    private static class HolderConfig {
        Class<?> holder;
        int layout;
        Object payload;

        HolderConfig(Class<?> holder) {
            this.holder = holder;
        }
    }

    private static class ContentTypeConfig {
        byte type;
        ContentChecker checker;
        HolderConfig incoming;
        HolderConfig outcoming;
    }

    static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        DateHeaderViewHolder(ViewGroup parent) {
            super(new TextView(parent.getContext()));
            text = (TextView) itemView;
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    parent.getResources().getDisplayMetrics());
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setGravity(Gravity.CENTER);
            text.setPadding(padding, padding, padding, padding);
            text.setTextColor(0xFF8A8A8A);
        }
    }

    // ---- view holders ----

    /**
     * Base of all message holders: payload is what the holder was registered with, imageLoader is
     * the list's loader, bubble is the clickable area.
     */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        protected Object payload;
        protected ImageLoader imageLoader;
        protected View bubble;
        protected TextView time;
        protected ImageView userAvatar;

        public BaseMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            View bubbleView = findByName(itemView, "bubble");
            bubble = bubbleView != null ? bubbleView : itemView;
            time = findByName(itemView, "messageTime");
            userAvatar = findByName(itemView, "messageUserAvatar");
        }

        public abstract void onBind(MESSAGE message);

        /** Time of the message and the author's avatar, where the layout has them. */
        protected void bindTimeAndAvatar(IMessage message) {
            if (time != null) {
                Date date = message.getCreatedAt();
                time.setText(date == null ? null
                        : new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date));
            }
            if (userAvatar != null && imageLoader != null && message.getUser() != null
                    && !TextUtils.isEmpty(message.getUser().getAvatar())) {
                imageLoader.loadImage(userAvatar, message.getUser().getAvatar());
            }
        }

        @SuppressWarnings("unchecked")
        protected static <T extends View> T findByName(View root, String idName) {
            int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
            return id == 0 ? null : (T) root.findViewById(id);
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;

        public IncomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = findByName(itemView, "messageText");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (text != null) {
                text.setText(message.getText());
            }
            bindTimeAndAvatar(message);
        }
    }

    /** Binds as the incoming holder does; the two differ only in the layout registered. */
    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends IncomingTextMessageViewHolder<MESSAGE> {

        public OutcomingTextMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;

        public IncomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = findByName(itemView, "image");
        }

        @Override
        public void onBind(MESSAGE message) {
            if (image != null && imageLoader != null && message.getImageUrl() != null) {
                imageLoader.loadImage(image, message.getImageUrl());
            }
            bindTimeAndAvatar(message);
        }
    }

    /** Binds as the incoming holder does; the two differ only in the layout registered. */
    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends IncomingImageMessageViewHolder<MESSAGE> {

        public OutcomingImageMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }
}
