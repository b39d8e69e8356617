/*
 * Shows one chat conversation, loads its stored messages page by page, and sends new text, image,
 * voice and feed messages through ChatManager. Database reads, read-marking and deletes run as
 * tasks on a private HandlerThread. Their results come back to the UI thread through
 * MessageHandler, keyed by msg.what. Bus events report inserted and updated messages. The isActive
 * flag (set in onStart, cleared in onStop) decides whether a new message is marked read at once or
 * parked in pendingMessages until the screen is next started. The attachment grid and the soft
 * keyboard share the space under the input bar by switching the window's soft-input mode.
 */
package com.bralevex.app.message;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.database.ConversationTable;
import com.bralevex.app.database.MessageTable;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.message.holder.AudioMessageViewHolder;
import com.bralevex.app.message.holder.FileMessageViewHolder;
import com.bralevex.app.message.holder.ImageMessageViewHolder;
import com.bralevex.app.message.holder.MessageActionListener;
import com.bralevex.app.message.holder.MessageStatusViewHolder;
import com.bralevex.app.message.holder.OutcomingAudioViewHolder;
import com.bralevex.app.message.holder.OutcomingFileViewHolder;
import com.bralevex.app.message.holder.OutcomingImageViewHolder;
import com.bralevex.app.message.holder.TextMessageViewHolder;
import com.bralevex.app.message.model2.MessageEntry;
import com.bralevex.app.message.model2.MessageWrapper;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.BusType;
import com.bralevex.app.utils.ImageUtils;
import com.bralevex.app.webservice.feed.Feed;
import com.bralevex.app.widget.BaseActivity;
import com.bralevex.app.widget.KeyboardLayout;
import com.bralevex.chat.ChatManager;
import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.ConversationType;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.ImageMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageStatus;
import com.bralevex.app.message.model.MessageType;
import com.bralevex.app.message.model.TextMessage;

import voice.recorder.widget.AudioRecordButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the ChatKit content checker for the custom audio and feed view types, and as the
 * keyboard listener that sizes the attachment grid.
 */
public class MessageActivity extends BaseActivity
        implements MessageHolders.ContentChecker<Message2>, KeyboardLayout.KeyboardListener {

    public static final String TAG = "MessageActivity";

    private MessagesList messagesList;

    /**
     * Built with the current user's id as sender id, so ChatKit lays out messages whose user id
     * matches it with the outgoing layouts and holders.
     */
    private MessagesListAdapter<Message2> messagesAdapter;

    private MessageInput messageInput;
    private AudioRecordButton voiceRecordButton;

    /**
     * Attachment grid under the input bar; its selected state records whether the grid was asked
     * for, separately from its visibility.
     */
    private GridView moreGridView;
    /**
     * Last keyboard height seen, copied onto the grid so that the grid takes up exactly the space
     * the keyboard left.
     */
    private int moreGridHeight;

    private KeyboardLayout keyboardLayout;

    /**
     * Target of the last camera capture; kept in saved state so onActivityResult can still find
     * the file if the activity was recreated meanwhile.
     */
    private Uri photoUri;

    /**
     * Worker thread for content-provider work, started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler workerHandler;
    /**
     * Created during construction on the main thread, so it posts to the main looper; every
     * database result is delivered through it.
     */
    private Handler uiHandler = new MessageHandler(this);

    /**
     * Unread messages that arrived while the screen was stopped; onStart hands a copy to the
     * worker, and each what=2 reply removes one entry.
     */
    private List<Message2> pendingMessages = new ArrayList<>();

    /**
     * Conversation id from the "cid" extra; used as the query filter, as the url of outgoing
     * messages, and parsed as a contact uid for one-to-one chats.
     */
    private String conversationId;
    private ConversationType chatType;
    /**
     * Value of the "from" extra; finish() uses values 1 and 2 to reopen MainActivity on the
     * message tab.
     */
    private int entrySource;

    private VoicePlayer audioRecorder;

    /**
     * Path of the voice file being recorded; set by startRecording and cleared when recording
     * finishes or is cancelled.
     */
    private String audioFilePath;
    private long recordStartTime;

    /**
     * Feed passed in the intent; it is sent once, after the first page of messages has loaded, and
     * then cleared.
     */
    private Feed currentFeed;

    /**
     * True between onStart and onStop; onMessageInserted reads it to choose between marking a
     * message read at once and deferring it.
     */
    private boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Extras must be read before initViews, because it uses chatType and conversationId to set
        // the title.
        readIntentExtras();
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        initViews();

        // The worker must exist before markConversationRead and requestLoadMessages post to it
        // below.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        // Registered here and unregistered in onDestroy, so bus events still reach the activity
        // while it is stopped; that case fills pendingMessages.
        BusType.MESSAGE.getBus().register(this);

        audioRecorder = new VoicePlayer();

        // Posted before the first page load on the same single worker thread, so messages are
        // already flagged read when the page is queried.
        markConversationRead();

        requestLoadMessages(0);
    }

    private void readIntentExtras() {
        conversationId = getIntent().getStringExtra("cid");
        // A missing "type" extra falls back to C2C.
        chatType = ConversationType.fromCode(getIntent().getIntExtra("type", ConversationType.C2C.getCode()));
        entrySource = getIntent().getIntExtra("from", 0);
        // Any shared feed is sent later from MessageHandler case 0, not here.
        currentFeed = getIntent().getParcelableExtra("feed");
    }

    private void initViews() {

        // ADJUST_RESIZE is the default mode; the grid code switches to ADJUST_NOTHING only while
        // the grid replaces the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        messagesList = (MessagesList) findViewById(R.id.message_list);

        MessageHolders holdersConfig = new MessageHolders();

        holdersConfig.setIncomingTextLayout(R.layout.item_custom_incoming_text_message);
        holdersConfig.setIncomingTextHolder(TextMessageViewHolder.class, messageActionListener);

        holdersConfig.setOutcomingTextLayout(R.layout.item_custom_outcoming_text_message);
        holdersConfig.setOutcomingTextHolder(MessageStatusViewHolder.class, messageActionListener);

        holdersConfig.setIncomingImageLayout(R.layout.item_custom_incoming_image_message);
        holdersConfig.setIncomingImageHolder(ImageMessageViewHolder.class, messageActionListener);

        holdersConfig.setOutcomingImageLayout(R.layout.item_custom_outcoming_image_message);
        holdersConfig.setOutcomingImageHolder(OutcomingImageViewHolder.class, messageActionListener);

        // Audio and feed have no built-in ChatKit type, so each is registered with its
        // message-type code as the view type; hasContentFor below tells ChatKit which messages
        // belong to them.
        holdersConfig.registerContentType((byte) MessageType.AUDIO.getCode(),
                AudioMessageViewHolder.class,
                R.layout.item_custom_incoming_voice_message,
                messageActionListener,
                OutcomingAudioViewHolder.class,
                R.layout.item_custom_outcoming_voice_message,
                messageActionListener,
                this);

        holdersConfig.registerContentType((byte) MessageType.FEED.getCode(),
                FileMessageViewHolder.class,
                R.layout.item_custom_incoming_feed_message,
                messageActionListener,
                OutcomingFileViewHolder.class,
                R.layout.item_custom_outcoming_feed_message,
                messageActionListener,
                this);

        messagesAdapter = new MessagesListAdapter<Message2>(String.valueOf(AccountSession.INSTANCE.getUid()),
                holdersConfig, new ImageUrlLoader());

        messagesList.setAdapter(messagesAdapter);

        // Day headers between messages come from DayHeaderFormatter.
        messagesAdapter.setDateHeadersFormatter(new DayHeaderFormatter(this));

        messagesAdapter.setOnMessageClickListener((MessagesListAdapter.OnMessageClickListener<Message2>) message -> onMessageClicked(message));

        messagesAdapter.setOnMessageLongClickListener((MessagesListAdapter.OnMessageLongClickListener<Message2>) message -> onMessageLongClicked(message));

        // Older pages are fetched when ChatKit reports the user has scrolled near the end of the
        // list; the page value it passes is used directly as the query offset.
        messagesAdapter.setLoadMoreListener((page, totalItemsCount) -> onLoadMoreRequested(page, totalItemsCount));

        messageInput = findViewById(R.id.input);
        // The attachments button toggles the grid instead of opening a picker itself.
        messageInput.setAttachmentsListener(() -> toggleMoreGrid());

        messageInput.getInputEditText().requestFocus();
        messageInput.getInputEditText().setOnClickListener(this::onInputClicked);
        messageInput.getInputEditText().setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));


        // The voice toggle switches the input bar between the text field and the record button.
        messageInput.setVoiceListener(isVoice -> toggleVoiceInput(isVoice));

        moreGridView = findViewById(R.id.more);
        // The grid has two items: position 0 opens the multi-image picker and position 1 opens the
        // camera.
        moreGridView.setAdapter(new MoreInputAdapter(this, 2,
                position -> onMoreItemSelected(position)));

        keyboardLayout = findViewById(R.id.keyboard_layout);
        keyboardLayout.setKeyboardListener(this);

        // For one-to-one chats conversationId holds the contact's numeric uid, and its cached name
        // becomes the title.
        if (chatType == ConversationType.C2C) {
            setTitle(ContactCache.INSTANCE.getContact(Long.valueOf(conversationId)).getName());
        }
    }

    private void onInputClicked(View v) {
        // The delay lets the keyboard start to open before the grid is removed, so the space under
        // the input is not briefly empty.
        messageInput.postDelayed(() -> hideMoreGrid(), 200);
    }

    /**
     * Restores ADJUST_RESIZE along with hiding the grid, because the grid may have switched the
     * window to ADJUST_NOTHING.
     */
    private void hideMoreGrid() {
        moreGridView.setSelected(false);
        moreGridView.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the IME send action is handled; empty text is not sent, but the action is still
        // consumed so the keyboard does not run its default action.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            String text = messageInput.getInputEditText().getText().toString();
            if (!TextUtils.isEmpty(text)) {
                sendTextMessage(text);
                messageInput.getInputEditText().setText("");
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any pending messages are flagged read once the user can see the conversation again.
        this.isActive = true;
        if (!pendingMessages.isEmpty()) {
            scheduleMarkMessagesRead(pendingMessages);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isActive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and stops the worker loop; quitting the looper drops tasks still
        // waiting on the worker.
        audioRecorder.release();
        handlerThread.quit();
        BusType.MESSAGE.getBus().unregister(this);
    }

    @Override
    public void finish() {

        // Entry sources 1 and 2 reopen MainActivity on the message tab before the activity closes;
        // other sources simply close it.
        if (entrySource == 1
                || entrySource == 2) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("init_tab", R.id.tab_bar_message);
            startActivity(intent);
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button first closes an open grid and only finishes the activity when no grid
            // is selected.
            if (moreGridView.isSelected()) {
                moreGridView.setSelected(false);
                moreGridView.setVisibility(View.GONE);
            } else {
                finish();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back closes the attachment grid first; only a second Back reaches the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && moreGridView.isSelected()) {
            moreGridView.setSelected(false);
            moreGridView.setVisibility(View.GONE);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Camera result: the file name from photoUri is passed to
                // ImageUtils.scanMediaFile, and the path it returns is sent as an image.
                case 0: {

                    final String path = ImageUtils.scanMediaFile(this, photoUri.getLastPathSegment());
                    Log.i(TAG, "[take photo] " + path);
                    sendImageMessage(path);
                }
                break;

                case 100: {
                    // Multi-image picker result: each picked image is sent as its own message, in
                    // the order the list gives them.
                    List<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                    for (Image image: images) {
                        Log.i(TAG, "[pick image] " + image.getPath());
                        sendImageMessage(image.getPath());
                    }
                }
                break;
            }
        } else if (requestCode == 0) {
            // A cancelled or failed capture leaves no photo behind: the file named by photoUri is
            // removed from the photo directory.
            File file = new File(AppDirectories.photoDir, photoUri.getLastPathSegment());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 0 asks for camera and storage together; capture starts only when both are
        // granted, and each denial shows its own toast.
        if (requestCode == 0 && grantResults.length >= 2) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    AppDirectories.INSTANCE.ensureDirectories();
                    photoUri = ImageUtils.captureImage(this, 0);
                } else {
                    Toast.makeText(this, R.string.external_storage_permission_not_granted,
                            Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.camera_permission_not_granted,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 1 && grantResults.length > 0) {
            // When audio permission is granted, only a tip is shown; recording starts on the
            // user's next press of the record button.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.grant_record_audio_permission_tip,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean hasContentFor(Message2 message, byte viewType) {

        // For example, a view type equal to AUDIO's code claims only AUDIO messages; any other
        // view type claims nothing.
        if (viewType == MessageType.AUDIO.getCode()) {
            return message.getMessageType() == MessageType.AUDIO;
        } else if (viewType == MessageType.FEED.getCode()) {
            return message.getMessageType() == MessageType.FEED;
        } else {
            return false;
        }
    }

    private void onMoreItemSelected(int position) {
        switch (position) {
            case 0:
                ImageUtils.openMultiImagePicker(MessageActivity.this);
                break;
            case 1:
                openCamera();
                break;
        }
    }

    /**
     * Each send method builds the sender from AccountSession, gives the message a fresh id, sets
     * conversationId as its url and marks it read, since the user wrote it; ChatManager does the
     * sending.
     */
    private void sendTextMessage(CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            long uid = AccountSession.INSTANCE.getUid();
            String name = AccountSession.INSTANCE.getName();
            String avatar = AccountSession.INSTANCE.getAvatar();

            ChatUser2 user = new ChatUser2(String.valueOf(uid), name, avatar);
            TextMessage textMessage = new TextMessage(MessageUtils.generateId(), message.toString(), user);
            textMessage.setUrl(conversationId);
            textMessage.setRead(true);
            textMessage.setConversationType(chatType);

            ChatManager.INSTANCE.sendMessage(textMessage);
        }
    }

    private void sendImageMessage(String path) {
        if (!TextUtils.isEmpty(path)) {
            long uid = AccountSession.INSTANCE.getUid();
            String name = AccountSession.INSTANCE.getName();
            String avatar = AccountSession.INSTANCE.getAvatar();

            ChatUser2 user = new ChatUser2(String.valueOf(uid), name, avatar);
            ImageMessage imageMessage = new ImageMessage(MessageUtils.generateId(), path, user);
            imageMessage.setUrl(conversationId);
            imageMessage.setRead(true);
            imageMessage.setConversationType(chatType);

            ChatManager.INSTANCE.sendMessage(imageMessage);
        }
    }

    private void sendAudioMessage(String path, long duration) {
        if (!TextUtils.isEmpty(path)) {
            long uid = AccountSession.INSTANCE.getUid();
            String name = AccountSession.INSTANCE.getName();
            String avatar = AccountSession.INSTANCE.getAvatar();

            ChatUser2 user = new ChatUser2(String.valueOf(uid), name, avatar);
            AudioMessage audioMessage =
                    new AudioMessage(MessageUtils.generateId(), user);
            audioMessage.setPath(path);
            audioMessage.setDuration(duration);
            audioMessage.setUrl(conversationId);
            audioMessage.setRead(true);
            audioMessage.setConversationType(chatType);

            ChatManager.INSTANCE.sendMessage(audioMessage);
        }
    }

    /**
     * Unlike the other senders, there is no empty check: feed must not be null.
     */
    private void sendFeedMessage(Feed feed) {

        long uid = AccountSession.INSTANCE.getUid();
        String name = AccountSession.INSTANCE.getName();
        String avatar = AccountSession.INSTANCE.getAvatar();

        ChatUser2 user = new ChatUser2(String.valueOf(uid), name, avatar);
        FeedMessage feedMessage = new FeedMessage(MessageUtils.generateId(), user);
        feedMessage.setUrl(conversationId);
        feedMessage.setRead(true);
        feedMessage.setConversationType(chatType);
        feedMessage.setFid(String.valueOf(feed.fid));
        feedMessage.setCode(feed.code);
        // The description joins three fields with slashes, for example "Title/Oil/Portrait".
        feedMessage.setDesc(feed.title + "/" + feed.technique + "/" + feed.composition);
        feedMessage.setPicUrl(feed.picUrl);
        feedMessage.setSize(feed.size);

        ChatManager.INSTANCE.sendMessage(feedMessage);
    }

    /**
     * All queries run on the worker; results come back to the UI through uiHandler.
     */
    private void requestLoadMessages(int offset) {
        workerHandler.post(() -> loadMessages(offset));
    }

    private void loadMessages(int offset) {
        final String[] args = new String[] { conversationId };
        // Newest messages come first, with _id breaking ties on timestamp, and the LIMIT clause is
        // appended to the sort string. Offset 0 returns the newest 20 rows; offset 20 returns rows
        // 21 to 40.
        Cursor cursor = getContentResolver().query(MessageTable.uri, null,
                "cid=?", args, "timestamp DESC, _id DESC LIMIT " + offset + ",20");
        if (cursor != null) {
            List<Message2> messageList = new ArrayList<>();
            while (cursor.moveToNext()) {
                Message2 message = MessageUtils.parseMessage(cursor);
                messageList.add(message);
            }
            cursor.close();

            // what=0 hands the page to MessageHandler, which appends it to the end of the list,
            // where the older messages go.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = messageList;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs for every inserted message; messages for other conversations are ignored.
     */
    @com.squareup.otto.Subscribe
    public void onMessageInserted(MessageWrapper wrapper) {
        Message2 message = wrapper.message;
        if (message != null && message.getUrl().equals(conversationId)) {
            // While visible, the message is shown only after the worker has marked it read
            // (what=1); while stopped, it is shown at once and marking is deferred to onStart.
            if (isActive) {
                scheduleMarkMessageRead(message);
            } else {
                // Only unread messages are deferred, so the user's own outgoing messages, already
                // flagged read, never enter pendingMessages.
                if (!message.isRead()) {
                    pendingMessages.add(message);
                }
                messagesAdapter.addToStart(message, true);
            }
        }
    }

    /**
     * Replaces the shown copy of a changed message, for example after a send status change.
     */
    @com.squareup.otto.Subscribe
    public void onMessageUpdated(MessageEntry messageEntry) {
        messagesAdapter.update(messageEntry.message);
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible, int keyboardHeight) {

        // Hiding the keyboard is not handled here; the grid code manages that case itself.
        if (visible) {
            // Saving the keyboard height makes the grid open at the same height the keyboard had,
            // so the messages above do not shift.
            if (keyboardHeight != moreGridHeight) {
                moreGridHeight = keyboardHeight;
                moreGridView.getLayoutParams().height = moreGridHeight;
            }

            // The keyboard has come back over a selected grid, so the grid is dropped.
            if (moreGridView.isSelected()) {
                moreGridView.setVisibility(View.GONE);
                moreGridView.setSelected(false);
            }
        }
    }

    /**
     * Flips the selected flag first; every branch below then reads it as the new wanted state.
     */
    private void toggleMoreGrid() {
        moreGridView.setSelected(!moreGridView.isSelected());

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboardLayout.isKeyboardVisible()) {
            if (moreGridView.isSelected()) {
                // ADJUST_NOTHING is set before the keyboard is hidden, so the window does not grow
                // back while the grid takes the keyboard's place.
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_NOTHING);
                moreGridView.setVisibility(View.VISIBLE);
                inputMethodManager.hideSoftInputFromWindow(messageInput.getInputEditText()
                        .getApplicationWindowToken(), 0);
            } else {
                moreGridView.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(messageInput.getInputEditText()
                        .getApplicationWindowToken(), 0);
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_RESIZE);
            }
        } else {
            if (moreGridView.isSelected()) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_NOTHING);
                moreGridView.setVisibility(View.VISIBLE);
            } else {
                // Grid deselected with no keyboard up: the keyboard is shown first and the grid
                // removed after it appears.
                inputMethodManager.showSoftInput(messageInput.getInputEditText(), 0);
                // hide the grid once the keyboard has had time to appear
                messageInput.postDelayed(() -> hideMoreGridAndResetInput(), 200);
            }
        }
    }

    /**
     * Same steps as hideMoreGrid, minus clearing the selected flag, which toggleMoreGrid has
     * already done.
     */
    private void hideMoreGridAndResetInput() {
        moreGridView.setVisibility(View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
    }

    private void markConversationRead() {
        workerHandler.post(() -> updateConversationUnreadCount());
    }

    /**
     * Flags every message of the conversation read, then has the provider's
     * update_conversation_unread_count method recount the conversation's unread total.
     */
    private void updateConversationUnreadCount() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", 1);
        getContentResolver().update(MessageTable.uri, contentValues,
                "cid=?", new String[] { conversationId });

        getContentResolver().call(ConversationTable.CONVERSATION_URI,
                "update_conversation_unread_count",
                conversationId, null);
    }

    private void scheduleMarkMessagesRead(List<Message2> messages) {
        // Copied on the UI thread because the list keeps changing there while the worker loops
        // over it.
        final List<Message2> snapshot = new ArrayList<>(messages);
        workerHandler.post(() -> markMessagesRead(snapshot));
    }

    /**
     * Runs on the worker over the copy that scheduleMarkMessagesRead takes on the UI thread,
     * because the UI thread removes entries from pendingMessages as each what=2 reply comes back.
     */
    private void markMessagesRead(List<Message2> messages) {
        for (Message2 message : messages) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("read", 1);
            int effected = getContentResolver().update(MessageTable.uri, contentValues,
                    "mid=?", new String[]{message.getId()});
            // Only a row that this update actually changed is reported back as what=2; a message
            // whose id matches no row stays in pendingMessages.
            if (effected == 1) {
                message.setRead(true);
                uiHandler.obtainMessage(2, message).sendToTarget();
            }
        }
        // One recount after the whole batch rather than one for each message.
        getContentResolver().call(ConversationTable.CONVERSATION_URI,
                "update_conversation_unread_count",
                conversationId, null);
    }

    private void scheduleMarkMessageRead(Message2 message) {
        workerHandler.post(() -> markMessageRead(message));
    }

    /**
     * Runs on the worker for a message received while the screen is visible.
     */
    private void markMessageRead(Message2 message) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("read", 1);
        int effected = getContentResolver().update(MessageTable.uri, contentValues,
                "mid=?", new String[]{message.getId()});
        // The unread count is recomputed only when a row changed.
        if (effected > 0) {
            getContentResolver().call(ConversationTable.CONVERSATION_URI,
                    "update_conversation_unread_count",
                    conversationId, null);
            message.setRead(true);
        }

        // Sent even when no row changed, so the message is always added to the list.
        uiHandler.obtainMessage(1, message).sendToTarget();
    }

    /**
     * Listener shared by all view holders for bubble, avatar and resend taps.
     */
    private MessageActionListener messageActionListener = new MessageActionListener() {
        @Override
        public void onBubbleClicked(Message2 message) {
            onMessageClicked(message);
        }

        @Override
        public void onAvatarClicked(Message2 message) {

            Log.i(TAG, "[onAvatarClicked] message = " + message.getId());

            Intent intent = new Intent(MessageActivity.this, ContactProfileActivity.class);
            // The sender id is parsed as a long uid for the profile screen.
            intent.putExtra("uid", Long.valueOf(message.getUser().getId()));
            startActivity(intent);
        }

        @Override
        public void onResendClicked(Message2 message) {

            new AlertDialog.Builder(MessageActivity.this)
                    .setMessage(R.string.resend_message_tip)
                    .setNegativeButton(R.string.alert_cancel, null)
                    .setPositiveButton(R.string.alert_confirm, (dialog, which) -> onResendConfirmed(message, dialog, which))
                    .show();
        }

        private void onResendConfirmed(Message2 message, DialogInterface dialog, int which) {
            // The status is shown as sending in the list before the same message object is handed
            // back to ChatManager.
            message.setStatus(MessageStatus.SENDING);
            messagesAdapter.update(message);
            ChatManager.INSTANCE.sendMessage(message);
        }
    };

    /**
     * Images open full size, voice messages play, and feed messages open the feed detail; text
     * clicks do nothing.
     */
    private void onMessageClicked(Message2 message) {
        if (message.getMessageType() == MessageType.IMAGE) {

            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("image_url", ((ImageMessage) message).getBigImageUrl());
            startActivity(intent);
        } else if (message.getMessageType() == MessageType.AUDIO) {
            playAudioMessage((AudioMessage) message);
        } else if (message.getMessageType() == MessageType.FEED) {
            // A fid that is not a number is only logged, and nothing opens.
            try {
                Intent intent = new Intent(this, FeedDetailActivity.class);
                intent.putExtra("fid", Long.valueOf(((FeedMessage) message).getFid()));
                startActivity(intent);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void onMessageLongClicked(Message2 message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item positions differ by type: text messages offer copy at 0 and delete at 1, every
        // other type offers only delete at 0.
        if (message.getMessageType() == MessageType.TEXT) {
            builder.setItems(new String[]{getString(R.string.copy),
                            getString(R.string.delete)},
                    (dlg, which) -> onCopyOrDeleteSelected(message, dlg, which));
        } else {
            builder.setItems(new String[]{getString(R.string.delete)},
                    (dlg, which) -> onDeleteConfirmed(message, dlg, which));
        }

        builder.show();
    }

    private void onCopyOrDeleteSelected(Message2 message, DialogInterface dlg, int which) {
        switch (which) {
            case 0:
                copyToClipboard(message.getText());
                break;
            case 1:
                scheduleDeleteMessage(message);
                break;
        }
    }

    private void onDeleteConfirmed(Message2 message, DialogInterface dlg, int which) {
        if (which == 0) {
            scheduleDeleteMessage(message);
        }
    }

    /**
     * The page number from ChatKit becomes the query offset; total is not used.
     */
    private void onLoadMoreRequested(int page, int total) {
        requestLoadMessages(page);
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    private void scheduleDeleteMessage(final Message2 message) {
        workerHandler.post(() -> deleteMessage(message));
    }

    /**
     * Runs on the worker; the provider's delete_messages method receives the conversation id and a
     * one-item mid_list, and returns the ids it removed under the same key.
     */
    private void deleteMessage(Message2 message) {
        Bundle bundle = new Bundle();
        ArrayList<String> messages = new ArrayList<>();
        messages.add(message.getId());
        bundle.putStringArrayList("mid_list", messages);
        Bundle extras = getContentResolver().call(MessageTable.uri, "delete_messages",
                message.getUrl(), bundle);

        // extras must not be null here.
        ArrayList<String> deletedMessageIds = extras.getStringArrayList("delete_messages");

        // The list is updated only from the ids the provider says it removed, through what=3.
        if (deletedMessageIds != null && deletedMessageIds.size() > 0) {
            String[] mIds = new String[deletedMessageIds.size()];
            deletedMessageIds.toArray(mIds);
            uiHandler.obtainMessage(3, mIds).sendToTarget();
        }
    }

    private void playAudioMessage(AudioMessage audioMessage) {
        audioRecorder.play(audioMessage);
    }

    /**
     * Callbacks from the record button: press starts recording, release finishes, and a cancel
     * gesture discards it.
     */
    private AudioRecordButton.AudioRecordingCallback audioRecordingListener =
            new AudioRecordButton.AudioRecordingCallback() {
        @Override
        public void onRecordStart() {
            // Without audio permission it only asks for it (request 1); no recording starts from
            // this press.
            if (ContextCompat.checkSelfPermission(MessageActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                ActivityCompat.requestPermissions(MessageActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }

        @Override
        public void onRecordFinish() {
            // Stops the tick loop of what=4 messages that startRecording began.
            uiHandler.removeMessages(4);
            // audioFilePath is read only while recording, since it is set just before recording
            // starts.
            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecording();
                File file = new File(audioFilePath);
                if (file.exists()) {
                    // Length rounds to whole seconds: 1.4 s gives 1 and the file is deleted; 1.6 s
                    // gives 2 and it is sent.
                    long duration = Math.round((System.currentTimeMillis() - recordStartTime) / 1000.0);
                    if (duration >= 2) {
                        sendAudioMessage(audioFilePath, duration);
                    } else {
                        Toast.makeText(MessageActivity.this, R.string.recorder_too_short,
                                Toast.LENGTH_SHORT).show();
                        file.delete();
                    }
                }
            }

            // Cleared in every case so a stale path cannot be reused.
            audioFilePath = null;
        }

        @Override
        public void onRecordCancel() {
            // A cancelled recording is stopped and its file deleted; nothing is sent.
            uiHandler.removeMessages(4);
            if (audioRecorder.isRecording()) {
                audioRecorder.stopRecording();

                File file = new File(audioFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }

            audioFilePath = null;
        }
    };

    private void startRecording() {

        voiceRecordButton.showRecording();

        // getExternalFilesDir must not return null here.
        File file = getExternalFilesDir("audio");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The current time in milliseconds names the file, so each recording gets its own path.
        audioFilePath = new File(file, String.valueOf(System.currentTimeMillis())).getAbsolutePath();

        audioRecorder.startRecording(audioFilePath);

        // The start time is taken after recording starts; onRecordFinish measures duration from
        // it.
        recordStartTime = System.currentTimeMillis();
        // The first UI tick comes after 100 ms; MessageHandler then repeats every 500 ms.
        uiHandler.sendEmptyMessageDelayed(4, 100);
    }

    /**
     * true switches to voice input, false back to the keyboard; either way an open grid is closed
     * and ADJUST_RESIZE restored.
     */
    private void toggleVoiceInput(boolean isChecked) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (isChecked) {
            // The record button is built once, on the first switch to voice, and kept for later
            // switches.
            if (voiceRecordButton == null) {

                voiceRecordButton = new AudioRecordButton(this);
                voiceRecordButton.setGravity(Gravity.CENTER);
                voiceRecordButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.text_size_normal));
                voiceRecordButton.setAudioRecordingCallback(audioRecordingListener);

                messageInput.setVoiceRecordButton(voiceRecordButton);
            }

            if (moreGridView.getVisibility() == View.VISIBLE) {
                moreGridView.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            inputMethodManager.hideSoftInputFromWindow(messageInput.getInputEditText()
                    .getApplicationWindowToken(), 0);
        } else {
            // Focus is requested before showSoftInput, which acts on the focused field.
            messageInput.getInputEditText().requestFocus();
            inputMethodManager.showSoftInput(messageInput.getInputEditText(), 0);

            if (moreGridView.getVisibility() == View.VISIBLE) {
                moreGridView.setVisibility(View.GONE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /**
     * Called on each what=4 tick while recording.
     */
    private void updateVoiceButton() {
        voiceRecordButton.updateRecording();
    }


    /**
     * Capture starts only when both camera and storage are granted; otherwise both are requested
     * under code 0, and onRequestPermissionsResult finishes the job.
     */
    private void openCamera() {

        if (ContextCompat.checkSelfPermission(MessageActivity.this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MessageActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // The photo directory must exist before capture writes into it.
            AppDirectories.INSTANCE.ensureDirectories();
            photoUri = ImageUtils.captureImage(this, 0);
        } else {
            ActivityCompat.requestPermissions(MessageActivity.this,
                    new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    0);
        }
    }

    // what: 0 loaded page, 1 new message, 2 message marked read, 3 deleted ids, 4 recording tick
    private static class MessageHandler extends Handler {

        /**
         * Weak reference, so queued messages do not keep a destroyed activity alive; messages that
         * arrive after it is gone are dropped.
         */
        private WeakReference<MessageActivity> activityRef;

        public MessageHandler(MessageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MessageActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 0:
                        // Each loaded page goes to the end of the list, so the first call shows
                        // the newest 20 and later calls add older ones below.
                        activity.messagesAdapter.addToEnd((List<Message2>) msg.obj, false);

                        // The shared feed is sent only after the first page has been added, and is
                        // cleared so later pages do not send it again.
                        if (activity.currentFeed != null) {
                            activity.sendFeedMessage(activity.currentFeed);
                            activity.currentFeed = null;
                        }
                        break;
                    case 1:
                        // Message from markMessageRead, shown at the top.
                        activity.messagesAdapter.addToStart((Message2) msg.obj, true);
                        break;
                    case 2:
                        // Updates the read message and drops it from pendingMessages; remove
                        // relies on Message2 equality, and the result is only logged.
                        activity.messagesAdapter.update((Message2) msg.obj);
                        boolean removed = activity.pendingMessages.remove(msg.obj);
                        Log.i(TAG, String.valueOf(removed));
                        break;
                    case 3:
                        // Removes from the list only the ids the provider reported as deleted.
                        activity.messagesAdapter.deleteByIds((String[]) msg.obj);
                        break;
                    case 4:
                        activity.updateVoiceButton();
                        // Re-posts itself every 500 ms until removeMessages(4) in onRecordFinish
                        // or onRecordCancel stops the loop.
                        activity.uiHandler.sendEmptyMessageDelayed(4, 500);
                        break;
                }
            }
        }
    }
}
