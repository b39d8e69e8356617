/*
 * Robolectric tests of the chat screen. Each test signs the customer in through startMain and
 * reaches MessageActivity with the salesman, mostly by way of the contact list and contact
 * profile. Peer messages are pushed with peerSends, which signs the IM SDK in as the peer and back
 * again. Results are checked both on screen, through the laid-out texts of the message list, and
 * in the message table, whose rows read as type, status, read flag and content. The tests cover
 * opening from the conversation list, paging in older messages, live and background receipt,
 * sending text, pictures, voice and goods cards, opening each message kind, copy and delete, and
 * resending after a failed send.
 */
package com.bralevex.app.message;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.homepage.FeedDetailActivity;
import com.bralevex.app.message.holder.AudioMessageViewHolder;
import com.bralevex.app.message.holder.FileMessageViewHolder;
import com.bralevex.app.message.holder.ImageMessageViewHolder;
import com.bralevex.app.utils.AppDirectories;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.stfalcon.chatkit.messages.MessageInput;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSoundElem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MessageActivity jobs: read, load older, receive, send, open, copy/delete, resend. */
public class ChatJobsTest extends ChatTestBase {

    /**
     * Conversations are keyed by the peer's uid as a string, both in the message table and in the
     * chat Intent's cid extra.
     */
    private final String salesCid = String.valueOf(uid(SALES));

    @Test
    public void openChatShowsLatestMessagesAndMarksThemRead() throws Exception {
        // both in one second (the IM server stamps whole seconds)
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        peerSends(uid(SALES), uid(CUSTOMER), text("Hello"), text("Are you there?"));
        MainActivity main = startMain(CUSTOMER, SALES);
        openMessageTab(main);
        ViewGroup conversations = main.findViewById(R.id.conversation_list);
        waitFor(() -> texts(conversations).contains("Are you there?"));
        // Clicking the conversation row is what starts MessageActivity, which startNext then picks
        // up.
        clickRow(conversations, "Are you there?", false);

        MessageActivity chat = (MessageActivity) startNext(main);
        View list = chat.findViewById(R.id.message_list);
        waitFor(() -> texts(list).contains("Are you there?"));
        assertEquals("Sam Salesman", chat.getTitle().toString());
        // The two messages share a timestamp, yet Hello must still show above the later message.
        assertTrue(shownAbove(list, "Hello", "Are you there?"));
        // Every row must read type 0, status 0 and read 1; the read flag is set once the chat is
        // open, so it is awaited.
        waitFor(() -> messageRows(salesCid).stream().allMatch(row -> row.startsWith("0 0 1 ")));
    }

    @Test
    public void scrollUpLoadsOlderMessages() throws Exception {
        TIMElem[] messages = new TIMElem[25];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = text("message " + (i + 1));
        }
        // 5 messages, then 20 a second later (the IM server stamps whole seconds)
        peerSends(uid(SALES), uid(CUSTOMER), Arrays.copyOfRange(messages, 0, 5));
        // The later second keeps messages 6 to 25 apart from 1 to 5, so the first page holds
        // exactly the newest 20.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
        peerSends(uid(SALES), uid(CUSTOMER), Arrays.copyOfRange(messages, 5, 25));
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        RecyclerView list = chat.findViewById(R.id.message_list);
        waitFor(() -> list.getAdapter().getItemCount() == 20 + 1);   // the newest 20 and their date header
        assertTrue(texts(list).contains("message 25"));   // the newest, at the bottom

        // A large upward scroll reaches the top of the list, which asks for the older page.
        list.scrollBy(0, -100000);
        settle(() -> list.getAdapter().getItemCount() > 21);
        // The 25 messages and a single date header: the count allows for only one header over both
        // pages.
        assertEquals(25 + 1, list.getAdapter().getItemCount());
        assertTrue(shownAbove(list, "message 6", "message 7"));   // sent in one second
    }

    @Test
    public void receiveMessagesLiveAndNotifiedInBackground() {
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        View list = chat.findViewById(R.id.message_list);

        peerSends(uid(SALES), uid(CUSTOMER), text("Live hello"));
        waitFor(() -> texts(list).contains("Live hello"));
        // A message received while its chat is open is stored already read.
        waitFor(() -> messageRows(salesCid).equals(Arrays.asList("0 0 1 Live hello")));

        // Every activity is stopped, so the next message arrives with the app out of the
        // foreground.
        toBackground();
        peerSends(uid(SALES), uid(CUSTOMER), text("Still there?"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is awaited; the live message above added none.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sam Salesman", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Still there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sendTextMessage() {
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        EditText input = ((MessageInput) chat.findViewById(R.id.input)).getInputEditText();
        input.setText("Hi Sam");
        // IME_ACTION_SEND on the edit text acts as the keyboard's send key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);

        View list = chat.findViewById(R.id.message_list);
        // One stored row: a text (type 0), sent (status 0) and read (1).
        waitFor(() -> messageRows(salesCid).equals(Arrays.asList("0 0 1 Hi Sam")));
        waitFor(() -> texts(list).contains("Hi Sam"));   // the list adds it after the row is stored (markMessageRead posts it)
        // sent: the status icon is gone
        assertEquals(View.GONE, ((View) bubble(list, "Hi Sam").getParent()).findViewById(R.id.status).getVisibility());
        // The input is emptied once the message is sent.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void sendImagesFromGalleryAndCamera() {
        // Granted on the application before the chat opens, covering both the camera and the
        // gallery steps.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written to the shared Pictures folder so that the picker lists it as its first row.
        png(new File(Environment.getExternalStorageDirectory(), "Pictures/beach.png"));
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        ViewGroup input = chat.findViewById(R.id.input);
        // Child 2 of the input view is the attachment button in this layout; a change in the
        // input's child order breaks this index.
        input.getChildAt(2).performClick();   // attachments: the more grid
        ViewGroup grid = chat.findViewById(R.id.more);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // Photo: the picker returns the gallery picture
        ((View) viewWithText(grid, chat.getString(R.string.more_input_photo)).getParent()).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = start(ImagePickerActivity.class, pick);
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView pictures = (ListView) pickerRoot.getChildAt(0);
        // Called only for its layout side effect: the window is laid out at 1080x1920, so the list
        // creates the row view that getChildAt(0) needs.
        texts(pictures);
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        viewWithText(pickerRoot, picker.getString(android.R.string.ok)).performClick();
        // The picker runs as a separate activity, so its result code and Intent are passed back to
        // the chat by hand.
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Type 1 is an image message, sent with status 0.
        waitFor(() -> messageRows(salesCid).size() == 1 && messageRows(salesCid).get(0).startsWith("1 0 1 "));

        // Camera: the camera app writes the photo where the Intent says
        ((View) viewWithText(grid, chat.getString(R.string.more_input_camera)).getParent()).performClick();
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The last path segment of the output Uri is the file name the chat expects under
        // AppDirectories.imageDir; a PNG written there does what a camera app would.
        String name = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        png(new File(AppDirectories.imageDir, name));
        // RESULT_OK with no data Intent: the chat must read the photo from the file it named
        // itself.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> messageRows(salesCid).size() == 2 && messageRows(salesCid).get(1).startsWith("1 0 1 "));
        // Rows come oldest first, so the gallery picture is row 0 and the camera photo is row 1.
        assertTrue(messageRows(salesCid).get(0).contains("beach.png"));
        assertTrue(messageRows(salesCid).get(1).contains(name));
    }

    /** The microphone: the recorder writes its output file. */
    @Implements(MediaRecorder.class)
    public static class RecordingMediaRecorder extends ShadowMediaRecorder {
        /**
         * When recording starts, this shadow writes bytes to the recorder's output path, so a
         * recorded file exists when the button is released.
         */
        @Implementation
        @Override
        protected void start() {
            super.start();
            writeBytes(new File(getOutputPath()));
        }
    }

    @Test
    @Config(shadows = RecordingMediaRecorder.class)
    public void recordAndSendVoiceMessage() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        ViewGroup input = chat.findViewById(R.id.input);
        // Child 0 switches the input to voice mode, which holds the record button searched for
        // below.
        input.getChildAt(0).performClick();   // voice toggle
        View record = findRecordButton(input);

        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The button is held for 1.6 s between down and up, which gives a stored duration of 2.
        Thread.sleep(1600);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        // Type 2 is a voice message; its JSON content must carry that duration.
        waitFor(() -> messageRows(salesCid).size() == 1 && messageRows(salesCid).get(0).startsWith("2 0 1 "));
        assertTrue(messageRows(salesCid).get(0).contains("\"duration\":2"));
        // The bubble shows the duration as 2 followed by two apostrophes.
        waitFor(() -> texts(chat.findViewById(R.id.message_list)).contains("2''"));
    }

    /**
     * Depth-first search for the first AudioRecordButton under the group. It returns null when
     * there is none, and the test then fails on the touch dispatch.
     */
    private static View findRecordButton(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof voice.recorder.widget.AudioRecordButton) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findRecordButton((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void shareGoodsCardFromFeedDetail() {
        MainActivity main = startMain(CUSTOMER, SALES);
        FeedDetailActivity detail = start(FeedDetailActivity.class, new Intent(main, FeedDetailActivity.class).putExtra("fid", 101L));
        waitFor(() -> texts(detail.findViewById(android.R.id.content)).contains("SK-101"));

        // Sharing from the detail goes through the contact list; the row label is the name
        // followed by the account in brackets.
        shadowOf(detail).clickMenuItem(R.id.share);
        ContactsActivity contacts = (ContactsActivity) startNext(detail);
        ListView rows = contacts.findViewById(R.id.list_view);
        settle(() -> !texts(rows).isEmpty());
        clickRow(rows, "Sam Salesman(" + SALES + ")", false);
        MessageActivity chat = (MessageActivity) startNext(contacts);

        // Type 8 is the goods message, stored as sent.
        waitFor(() -> messageRows(salesCid).size() == 1 && messageRows(salesCid).get(0).startsWith("8 0 1 "));
        // the card shows once the list has taken the stored message
        waitFor(() -> texts(chat.findViewById(R.id.message_list))
                .containsAll(Arrays.asList("Plain silk/Plain weave/100% silk", "SK-101")));
    }

    @Test
    public void openImageVoiceAndGoodsMessages() {
        // The picture and voice files get local paths under the cache folder, and the image viewer
        // is later handed that path as a file URL.
        File picture = png(new File(app.getCacheDir(), "peer/photo.png"));
        File voice = new File(app.getCacheDir(), "peer/voice.m4a");
        writeBytes(voice);
        TIMImageElem image = new TIMImageElem();
        image.setPath(picture.getAbsolutePath());
        TIMSoundElem sound = new TIMSoundElem();
        sound.setPath(voice.getAbsolutePath());
        sound.setDuration(3);
        TIMCustomElem goods = new TIMCustomElem();
        // A custom element whose JSON has userAction 8 is shown as a goods card; its fid string
        // 101 is what opens the feed further down.
        goods.setData(("{\"userAction\":8,\"actionParam\":{\"fid\":\"101\",\"code\":\"SK-101\",\"desc\":\"Plain silk\","
                + "\"picUrl\":\"\",\"size\":\"140cm\"}}").getBytes(StandardCharsets.UTF_8));
        peerSends(uid(SALES), uid(CUSTOMER), image, sound, goods);
        // ShadowMediaPlayer needs media info for a data source; this provider reports 3000 ms for
        // every source, matching the sound's 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        RecyclerView list = chat.findViewById(R.id.message_list);
        // The goods card is the last of the three messages, so once it shows, all three are in the
        // list.
        waitFor(() -> texts(list).contains("SK-101"));

        holderView(list, ImageMessageViewHolder.class).findViewById(R.id.bubble).performClick();
        Intent viewImage = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewImage.getComponent().getClassName());
        assertEquals("file://" + picture.getAbsolutePath(), viewImage.getStringExtra("image_url"));
        // The image viewer is started to check that it opens from that Intent.
        startIntent(viewImage);

        holderView(list, AudioMessageViewHolder.class).findViewById(R.id.bubble).performClick();
        // Playback is shown by an animated drawable on play_state, which is awaited because
        // playback starts after the click.
        waitFor(() -> ((ImageView) holderView(list, AudioMessageViewHolder.class).findViewById(R.id.play_state))
                .getDrawable() instanceof AnimationDrawable);

        holderView(list, FileMessageViewHolder.class).findViewById(R.id.bubble).performClick();
        Intent feed = shadowOf(chat).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
        // The fid from the card's JSON arrives as a long extra.
        assertEquals(101L, feed.getLongExtra("fid", 0));
    }

    @Test
    public void copyOrDeleteMessage() {
        peerSends(uid(SALES), uid(CUSTOMER), text("Copy me"), text("Delete me"));
        MessageActivity chat = openChat(startMain(CUSTOMER, SALES), SALES);
        View list = chat.findViewById(R.id.message_list);
        waitFor(() -> texts(list).contains("Delete me"));

        bubble(list, "Copy me").performLongClick();
        // Item 0 of the long-click dialog copies the text to the clipboard.
        chooseDialogItem(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bubble(list, "Delete me").performLongClick();
        // Item 1 deletes the message.
        chooseDialogItem(1);
        waitFor(() -> !texts(list).contains("Delete me"));
        // Deleting removes the row from the table as well as the bubble from the list.
        assertEquals(Arrays.asList("0 0 1 Copy me"), messageRows(salesCid));
    }

    @Test
    public void resendFailedMessage() {
        MainActivity main = startMain(CUSTOMER, SALES);
        MessageActivity chat = openChat(main, SALES);
        // the account signs in on another device: this one is offline and the send fails
        TIMManager.getInstance().login(String.valueOf(uid(CUSTOMER)), server.userSig(uid(CUSTOMER)), NO_CALLBACK);
        // Lets the main-thread work queued by the second sign-in run before the send.
        pump();
        EditText input = ((MessageInput) chat.findViewById(R.id.input)).getInputEditText();
        input.setText("Hi Sam");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        View list = chat.findViewById(R.id.message_list);
        // Status 2 marks the failed send, and the status icon becomes visible.
        waitFor(() -> messageRows(salesCid).equals(Arrays.asList("0 2 1 Hi Sam")));
        waitFor(() -> texts(list).contains("Hi Sam")
                && ((View) bubble(list, "Hi Sam").getParent()).findViewById(R.id.status).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.tip_view).performClick();   // signs in again
        waitFor(() -> TIMManager.getInstance().getLoginUser() != null);
        ((View) bubble(list, "Hi Sam").getParent()).findViewById(R.id.status).performClick();
        // Confirming the resend updates the same row back to status 0; the single-row list shows
        // that no second row is added.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messageRows(salesCid).equals(Arrays.asList("0 0 1 Hi Sam")));
        waitFor(() -> texts(list).contains("Hi Sam")
                && ((View) bubble(list, "Hi Sam").getParent()).findViewById(R.id.status).getVisibility() == View.GONE);
    }

    /**
     * Writes a fixed 8-byte header, creating parent folders first; an IOException becomes an
     * AssertionError so the test fails at once.
     */
    private static void writeBytes(File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
