/*
 * Lists the comments of one entry, named by the "uniqueId" extra, and lets a signed-in user post a
 * new one. LoadComments fetches a page in the background, parses it into CommentItems and appends
 * them to commentsItem on the UI thread. A scroll listener asks for further pages once the last
 * row is visible, and lastScrollingPage and loadingMore keep it from requesting the same page
 * twice. The floating button sends a signed-out user through a login screen first, then to
 * SaveComment, and NewComment posts the text it returns. totalComment and loadingMore are written
 * inside doInBackground and read by the UI-thread code.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.CommentAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.CommentItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends AppCompatActivity {
    CommentAdapter commentAdapter;
    ArrayList<CommentItem> commentsItem;
    RecyclerView commentRecyclerView;
    WrapContentLinearLayoutManager commentLayoutManagaer;
    CircularProgressView progressView;

    /**
     * Highest page requested so far; it starts at 1 in the constructor and is stepped back when a
     * later page fails, so that page can be requested again.
     */
    int lastScrollingPage;
    /**
     * Set to true in LoadComments.doInBackground and cleared in its onPostExecute; while it is
     * true, scrolling requests no page.
     */
    boolean loadingMore = false;
    /**
     * Set once any page has returned items and never reset, so the empty-list label is only shown
     * when no page has had comments.
     */
    Boolean commentExist = false;
    String uniqueId;
    /**
     * Overwritten with the server's total_count on each load and incremented when NewComment
     * appends a comment locally; NewComment compares it with itemCount.
     */
    int totalComment = 0;
    String commentUrl;
    String newCommentUrl;

    private static int REQ_CODE_LOGiN = 1;
    private static int REQ_CODE_SaveComment = 2;

    TextView noComment;

    /**
     * Fixed threshold for NewComment; the scroll listener declares its own local itemCount, read
     * from configuration, which hides this field.
     */
    int itemCount = 10;

    /**
     * Records a null reply from the post; NewComment.onPostExecute clears it at the end so the
     * next post starts clean.
     */
    Boolean newCommentJsonError = false;

    private String itemTitle;

    public Comment() {
        lastScrollingPage = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comment);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);

        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getTitle());
        ab.setCustomView(v);

        commentUrl = getString(R.string.comment_url);
        newCommentUrl = getString(R.string.new_comment_url);

        Intent intent = getIntent();
        uniqueId = intent.getStringExtra("uniqueId");
        itemTitle = intent.getStringExtra("itemTitle");

        TextView productName = (TextView)findViewById(R.id.productName);
        productName.setText(itemTitle);

        FloatingActionButton productFab = (FloatingActionButton) findViewById(R.id.fab);
        productFab.setBackgroundTintList(ColorStateList.valueOf(GC.getColorWithAlpha(getResources().getColor(R.color.colorPrimary),1.0f)));
        productFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signIn flag on the application object decides between signing in first and
                // writing a comment straight away.
                if (!((AppStarter) getApplication()).signIn) {
                    GC.monitorLog("You Dont Have Permision For Like or DisLike, Please SignIn. " + uniqueId);
                    // The "login_method" setting picks the login screen; both screens report under
                    // REQ_CODE_LOGiN, and a successful login goes on to SaveComment in
                    // onActivityResult.
                    if (GC.getStringConfig(Comment.this, "global_config", "login_method").equalsIgnoreCase("normal_method")) {
                        Intent intent = new Intent(Comment.this, LoginActivity.class);
                        startActivityForResult(intent, REQ_CODE_LOGiN);
                    } else {
                        Intent intent = new Intent(Comment.this, RecieveMobileCode.class);
                        startActivityForResult(intent, REQ_CODE_LOGiN);
                    }
                } else {
                    GC.monitorLog("You Are SignIn.");
                    Intent intent = new Intent(Comment.this, SaveComment.class);
                    intent.putExtra("uniqueId", uniqueId);
                    startActivityForResult(intent, REQ_CODE_SaveComment);
                }
            }
        });

        GC.monitorLog(uniqueId);
        commentsItem = new ArrayList<>();
        commentLayoutManagaer = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentRecyclerView = (RecyclerView) findViewById(R.id.commentRecycler);
        commentRecyclerView.setLayoutManager(commentLayoutManagaer);
        // The adapter keeps this same list, so the addAll in LoadComments shows up through its
        // notify calls without building a new adapter.
        commentAdapter = new CommentAdapter(commentsItem, getApplication());
        commentRecyclerView.setAdapter(commentAdapter);
        commentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = commentLayoutManagaer.getChildCount();
                int totalItemCount = commentLayoutManagaer.getItemCount();
                int firstVisibleItemPosition = commentLayoutManagaer.findFirstVisibleItemPosition();

                // Checking visibleItemCount < totalItemCount stops a first page that fits on the
                // screen from requesting more.
                if (!loadingMore && (visibleItemCount < totalItemCount)) {
                    // True once the last row of the list is on screen.
                    if (firstVisibleItemPosition + visibleItemCount == totalItemCount) {
                        int itemCount = GC.getIntConfig(Comment.this, "global_config", "number_item_page");
                        int numberCount = totalItemCount + itemCount;

                        // With a page size of 10 and 10 items loaded, numberCount is 20 and the
                        // page is 2; with 20 items it is 3. A short last page of 15 items gives 25
                        // / 10 = 2, no higher than lastScrollingPage, so no request is made.
                        int currentScrollingPage = numberCount / itemCount;
                        if (currentScrollingPage > lastScrollingPage) {
                            // Updated before the request starts, so further scroll events at the
                            // same position do not ask for this page again.
                            lastScrollingPage = currentScrollingPage;
                            new LoadComments().execute(commentUrl + uniqueId + "&page=" + String.valueOf(currentScrollingPage));
                        }
                    }
                }
            }
        });

        noComment = (TextView) findViewById(R.id.noComment);

        totalComment = 0;
        // The first page is requested without a page parameter; later pages add "&page=n".
        new LoadComments().execute(commentUrl + uniqueId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // SaveComment returns the text; NewComment takes the URL, the text and the entry id as
        // args[0], args[1] and args[2].
        if (requestCode == REQ_CODE_SaveComment) {
            if (resultCode == RESULT_OK) {
                String commentMessage = intent.getStringExtra("commentMessage");
                new NewComment().execute(newCommentUrl, commentMessage, uniqueId);
            }
        } else if (requestCode == REQ_CODE_LOGiN) {
            if (resultCode == RESULT_OK) {
                // After a successful login the user goes straight to SaveComment without pressing
                // the button again.
                intent = new Intent(Comment.this, SaveComment.class);
                intent.putExtra("uniqueId", uniqueId);
                startActivityForResult(intent, REQ_CODE_SaveComment);
            }
        }
    }

    public void manageClicks(View v) {
        if (v.getId() == R.id.back_button) {
            finish();
        }
    }

    /**
     * Posts one comment in the background and returns the server's comment_status, or 0 when no
     * status was read.
     */
    class NewComment extends AsyncTask<String, String, Integer> {
        private int errorCode = -1;
        private String errorString = "";
        private CommentItem newItem;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... args) {
            JSONObject responseJson = null;
            int commentStatus = 0;
            String url = args[0];
            String commentMessage = args[1];
            String uniqueId = args[2];
            HashMap<String, String> commentSaveDetail = new HashMap<>();
            // The form fields sent with the POST; author name and email are read from stored
            // preferences under "signInUser" and "signInEmail".
            commentSaveDetail.put("save_comment", "1");
            commentSaveDetail.put("comment_parent", "0");
            commentSaveDetail.put("comment_module_code", "2102");
            commentSaveDetail.put("comment_subject", "");
            commentSaveDetail.put("comment_entry_id", uniqueId);
            commentSaveDetail.put("comment_author", GC.getStringPreference(Comment.this, "signInUser"));
            commentSaveDetail.put("comment_message", commentMessage);
            commentSaveDetail.put("comment_email", GC.getStringPreference(Comment.this, "signInEmail"));
            url = GC.makeFullAddress(url, "", Comment.this);
            GC.monitorLog("New Comment:" + url);
            WebRequest1 webreq = new WebRequest1();
            // A null reply is recorded below through newCommentJsonError, and onPostExecute
            // reports it as a connection failure.
            responseJson = webreq.makeWebServiceCall(getApplicationContext(), url, "POST", commentSaveDetail);
            try {
                if (responseJson != null) {
                    try {
                        // A reply without an "error_code" field makes getInt throw, and the catch
                        // block below then reads it as a saved comment; a reply with the field
                        // keeps errorCode and errorString for onPostExecute.
                        errorCode = responseJson.getInt("error_code");
                        errorString = responseJson.getString("error");
                    } catch (Exception ex) {
                        if (errorCode == -1) {//no error
                            commentStatus = responseJson.getInt("comment_status");
                            if (commentStatus != 0) {
                                // The new comment is only appended locally while the loaded count
                                // is below itemCount, so a longer paged list is never given an
                                // out-of-order item. onPostExecute appends it on the UI thread.
                                if (totalComment < itemCount) {
                                    newItem = new CommentItem(
                                            responseJson.getString("comment_id"),
                                            responseJson.getString("entry_id"),
                                            ((AppStarter) getApplication()).userNickName,
                                            GC.numberToDate(responseJson.getString("comment_date"), Comment.this, 0),
                                            responseJson.getString("comment_message"),
                                            "0",
                                            "0",
                                            "0",
                                            "0",
                                            true
                                    );
                                }
                            }
                        } else {
                            GC.monitorLog(Integer.toString(errorCode));
                            if (errorCode == 2000) {
                                GC.monitorLog("Duplicate");
                            }
                        }
                    }
                } else {
                    newCommentJsonError = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stays 0 when the reply had an error code, was null or had no comment_status, and
            // onPostExecute then appends nothing.
            return commentStatus;
        }

        @Override
        protected void onPostExecute(final Integer commentStatus) {
            Comment.this.runOnUiThread(new Runnable() {
                public void run() {
                    int lastVisibleItem;

                    // Success needs both a non-null reply and no error code read from it.
                    if (!newCommentJsonError && errorCode == -1) {
                        if (commentStatus != 0) {
                            if (totalComment < itemCount) {
                                // The last visible position is saved so that, once the new adapter
                                // is bound, the list scrolls back to where the user was.
                                lastVisibleItem = commentLayoutManagaer.findLastVisibleItemPosition();
                                if (newItem != null)
                                    commentsItem.add(newItem);
                                commentAdapter = new CommentAdapter(commentsItem, getApplication());
                                // The list is made visible and the empty label hidden in case this
                                // is the first comment shown.
                                commentRecyclerView.setVisibility(View.VISIBLE);
                                commentRecyclerView.setAdapter(commentAdapter);
                                commentLayoutManagaer.scrollToPosition(lastVisibleItem);
                                noComment.setVisibility(View.GONE);
                                totalComment++;
                            }
                        }

                        // Shown for any error-free reply, including a comment_status of 0, which
                        // adds nothing to the list.
                        GC.makeToast(getApplicationContext(), getResources().getString(R.string.comment_saved));
                    } else {
                        // A failure with errorCode still -1 comes from a null reply, so the
                        // generic internet_fail text is shown.
                        if (errorCode != -1)
                            GC.makeToast(getApplicationContext(), errorString);
                        else
                            GC.makeToast(getApplicationContext(), getResources().getString(R.string.internet_fail));
                    }
                    newCommentJsonError = false;
                }
            });
        }
    }

    /**
     * Fetches the comment page at args[0] and returns true only when the page was parsed
     * completely.
     */
    class LoadComments extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        private ArrayList<CommentItem> loadedComments = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the animation is started here; once the first load sets the view GONE, later
            // page loads keep it hidden.
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean success = false;
            JSONObject responseJson = null;
            String url = args[0];
            // Set on the background thread as soon as the task runs; the scroll listener checks it
            // on the UI thread.
            loadingMore = true;
            url = GC.makeFullAddress(url, "", getApplicationContext());
            GC.monitorLog(url);
            WebRequest1 webreq = new WebRequest1();
            responseJson = webreq.makeWebServiceCall(getApplicationContext(), url, "GET");
            // With errorCode still -1, onPostExecute takes this as a lost connection.
            if (responseJson == null) {
                return false;
            }
            try {
                try {
                    // As in NewComment, a reply without "error_code" throws here and the catch
                    // block parses it as a normal page.
                    errorCode = responseJson.getInt("error_code");
                    errorString = responseJson.getString("error");
                } catch (Exception ex) {
                    // The server's total replaces the count each time a page loads, including any
                    // local increments made by NewComment.
                    totalComment = responseJson.getInt("total_count");
                    JSONArray items = responseJson.getJSONArray("items");
                    if (items.length() > 0)
                        commentExist = true;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject singleItem = items.getJSONObject(i);
                        // The server's "date" is seconds, shown as a posted comment's date is.
                        CommentItem item = new CommentItem(
                                singleItem.getString("id"),
                                singleItem.getString("entry_id"),
                                singleItem.getString("author"),
                                GC.numberToDate(singleItem.getString("date"), Comment.this, 0),
                                singleItem.getString("message"),
                                singleItem.getString("like"),
                                singleItem.getString("deslike"),
                                singleItem.getString("childs"),
                                "0",
                                true
                        );
                        loadedComments.add(item);
                    }
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);
            Comment.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        // The page is appended here, on the UI thread; the whole page may have
                        // been appended, so the full data set change notification is what
                        // refreshes the list.
                        commentsItem.addAll(loadedComments);
                        commentAdapter.notifyItemInserted(commentsItem.size() - 1);
                        commentAdapter.notifyDataSetChanged();
                        // commentExist is still false only when no page so far had items, so an
                        // empty first page shows the noComment label.
                        if (!commentExist) {
                            commentRecyclerView.setVisibility(View.INVISIBLE);
                            noComment.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Errors are shown only for the first page: code 2003 shows the empty
                        // label, another server code shows its message, and -1 opens NoInternet
                        // with enough extras to reopen this screen, then closes this one.
                        if (lastScrollingPage == 1) {
                            if (errorCode == 2003) {
                                commentRecyclerView.setVisibility(View.INVISIBLE);
                                noComment.setVisibility(View.VISIBLE);
                            } else if (errorCode != -1)
                                GC.makeToast(getApplicationContext(), errorString);
                            else {
                                Intent intent = new Intent(Comment.this, NoInternet.class);
                                intent.putExtra("whichActivity", "Comment");
                                intent.putExtra("uniqueId", uniqueId);
                                intent.putExtra("itemTitle", itemTitle);
                                startActivity(intent);
                                finish();
                            }
                        }
                        // If page 3 fails, lastScrollingPage drops back to 2, so the next scroll
                        // to the bottom computes page 3 again and retries it.
                        if (lastScrollingPage > 1)
                            lastScrollingPage--;
                    }
                    // Cleared on every outcome so that scrolling can ask for the next page.
                    loadingMore = false;
                }
            });
        }
    }
}
