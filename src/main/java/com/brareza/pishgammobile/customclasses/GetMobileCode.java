/*
 * Asks the server to send an SMS code to a mobile number and reports the outcome to the context,
 * which must implement GetCodeI. The request counts as successful when the response has no "error"
 * key and does have an integer "sms_sent".
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMobileCode extends AsyncTask<String,Void,Boolean> {

    private String errorString="";
    private int errorCode=-1;
    public GetCodeI delegate = null;
    Context context;

    public interface  GetCodeI{
        public void getMobileCode(Boolean result, String errorString);
    }

    public GetMobileCode(Context context) {
        this.context = context;
        // Throws ClassCastException if the context does not implement GetCodeI.
        delegate = (GetCodeI) context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        String address = params[0];

        // params[1] is the mobile number, URL-encoded and appended before makeFullAddress builds
        // the final address.
        address += "?user_mobile="+GC.repairKeys(params[1]);
        // Finished with an empty session and the application context.
        address = GC.makeFullAddress(address, "",context.getApplicationContext());
        GC.monitorLog(address);
        WebRequest1 req = new WebRequest1();
        JSONObject json= req.makeWebServiceCall(context.getApplicationContext() , address, "GET");
        if(json==null){
            return false;
        }else{
            try {
                try{
                    errorString= json.getString("error");
                    errorCode = json.getInt("error_code");
                    return false;
                }catch (Exception ex){
                    // The value is discarded. Only its presence matters, and getInt must be able
                    // to convert it, so "1" passes and "yes" goes to the outer catch and fails.
                    json.getInt("sms_sent");
                }

            }catch (JSONException ex){
                GC.monitorLog("error is Here 1!!!");
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only the message reaches the delegate; errorCode is kept but not passed on.
        delegate.getMobileCode(result,errorString);
    }


}
