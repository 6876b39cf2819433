/*
 * Fetches one page's title, text and comment-form flag with a GET request and passes them to a
 * GetId delegate. The address is params[0] plus "?page_id=" and params[1], used as given without
 * makeFullAddress. A response with an "error" key, a null response, or a missing field counts as
 * failure.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The delegate gets three nulls on any failure. errorCode and errorString are not passed on.
 */
public class GetHtmlPage extends AsyncTask<String,Void,Boolean> {
    private int errorCode=-1;
    private String errorString="";
    String linkUrl="";
    String pageId="";

    String pageTitle="";
    String pageText="";
    String showCommentForm="";

    public GetId delegate = null;
    Context context;

    public interface  GetId{
        public void getPageFinish(String pageTitle,String pageText,String showCommentForm);
    }

    public GetHtmlPage(GetId delegate,Context context){
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is the link and params[1] is the page id, which is appended without encoding.
        pageId = params[1];
        Boolean result = false;
        linkUrl = params[0];
        GC.monitorLog(linkUrl + "?page_id=" + pageId);
        WebRequest1 wr = new WebRequest1();
        JSONObject jsonStr = wr.makeWebServiceCall(context.getApplicationContext() , linkUrl + "?page_id=" + pageId, "GET");
        if (jsonStr == null) {
            return false;
        }
        else{
            try {
                    try{
                        // The "error" key marks failure. When it is missing, getString throws and
                        // the catch reads the three page fields.
                        errorString= jsonStr.getString("error");
                        errorCode = jsonStr.getInt("error_code");
                        return false;
                    }catch (Exception ex){
                        pageTitle = jsonStr.getString("page_title");
                        pageText = jsonStr.getString("page_text");
                        // show_comment_form is read as a string, so a boolean or number value
                        // comes through as text such as "true".
                        showCommentForm = jsonStr.getString("show_comment_form");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(result)
            delegate.getPageFinish(pageTitle,pageText,showCommentForm);
        else
            delegate.getPageFinish(null,null,null);
    }
}
