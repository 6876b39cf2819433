/*
 * Fetches a brand list and a top-level image_url string for one home-screen widget, then returns
 * them through GetBrands together with the homeItem and widgetPlace passed in. The context given
 * to the constructor doubles as the callback, so it must implement GetBrands.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.BrandItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadBrands extends AsyncTask<String, Void, Boolean> {

    private int errorCode = -1;
    private String errorString = "";
    List<BrandItem> brandsList = new ArrayList<>();
    public GetBrands delegate = null;
    String imageUrl;

    Context context;
    HashMap<String, String> homeItem;
    private int widgetPlace;

    public interface GetBrands {
        void GetBrands(boolean loadBrandOk,
                       int errorCode,
                       String errorString,
                       List<BrandItem> brandsList,
                       String imageUrl,
                       HashMap<String, String> homeItem,
                       int widgetPlace);
    }

    public LoadBrands(Context context, HashMap<String, String> homeItem, int widgetPlace) {
        this.context = context;
        // This cast throws ClassCastException at construction if the context does not implement
        // GetBrands.
        this.delegate = (GetBrands) context;

        this.homeItem = homeItem;
        this.widgetPlace = widgetPlace;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String finalUrl = (params[0]);
        finalUrl=GC.makeFullAddress(finalUrl , "" , context);
        GC.monitorLog(finalUrl);
        JSONObject jsonObject = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), finalUrl, "GET");
        if (jsonObject != null) {
            try {

                try {
                    // error_code is read before error. So a reply with error_code but no error
                    // keeps that errorCode yet still goes on to parse the brand list.
                    errorCode = jsonObject.getInt("error_code");
                    errorString = jsonObject.getString("error");

                    return false;
                } catch (Exception e) {

                    // A missing image_url or items key, or any item lacking id, image, name or
                    // slug, throws JSONException. The task then returns false, with any brands
                    // already added still in brandsList.
                    imageUrl = jsonObject.getString("image_url");
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        BrandItem brandItem = new BrandItem();
                        brandItem.setId(object.getString("id"));
                        brandItem.setImageName(object.getString("image"));
                        brandItem.setName(object.getString("name"));
                        brandItem.setSlug(object.getString("slug"));

                        brandsList.add(brandItem);

                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // aBoolean is true only when the items loop finished; imageUrl stays null whenever
        // image_url was not read.
        delegate.GetBrands(aBoolean,
                errorCode,
                errorString,
                brandsList,
                imageUrl,
                homeItem,
                widgetPlace);
    }
}
