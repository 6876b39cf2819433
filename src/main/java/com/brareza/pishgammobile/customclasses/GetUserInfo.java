/*
 * Fetches a user's profile in the background. doInBackground expands args[0] with
 * GC.makeFullAddress, requests JSON and copies ten fields of its user object into a new
 * SiteUserItem. onPostExecute hands that item to the GetInfo delegate on success or shows
 * errorString as a toast otherwise. The constructing Context must implement GetInfo, since the
 * constructor casts it.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.SiteUserItem;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserInfo extends AsyncTask<String,Void, Boolean> {
    private int errorCode = -1;
    private String errorString = "";
    Context context;

    /**
     * Stays null until parsing starts; it is only passed on when Success is true.
     */
    SiteUserItem userInfo;

    public GetInfo delegate = null;

    public GetUserInfo(Context ctx){
        delegate = (GetInfo)ctx;
        this.context = ctx;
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
                // Both error and error_code present marks an error reply; if error exists without
                // error_code, errorString is kept and the profile is still parsed.
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                }catch (Exception ex){

                    // A missing user object or any of its ten keys throws JSONException, leaving
                    // Success false.
                    JSONObject user = jsonObject.getJSONObject("user");
                    userInfo = new SiteUserItem();

                    userInfo.setId(user.getString("id"));
                    userInfo.setUsername(user.getString("username"));
                    userInfo.setUrl(user.getString("url"));
                    userInfo.setRegdate(user.getString("regdate"));
                    userInfo.setNickname(user.getString("nickname"));
                    userInfo.setMobile(user.getString("mobile"));
                    userInfo.setGender(user.getString("gender"));
                    userInfo.setEmail(user.getString("email"));
                    userInfo.setAvatar(user.getString("avatar"));
                    userInfo.setAbout(user.getString("about"));

                    Success = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            delegate.getUserInfoFinished(userInfo);
        }else {
            // errorString is still empty here when the response was null or failed to parse, so
            // the toast then shows no text.
            GC.makeToast(context, errorString);
        }
    }

    public interface GetInfo {
        void getUserInfoFinished(SiteUserItem info);
    }

}
