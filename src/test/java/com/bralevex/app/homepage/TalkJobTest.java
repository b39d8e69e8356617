/*
 * Checks that a customer tapping the talk area on feed 202's detail opens a chat whose cid is the
 * salesman's uid. It also checks that one goods-card message is stored for that conversation and
 * shows in the chat list with the feed's description.
 */
package com.bralevex.app.homepage;

import android.content.Intent;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.message.ChatTestBase;
import com.bralevex.app.message.MessageActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A customer talks with the salesman about a feed (signed into chat as ChatTestBase does). */
public class TalkJobTest extends ChatTestBase {

    @Test
    public void talkOpensTheSalesmanChatWithTheFeedCard() {
        MainActivity main = startMain(CUSTOMER, SALES);
        FeedDetailActivity detail = start(FeedDetailActivity.class,
                new Intent(main, FeedDetailActivity.class).putExtra("fid", 202L));
        // The feed code on screen shows the detail has loaded before the talk area is clicked.
        waitFor(() -> texts(detail.findViewById(android.R.id.content)).contains("CT-202"));

        detail.findViewById(R.id.talk_container).performClick();
        MessageActivity chat = (MessageActivity) startNext(detail);
        String salesCid = String.valueOf(uid(SALES));
        assertEquals(salesCid, chat.getIntent().getStringExtra("cid"));
        // one goods message (type 8), sent (status 0)
        waitFor(() -> messageRows(salesCid).size() == 1 && messageRows(salesCid).get(0).startsWith("8 0 1 "));
        settle(() -> texts(chat.findViewById(R.id.message_list)).contains("Cotton poplin/Plain weave/97% cotton, 3% elastane"));
    }
}
