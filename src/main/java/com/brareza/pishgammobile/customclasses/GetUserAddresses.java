/*
 * Fetches the user's saved addresses in the background and reports them to the calling screen.
 * doInBackground expands args[0] with GC.makeFullAddress, requests JSON and builds one
 * CustomerAddressesItem per items entry, marking only the first as checked. The first address also
 * seeds the saved state and city preferences when none are stored yet. onPostExecute always passes
 * the result flag, error code and text, and the list to the GetAddressesInterface delegate, which
 * the constructing Context must implement.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.items.CustomerAddressesItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserAddresses extends AsyncTask<String,Void, Boolean> {
    /**
     * Stay at -1 and empty unless the response has both error_code and error.
     */
    private int errorCode = -1;
    private String errorString = "";
    Context context;

    String imageUrl;
    ArrayList<CustomerAddressesItem> addressList = new ArrayList<>();

    public  interface GetAddressesInterface {
        void GetAddresses(boolean result, int errorCode, String errorString, ArrayList<CustomerAddressesItem> addressList);
    }

    public GetAddressesInterface delegate = null;

    public GetUserAddresses(Context ctx){
        this.context = ctx;
        delegate=(GetAddressesInterface)ctx;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(String... args) {
        Boolean Success = false;
        String url = args[0];

        url = GC.makeFullAddress(url, "", context);
        GC.monitorLog(url);

        WebRequest1 webReq = new WebRequest1();
        JSONObject jsonObject = webReq.makeWebServiceCall(context.getApplicationContext(),url, "GET");

        if (jsonObject == null) {

        } else {
            try {
                // Both error_code and error present marks an error reply; a missing key throws,
                // and the catch block parses the addresses.
                try {
                    errorCode = jsonObject.getInt("error_code");
                    errorString = jsonObject.getString("error");
                }catch (Exception ex) {
                    JSONArray items = jsonObject.getJSONArray("items");
                    CustomerAddressesItem addressItem;

                    JSONObject rowDetails;
                    // All thirteen keys are required per row, including id for the address id; a
                    // missing one throws JSONException to the outer catch, so Success is false
                    // while rows before it stay in addressList.
                    for (int i = 0; i < items.length(); i++) {
                        rowDetails = items.getJSONObject(i);
                        addressItem= new CustomerAddressesItem();
                        addressItem.setAddress(rowDetails.getString("address"));
                        addressItem.setCity_id(rowDetails.getString("city_id"));
                        addressItem.setCity(rowDetails.getString("city"));
                        addressItem.setDescription(rowDetails.getString("description"));
                        addressItem.setFamily(rowDetails.getString("family"));
                        addressItem.setMobile(rowDetails.getString("mobile"));
                        addressItem.setEmail(rowDetails.getString("email"));
                        addressItem.setName(rowDetails.getString("name"));
                        addressItem.setPostalcode(rowDetails.getString("postalcode"));
                        addressItem.setState_id(rowDetails.getString("state_id"));
                        addressItem.setState(rowDetails.getString("state"));
                        addressItem.setTel(rowDetails.getString("tel"));
                        addressItem.setAddress_id(rowDetails.getString("id"));
                        // Row 0 becomes the preselected address, so with three addresses only the
                        // first is checked.
                        if(i==0){
                            addressItem.setChecked(true);
                            SharedPreferences prefs = context.getSharedPreferences(
                                    context.getString(R.string.preference_key), Context.MODE_PRIVATE);

                            // userState and userCity are written only when userState is not yet
                            // stored, so an earlier saved choice is never overwritten; the values
                            // come from the first address.
                            String state_id = prefs.getString("userState",null);
                            if(state_id==null){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("userState",addressItem.getState_id());
                                editor.putString("userCity", addressItem.getCity_id());
                                // commit writes synchronously before returning; this runs on the
                                // background thread of doInBackground.
                                editor.commit();
                            }
                        }else{
                            addressItem.setChecked(false);
                        }
                        addressList.add(addressItem);
                    }

                    Success=true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return Success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        delegate.GetAddresses(result, errorCode, errorString, addressList);
    }

}
