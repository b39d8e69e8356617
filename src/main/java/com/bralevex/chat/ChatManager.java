/*
 * Wraps the IM SDK as one chat service for the app. init configures the SDK, registers the status,
 * connection and message listeners, and keeps the context and storage that later calls use. login
 * and logout set and clear a shared loggedIn flag, and a successful login queues a sweep that
 * marks stored pending messages as failed. sendMessage picks a send task by message type and
 * queues it on a single-thread send executor. Incoming SDK messages are converted on a
 * single-thread receive executor into the app's message models and saved through ChatStorage.
 */
package com.bralevex.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSNSChangeInfo;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.ext.group.TIMGroupAssistantListener;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMUserConfigGroupExt;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMMessageReceipt;
import com.tencent.imsdk.ext.message.TIMMessageReceiptListener;
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt;
import com.tencent.imsdk.ext.sns.TIMFriendshipProxyListener;
import com.tencent.imsdk.ext.sns.TIMUserConfigSnsExt;
import com.bralevex.app.message.model.AudioMessage;
import com.bralevex.app.message.model.ChatUser2;
import com.bralevex.app.message.model.ConversationType;
import com.bralevex.app.message.model.FeedMessage;
import com.bralevex.app.message.model.ImageMessage;
import com.bralevex.app.message.model.Message2;
import com.bralevex.app.message.model.MessageStatus;
import com.bralevex.app.message.model.MessageType;
import com.bralevex.app.message.model.TextMessage;
import com.bralevex.chat.send.AudioSendTask;
import com.bralevex.chat.send.FeedSendTask;
import com.bralevex.chat.send.ImageSendTask;
import com.bralevex.chat.send.SendTask;
import com.bralevex.chat.send.TextSendTask;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-instance chat entry point. init must run before login or sendMessage, since those use
 * the context, storage and SDK setup it installs.
 */
public enum  ChatManager {
    /**
     * The single enum constant gives one shared instance that the JVM creates when the class is
     * first used.
     */
    INSTANCE;

    public static final String TAG = ChatManager.class.getSimpleName();

    /**
     * One thread means send tasks and the pending-message sweep run one at a time, in the order
     * they were submitted.
     */
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread keeps batches of incoming messages converted and saved in arrival order, away
     * from the SDK callback that delivered them.
     */
    private ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by init and used later for the log and audio directories, default preferences and local
     * broadcasts.
     */
    private Context context;
    private ChatStorage chatStorage;
    /**
     * True from the start of login until a failed login, a successful logout or a forced offline.
     * It is atomic because login and the SDK callbacks all read or write it.
     */
    private AtomicBoolean loggedIn = new AtomicBoolean(false);

    /**
     * The SDK is initialised and the listeners registered before chatStorage is assigned. The
     * receive task checks chatStorage for null, so messages that arrive in that gap are skipped,
     * not saved.
     */
    public void init(Context context, ChatStorage chatStorage) {
        this.context = context;

        // Crash reporting and console log printing are off, and DEBUG-level SDK logs go to an
        // "im_log" folder under the app's external files directory.
        TIMSdkConfig config = new TIMSdkConfig(0 /* IM SDK app id */)
                .enableCrashReport(false)
                .enableLogPrint(false)
                .setLogLevel(TIMLogLevel.DEBUG)
                .setLogPath(context.getExternalFilesDir("im_log").getAbsolutePath());
        TIMManager.getInstance().init(context, config);

        registerUserConfig();
        registerMessageListener();

        this.chatStorage = chatStorage;
    }

    /**
     * The numeric user id becomes the SDK identifier as a decimal string, for example 42 becomes
     * "42", and getLoginUserId parses it back.
     */
    public void login(long userId, String userSig, final ChatLoginCallback callback) {
        if(!loggedIn.get()) {
            // The flag is set before the SDK call, so repeat calls while a login is in flight are
            // ignored. A failed login, a successful logout or a forced offline clears it.
            loggedIn.set(true);
            TIMManager.getInstance().login(String.valueOf(userId), userSig, new TIMCallBack() {
                @Override
                public void onError(int i, String s) {
                    Log.i(TAG, "login error: code = " + i + ", desc = " + s);
                    loggedIn.set(false);
                    if(callback != null) {
                        callback.onError(i, s);
                    }
                }

                @Override
                public void onSuccess() {
                    Log.i(TAG, "login success");
                    // The sweep is only queued here, so the caller's onSuccess can run before the
                    // pending messages have been marked failed.
                    failPendingMessages();
                    if(callback != null) {
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Only the SDK callback changes state. Nothing happens at once, and onError just logs.
     */
    public void logout() {
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "logout error: code = " + i + ", desc = " + s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "logout success");
                // The flag is cleared only on success. After a failed logout, login stays a
                // no-op.
                loggedIn.set(false);
            }
        });
    }

    /**
     * Returns -1 when no user is logged in (empty identifier) or when the identifier has a
     * non-digit, so "abc" gives -1 and "42" gives 42. A digit string longer than a long can hold,
     * such as twenty nines, makes Long.valueOf throw NumberFormatException.
     */
    public long getLoginUserId() {
        String userId = TIMManager.getInstance().getLoginUser();
        return (TextUtils.isEmpty(userId)|| !TextUtils.isDigitsOnly(userId))? -1 : Long.valueOf(userId);
    }

    /**
     * The message's url is used as the peer id of a C2C conversation. The SDK's own message
     * storage is turned off for that conversation, and the task gets chatStorage to record the
     * message itself. A type other than the four handled here creates no task, so nothing is sent
     * and nothing is stored.
     */
    public void sendMessage(Message2 message2) {
        TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, message2.getUrl());
        TIMConversationExt ex = new TIMConversationExt(conversation);
        ex.disableStorage();

        SendTask task = null;
        if(message2.getMessageType() == MessageType.TEXT){
            task = new TextSendTask(conversation, message2, chatStorage);
        } else if(message2.getMessageType() == MessageType.IMAGE){
            task = new ImageSendTask(conversation, message2, chatStorage);
        } else if(message2.getMessageType() == MessageType.AUDIO){
            task = new AudioSendTask(conversation, message2, chatStorage);
        } else if(message2.getMessageType() == MessageType.FEED){
            task = new FeedSendTask(conversation, message2, chatStorage);
        }

        if(task != null) {
            // Returns at once. The task runs later on the send thread, after every task submitted
            // before it.
            sendExecutor.submit(task);
        }
    }

    /**
     * Builds the user config as a chain of wrappers: base listeners, then message, friendship and
     * group extensions, each wrapping the one before. Only the outermost groupExt is handed to the
     * SDK, and it carries the whole chain.
     */
    private void registerUserConfig() {
        TIMUserConfig userConfig = new TIMUserConfig()
                .setUserStatusListener(new TIMUserStatusListener() {
                    @Override
                    public void onForceOffline() {
                        Log.i(TAG, "onForceOffline");

                        // The kicked flag is written with the synchronous commit before loggedIn
                        // is cleared and the broadcast is sent, so a receiver that reads the
                        // preference on the broadcast already sees true.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                                ChatManager.this.context);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("chat_server_kicked", true);
                        editor.commit();
                        loggedIn.set(false);

                        // The broadcast is local, so only receivers registered inside this app get
                        // it.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("action_chat_server_kicked"));
                    }

                    @Override
                    public void onUserSigExpired() {
                        Log.i(TAG, "onUserSigExpired");
                    }

                }).setConnectionListener(new TIMConnListener() {
                    @Override
                    public void onConnected() {
                        Log.i(TAG, "onConnected");
                    }

                    @Override
                    public void onDisconnected(int i, String s) {
                        Log.i(TAG, "onDisconnected: code = " + i + ", desc = " + s);
                    }

                    @Override
                    public void onWifiNeedAuth(String s) {
                        Log.i(TAG, "onWifiNeedAuth: name = " + s);
                    }
                }).setGroupEventListener(new TIMGroupEventListener() {
                    @Override
                    public void onGroupTipsEvent(TIMGroupTipsElem timGroupTipsElem) {
                        Log.i(TAG, "onGroupTipsEvent: name = " + timGroupTipsElem.getGroupName() +
                                ", type = " + timGroupTipsElem.getTipsType());
                    }
                }).setRefreshListener(new TIMRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.i(TAG, "onRefresh");
                    }

                    @Override
                    public void onRefreshConversation(List<TIMConversation> list) {
                        Log.i(TAG, "onRefreshConversation: conversation size = " + list.size());
                    }
                });

        // Message storage and recent contacts are off, matching the per-conversation
        // disableStorage in sendMessage, while read receipts are on but are only logged.
        TIMUserConfigMsgExt ext = new TIMUserConfigMsgExt(userConfig)
                .enableStorage(false)
                .enableRecentContact(false)
                .enableReadReceipt(true)
                .setMessageReceiptListener(new TIMMessageReceiptListener() {
                    @Override
                    public void onRecvReceipt(List<TIMMessageReceipt> list) {
                        Log.i(TAG, "onRecvReceipt");
                    }
                });

        // Friendship and group data are still stored by the SDK, even though message storage is
        // off.
        TIMUserConfigSnsExt snsExt = new TIMUserConfigSnsExt(ext)
                .enableFriendshipStorage(true)
                .setFriendshipProxyListener(new TIMFriendshipProxyListener(){
                    @Override
                    public void OnAddFriends(List<TIMUserProfile> list) {
                        Log.i(TAG, "OnAddFriends");
                    }

                    @Override
                    public void OnDelFriends(List<String> list) {
                        Log.i(TAG, "OnDelFriends");
                    }

                    @Override
                    public void OnFriendProfileUpdate(List<TIMUserProfile> list) {
                        Log.i(TAG, "OnFriendProfileUpdate");
                    }

                    @Override
                    public void OnAddFriendReqs(List<TIMSNSChangeInfo> list) {
                        Log.i(TAG, "OnAddFriendReqs");
                    }
                });

        TIMUserConfigGroupExt groupExt = new TIMUserConfigGroupExt(snsExt)
                .enableGroupStorage(true)
                .setGroupAssistantListener(new TIMGroupAssistantListener() {
                    @Override
                    public void onMemberJoin(String s, List<TIMGroupMemberInfo> list) {
                        Log.i(TAG, "onMemberJoin: groupId = " + s);
                    }

                    @Override
                    public void onMemberQuit(String s, List<String> list) {
                        Log.i(TAG, "onMemberQuit: groupId = " + s);
                    }

                    @Override
                    public void onMemberUpdate(String s, List<TIMGroupMemberInfo> list) {
                        Log.i(TAG, "onMemberUpdate: groupId = " + s);
                    }

                    @Override
                    public void onGroupAdd(TIMGroupCacheInfo timGroupCacheInfo) {
                        Log.i(TAG, "onGroupAdd, groupId" + timGroupCacheInfo.getGroupInfo().getGroupId());
                    }

                    @Override
                    public void onGroupDelete(String s) {
                        Log.i(TAG, "onGroupDelete: groupId = " + s);
                    }

                    @Override
                    public void onGroupUpdate(TIMGroupCacheInfo timGroupCacheInfo) {
                        Log.i(TAG, "onGroupUpdate: groupId = " + timGroupCacheInfo.getGroupInfo().getGroupId());
                    }
                });

        TIMManager.getInstance().setUserConfig(groupExt);
    }

    /**
     * Adds the listener that feeds received messages into ChatStorage through convertMessage.
     */
    private void registerMessageListener() {
        TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(final List<TIMMessage> list) {
                Log.i(TAG, "onNewMessages");

                // The list is captured as final so the task can walk it on the receive thread
                // after this callback has returned.
                receiveExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        for(TIMMessage message : list) {
                            // Messages with no elements are skipped. Element 0 holds the content,
                            // and element 1, when present, may carry the sender's profile as
                            // custom JSON.
                            if(message.getElementCount() > 0 && chatStorage != null) {
                                chatStorage.saveMessage(convertMessage(message, message.getElement(0),
                                        message.getElementCount()>1? message.getElement(1):null));
                            }
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * When the optional second element is custom JSON with "name" and "avatar", that profile is
     * saved first, so the C2C lookup below already returns it. A JSONException here is only
     * printed and conversion goes on. The result is null when the first element's type is not
     * handled or its custom payload is not a feed.
     */
    private Message2 convertMessage(final TIMMessage message2, TIMElem element, TIMElem element2) {
        if(element2 instanceof TIMCustomElem) {
            try {
                TIMCustomElem elem = (TIMCustomElem) element2;
                // Bytes are decoded with the platform default charset.
                JSONObject json = new JSONObject(new String(elem.getData()));
                ChatUser2 user = new ChatUser2(message2.getSender(),
                        json.getString("name"), json.getString("avatar"));
                chatStorage.saveProfile(user);
            } catch (JSONException e) { e.printStackTrace(); }
        }
        Message2 message = null;
        TIMConversation conversation = message2.getConversation();
        ChatUser2 chatUser = null;
        // Only C2C conversations look up a sender profile; other conversation types leave chatUser
        // null.
        switch (conversation.getType()) {
            case C2C:
                chatUser = chatStorage.getProfile(message2.getSender());
                break;
        }

        // The first element's SDK type picks the model. Text, image and sound always produce a
        // model, but a custom element does so only when its JSON marks it as a feed.
        if(element.getType() == TIMElemType.Text) {
            TIMTextElem elem = (TIMTextElem)element;
            message = new TextMessage(chatStorage.getLoginUser(), elem.getText(), chatUser);
        } else if(element.getType() == TIMElemType.Image) {
            TIMImageElem elem = (TIMImageElem)element;
            message = new ImageMessage(chatStorage.getLoginUser(), null, chatUser);
            fillImageInfo((ImageMessage)message, elem);
        } else if(element.getType() == TIMElemType.Sound) {
            TIMSoundElem elem = (TIMSoundElem)element;
            message = new AudioMessage(chatStorage.getLoginUser(), chatUser);
            fillSoundInfo((AudioMessage)message, elem);
        } else if (element.getType() == TIMElemType.Custom) {
            TIMCustomElem elem = (TIMCustomElem)element;
            try {
                JSONObject json = new JSONObject(new String(elem.getData()));
                // If "userAction" or "actionParam" is missing, a JSONException is thrown, caught
                // and printed, and the method goes on to its shared steps.
                if(json.getInt("userAction") == MessageType.FEED.getCode()) {
                    message = new FeedMessage(chatStorage.getLoginUser(), chatUser);
                    JSONObject param = json.getJSONObject("actionParam");
                    fillFeedInfo((FeedMessage)message, param);
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // Fields shared by every model: the conversation peer as url, the SDK unique id as a
        // string, unread and SENT. The SDK timestamp is in seconds, so 1500000000 becomes
        // 1500000000000 milliseconds for the Date.
        if(message != null) {
            message.setUrl(message2.getConversation().getPeer());
            message.setId(String.valueOf(message2.getMsgUniqueId()));
            message.setRead(false);
            message.setStatus(MessageStatus.SENT);
            message.setCreatedAt(new Date(message2.timestamp()*1000));
            message.setConversationType(message2.getConversation().getType() == TIMConversationType.Group
                    ? ConversationType.GROUP:ConversationType.C2C);
        }

        return message;
    }

    /**
     * Each SDK image variant fills one URL, and only Original supplies width, height and size. The
     * fields are then gathered into a JSON text for the model. Empty path and URL fields are left
     * out, while width, height and size are always written.
     */
    private void fillImageInfo(ImageMessage message, TIMImageElem elem) {
        for(TIMImage image : elem.getImageList()) {
            switch (image.getType()) {
                case Thumb:
                    ((ImageMessage)message).setThumbnailUrl(image.getUrl());
                    break;
                case Large:
                    ((ImageMessage)message).setBigImageUrl(image.getUrl());
                    break;
                case Original:
                    ((ImageMessage)message).setOriginalImageUrl(image.getUrl());
                    ((ImageMessage)message).setWidth(image.getWidth());
                    ((ImageMessage)message).setHeight(image.getHeight());
                    ((ImageMessage)message).setSize(image.getSize());
                    break;
            }
        }

        try {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(((ImageMessage) message).getLocalPath())) {
                json.put("local_path", ((ImageMessage) message).getLocalPath());
            }

            if (!TextUtils.isEmpty(((ImageMessage) message).getThumbnailUrl())) {
                json.put("thumbnail_url", ((ImageMessage) message).getThumbnailUrl());
            }

            if (!TextUtils.isEmpty(((ImageMessage) message).getBigImageUrl())) {
                json.put("big_image_url", ((ImageMessage) message).getBigImageUrl());
            }

            if (!TextUtils.isEmpty(((ImageMessage) message).getOriginalImageUrl())) {
                json.put("original_image_url", ((ImageMessage) message).getOriginalImageUrl());
            }

            json.put("width", ((ImageMessage) message).getWidth());
            json.put("height", ((ImageMessage) message).getHeight());
            json.put("size", ((ImageMessage) message).getSize());

            ((ImageMessage) message).setText(json.toString());
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The target file path is stored on the message before the download starts. The download is
     * asynchronous and its result is only logged, so the message can be saved while the file is
     * still being written or if the download fails.
     */
    private void fillSoundInfo(final AudioMessage message, TIMSoundElem elem) {
        message.setDuration(elem.getDuration());
        File dir = context.getExternalFilesDir("audio");
        // mkdir creates only the last directory level.
        if(!dir.exists()) {
            dir.mkdir();
        }
        // The file name is the current time in milliseconds plus a random UUID, with no extension.
        final File file = new File(dir, System.currentTimeMillis() + "_" + UUID.randomUUID());
        message.setPath(file.getAbsolutePath());

        elem.getSoundToFile(file.getAbsolutePath(), new TIMCallBack() {
            @Override
            public void onError(int i, String s) {
                Log.i(TAG, "Audio downloaded failed code = " + i + ", description = " + s);
            }

            @Override
            public void onSuccess() {
                Log.i(TAG, "Audio downloaded = " + file.getAbsolutePath());
            }
        });

        // The message text records the duration and the absolute path of the download target as
        // JSON.
        JSONObject json = new JSONObject();
        try {
            json.put("duration", elem.getDuration());
            json.put("path", file.getAbsoluteFile());
            message.setText(json.toString());
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The whole param object is kept as the message text. optString gives an empty string for any
     * key that is missing.
     */
    private void fillFeedInfo(FeedMessage message, JSONObject param) {
        message.setText(param.toString());

        message.setFid(param.optString("fid"));
        message.setCode(param.optString("code"));
        message.setDesc(param.optString("desc"));
        message.setPicUrl(param.optString("picUrl"));
        message.setSize(param.optString("size"));
    }

    /**
     * Runs on the send executor, so it waits behind any send tasks already queued. Every message
     * that storage reports as pending is marked FAILED and written back.
     */
    private void failPendingMessages() {
        sendExecutor.submit(new Runnable() {
            @Override
            public void run() {
                for(Message2 message2 : chatStorage.getPendingMessages()) {
                    message2.setStatus(MessageStatus.FAILED);
                    chatStorage.updateMessage(message2);
                }
            }
        });
    }
}
