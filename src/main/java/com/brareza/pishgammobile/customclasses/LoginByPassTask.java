/*
 * Logs a user in by POSTing the user name and password to a login URL. All three values come as
 * execute parameters. A successful reply yields a private key and a SiteUserItem built from the
 * "user" object. Both are handed to the GetInfo delegate, which is cast from the context, on the
 * UI thread.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.SiteUserItem;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPassTask extends AsyncTask<String, Void, Boolean> {
    private String loginUrl;
    private String mUser;
    private String mPassword;

    private int errorCode = -1;
    private String errorString = "";
    Context context;

    public interface GetInfo{
        void getUserInfo(boolean accepted, int errorCode, String errorString, String privatekey,SiteUserItem siteUserItem);

    }

    public GetInfo delegate = null;

    public LoginByPassTask(Context context) {
        delegate = (GetInfo) context;
        this.context = context;
    }

    String privateKeyJson;
    SiteUserItem siteUser;

    @Override
    protected Boolean doInBackground(String... strings) {
        boolean success = false;
        // Parameters must come in the order URL, user name, password. Fewer than three throws
        // ArrayIndexOutOfBoundsException.
        loginUrl =  strings[0];
        mUser = strings[1];
        mPassword = strings[2];
        String urlR = GC.makeFullAddress(loginUrl,"",context);
        GC.monitorLog(urlR);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("user_name", mUser);
        hashMap.put("user_password", mPassword);
        // Only the user name is logged, not the password.
        GC.monitorLog("user_name" + ": " + mUser);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "POST",hashMap);

        if (jsonObj == null) {
            return false;
        }

        try {
            try {
                errorString = jsonObj.getString("error");
                errorCode = jsonObj.getInt("error_code");
                return false;
            } catch (Exception e) {
                // The private key is read before the user object. So if the user fields fail,
                // privateKeyJson can be set while the result is false. A missing field after the
                // SiteUserItem is created leaves it partly filled and non-null.
                privateKeyJson = jsonObj.getString("private_key");
                JSONObject user = jsonObj.getJSONObject("user");
                siteUser = new SiteUserItem();
                siteUser.setId(user.getString("id"));
                siteUser.setUsername(user.getString("username"));
                siteUser.setUrl(user.getString("url"));
                siteUser.setRegdate(user.getString("regdate"));
                siteUser.setNickname(user.getString("nickname"));
                siteUser.setMobile(user.getString("mobile"));
                siteUser.setGender(user.getString("gender"));
                siteUser.setEmail(user.getString("email"));
                siteUser.setAvatar(user.getString("avatar"));
                siteUser.setAbout(user.getString("about"));
                GC.monitorLog("Login Success");
                success = true;
            }
        } catch (JSONException e) {
            // Parse failures keep errorCode at -1, which tells the delegate no server error was
            // given.
            success = false;
        }
        return success;
    }



    @Override
    protected void onPostExecute(Boolean accepted) {

        // privateKeyJson and siteUser are null when parsing never reached them.
        delegate.getUserInfo(accepted,errorCode,errorString,privateKeyJson,siteUser);

    }

}
