/*
 * Fetches a list of articles for one home-screen widget in the background and hands the result to
 * a caller-supplied GetArticles callback. doInBackground expands the given URL and calls the web
 * service. It then records a server error, fills articleItems, or flags a null reply or a JSON
 * failure. onPostExecute forwards those flags together with the homeItem, widgetPlace and thread
 * number the task was built with. Along the way it stores thumbnail dimensions in the
 * application-wide AppStarter object, which every instance shares.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.items.ArticleItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadArticlesClass extends AsyncTask<String, Void, Boolean>{
    /**
     * Stays -1 unless the reply has both "error" and "error_code". The callback gets no success
     * flag, so a caller reads success from errorCode -1 with internalError and jsonIsNull both
     * false.
     */
    private int errorCode = -1;
    private String errorString = "";
    Context context;
    String articlesType;
    ArrayList<ArticleItem> articleItems;
    final HashMap<String, String> homeItem;
    int widgetPlace;
    boolean internalError = false;
    boolean jsonIsNull = false;
    public GetArticles delegate = null;
    int whichThread;
    public interface GetArticles{
        void getArticlesList(int errorCode,
                             String errorString,
                             boolean internalError,
                             boolean jsonIsNull,
                             int threadNo,
                             ArrayList<ArticleItem> articleItems,
                             HashMap<String, String> item,
                             int widgetPlace);
    }

    public LoadArticlesClass(GetArticles delegate, String threadNo, Context context, String articlesType, final HashMap<String, String> homeItem, int widgetPlace) {
        this.delegate = delegate;
        // threadNo must be an integer string or parseInt throws here. The number is only echoed
        // back, so a caller running several loads can tell which one answered.
        this.whichThread = Integer.parseInt(threadNo);
        this.articleItems = new ArrayList<>();
        this.context = context;
        this.articlesType = articlesType;
        this.homeItem = homeItem;
        this.widgetPlace = widgetPlace;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        String finalUrl = (strings[0]);
        finalUrl = GC.makeFullAddress(finalUrl , "" , context);
        GC.monitorLog(finalUrl);
        JSONObject jsonObject = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), finalUrl, "GET");

        if (jsonObject == null) {
            jsonIsNull = true;
            return false;
        } else {
            try {

                // getString throws when "error" is absent, so a normal reply lands in the catch
                // below and is parsed as articles.
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception e) {
                    // cache the thumbnail dimensions once
                    try {
                        // A missing dimension object or a zero x leaves slot 0 at zero, so a later
                        // load reads the dimensions again. Failures here are swallowed and never
                        // fail the article load.
                        if (((AppStarter)context.getApplicationContext()).thumbArticlesImage[0] == 0.0f) {
                            try {
                                JSONObject dimension = jsonObject.getJSONObject("dimension");
                                JSONObject thumbObj = dimension.getJSONObject("thumb");
                                ((AppStarter)context.getApplicationContext()).thumbArticlesImage[0] = thumbObj.getInt("x");
                                ((AppStarter)context.getApplicationContext()).thumbArticlesImage[1] = thumbObj.getInt("y");
                                // Slot 2 holds height over width; for example, x 200 and y 150
                                // give 0.75. A width of zero or less falls back to 1.
                                if (((AppStarter)context.getApplicationContext()).thumbArticlesImage[0] > 0f) {
                                    ((AppStarter)context.getApplicationContext()).thumbArticlesImage[2] = ((AppStarter)context.getApplicationContext()).thumbArticlesImage[1] / ((AppStarter)context.getApplicationContext()).thumbArticlesImage[0];
                                } else {
                                    ((AppStarter)context.getApplicationContext()).thumbArticlesImage[2] = 1f;
                                }
                            } catch (Exception e1) {
                            }

                        }
                    } catch (Exception e1) {
                    }


                    // articles
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    // Each item needs id, title, thumb, date and hit, plus subtitle and text for
                    // the "vertical" type. One missing key throws and leaves the items added so
                    // far in articleItems.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        ArticleItem item = new ArticleItem();
                        item.setId(object.getString("id"));
                        item.setTitle(object.getString("title"));
                        item.setThumb(object.getString("thumb"));
                        item.setDate(object.getString("date"));
                        item.setHit(object.getString("hit"));
                        if (articlesType.equalsIgnoreCase("vertical")) {
                            item.setSubTitle(object.getString("subtitle"));
                            item.setPageText(object.getString("text"));
                        }
                        articleItems.add(item);
                    }
                    GC.monitorLog("Articles Load");
                }


            } catch (JSONException e) {
                // Caught for a missing items array or a bad item; the partly filled list still
                // goes to the callback.
                internalError = true;
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        delegate.getArticlesList(errorCode,
                errorString,
                internalError,
                jsonIsNull,
                whichThread,
                articleItems,
                homeItem,
                widgetPlace);
    }
}
