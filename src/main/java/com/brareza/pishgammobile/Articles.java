/*
 * Shows a paginated article list in a RecyclerView. onCreate sets the title, attaches the adapter
 * over articleItems and requests the first page. A scroll listener asks for the next page when the
 * last item is reached. Results arrive in getArticlesList, which appends items, refreshes the
 * adapter and clears loadingMore. On error it rolls back the page counter, and a failure before
 * any load has succeeded sends the user to NoInternet.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.ArticlesAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.LoadArticlesClass;
import com.brareza.pishgammobile.customviews.ScrollingLinearLayoutManager;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ArticleItem;

import java.util.ArrayList;
import java.util.HashMap;

public class Articles extends AppCompatActivity implements LoadArticlesClass.GetArticles {

    CircularProgressView progressView;
    ArrayList<ArticleItem> articleItems;
    RecyclerView articlesRV;
    ScrollingLinearLayoutManager linearLayoutManagaer;
    ArticlesAdapter articleAdapter;
    /**
     * Set before a page request and cleared in getArticlesList, so the scroll listener starts no
     * second request while one is pending.
     */
    boolean loadingMore = false;
    /**
     * True until the first successful load; on failure it decides between the NoInternet screen
     * and a toast.
     */
    boolean firstLoadingArticles = true;
    /**
     * Highest page requested so far; starts at 1 because the first request carries no page
     * parameter.
     */
    int lastScrollingPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articles);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        String title = getIntent().getStringExtra("title");

        View customNav = LayoutInflater.from(Articles.this).inflate(R.layout.appbar_title, null);
        // Falls back to the generic articles label when the Intent has no title.
        if (title != null)
            ((TextView) customNav.findViewById(R.id.title)).setText(title);
        else
            ((TextView) customNav.findViewById(R.id.title)).setText(getString(R.string.articles));
        ab.setCustomView(customNav);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        articleItems = new ArrayList<>();
        articlesRV = (RecyclerView) findViewById(R.id.article_rv);

        final String articlesJsonUrl = getString(R.string.contents_page);

        linearLayoutManagaer = new ScrollingLinearLayoutManager(Articles.this, ScrollingLinearLayoutManager.VERTICAL, false, 1250);
        articlesRV.setLayoutManager(linearLayoutManagaer);
        articleAdapter = new ArticlesAdapter(articleItems, Articles.this, "vertical", "wide");
        articlesRV.setAdapter(articleAdapter);

        progressView.startAnimation();
        new LoadArticlesClass(Articles.this, "0", Articles.this,
                "vertical", null, 0).execute(new String[]{articlesJsonUrl});

        articlesRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger loading.
                if (dy > 0) //check for scroll down
                {
                    int firstVisibleItemPosition = linearLayoutManagaer.findFirstVisibleItemPosition();
                    int childcount = linearLayoutManagaer.getChildCount();
                    int totalItemCount = linearLayoutManagaer.getItemCount();

                    if (!loadingMore) {
                        // Triggers when the items don't all fit and the last one is attached, e.g.
                        // first visible 6 plus 4 children equals a total of 10.
                        if (childcount < totalItemCount && (firstVisibleItemPosition + childcount == totalItemCount)) {
                            loadingMore = true;
                            int numberItemsOnPage = GC.getIntConfig(Articles.this, "global_config", "number_item_page");
                            // Rounds up to the next page, e.g. 10 items at 10 per page give (10 +
                            // 10) / 10 = 2, and 15 items also give 2.
                            int currentPage = (totalItemCount + numberItemsOnPage) / numberItemsOnPage;

                            if (currentPage > lastScrollingPage) {
                                lastScrollingPage = currentPage;
                                callLoadArticles(articlesJsonUrl, lastScrollingPage);
                            }
                        }
                    }
                }
            }
        });
    }

    private void callLoadArticles(String articlesJsonUrl, int page) {
        // The page number is appended as "&page=N" to the contents URL.
        new LoadArticlesClass(Articles.this, "-1", Articles.this, "vertical", null, 0).
                execute(new String[]{articlesJsonUrl + "&page=" + page});
    }

    @Override
    public void getArticlesList(int errorCode, String errorString, boolean getError, boolean hasResult, int statusCode, ArrayList<ArticleItem> items, HashMap<String, String> header, int totalCount) {
        progressView.stopAnimation();
        progressView.setVisibility(View.GONE);

        // Items are appended only when both getError and hasResult are false.
        if (!getError && !hasResult) {
            firstLoadingArticles = false;
            for (int i = 0; i < items.size(); i++) {
                articleItems.add(items.get(i));
            }
            if (articleItems.size() > 0) {
                articleAdapter.notifyItemInserted(articleItems.size() - 1);
                articleAdapter.notifyDataSetChanged();
            } else {
                // The empty-state text shows only when the list is still empty after a successful
                // load.
                TypefacedTextView nothingtoShow = (TypefacedTextView) findViewById(R.id.nothing_text);
                nothingtoShow.setVisibility(View.VISIBLE);
            }
        } else {
            // Steps the counter back so a later scroll can request the failed page again.
            if (lastScrollingPage > 1)
                lastScrollingPage--;
            // A server error shows its message; otherwise a failure on the first load opens
            // NoInternet and finishes this activity, and later failures show a generic toast.
            if (errorCode != -1)
                GC.makeToast(Articles.this, errorString);
            else if (firstLoadingArticles) {
                Intent intent = new Intent(Articles.this, NoInternet.class);
                intent.putExtra("whichActivity", "Articles");
                startActivity(intent);
                finish();
            } else
                GC.makeToast(Articles.this, getString(R.string.error_in_loading));
        }
        // Cleared after both success and failure so that scrolling can request pages again.
        loadingMore = false;
    }

    /**
     * Only the back button is handled; other ids fall through.
     */
    public void manageClicks(View clickedItem) {
        switch (clickedItem.getId()) {
            case R.id.back_button:
                finish();
                break;
            default:
                break;
        }
    }
}
