/*
 * Exercises a product's comment list: paging, replies opened under their parent, posting and
 * votes. Each test opens Comment directly with the product's id and title, reads rows through the
 * shared list helpers, and checks server state by calling the comment API as the app does. Sign-in
 * goes through signIn. Some tests first show that an anonymous action leads to LoginActivity.
 */
package com.brareza.pishgammobile.product;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brareza.pishgammobile.Comment;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.SaveComment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommentTest extends ShopperTest {

    /**
     * Rows of commentRecycler by adapter position. A row that is not laid out has no view holder,
     * so callers scroll it into view first.
     */
    private View row(int position) {
        return row("commentRecycler", position);
    }

    private String shown(int position, int id) {
        return shown("commentRecycler", position, id);
    }

    /**
     * Fetches an entry's comments through the API and returns the item whose id matches, or null
     * when none does.
     */
    private JSONObject comment(String entry, String id) throws Exception {
        JSONArray items = api(app().getString(R.string.comment_url) + entry, null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Starts the app and opens Comment for the product, checking that the header shows its title.
     */
    private void openComments(String product) throws Exception {
        startApp();
        open(Comment.class, "uniqueId", product, "itemTitle", productTitle(product));
        assertEquals(productTitle(product), text("productName"));
    }

    @Test
    public void commentsLoadPageByPageAndRepliesOpenUnderTheirComment() throws Exception {
        // Product 2 has more comments than one page: 10 rows first, 11 after the scroll loads the
        // rest. A second scroll brings row 10 into view.
        openComments("2");
        assertEquals(10, rows("commentRecycler"));
        assertEquals("زود به دستم رسید.", shown(0, R.id.commentMessage));
        host.scroll("commentRecycler");
        assertEquals(11, rows("commentRecycler"));
        host.scroll("commentRecycler");
        assertEquals("ارزش خرید دارد.", shown(10, R.id.commentMessage));

        host.back();
        // Product 1 has two top-level comments. The second has one reply, with a count label in
        // Persian digits, and expanding it inserts the reply as row 2 beneath it.
        open(Comment.class, "uniqueId", "1", "itemTitle", productTitle("1"));
        assertEquals(2, rows("commentRecycler"));
        assertEquals("مریم", shown(1, R.id.commentAuthor));
        assertEquals("۱ " + app().getString(R.string.answer), shown(1, R.id.count_childs));
        host.click(row(1).findViewById(R.id.expand_answer));
        assertEquals(3, rows("commentRecycler"));
        host.scroll("commentRecycler");
        assertEquals("ممنون از نظر شما.", shown(2, R.id.commentMessage));
    }

    @Test
    public void repliesLoadedWhileTheListScrollsOpenUnderTheirComment() throws Exception {
        startApp();
        signIn();
        // Posts a reply to comment 15 of entry 2 through the API before the list opens. The first
        // row then has a reply to load.
        HashMap<String, String> reply = new HashMap<>();
        reply.put("save_comment", "1");
        reply.put("comment_parent", "15");
        reply.put("comment_module_code", "2102");
        reply.put("comment_entry_id", "2");
        reply.put("comment_message", "ممنون از خرید شما.");
        api(app().getString(R.string.new_comment_url), reply);
        open(Comment.class, "uniqueId", "2", "itemTitle", productTitle("2"));
        // The user taps the first comment's replies and scrolls on while they load.
        row(0).findViewById(R.id.expand_answer).performClick();
        // The serial executor runs this once the reply request's background part is done.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(10, TimeUnit.SECONDS);
        // The scroll lands before the main thread has delivered the reply, so the list has moved
        // while the request ran. Scrolling back to 0 and settling lets delivery and layout finish,
        // so row 1 is bound and shows the reply.
        host.scroll("commentRecycler");
        ((RecyclerView) host.find("commentRecycler")).scrollToPosition(0);
        host.settle();
        assertEquals("ممنون از خرید شما.", shown(1, R.id.commentMessage));
    }

    @Test
    public void aSignedInUserPostsACommentWithEveryFieldFilledAndTheListShowsIt() throws Exception {
        // Product 1 starts with two rows; the new comment makes three.
        openComments("1");
        // An anonymous fab tap opens LoginActivity. After backing out and calling signIn, the same
        // tap opens SaveComment.
        host.click("fab");
        assertScreen(LoginActivity.class);
        host.back();
        signIn();
        host.click("fab");
        assertScreen(SaveComment.class);
        host.type("edtCommentMessage", "باتری دو روز کار می‌کند.");
        host.type("email", "test@example.com");
        // An empty user name with the other fields filled is refused with a toast, and SaveComment
        // stays open.
        host.type("user_name", "");
        host.click("btnSaveComment");
        assertEquals(app().getString(R.string.please_fill_empty_filed), toast());
        assertScreen(SaveComment.class);

        host.type("user_name", "test");
        host.click("btnSaveComment");
        assertScreen(Comment.class);
        assertEquals(app().getString(R.string.comment_saved), toast());
        assertEquals(3, rows("commentRecycler"));
        host.scroll("commentRecycler");
        assertEquals("باتری دو روز کار می‌کند.", shown(2, R.id.commentMessage));
        // The server lists the new comment first, while the app shows it as row 2.
        JSONObject saved = api(app().getString(R.string.comment_url) + "1", null).getJSONArray("items").getJSONObject(0);
        assertEquals("باتری دو روز کار می‌کند.", saved.getString("message"));

        // Sending the same message again is refused by the server as a duplicate, and the list
        // keeps three rows.
        host.click("fab");
        host.type("edtCommentMessage", "باتری دو روز کار می‌کند.");
        host.click("btnSaveComment");
        assertEquals("این نظر قبلا ثبت شده است", toast());
        assertEquals(3, rows("commentRecycler"));
    }

    @Test
    public void likesAndDislikesCountOncePerSignedInUser() throws Exception {
        openComments("1");
        // An anonymous vote leads to LoginActivity. After sign-in, a first like shows 1 in Persian
        // digits, and a second like is refused with a toast and leaves it at 1.
        host.click(row(0).findViewById(R.id.btnLike));
        assertScreen(LoginActivity.class);
        host.back();
        signIn();
        host.click(row(0).findViewById(R.id.btnLike));
        assertEquals("۱", shown(0, R.id.btnLike));
        host.click(row(0).findViewById(R.id.btnLike));
        assertEquals("شما قبلا به این نظر رای داده‌اید", toast());
        assertEquals("۱", shown(0, R.id.btnLike));
        host.click(row(1).findViewById(R.id.btnDisLike));
        // Expanding row 1's replies rebinds the list, and the counts must survive that. The server
        // must then hold one like on comment 3 and one dislike on comment 1, the comments behind
        // rows 0 and 1.
        host.click(row(1).findViewById(R.id.expand_answer));
        assertEquals("۱", shown(0, R.id.btnLike));
        assertEquals("۱", shown(1, R.id.btnDisLike));
        assertEquals("1", comment("1", "3").getString("like"));
        assertEquals("1", comment("1", "1").getString("deslike"));
    }
}
