/*
 * Fetches one product list in the background with a GET request and turns each JSON item into a
 * ProductHorizontalItem. doInBackground fills productItems and may set errorCode and errorString.
 * onPostExecute then passes these to the GetProductsI delegate on the UI thread, together with the
 * caller's homeItem, horizontalPlace, typeInfinity and widgetPlace, unchanged, so the receiver can
 * tell which widget the result belongs to. The first successful response also stores the thumbnail
 * size and its ratio in the application's shared thumbImage array, which later tasks then leave
 * alone.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.items.ProductHorizontalItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadProducts extends AsyncTask<String,Void,Boolean> {
    Context context;
    ArrayList<ProductHorizontalItem> productItems = new ArrayList<>();
    String requestUrl;

    HashMap<String, String> homeItem;
    int horizontalPlace;
    String typeInfinity;
    /**
     * Stays -1 unless the response carries a readable "error_code", so -1 means the server
     * reported no coded error.
     */
    private int errorCode = -1;
    private String errorString = "";
    public GetProductsI delegate = null;
    private int widgetPlace;

    public interface GetProductsI {
        void GetProducts(boolean isSuccess,int errorCode, String errorString,ArrayList<ProductHorizontalItem> productItems, HashMap<String, String> homeItem,int horizontalPlace,String typeInfinity,int widgetPlace);
    }

    public LoadProducts(Context context,String typeInfinity,String productRequestUrl, HashMap<String, String> homeItem ,int horizontalPlace,int widgetPlace) {
        this.context = context;
        // The constructor casts the context, so it throws ClassCastException unless the context
        // implements GetProductsI.
        this.delegate = (GetProductsI) context;

        requestUrl = productRequestUrl;
        this.homeItem = homeItem;
        this.horizontalPlace = horizontalPlace;
        this.typeInfinity = typeInfinity;
        this.widgetPlace = widgetPlace;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        String urlR = GC.makeFullAddress(requestUrl,"",context.getApplicationContext());
        GC.monitorLog("products " + horizontalPlace + ": " + urlR);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "GET");

        // A null reply fails the task with errorCode still -1 and an empty errorString.
        if (jsonObj == null) {
            return false;
        }

        try {
            // The inner try tells an error reply from a data reply. If both "error" and
            // "error_code" read, the task fails with them. If either lookup throws, the reply is
            // parsed as data. So a reply with "error" but no "error_code" keeps its errorString
            // and still goes on to the items.
            try {
                errorString = jsonObj.getString("error");
                errorCode = jsonObj.getInt("error_code");
                return false;
            } catch (Exception e) {
                //items
                JSONArray items = jsonObj.getJSONArray("items");
                //getting the thumb image dimension once
                try {
                    // The sizes are read only while thumbImage[0] is still 0. A missing
                    // "dimension" or "thumb" is swallowed by the empty catch, so the products
                    // still load.
                    if(((AppStarter) context.getApplicationContext()).thumbImage[0] == 0) {
                        JSONObject dimension = jsonObj.getJSONObject("dimension");
                        JSONObject dImage = dimension.getJSONObject("thumb");
                        ((AppStarter) context.getApplicationContext()).thumbImage[0] = dImage.getInt("x");
                        ((AppStarter) context.getApplicationContext()).thumbImage[1] = dImage.getInt("y");

                        // thumbImage holds floats, so a 200x300 thumb gives ratio 1.5 and 300x200
                        // gives about 0.67. A width of 0 falls back to 1 to avoid dividing by zero.
                        if (((AppStarter) context.getApplicationContext()).thumbImage[0] > 0) {
                            ((AppStarter) context.getApplicationContext()).thumbImage[2] = ((AppStarter) context.getApplicationContext()).thumbImage[1] / ((AppStarter) context.getApplicationContext()).thumbImage[0];
                        } else {
                            ((AppStarter) context.getApplicationContext()).thumbImage[2] = 1;
                        }
                    }
                }catch (Exception e2){
                }
                // Each item needs all six fields. A missing one throws JSONException and the task
                // returns false, but the items added before it stay in productItems and still
                // reach the delegate.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    ProductHorizontalItem singleProductItem = new ProductHorizontalItem();

                    singleProductItem.setImageUrl(item.getString("thumb"));
                    singleProductItem.setTitle(item.getString("title"));
                    singleProductItem.setPrice(item.getString("price"));
                    singleProductItem.setOldPrice(item.getString("old_price"));
                    singleProductItem.setUniqueId(item.getString("id"));
                    singleProductItem.setProductStatus(item.getInt("product_status"));

                    productItems.add(singleProductItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Parse failures leave errorCode at -1, so the delegate sees false with no server
            // error.
            return false;
        }

        return true;

    }

    @Override
    protected void onPostExecute(Boolean accepted) {
        super.onPostExecute(accepted);

        // productItems is passed even on failure, where it is empty or partly filled.
        delegate.GetProducts(accepted,errorCode,errorString, productItems, homeItem, horizontalPlace,typeInfinity,widgetPlace);

    }
}
