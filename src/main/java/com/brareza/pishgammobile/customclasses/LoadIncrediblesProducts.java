/*
 * Loads product entries with price, discount and timer fields for one home-screen widget, using
 * the URL passed to the constructor. It returns them through the GetIncredibleProductsInterface
 * callback, which the constructor takes from the context itself. doInBackground expands the URL
 * and calls the web service, treating an error object or a null reply as failure. It caches
 * thumbnail dimensions in the shared AppStarter thumbImage array and parses every item.
 * onPostExecute passes the result flag, any error details, the list, and the caller's homeItem and
 * widgetPlace.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.items.IncredibleProductsItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadIncrediblesProducts extends AsyncTask<String, Void, Boolean> {
    private int errorCode = -1;
    private String errorString = "";
    ArrayList<IncredibleProductsItem> incredibleProducts = new ArrayList<>();
    public GetIncredibleProductsInterface delegate = null;
    Context context;
    String requestUrl;
    HashMap<String, String> homeItem;
    private int widgetPlace;

    public interface GetIncredibleProductsInterface{
        void GetIncredibleProducts(boolean success,
                                   int errorCode,
                                   String errorString,
                                   ArrayList<IncredibleProductsItem> incredibleProducts,
                                   HashMap<String, String> widgetInfo,
                                   int widgetPlace);
    }

    public LoadIncrediblesProducts(Context context, String requestUrl, HashMap<String, String> homeItem, int widgetPlace) {
        this.context = context;
        // The context must implement GetIncredibleProductsInterface or this cast throws during
        // construction.
        this.delegate = (GetIncredibleProductsInterface) context;
        this.requestUrl = requestUrl;
        this.homeItem = homeItem;
        this.widgetPlace = widgetPlace;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // The request URL always comes from the constructor; arguments given to execute are
        // ignored.
        String finalUrl = (requestUrl);
        finalUrl = GC.makeFullAddress(finalUrl, "", context.getApplicationContext());
        JSONObject jsonObject = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), finalUrl, "GET");
        // Logged after the call returns, so the address only shows up once the request has
        // finished.
        GC.monitorLog("requestUrl: "+ finalUrl);
        if (jsonObject == null) {
            return false;
        } else {
            try {
                try {
                    // A reply without "error" drops into the catch and is parsed as data. With
                    // both keys present the task fails, and errorCode and errorString reach the
                    // callback.
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception e) {

                    try {
                        // thumbImage is a separate cache from the one article loads use, filled
                        // only while slot 0 is zero. For example, x 300 and y 200 store a slot 2
                        // ratio of about 0.667, and a zero width stores 1. Any error here,
                        // including a missing "dimension", is ignored.
                        if (((AppStarter) context.getApplicationContext()).thumbImage[0] == 0.0f) {
                            JSONObject dimension = jsonObject.getJSONObject("dimension");
                            JSONObject thumbObj = dimension.getJSONObject("thumb");
                            ((AppStarter) context.getApplicationContext()).thumbImage[0] = thumbObj.getInt("x");
                            ((AppStarter) context.getApplicationContext()).thumbImage[1] = thumbObj.getInt("y");
                            if (((AppStarter) context.getApplicationContext()).thumbImage[0] > 0f) {
                                ((AppStarter) context.getApplicationContext()).thumbImage[2] = ((AppStarter) context.getApplicationContext()).thumbImage[1] / ((AppStarter) context.getApplicationContext()).thumbImage[0];
                            } else {
                                ((AppStarter) context.getApplicationContext()).thumbImage[2] = 1f;
                            }
                        }

                    } catch (Exception e1) {
                    }

                    // Each item needs all fourteen keys, and off_percent, product_status,
                    // timer_end and timer_start must convert to int. A single bad item raises
                    // JSONException, failing the task while earlier items stay in
                    // incredibleProducts.
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        IncredibleProductsItem item = new IncredibleProductsItem();
                        item.setCurrency(object.getString("currency"));
                        item.setId(object.getString("id"));
                        item.setImage(object.getString("image"));
                        item.setImageUrl(object.getString("image_url"));
                        item.setImageFile(object.getString("image_file"));
                        item.setOffId(object.getString("off_id"));
                        item.setOffPercent(object.getInt("off_percent"));
                        item.setOldPrice(object.getString("old_price"));
                        item.setPrice(object.getString("price"));
                        item.setProductStatus(object.getInt("product_status"));
                        item.setSubTitle(object.getString("subtitle"));
                        item.setTimerEnd(object.getInt("timer_end"));
                        item.setTimerStart(object.getInt("timer_start"));
                        item.setTitle(object.getString("title"));
                        incredibleProducts.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
       // homeItem is delivered as the widgetInfo argument. On failure the list may still hold the
       // items parsed before the error.
       delegate.GetIncredibleProducts(aBoolean,
               errorCode,
               errorString,
               incredibleProducts,
               homeItem,
               widgetPlace);
    }

}
