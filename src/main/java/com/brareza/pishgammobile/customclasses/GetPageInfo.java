/*
 * Fetches a page's structure from the server in the background and hands it to the calling screen.
 * doInBackground appends page2api=1 to the link, requests it as JSON and copies the fields of its
 * items object into pageInfo. onPostExecute then either passes pageInfo to the GetInfo delegate
 * or, on any failure, logs and passes the original link to GC.gotoWebAddress. The constructing
 * Context must implement GetInfo, since the constructor casts it.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.PageInfoItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPageInfo extends AsyncTask<String,Void, Boolean> {
    private int errorCode = -1;
    private String errorString = "";
    Context context;

    String title="";
    String linkUrl="";
    /**
     * Filled field by field in doInBackground; a key missing from the response leaves the matching
     * setter uncalled.
     */
    PageInfoItem pageInfo = new PageInfoItem();

    public GetInfo delegate = null;

    public GetPageInfo(Context ctx){
        delegate = (GetInfo)ctx;
        this.context = ctx;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        Boolean Success = false;

        // Callers must pass at least two arguments: the page link and a title, which may be empty
        // so that the server's title is used.
        linkUrl=args[0];
        title=args[1];

        WebRequest1 webReq = new WebRequest1();
        String sUrl;
        // Adds the flag with ? or &, depending on whether the link already has a query: /shop
        // becomes /shop?page2api=1 and /shop?id=5 becomes /shop?id=5&page2api=1.
        if (linkUrl.contains("?")) {
            sUrl = linkUrl + "&page2api=1" ;
        } else {
            sUrl = linkUrl + "?page2api=1" ;
        }

        JSONObject jsonObject = webReq.makeWebServiceCall(context.getApplicationContext(),sUrl, "GET");

        // A null response leaves Success false, so onPostExecute falls back to the link.
        if (jsonObject == null) {

        } else {
            try {
                // A response carrying both error and error_code is an error reply and leaves
                // Success false; if either key is missing, getString or getInt throws and the
                // catch block parses the page instead.
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                }catch (Exception ex){

                    // If items is absent this throws JSONException to the outer catch, so Success
                    // stays false.
                    JSONObject items = jsonObject.getJSONObject("items");

                    try {
                        pageInfo.setTask(items.getString("task"));
                    }catch (Exception e1){
                    }

                    pageInfo.setPageUrl(linkUrl);

                    try {
                        pageInfo.setPageType(items.getString("type"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setPageId(items.getString("page_id"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setPostId(items.getString("post_id"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setModuleCode(items.getString("module_code"));
                    }catch (Exception e1){
                    }

                    // A non-empty title from the caller overrides the server's title.
                    if(title.isEmpty()) {
                        try {
                            pageInfo.setTitle(items.getString("title"));
                        } catch (Exception e1) {
                        }
                    }else {
                        pageInfo.setTitle(title);
                    }

                    try {
                        pageInfo.setBrandId(items.getString("brand_id"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setEntry(items.getString("entry"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setOff(items.getString("off"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setOrder(items.getString("order"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setQ(items.getString("q"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setSort(items.getString("sort"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setSpecial(items.getString("special"));
                    }catch (Exception e1){
                    }

                    try {
                        pageInfo.setStatus(items.getString("status"));
                    }catch (Exception e1){
                    }

                    Success = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            delegate.getPageInfoFinished(pageInfo);
        }else {
            GC.monitorLog("Error in Page Structure!!!");
            GC.gotoWebAddress( linkUrl,context);
        }
    }

    public interface GetInfo {
        void getPageInfoFinished(PageInfoItem pageInfo);
    }

}
