/*
 * Robolectric tests for the message tab. A conversation row shows the peer's name, last message
 * and unread count. A long-pressed conversation is deleted together with its messages. The tab's
 * unread badge counts incoming messages and clears once the conversation is read. A second login
 * of the same account drops the app's chat login and shows a tip that logs back in when tapped.
 * Messages are seeded with peerSends before the main screen starts.
 */
package com.bralevex.app.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.chat.ChatManager;
import com.tencent.imsdk.TIMManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Message tab jobs: conversations, unread badge, chat login and the kicked tip. */
public class ConversationJobsTest extends ChatTestBase {

    @Test
    public void conversationShowsLastMessageAndUnreadCount() {
        peerSends(uid(SALES), uid(CUSTOMER), text("Hello"), text("Are you there?"));
        MainActivity main = startMain(CUSTOMER, SALES);
        openMessageTab(main);

        RecyclerView list = main.findViewById(R.id.conversation_list);
        // Waiting on both item count and texts avoids reading the row before its last message and
        // count are bound.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && texts(list).containsAll(Arrays.asList("Sam Salesman", "Are you there?", "2")));
        List<String> row = texts(list);   // name, time, last message, unread count
        // Index 1, the message time, is skipped because it depends on the clock; the other three
        // are checked in place.
        assertEquals(Arrays.asList("Sam Salesman", "Are you there?", "2"), Arrays.asList(row.get(0), row.get(2), row.get(3)));
        assertBelowTheBar(main, list.getChildAt(0));
    }

    @Test
    public void deleteConversation() {
        peerSends(uid(SALES), uid(CUSTOMER), text("Hello"));
        MainActivity main = startMain(CUSTOMER, SALES);
        openMessageTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list);
        waitFor(() -> texts(list).contains("Hello"));

        // The true flag is the long click, which opens the item dialog whose first entry deletes
        // the conversation.
        clickRow(list, "Hello", true);
        chooseDialogItem(0);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // Besides the row, the stored messages of the conversation, keyed by the peer's uid, are
        // gone.
        assertEquals(0, messageRows(String.valueOf(uid(SALES))).size());
    }

    @Test
    public void unreadBadgeOnMessageTab() { // also the start area's unread-badge job
        peerSends(uid(SALES), uid(CUSTOMER), text("Hello"), text("Are you there?"));
        MainActivity main = startMain(CUSTOMER, SALES);
        TextView badge = main.findViewById(R.id.tv_msg_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));   // counted as each arrives

        // reading the conversation clears it
        openMessageTab(main);
        RecyclerView list = main.findViewById(R.id.conversation_list);
        waitFor(() -> texts(list).contains("Are you there?"));
        clickRow(list, "Are you there?", false);
        // Starting the chat screen that the click requested is what marks the conversation read;
        // the badge then becomes GONE, not just zero.
        startNext(main);
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void chatLoginAndKickedTip() { // also the start area's chat-login job
        MainActivity main = startMain(CUSTOMER, SALES);
        View tip = main.findViewById(R.id.tip_view);
        assertEquals(View.GONE, tip.getVisibility());

        // the same account signs in on another device
        TIMManager.getInstance().login(String.valueOf(uid(CUSTOMER)), server.userSig(uid(CUSTOMER)), NO_CALLBACK);
        waitFor(() -> tip.getVisibility() == View.VISIBLE);
        // Once kicked, the app reports -1 as its chat login user id.
        assertEquals(-1, ChatManager.INSTANCE.getLoginUserId());

        // Tapping the tip logs in again and hides it, and the customer's uid is the login user id
        // once more.
        tip.performClick();
        waitFor(() -> tip.getVisibility() == View.GONE);
        assertEquals(uid(CUSTOMER), ChatManager.INSTANCE.getLoginUserId());
    }
}
