/*
 * Shows one article and a list of related articles. onCreate reads the article id, title and
 * back-to-home flag from the launching Intent, shows the title in a custom toolbar view and starts
 * LoadArticle. LoadArticle fetches the article JSON on a background thread, then fills the header,
 * image and body on the UI thread. Only after it succeeds does it start LoadRelatedArticle, which
 * appends a heading and one clickable row per related item. Both tasks share progressView and the
 * activity fields, and links tapped in the WebView body come back through getPageInfoFinished.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ArticleItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends AppCompatActivity implements GetPageInfo.GetInfo {

    /**
     * Read from the "backToHome" extra, default false; when true the back button starts
     * SplashActivity before this activity finishes.
     */
    boolean backToHome = false;
    /**
     * Article id from the Intent; used in the content URL, in the related-articles URL and as the
     * extra handed to Comment.
     */
    String uniqueId;
    String title;
    /**
     * Shared by both tasks: each starts it in onPreExecute and hides it in onPostExecute.
     */
    CircularProgressView progressView;
    /**
     * Shows the Intent title at first, then the server's title once LoadArticle succeeds.
     */
    TypefacedTextView appBarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // The title text comes from the custom appbar_title view set below, so the default title
        // is switched off.
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        backToHome = intent.getBooleanExtra("backToHome", false);
        uniqueId = intent.getStringExtra("uniqueId");
        title = intent.getStringExtra("title");

        View customNav = LayoutInflater.from(Article.this).inflate(R.layout.appbar_title, null);
        appBarTitle = (TypefacedTextView) customNav.findViewById(R.id.title);
        appBarTitle.setText(title);
        ab.setCustomView(customNav);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        String contentUrl = getString(R.string.content_page);
        // doInBackground concatenates the two parts, e.g. content_page followed by "&id=42" when
        // uniqueId is "42".
        new LoadArticle().execute(new String[]{contentUrl, "&id=" + uniqueId});
    }

    @Override
    public void getPageInfoFinished(PageInfoItem item) {
        // Reached after a site link tapped in the WebView has been resolved by GetPageInfo;
        // GC.gotoPageByInfo chooses where to go.
        GC.gotoPageByInfo(Article.this, item);
    }

    /**
     * Dispatches on the clicked view's id; any other id does nothing.
     */
    public void manageClicks(View clickedItem) {
        switch (clickedItem.getId()) {
            case R.id.back_button:
                if (backToHome) {
                    startActivity(new Intent(Article.this, SplashActivity.class));
                }
                // finish runs in both cases, so with backToHome the splash screen replaces this
                // activity rather than opening on top of it.
                finish();
                break;
            case R.id.comment_button:
                Intent commentIntent = new Intent(Article.this, Comment.class);
                commentIntent.putExtra("uniqueId", uniqueId);
                // Comment receives the title under "itemTitle", not "title".
                commentIntent.putExtra("itemTitle", title);
                startActivity(commentIntent);
                break;
        }
    }

    /**
     * One-shot task whose fields are written in doInBackground and read in onPostExecute;
     * errorCode stays -1 unless the server reply carries an error_code.
     */
    class LoadArticle extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        ArticleItem articleItem;
        /**
         * Pixel size of the "normal" image from the reply's dimension block; dependency is height
         * divided by width, defaulting to 1.0.
         */
        private int normalArticlesImageDimenstionX = 0;
        private int normalArticlesImageDimenstionY = 0;
        private float normalArticlesImageDependency = 1.0f;
        private String imageUrl;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Every failure path returns this false; only the final return reports success.
            Boolean result = false;

            // Joins the base URL and the query part before GC.makeFullAddress builds the full
            // address.
            String address = GC.makeFullAddress(params[0] + params[1], "", getApplicationContext());
            GC.monitorLog(address);

            WebRequest1 webRequest = new WebRequest1();
            JSONObject response = webRequest.makeWebServiceCall(getApplicationContext(), address, "GET");

            // A null reply fails with errorCode still -1, so onPostExecute only logs and shows no
            // toast.
            if (response == null) {
                return result;
            } else {
                try {
                    // Error replies are detected by probing: if both error_code and error can be
                    // read, the task fails with them; if either is missing, the JSONException is
                    // caught and the reply is parsed as an article. If error_code exists but error
                    // does not, errorCode is already set when parsing continues.
                    try {
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");
                        return result;
                    } catch (Exception e) {
                        try {
                            // Example: x 600 and y 400 give 400 / 600 ≈ 0.667. An x of 0 or less
                            // keeps 1.0, and a missing dimension block is swallowed by the empty
                            // catch, which also leaves 1.0.
                            if (normalArticlesImageDimenstionX == 0) {
                                JSONObject dimens = response.getJSONObject("dimension");
                                JSONObject normalItemImage = dimens.getJSONObject("normal");
                                normalArticlesImageDimenstionX = normalItemImage.getInt("x");
                                normalArticlesImageDimenstionY = normalItemImage.getInt("y");
                                if (normalArticlesImageDimenstionX > 0)
                                    normalArticlesImageDependency = (float) normalArticlesImageDimenstionY / (float) normalArticlesImageDimenstionX;
                                else
                                    normalArticlesImageDependency = 1.0f;
                            }
                        } catch (Exception ee) {
                        }


                        // Only the first entry of items is used; an empty array or any missing key
                        // throws a JSONException, caught below as a failure.
                        JSONObject item = response.getJSONArray("items").getJSONObject(0);
                        articleItem = new ArticleItem();
                        articleItem.setId(item.getString("id"));
                        articleItem.setTitle(item.getString("title"));
                        articleItem.setThumb(item.getString("thumb"));
                        articleItem.setDate(item.getString("date"));
                        articleItem.setSubTitle(item.getString("subtitle"));
                        articleItem.setPageText(item.getString("text"));
                        articleItem.setImage(item.getString("image"));
                        articleItem.setHit(item.getString("hit"));
                        articleItem.setComments(item.getInt("comments"));
                        // Base address; the header image URL is this plus "normal/" plus the image
                        // name.
                        imageUrl = item.getString("image_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }

                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The spinner is hidden whether or not the load succeeded.
            progressView.stopAnimation();
            progressView.setVisibility(View.GONE);

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
            // straight away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        appBarTitle.setText(articleItem.getTitle());
                        String relatedArticleUrl = getString(R.string.content_page_related);
                        // The related-articles URL is content_page_related followed directly by
                        // uniqueId, with no "&id=" prefix.
                        new LoadRelatedArticle().execute(new String[]{relatedArticleUrl, uniqueId});

                        TypefacedTextView articleTitle = (TypefacedTextView) findViewById(R.id.article_title);
                        articleTitle.setText(articleItem.getTitle());
                        TypefacedTextView info = (TypefacedTextView) findViewById(R.id.info);
                        // Built as the date from GC.numberToDate in mode 1, then "  , ", then the
                        // hit count in Persian digits, then the view label.
                        info.setText(GC.numberToDate(articleItem.getDate(), Article.this, 1)
                                + "  , " + GC.toPersianNumber(articleItem.getHit()) + getString(R.string.view));
                        info.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calender, 0);
                        info.setCompoundDrawablePadding(3);

                        CardView sliderCV = (CardView) findViewById(R.id.cv_cmb);
                        // The card stays hidden until an article has loaded.
                        sliderCV.setVisibility(View.VISIBLE);

                        final ImageView image = (ImageView) findViewById(R.id.image);
                        // An empty image name skips loading, so the image view keeps its layout
                        // size.
                        if (!articleItem.getImage().isEmpty())
                            Picasso.with(Article.this).load(imageUrl + "normal/" +
                                    articleItem.getImage())
                                    .into(image, new com.squareup.picasso.Callback() {
                                        @Override
                                        public void onSuccess() {
                                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                                            // Scales height to the server's aspect ratio after the
                                            // image arrives, e.g. width 1080 × 0.667 gives 720.
                                            params.height = Math.round(
                                                    image.getWidth()
                                                    * normalArticlesImageDependency
                                            );
                                            image.setLayoutParams(params);
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });

                        // A boolean config value chooses between rendering the HTML in a WebView
                        // and in the styled text view.
                        if(GC.getBoolConfig(Article.this, "global_config", "article_html_in_webview")) {
                            WebView contentWV = (WebView) findViewById(R.id.web_html_text);
                            contentWV.setVisibility(View.VISIBLE);
                            WebSettings webSettings = contentWV.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            contentWV.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    GC.monitorLog("WebView Url: " + url);
                                    // Links under site_address but outside site_static_folder are
                                    // resolved through GetPageInfo; all others go to
                                    // GC.gotoWebAddress. Returning true means the WebView itself
                                    // never navigates.
                                    if (url.startsWith(getString(R.string.site_address)) && !url.startsWith(getString(R.string.site_static_folder))) {
                                        // a page link
                                        GetPageInfo task = new GetPageInfo(Article.this);
                                        task.execute(new String[]{url, ""});
                                    } else {
                                        GC.gotoWebAddress(url, Article.this);
                                    }
                                    return true;
                                }
                            });
                            contentWV.loadDataWithBaseURL("file:///android_asset/",
                                    GC.makeHtml(articleItem.getPageText()).toString(),
                                    "text/html",
                                    "utf-8", null);

                        } else {
                            TypefacedTextView content = (TypefacedTextView) findViewById(R.id.html_text);
                            content.setVisibility(View.VISIBLE);
                            // Used when the WebView config flag is off; the text view renders the
                            // HTML itself.
                            content.setTextViewHTML(articleItem.getPageText());
                        }
                    } else {
                        GC.monitorLog("Has Error!!!");
                        // A toast appears only for a server-reported error; network and parse
                        // failures are only logged.
                        if (errorCode != -1)
                            GC.makeToast(getApplicationContext(), errorString);
                    }
                }
            });
        }
    }

    /**
     * Fetches related articles with the same error probing as LoadArticle, but parses every entry
     * of items into relatedItems.
     */
    class LoadRelatedArticle extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        private int thumbArticlesImageDimenstionX = 0;
        private int thumbArticlesImageDimenstionY = 0;
        private float thumbArticlesImageDependency = 1.0f;
        ArrayList<ArticleItem> relatedItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressView.startAnimation();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            String address = GC.makeFullAddress(params[0] + params[1], "", getApplicationContext());
            GC.monitorLog(address);

            WebRequest1 webRequest = new WebRequest1();
            JSONObject response = webRequest.makeWebServiceCall(getApplicationContext(), address, "GET");

            if (response == null) {
                return result;
            } else {
                try {
                    try {
                        errorCode = response.getInt("error_code");
                        errorString = response.getString("error");
                        return result;
                    } catch (Exception e) {
                        try {
                            // Same read-once dimension parsing as LoadArticle, also taken from the
                            // "normal" block.
                            if (thumbArticlesImageDimenstionX == 0) {
                                JSONObject dimens = response.getJSONObject("dimension");
                                JSONObject normalItemImage = dimens.getJSONObject("normal");
                                thumbArticlesImageDimenstionX = normalItemImage.getInt("x");
                                thumbArticlesImageDimenstionY = normalItemImage.getInt("y");
                                if (thumbArticlesImageDimenstionX > 0)
                                    thumbArticlesImageDependency = (float) thumbArticlesImageDimenstionY / (float) thumbArticlesImageDimenstionX;
                                else
                                    thumbArticlesImageDependency = 1.0f;
                            }
                        } catch (Exception ee) {
                        }

                        // Each entry must have id, title, thumb, date and hit, or the whole list
                        // fails. An empty array gives an empty list and still succeeds, so only
                        // the heading is added.
                        JSONArray items = response.getJSONArray("items");
                        ArticleItem articleItem;
                        relatedItems = new ArrayList<>();

                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.getJSONObject(j);
                            articleItem = new ArticleItem();
                            articleItem.setId(item.getString("id"));
                            articleItem.setTitle(item.getString("title"));
                            articleItem.setThumb(item.getString("thumb"));
                            articleItem.setDate(item.getString("date"));
                            articleItem.setHit(item.getString("hit"));
                            relatedItems.add(articleItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return result;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressView.stopAnimation();
            // Hides the spinner again whatever the outcome.
            progressView.setVisibility(View.GONE);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        // Rows are appended below the article; the layout is not cleared first.
                        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.dynamicLayout);

                        // Section heading with 15dp top padding, 14sp text and the primary colour.
                        TypefacedTextView title = new TypefacedTextView(Article.this);
                        title.setText(getString(R.string.related_articles));
                        title.setPadding(0, GC.dpToPx(15), 0, 0);
                        title.setTextColor(getResources().getColor(R.color.colorPrimary));
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        dynamicLayout.addView(title);

                        LayoutInflater inflater = LayoutInflater.from(Article.this);

                        for(int i = 0 ; i < relatedItems.size() ; i++) {
                            final ArticleItem relatedItem = relatedItems.get(i);
                            View item = inflater.inflate(R.layout.articles_items, null);
                            dynamicLayout.addView(item);
                            final ImageView thumbImage = (ImageView) item.findViewById(R.id.thumb_image);
                            final ImageView placeHolder = (ImageView) item.findViewById(R.id.place_holder);
                            // Thumbnails are loaded as full URLs, with no base prefix; the
                            // placeholder is hidden only after a successful load.
                            if (!relatedItem.getThumb().isEmpty())
                                Picasso.with(Article.this).load(relatedItem.getThumb())
                                        .into(thumbImage, new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                placeHolder.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });

                            // Reuses the heading variable for the row's own title view, limited to
                            // three lines.
                            title = (TypefacedTextView) item.findViewById(R.id.title);
                            title.setLines(3);
                            title.setText(relatedItem.getTitle());
                            TypefacedTextView date = (TypefacedTextView) item.findViewById(R.id.date);
                            date.setText(GC.numberToDate(relatedItem.getDate(), Article.this, 1));
                            date.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_calender, 0);
                            date.setCompoundDrawablePadding(3);

                            TypefacedTextView subtitle = (TypefacedTextView) item.findViewById(R.id.subtitle);
                            // Subtitles are hidden because related entries are parsed without one.
                            subtitle.setVisibility(View.GONE);

                            item.setPadding(0, GC.dpToPx(5), 0, 0);

                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens another Article on top of this one; no backToHome
                                    // extra is sent, so its back button just finishes.
                                    Intent intent = new Intent(Article.this, Article.class);
                                    intent.putExtra("uniqueId", relatedItem.getId());
                                    intent.putExtra("title", relatedItem.getTitle());
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        // As in LoadArticle, a toast appears only when the server sent an error.
                        if (errorCode != -1)
                            GC.makeToast(getApplicationContext(), errorString);
                    }
                }
            });
        }
    }
}
