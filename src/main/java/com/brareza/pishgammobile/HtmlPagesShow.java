/*
 * Shows a site HTML page, given in the start intent either by address or by page id. A site
 * address outside the static folder is first resolved to a page id through GetPageInfo, and its
 * callback then fetches the HTML through GetHtmlPage. An intent with only a page id goes straight
 * to GetHtmlPage, and anything else is handed to GC.gotoWebAddress. getPageFinish renders the
 * HTML, while either callback hands off to NoInternet with this screen's extras when the page
 * cannot be shown.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetHtmlPage;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.PageInfoItem;

public class HtmlPagesShow extends AppCompatActivity implements GetPageInfo.GetInfo, GetHtmlPage.GetId {

    CircularProgressView getProgress;
    TypefacedTextView html;
    String whichHtmlPage = "";
    String pageTitle = "", pageUrl = "", pageId="";
    /**
     * When true, the back button starts SplashActivity before closing this screen.
     */
    boolean backToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_pages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        Intent intent = getIntent();
        backToHome = intent.getBooleanExtra("backToHome", false);
        // Any of these extras may be missing and so null; the checks below allow for a null URL or
        // id.
        whichHtmlPage = intent.getStringExtra("whichHtmlPage");
        pageTitle = intent.getStringExtra("pageTitle");
        pageUrl = intent.getStringExtra("pageUrl");
        pageId = intent.getStringExtra("pageId");
        // The title may be null or empty here; getPageFinish then replaces it with the title the
        // server returns.
        setAppBarTitle(pageTitle);

        getProgress = (CircularProgressView) findViewById(R.id.get_progress);
        getProgress.setVisibility(View.VISIBLE);
        getProgress.startAnimation();
        html = (TypefacedTextView) findViewById(R.id.html);

        // The address is checked before the id, so an intent with both a matching site address and
        // an id takes the GetPageInfo route.
        if (pageUrl!=null && pageUrl.startsWith(getString(R.string.site_address)) && !pageUrl.startsWith(getString(R.string.site_static_folder))) {
            new GetPageInfo(HtmlPagesShow.this).execute(pageUrl, "");
        } else if (pageId!=null) {
            new GetHtmlPage(HtmlPagesShow.this, HtmlPagesShow.this.getApplicationContext()).execute(getString(R.string.siteApiUrl) + getString(R.string.html_pages), pageId);
        } else {
            GC.gotoWebAddress(pageUrl, this);
        }
    }

    @Override
    public void getPageInfoFinished(PageInfoItem pageInfoItem) {
        // A page given by its address has no page id of its own; the page info names it.
        pageId = pageInfoItem.getPageId();
        // Only a non-empty id whose page type is "page", in any letter case, is fetched; every
        // other result goes to the error screen.
        if (pageId != null && !pageId.isEmpty() && pageInfoItem.getPageType() != null && pageInfoItem.getPageType().equalsIgnoreCase("page")) {
            GC.monitorLog("Page Id: " + pageId);
            new GetHtmlPage(HtmlPagesShow.this, HtmlPagesShow.this.getApplicationContext()).execute(getString(R.string.siteApiUrl) + getString(R.string.html_pages), pageId);
        } else {
            gotoInternetError(); // the web address isn't a page
        }

    }

    @Override
    public void getPageFinish(String resultTitle, String resultHtml, String resultOldPage) {
        getProgress.stopAnimation();
        getProgress.setVisibility(View.GONE);
        // A null HTML result means the fetch failed, and the user is sent to the error screen.
        if (resultHtml!=null) {
            html.setTextViewHTML(resultHtml);
            // A title passed in the intent wins over the server's title.
            if (pageTitle==null || pageTitle.isEmpty())
                setAppBarTitle(resultTitle);
        } else
            gotoInternetError();
    }

    public void manageClicks(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                if (backToHome) {
                    Intent backHome = new Intent(this, SplashActivity.class);
                    startActivity(backHome);
                }
                finish();
                break;
        }
    }

    /**
     * Forwards this screen's extras to NoInternet, with whichHtmlPage sent as whichActivity and
     * the URL and id added only when they are non-null, then closes this screen.
     */
    private void gotoInternetError() {
        Intent intent = new Intent(this, NoInternet.class);
        intent.putExtra("whichActivity", whichHtmlPage);
        intent.putExtra("pageTitle", pageTitle);
        if (pageUrl!=null)
            intent.putExtra("pageUrl", pageUrl);
        if (pageId!=null)
            intent.putExtra("pageId", pageId);
        startActivity(intent);
        finish();
    }

    /**
     * Inflates a new title view on each call and sets it as the action bar's custom view,
     * replacing the previous one.
     */
    private void setAppBarTitle(String resultTitle) {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = LayoutInflater.from(this);
        View customNav = inflater.inflate(R.layout.appbar_title, null);
        TextView header_title= (TextView) customNav.findViewById(R.id.title);
        header_title.setText(resultTitle);
        actionBar.setCustomView(customNav);
    }
}
