/*
 * Posts an email address to a server endpoint on a background thread and reports the result to the
 * delegate on the UI thread. Any error text and code from the response are passed along with the
 * result.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordTask extends AsyncTask<String,Void,Boolean> {

    private String errorString="";
    private int errorCode=-1;
    boolean success = false;
    public GetForgetPassI delegate = null;
    Context context;

    public interface  GetForgetPassI{
        public void getForgetPassResult(boolean success, String errorString,int errorCode);
    }

    public ForgetPasswordTask(Context context){
        // The context must implement GetForgetPassI, or this cast throws ClassCastException.
        delegate = (GetForgetPassI)context;
        this.context = context;
    }

    /**
     * params[0] is the endpoint path and params[1] is the email. makeFullAddress finishes the path
     * with an empty session.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        String address = params[0];
        String email = params[1];
        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("email" , email);

        String fullAddress = GC.makeFullAddress(address, "",context);
        GC.monitorLog(fullAddress);
        WebRequest1 req = new WebRequest1();
        JSONObject jsonStr = req.makeWebServiceCall(context.getApplicationContext() , fullAddress, "POST", postParams);
        if (jsonStr == null) {
            return false;
        }
        else{
            try {
                    try{
                        // A response with an "error" key counts as failure. Without one, getString
                        // throws, the inner catch runs, and "successful" decides the result. If
                        // that key is missing too, the outer catch returns false.
                        errorString= jsonStr.getString("error");
                        errorCode = jsonStr.getInt("error_code");
                        return false;
                    }catch (Exception ex){
                        success = jsonStr.getBoolean("successful");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The delegate gets the defaults "" and -1 when the failure was not reported by the
        // server.
        delegate.getForgetPassResult(result,errorString,errorCode);
    }
}
