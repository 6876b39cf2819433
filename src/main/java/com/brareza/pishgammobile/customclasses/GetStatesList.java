/*
 * Loads a list of locations, each with an id and a name, in the background and passes it to a
 * delegate given at construction. doInBackground adds the uid and basket session to the address,
 * requests JSON and turns each items entry into a LocationItem. onPostExecute always calls the
 * delegate with the result flag, the list and the two ids the task was started with.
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

public class GetStatesList extends AsyncTask<String,Void, Boolean> {
    Context context;

    String _stateId="";
    String _cityId="";
    ArrayList<LocationItem> stateList = new ArrayList<>();

    public GetStatesListI delegate = null;

    public GetStatesList(Context ctx, GetStatesListI delegate){
        this.context = ctx;
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        Boolean Success = false;

        // Expects three arguments; the state and city ids are not used in the request and are only
        // handed back unchanged to the delegate.
        String url = args[0];
        _stateId=args[1];
        _cityId=args[2];

        url = GC.addUidToAddress(context,url,"&");
        // The cast requires the application context to be an AppStarter.
        url = GC.makeFullAddress(url, ((AppStarter) context.getApplicationContext()).basketSession, context);
        GC.monitorLog(url);


        WebRequest1 webReq = new WebRequest1();
        JSONObject jsonObject = webReq.makeWebServiceCall(context.getApplicationContext(),url, "GET");

        if (jsonObject == null) {

        } else {
            // No error keys are checked: a missing items key or a row lacking id or name throws,
            // leaving Success false, with rows parsed before it still in stateList.
            try {
                    JSONArray items = jsonObject.getJSONArray("items");
                    LocationItem stateItem;

                    JSONObject rowDetails;
                    for (int i = 0; i < items.length(); i++) {
                        rowDetails = items.getJSONObject(i);
                        stateItem= new LocationItem();
                        stateItem.setId(rowDetails.getString("id"));
                        stateItem.setName(rowDetails.getString("name"));
                        stateList.add(stateItem);
                    }

                    Success=true;


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Success;
    }


    @Override
    protected void onPostExecute(Boolean result) {

        delegate.getStatesList(result, stateList, _stateId, _cityId);

    }

    public interface GetStatesListI {
        void getStatesList(Boolean result, ArrayList<LocationItem> stateList, String stateId, String cityId);
    }

}
