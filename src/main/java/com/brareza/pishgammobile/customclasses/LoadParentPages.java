/*
 * Fetches a list of pages from the URL passed to execute and hands them to the context, which must
 * implement GetParentPagesI, along with the homeItem and widget type given to the constructor. No
 * error keys are read. doInBackground returns true on every path, so the callback fires even when
 * the reply was null or failed to parse, with an empty or partial list.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.StickyPageItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadParentPages extends AsyncTask<String, Void, Boolean> {
    Context context;
    final HashMap<String, String> homeItem;
    public GetParentPagesI delegate = null;
    ArrayList<StickyPageItem> zeroLevelPages;
    String widgetType;

    public interface GetParentPagesI {
        void getParentPages(ArrayList<StickyPageItem> zeroLevelPages , HashMap<String, String> item ,String widgetType);
    }

    public LoadParentPages(Context context, HashMap<String, String> homeItem ,String widgetType) {

        // The cast throws ClassCastException at construction if the context does not implement
        // GetParentPagesI.
        this.delegate = ((GetParentPagesI) context);
        this.zeroLevelPages = new ArrayList<>();
        this.context = context;
        this.homeItem = homeItem;
        this.widgetType = widgetType;

    }

    @Override
    protected Boolean doInBackground(String... strings) {
        String finalUrl = strings[0];

        finalUrl = GC.makeFullAddress(finalUrl , "" , context.getApplicationContext());

        GC.monitorLog(finalUrl);
        JSONObject jsonObject = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), finalUrl, "GET");
        if (jsonObject != null) {
            try {
                JSONArray pagesArray = jsonObject.getJSONArray("items");

                for (int i = 0; i < pagesArray.length(); i++) {
                    JSONObject object = pagesArray.getJSONObject(i);
                    StickyPageItem item = new StickyPageItem();
                    // menu_title is used unless it is empty or the text "null", which is what
                    // getString yields for a JSON null. For example, menu_title "" and title
                    // "Home" give "Home". A missing menu_title key throws and stops the loop.
                    item.setMenuTitle(!"null".equals(object.getString("menu_title")) && !object.getString("menu_title").isEmpty() ? object.getString("menu_title") : object.getString("title"));
                    item.setPageId(object.getString("id"));
                    item.setPageImage(object.getString("image"));
                    item.setPageModule(object.getString("module"));
                    item.setPageOrder(object.getString("order"));
                    item.setPageParent(object.getString("parent"));
                    item.setPageTitle(object.getString("title"));
                    zeroLevelPages.add(item);
                }
            } catch (JSONException e) {
                // The failure is only logged; pages parsed before the bad item stay in
                // zeroLevelPages and are still delivered.
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            delegate.getParentPages(zeroLevelPages ,homeItem ,widgetType );
        }
    }
}
