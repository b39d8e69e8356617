/*
 * A Robolectric test of one conversation: the salesman's messages go out through the chat SDK
 * before the customer's app starts. The test then follows the unread badge into the conversation
 * and deletes one message from its long-press menu, checking the message table afterwards.
 * salesmanWrites signs in as the salesman and signs out again, so the app's own chat login as the
 * customer comes after it. layOut forces RecyclerViews through measure and layout, because their
 * view holders only exist after a layout pass.
 */
package com.bralevex.app.start;

import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.database.MessageTable;
import com.bralevex.app.message.MessageActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A conversation's provider calls. */
public class ChatJobsTest extends StartTestBase {

    /**
     * A no-op callback for chat login and logout, whose outcome the test never checks.
     */
    private static final TIMCallBack QUIET = new TIMCallBack() {
        @Override
        public void onError(int code, String desc) {
        }

        @Override
        public void onSuccess() {
        }
    };

    /** The salesman writes to the customer from his own device, before the customer's app is up. */
    private static void salesmanWrites(long customerUid, String... texts) {
        long sales = server.user("sales@example.com").uid();
        // The salesman signs in with the user signature the test server issues for his uid.
        TIMManager.getInstance().login(String.valueOf(sales), server.userSig(sales), QUIET);
        for (String text : texts) {
            TIMMessage message = new TIMMessage();
            TIMTextElem elem = new TIMTextElem();
            elem.setText(text);
            message.addElement(elem);
            // A one-to-one conversation addressed by the customer's uid as a string.
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, String.valueOf(customerUid))
                    .sendMessage(message, new TIMValueCallBack<TIMMessage>() {
                        @Override
                        public void onError(int code, String desc) {
                        }

                        @Override
                        public void onSuccess(TIMMessage sent) {
                        }
                    });
        }
        // Signing out leaves the SDK free for the customer's login when the app starts.
        TIMManager.getInstance().logout(QUIET);
    }

    private static RecyclerView layOut(RecyclerView list) {
        // Exact 1080 by 1920 specs give the list a fixed screen-sized area, so at least the first
        // rows get laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    // The chat login with its kicked tip and the Message tab's unread badge are jobs of the message area too:
    // message/ConversationJobsTest covers them (chatLoginAndKickedTip, unreadBadgeOnMessageTab).

    @Test
    public void openingAConversationRecountsItsUnreadAndDeletesAMessage() {
        long uid = signIn("customer@example.com");
        String cid = String.valueOf(server.user("sales@example.com").uid());
        salesmanWrites(uid, "Hello", "New silks are in");
        MainActivity main = startApp();
        TextView badge = main.findViewById(R.id.tv_msg_count);
        // Both messages count as unread, so the badge on the Message tab reads 2.
        waitFor(() -> "2".contentEquals(badge.getText()));

        click(main, R.id.tab_bar_message);
        RecyclerView conversations = main.findViewById(R.id.conversation_list);
        // Two messages from one sender make a single conversation row.
        waitFor(() -> conversations.getAdapter().getItemCount() == 1);
        // A layout pass must come first, or there is no view holder for position 0 to click.
        layOut(conversations).findViewHolderForAdapterPosition(0).itemView.performClick();
        MessageActivity chat = next(MessageActivity.class);
        // Opening the conversation recounts its unread messages; with none left the badge is
        // hidden.
        waitFor(() -> badge.getVisibility() == View.GONE);

        RecyclerView messages = chat.findViewById(R.id.message_list);
        waitFor(() -> withText(layOut(messages), "New silks are in") != null);
        View bubble = withText(messages, "New silks are in");
        // The text view itself may not take long presses, so the loop climbs to the first ancestor
        // that does.
        while (!bubble.isLongClickable()) {
            bubble = (View) bubble.getParent();
        }
        bubble.performLongClick();
        ListView items = ((AlertDialog) dialog()).getListView();
        // The label check pins position 1 as Delete before it is clicked.
        assertEquals(app.getString(R.string.delete), items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        waitFor(() -> withText(layOut(messages), "New silks are in") == null);
        // The conversation id is the salesman's uid, and only "Hello" should remain, so exactly
        // one row.
        try (Cursor rest = app.getContentResolver().query(MessageTable.uri, null, "cid=?", new String[]{cid}, null)) {
            assertEquals(1, rest.getCount());
        }
    }
}
