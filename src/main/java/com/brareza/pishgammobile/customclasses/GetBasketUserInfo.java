/*
 * Fetches the customer's stored basket address with a GET request and passes it to a GetUserInfo
 * delegate. If the response has an error code, the code and message are kept and the result is
 * false. Otherwise ten string fields are copied into a CustomerAddressesItem that is marked
 * checked. The item, result and error details all reach the delegate on the UI thread.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.CustomerAddressesItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBasketUserInfo extends AsyncTask<String,Void,Boolean> {
    private String errorString="";
    private int errorCode=-1;
    /**
     * Stays null on a server error. It can be non-null with result false if a field is missing
     * after the item has been created, so callers should check result first.
     */
    CustomerAddressesItem addressesItem=null;

    public GetUserInfo delegate = null;
    Context context;
    public GetBasketUserInfo(Context context,GetUserInfo delegate) {
        this.context=context;
        this.delegate=delegate;
    }

    @Override
    protected Boolean doInBackground(String... params) {
            Boolean result = false;
            String address = params[0];

            // Finished with an empty session string, unlike GetCitiesList.
            address = GC.makeFullAddress(address, "", context);
            GC.monitorLog("Basket Info: " + address);
            WebRequest1 wr = new WebRequest1();
            JSONObject jsonStr = wr.makeWebServiceCall(context.getApplicationContext(), address, "GET");
            if (jsonStr == null) {
                return false;
            } else {
                try {
                    try {
                        // error_code is read before error, so a response with an integer
                        // error_code but no "error" key sets errorCode and still goes on to parse
                        // the address.
                        errorCode = jsonStr.getInt("error_code");
                        errorString = jsonStr.getString("error");
                        return false;
                    } catch (Exception ex) {
                        addressesItem = new CustomerAddressesItem();

                        addressesItem.setAddress(jsonStr.getString("address"));
                        addressesItem.setCity_id(jsonStr.getString("city"));
                        addressesItem.setFamily(jsonStr.getString("family"));
                        addressesItem.setMobile(jsonStr.getString("mobile"));
                        addressesItem.setEmail(jsonStr.getString("email"));
                        addressesItem.setName(jsonStr.getString("name"));
                        addressesItem.setPostalcode(jsonStr.getString("postalcode"));
                        addressesItem.setState_id(jsonStr.getString("state"));
                        addressesItem.setTel(jsonStr.getString("tel"));
                        addressesItem.setAddress_id(jsonStr.getString("address_id"));
                        // The loaded address starts out selected.
                        addressesItem.setChecked(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }

        // Reached only when every address field parsed.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        delegate.getUserInfoLoaded(addressesItem,result,errorCode,errorString);
    }

    public interface GetUserInfo{
        void getUserInfoLoaded(CustomerAddressesItem addressesItem,Boolean result,int errorCode,String errorString);
    }
}
