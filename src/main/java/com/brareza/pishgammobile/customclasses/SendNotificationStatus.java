/*
 * Tells the server that a notification was seen. The GET URL is built from the notification_url
 * resource, messageId and the Firebase registration id stored in the "ah_firebase" preferences.
 * run() sends the request on the calling thread, while doInBackground sends the same request when
 * the task is executed. The outcome is only logged, since onPostExecute does nothing and no
 * delegate exists. notificationUrl appears only in log text, never in the request.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brareza.pishgammobile.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNotificationStatus extends AsyncTask<String,Void,Boolean>{


    Context context;
    String notificationUrl;
    String messageId;
    private int errorCode = -1;
    private String errorString = "";

    public SendNotificationStatus(Context context, String notificationUrl, String messageId) {
        this.notificationUrl = notificationUrl;
        this.messageId = messageId;
        this.context = context;
    }

    /**
     * Does the network call on the calling thread, so on Android's main thread it throws
     * NetworkOnMainThreadException.
     */
    public void run() {
        SharedPreferences firebasePrefs = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // An unstored registration id gives an empty reg_id parameter.
        String regId = firebasePrefs.getString("regId", "");

        String urlR = GC.makeFullAddress(context.getResources().getString(R.string.notification_url)+"?seen=" + messageId+"&reg_id=" + regId,"",context);
        GC.monitorLog("products " + notificationUrl + ": " + urlR);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "GET");

        if (jsonObj != null) {
            try {
                // Unlike doInBackground, this does not stop on an error reply; it still tries to
                // log "message_id".
                try {
                    errorString = jsonObj.getString("error");
                    errorCode = jsonObj.getInt("error_code");
                } catch (Exception e) {
                }
                //message_id
                GC.monitorLog( jsonObj.getString("message_id"));
            } catch (JSONException e) {
                e.printStackTrace();
                GC.monitorLog("Notification Seen Not Saved!!!");

            }
        }

        // errorCode stays -1 whenever no "error_code" was read, so this line also runs after a
        // missing "message_id" was logged as not saved.
        if(jsonObj!=null && errorCode==-1){
            GC.monitorLog("Notification Seen Saved!!!");
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        boolean isResponse = false;

        SharedPreferences firebasePrefs = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = firebasePrefs.getString("regId", "");

        String urlR = GC.makeFullAddress(context.getResources().getString(R.string.notification_url)+"?seen=" + messageId+"&reg_id=" + regId,"",context);
        GC.monitorLog("products " + notificationUrl + ": " + urlR);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "GET");

        if (jsonObj == null) {
            return isResponse;
        }
        try {
            try {
                errorString = jsonObj.getString("error");
                errorCode = jsonObj.getInt("error_code");
                return isResponse;
            } catch (Exception e) {
                //message_id
                GC.monitorLog(jsonObj.getString("message_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            GC.monitorLog("Notification Seen Not Saved!!!");

        }

        // Also reached after a JSONException on "message_id". The result has no effect, because
        // onPostExecute is empty.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean accepted) {}
}
