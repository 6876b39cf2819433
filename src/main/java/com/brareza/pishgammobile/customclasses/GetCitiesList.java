/*
 * Loads a list of cities with a GET request and passes it to a GetCitiesListI delegate, along with
 * the city id the caller gave. The address gets the uid appended with "&" and is finished with the
 * app's basket session. The city whose id matches the response's capital_id goes to index 0, and
 * the rest keep their order.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.items.LocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCitiesList extends AsyncTask<String,Void,Boolean> {

    public GetCitiesListI delegate = null;
    Context context;
    ArrayList<LocationItem> cityList= new ArrayList<>();
    /**
     * Copied from params[1] and handed back unchanged, so the caller can tell which city was
     * wanted.
     */
    String _cityId="";

    public GetCitiesList(Context context,GetCitiesListI delegate){
        this.context=context;
        this.delegate=delegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {
            Boolean result = false;
            String address = params[0];
            _cityId = params[1];

            address = GC.addUidToAddress(context, address, "&");
            // The application context must be an AppStarter for this cast to succeed.
            address = GC.makeFullAddress(address, ((AppStarter) context.getApplicationContext()).basketSession, context);

            GC.monitorLog("Cities: " + address);
            WebRequest1 req = new WebRequest1();
            JSONObject json = req.makeWebServiceCall(context.getApplicationContext(), address, "GET");
            if (json == null) {
                return false;
            } else {
                try {
                    // If capital_id or items is missing, the task fails with an empty list.
                    String capital_Id = json.getString("capital_id");
                    JSONArray jsonArray = json.getJSONArray("items");

                    for(int i=0;i<jsonArray.length();i++) {
                        JSONObject jObject= jsonArray.getJSONObject(i);
                        LocationItem item = new LocationItem();
                        item.setId(jObject.getString("id"));
                        item.setName(jObject.getString("name"));

                        // the capital goes to the top of the list
                        if (capital_Id != null && capital_Id.equalsIgnoreCase(jObject.getString("id")))
                            cityList.add(0,item);
                        else
                            cityList.add(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Cities parsed before the failing entry stay in cityList and reach the
                    // delegate alongside false.
                    return false;
                }
            }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.getCitiesList(result,cityList,_cityId);
    }

    public interface GetCitiesListI{
        void getCitiesList(Boolean result , ArrayList<LocationItem> cityList,String _cityId);
    }
}
