package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Toggles or sets a product's wish state on the server and reports the resulting state.
 */
public class SetProductWish extends AsyncTask<String,Void,Boolean> {


    private int errorCode = -1;
    private String errorString = "";
    int extra;
    boolean wished;

    public interface SetWish{
        void getWishStatus(boolean wished, String errorString, int errorCode, int extra);
    }

    public SetWish delegate = null;
    Context context;
    public SetProductWish(SetWish delegate, Context context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        // Expects the wish URL and product id as the first two parameters; an optional third, a
        // number of the caller's, comes back as extra.
        String setWishUrl = strings[0];
        String product_id = strings[1];
        if (strings.length > 2)
            extra = Integer.parseInt(strings[2]);
        boolean success = false;

        String urlR = GC.makeFullAddress(setWishUrl+"?product_id=" + product_id,"",context);
        GC.monitorLog(urlR);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "GET");

        if (jsonObj == null) {
            return success;
        }

        try {
            try {
                errorString = jsonObj.getString("error");
                errorCode = jsonObj.getInt("error_code");
                return success;
            } catch (Exception e) {
                wished = jsonObj.getBoolean("wished");
                success = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean accepted) {
        // The success flag is not passed on; the delegate must infer failure from errorCode or
        // errorString, so a failed call or an unreadable answer comes with errorCode 0 instead of
        // -1, and with the cannot-connect text when the server sent none. wished stays false when
        // nothing was parsed; extra is 0 unless the caller gave one.
        if (!accepted && errorCode == -1) {
            errorCode = 0;
            if (errorString.isEmpty())
                errorString = context.getString(R.string.connect_to_server_not_possible);
        }
        delegate.getWishStatus(wished,errorString,errorCode,extra);
    }

}
