/*
 * Shows a list of order attachments of four kinds: text, image, audio and video. Each row has a
 * poster header, a delete button and content for its kind. getView picks a layout from each
 * attachment's type field and binds it. Taps are routed to three handlers: remove a row, open an
 * image or video viewer, or play a voice clip through the shared VoiceMessageHelper. The helper's
 * playback callbacks refresh the list, so the row stored in playingPosition shows an animated
 * indicator only while its clip is playing. Attachment is Parcelable so lists of attachments can
 * travel between screens.
 */
package com.bralevex.app.order_v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.message.ImageViewActivity;
import com.bralevex.app.widget.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

public class OrderAttachmentAdapter extends BaseAdapter {

    private Context context;
    /**
     * The adapter's own list: setAttachments copies into it, and getAttachments hands out this
     * same list, so changes made by a caller show after the next notifyDataSetChanged.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * -1 means no clip is playing; onPlayClicked sets it before playback starts and the listener's
     * onStop resets it.
     */
    private int playingPosition = -1;
    private boolean showDelete = true;
    private VoiceMessageHelper voiceHelper;
    /**
     * onStart only re-binds, so the row already stored in playingPosition starts its animation;
     * onStop first clears the position, so the re-bind puts the static icon back on every audio
     * row.
     */
    private VoiceMessageHelper.PlaybackListener listener = new VoiceMessageHelper.PlaybackListener() {
        @Override
        public void onStart() {
            notifyDataSetChanged();
        }

        @Override
        public void onStop() {
            playingPosition = -1;
            notifyDataSetChanged();
        }
    };

    /**
     * The helper must not be null; setListener keeps a single listener, so building this adapter
     * replaces any listener set on the helper before.
     */
    public OrderAttachmentAdapter(final Context context, VoiceMessageHelper helper, boolean showDelete) {
        this.context = context;
        this.voiceHelper = helper;
        this.voiceHelper.setListener(listener);
        this.showDelete = showDelete;
    }

    @Override
    public int getCount() {
        return attachments.size();
    }

    @Override
    public Object getItem(int i) {
        return attachments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the attachment's own id rather than its position.
        return attachments.get(i).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentViewHolder holder;
        // ListView recycles a view only for rows of the same view type (getItemViewType returns
        // the attachment type), so a reused view always has the layout this branch would inflate.
        if (convertView == null) {
            // view types: 0 text, 1 image, 2 audio, 3 video
            switch (getItemViewType(position)) {
                case 0:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_attachment_text, null);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_attachment_image, null);
                    break;
                case 2:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_attachment_audio, null);
                    break;
                case 3:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_attachment_video, null);
                    break;
                // Any type outside 0 to 3 falls back to the text layout.
                default:
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_order_attachment_text, null);
            }
            holder = new AttachmentViewHolder(convertView);
            // Listeners are wired once per inflated view; the row they act on comes from view
            // tags, which are rewritten on every bind below.
            holder.deleteBtn.setOnClickListener(this::onDeleteClicked);
            if (holder.image != null) {
                holder.image.setOnClickListener(this::onItemClicked);
            }
            if (holder.audio != null) {
                holder.audio.setOnClickListener(this::onPlayClicked);
            }
            convertView.setTag(holder);
            // Set only at inflation because showDelete is fixed for the adapter's lifetime.
            holder.deleteBtn.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        } else {
            holder = (AttachmentViewHolder) convertView.getTag();
        }
        Attachment attachment = attachments.get(position);
        // The avatar, name and time header is bound for every type before the per-type content.
        holder.avatar.setImageURI(attachment.user.getAvatar());
        holder.name.setText(attachment.user.getName());
        // The skeleton asks for year, month, day, hour and minute in the locale's own order and
        // separators; createdAt is formatted as epoch milliseconds.
        holder.createTime.setText(DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMddHHmm"), attachment.createdAt));
        holder.deleteBtn.setTag(position);
        switch (getItemViewType(position)) {
            case 0:
                holder.content.setText(attachment.text);
                break;
            case 1:
                holder.image.setImageURI(attachment.url);
                holder.image.setTag(attachment);
                break;
            case 2:
                // Audio rows keep their length in the text field as a decimal string of seconds;
                // text that is not a number makes Long.valueOf throw.
                holder.duration.setText(formatDuration(Long.valueOf(attachment.text)));
                holder.audio.setTag(position);
                // A recycled audio view may still carry a running animation, so rows that are not
                // playing stop it before switching back to the static frame.
                if (playingPosition == position) {
                    holder.playState.setImageResource(R.drawable.voice_playing_incoming);
                    // The cast relies on voice_playing_incoming being an animation drawable.
                    AnimationDrawable animation = (AnimationDrawable) holder.playState.getDrawable();
                    animation.start();
                } else {
                    if (holder.playState.getDrawable() instanceof AnimationDrawable) {
                        ((AnimationDrawable) holder.playState.getDrawable()).stop();
                    }
                    holder.playState.setImageResource(R.drawable.v_anim3_incoming);
                }
                break;
            case 3:
                // Video rows reuse the image view for a preview loaded from the url with an extra
                // parameter added; a tap still opens the player with the plain url.
                holder.image.setImageURI(attachment.url + "&video=1");
                holder.image.setTag(attachment);
                break;
            default:
                holder.content.setText(attachment.text);
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, matching cases 0 to 3 above.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return attachments.get(position).type;
    }


    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * A null list just empties the adapter.
     */
    public void setAttachments(final ArrayList<Attachment> attachments) {
        this.attachments.clear();
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        notifyDataSetChanged();
    }

    public void addAttachment(Attachment attachment) {
        this.attachments.add(attachment);
        notifyDataSetChanged();
    }

    private void onDeleteClicked(View view) {
        // The position was stored on the button by the most recent bind of its row.
        int position = (Integer) view.getTag();

        attachments.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Image and video rows share this handler: images open ImageViewActivity with the url string,
     * videos open VideoPlayerActivity with a parsed Uri, and any other type does nothing.
     */
    private void onItemClicked(View view) {
        Attachment attachment = (Attachment) view.getTag();
        if (attachment.type == 1) {
            Intent intent = new Intent(context, ImageViewActivity.class);
            intent.putExtra("image_url", attachment.url);
            context.startActivity(intent);
        } else if (attachment.type == 3) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("video_uri", Uri.parse(attachment.url));
            context.startActivity(intent);
        }
    }

    private void onPlayClicked(View view) {
        // Set before play so that the onStart refresh, which comes after async preparation,
        // highlights this row.
        playingPosition = (Integer) view.getTag();
        voiceHelper.play(attachments.get(playingPosition).url);
    }


    /**
     * Turns seconds into minutes and seconds: 42 gives "42''", 75 gives minutes 1 and remainder
     * 15, so "1'15''"; zero or a negative value gives "0''".
     */
    private String formatDuration(long duration) {

        if (duration <= 0) {
            return "0''";
        }

        long minutes = duration / 60;

        if (minutes < 1) {
            return String.format(Locale.getDefault(), "%d''", duration);
        } else {
            return String.format(Locale.getDefault(), "%d'%d''", minutes, duration - minutes * 60);
        }
    }

    /**
     * Not every layout holds every view, and findViewById returns null for ids that are absent, so
     * image and audio are null-checked before listeners are attached.
     */
    private static class AttachmentViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView createTime;
        public TextView content;
        public SimpleDraweeView image;
        public View audio;
        public ImageView playState;
        public TextView duration;
        public ImageView deleteBtn;

        public AttachmentViewHolder(View itemView) {
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.avatar);
            name = (TextView) itemView.findViewById(R.id.name);
            createTime = (TextView) itemView.findViewById(R.id.create_time);
            content = (TextView) itemView.findViewById(R.id.content);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            audio = itemView.findViewById(R.id.audio);
            playState = (ImageView) itemView.findViewById(R.id.play_state);
            duration = (TextView) itemView.findViewById(R.id.duration);
            deleteBtn = (ImageView) itemView.findViewById(R.id.delete_btn);
        }

    }

    /**
     * Fields are written and read in the same order. The user is flattened to id, name and avatar
     * strings and rebuilt as a new ChatUser2. writeToParcel needs user to be non-null.
     */
    public static class Attachment implements Parcelable {

        public long id;
        public String text;
        public String url;
        public int type;
        public long createdAt;
        public com.bralevex.app.message.model.ChatUser2 user;

        /**
         * Both overridden methods just forward to helpers that build an array or call the Parcel
         * constructor.
         */
        public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {

            @Override
            public Attachment[] newArray(int size) {
                return createArray(size);
            }

            public Attachment[] createArray(int size) {
                return new Attachment[size];
            }

            @Override
            public Attachment createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            public Attachment fromParcel(Parcel source) {
                return new Attachment(source);
            }
        };

        public Attachment() {

        }

        protected Attachment(Parcel source) {
            this.id = source.readLong();
            this.text = source.readString();
            this.url = source.readString();
            this.type = source.readInt();
            this.createdAt = source.readLong();
            this.user = new com.bralevex.app.message.model.ChatUser2();
            this.user.setId(source.readString());
            this.user.setName(source.readString());
            this.user.setAvatar(source.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.id);
            dest.writeString(this.text);
            dest.writeString(this.url);
            dest.writeInt(this.type);
            dest.writeLong(this.createdAt);
            dest.writeString(this.user.getId());
            dest.writeString(this.user.getName());
            dest.writeString(this.user.getAvatar());
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }
}
