// Stand-in for the Tencent IM SDK (not served by Maven Central): only the members this app calls.
package com.tencent.imsdk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK entry point, with the chat server in memory: one-to-one messages between users of this
 * process. A message is kept in its conversation's history and handed to the message listeners
 * when its receiver is the logged-in user: at once, or when the receiver next logs in. A login of
 * the identifier that is already logged in stands for the same account signing in on another
 * device: this session is forced offline (onForceOffline) and ends. Callbacks and listeners are
 * called on the main thread.
 */
public class TIMManager {

    private static final TIMManager INSTANCE = new TIMManager();

    /** conversation ("a|b", the two identifiers sorted) -> its messages, oldest first */
    private final Map<String, List<Record>> history = new LinkedHashMap<>();
    private final List<TIMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private long lastMsgUniqueId;
    private TIMUserConfig userConfig;
    private String loginUser;

    private TIMManager() {
    }

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK afresh: no listeners, no user config, nobody logged in, and an empty server
     * (it lives as long as the app that initialised it). Returns true.
     */
    public synchronized boolean init(Context context, TIMSdkConfig config) {
        history.clear();
        messageListeners.clear();
        userConfig = null;
        loginUser = null;
        return true;
    }

    public void setUserConfig(TIMUserConfig userConfig) {
        this.userConfig = userConfig;
    }

    public void addMessageListener(TIMMessageListener listener) {
        messageListeners.add(listener);
    }

    /**
     * Any non-empty userSig is accepted (an empty one fails with 70001). Messages sent to this
     * user meanwhile are delivered after onSuccess. If the identifier is already logged in, the
     * login is the other device's: this session is kicked and the callback gets onSuccess.
     */
    public void login(String identifier, String userSig, TIMCallBack callback) {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(userSig)) {
            post(() -> callback.onError(70001, "identifier or userSig is empty"));
            return;
        }
        synchronized (this) {
            if (identifier.equals(loginUser)) {
                loginUser = null;
                TIMUserStatusListener statusListener = userConfig != null ? userConfig.getUserStatusListener() : null;
                post(() -> {
                    callback.onSuccess();
                    if (statusListener != null) {
                        statusListener.onForceOffline();
                    }
                });
                return;
            }
            loginUser = identifier;
        }
        post(() -> {
            callback.onSuccess();
            TIMConnListener connListener = userConfig != null ? userConfig.getConnectionListener() : null;
            if (connListener != null) {
                connListener.onConnected();
            }
        });
        deliverPending();
    }

    public void logout(TIMCallBack callback) {
        synchronized (this) {
            loginUser = null;
        }
        post(callback::onSuccess);
    }

    /** The logged-in identifier, or null. */
    public synchronized String getLoginUser() {
        return loginUser;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    void send(TIMConversation conversation, TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
        synchronized (this) {
            if (loginUser == null) {
                post(() -> callback.onError(6014, "not logged in"));
                return;
            }
            if (conversation.getType() != TIMConversationType.C2C || TextUtils.isEmpty(conversation.getPeer())) {
                post(() -> callback.onError(6017, "only one-to-one conversations with a peer"));
                return;
            }
            msg.sender = loginUser;
            msg.conversation = conversation;
            msg.msgUniqueId = Math.max(lastMsgUniqueId + 1, System.currentTimeMillis() * 1000);
            lastMsgUniqueId = msg.msgUniqueId;
            msg.timestamp = System.currentTimeMillis() / 1000;
            for (TIMElem elem : msg.elements) {
                if (elem instanceof TIMImageElem) {
                    storeImage((TIMImageElem) elem);
                }
            }
            String from = loginUser;
            String to = conversation.getPeer();
            String key = from.compareTo(to) <= 0 ? from + "|" + to : to + "|" + from;
            List<Record> messages = history.get(key);
            if (messages == null) {
                messages = new ArrayList<>();
                history.put(key, messages);
            }
            messages.add(new Record(to, msg));
        }
        post(() -> callback.onSuccess(msg));
        deliverPending();
    }

    /** The stored versions of a sent image: original, thumbnail and large, all the file itself. */
    private static void storeImage(TIMImageElem elem) {
        elem.getImageList().clear();
        if (elem.getPath() == null) {
            return;
        }
        File file = new File(elem.getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        String url = "file://" + file.getAbsolutePath();
        long width = Math.max(options.outWidth, 0);
        long height = Math.max(options.outHeight, 0);
        for (TIMImageType type : new TIMImageType[]{TIMImageType.Original, TIMImageType.Thumb, TIMImageType.Large}) {
            elem.getImageList().add(new TIMImage(type, url, width, height, file.length()));
        }
    }

    /** Hands the logged-in user's undelivered messages to the listeners, as the receiver sees them. */
    private void deliverPending() {
        final List<TIMMessage> received = new ArrayList<>();
        synchronized (this) {
            if (loginUser == null) {
                return;
            }
            for (List<Record> messages : history.values()) {
                for (Record record : messages) {
                    if (!record.delivered && record.to.equals(loginUser)) {
                        record.delivered = true;
                        TIMMessage copy = new TIMMessage(record.message.elements);
                        copy.sender = record.message.sender;
                        copy.conversation = new TIMConversation(TIMConversationType.C2C, record.message.sender);
                        copy.msgUniqueId = record.message.msgUniqueId;
                        copy.timestamp = record.message.timestamp;
                        received.add(copy);
                    }
                }
            }
        }
        if (!received.isEmpty()) {
            received.sort(Comparator.comparingLong(TIMMessage::getMsgUniqueId));
            post(() -> {
                for (TIMMessageListener listener : messageListeners) {
                    listener.onNewMessages(new ArrayList<>(received));
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Record {
        final String to;
        final TIMMessage message;
        boolean delivered;

        Record(String to, TIMMessage message) {
            this.to = to;
            this.message = message;
        }
    }
}
