/*
 * Loads banner and slider images from the URL given to the constructor, keeps only items whose
 * type names a banner or slider layout, and reports them through the getBanners callback.
 * doInBackground returns false for a null reply, a server error object, or any JSON or number
 * parse failure, and true otherwise. onPostExecute passes that result as the success flag
 * alongside the list and the echoed thread number.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.BannerImageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadBanners extends AsyncTask<String, Void, Boolean> {


    /**
     * Set only when the reply carries both "error" and "error_code"; otherwise -1 reaches the
     * callback.
     */
    private int errorCode = -1;
    private String errorString = "";

    public getBanners delegate = null;

    // this interface is used for get items from this async class(this class send information to another activity)
    public interface getBanners {
        void getBannersOutput(int errorCode,
                              String errorString,
                              boolean success,
                              int whichThread,
                              ArrayList<BannerImageItem> bannerImagesList);
    }

    int whichThread;
    String bannerUrl;
    ArrayList<BannerImageItem> bannerImagesList;
    Context context;


    public LoadBanners(getBanners delegate, String threadNo, String bannerUrl, Context context) {
        this.delegate = delegate;
        // threadNo must parse as an integer, else the constructor throws. It is echoed back so the
        // caller can identify this request.
        this.whichThread = Integer.parseInt(threadNo);
        this.bannerUrl = bannerUrl;
        this.bannerImagesList = new ArrayList<>();
        this.context = context;

    }


    @Override
    protected Boolean doInBackground(String... myParams) {
        // The URL always comes from the constructor; arguments passed to execute are ignored.
        String finalUrl = (bannerUrl);
        finalUrl = GC.makeFullAddress(finalUrl, "", context);
        GC.monitorLog(finalUrl);
        JSONObject jsonObject = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), finalUrl, "GET");
        if (jsonObject != null) {

            try {
                try {
                    errorString = jsonObject.getString("error");
                    errorCode = jsonObject.getInt("error_code");
                    return false;
                } catch (Exception e) {
                    // After the catch errorString is normally still empty; this also tolerates a
                    // JSON null that getString returned as the text "null". An error text without
                    // a numeric error_code still fails the load.
                    if(errorString.isEmpty() || errorString.equalsIgnoreCase("null")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("items");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            BannerImageItem item = new BannerImageItem();
                            item.setBanner(object.getString("banner"));
                            item.setOrder(object.getString("order"));
                            // The server's position is 1-based and is stored 0-based, e.g. "3"
                            // becomes "2"; a non-numeric value fails the load like a bad key.
                            item.setPosition(String.valueOf(Integer.parseInt(object.getString("position")) - 1));
                            item.setTransparent(object.getBoolean("transparent"));
                            item.setType(object.getString("type"));
                            item.setUrl(object.getString("url"));
                            item.setTitle(object.getString("title"));

                            // A two-part type such as "banner-top" is kept only if its first part
                            // is "banner". A one-part type is kept only if it is slider,
                            // arrow_slider or owl_slider. So "banner" alone, "a-b-c" or an empty
                            // type are dropped, though their fields still had to parse above.
                            String itemType = item.getType();
                            String[] listOfTypeStrings = itemType.split("-");
                            if (listOfTypeStrings.length == 2) {
                                if (listOfTypeStrings[0].equalsIgnoreCase("banner")) {
                                    bannerImagesList.add(item);
                                }
                            } else if (listOfTypeStrings.length == 1) { // (slider)
                                if (listOfTypeStrings[0].equalsIgnoreCase("slider") || listOfTypeStrings[0].equalsIgnoreCase("arrow_slider")
                                        || listOfTypeStrings[0].equalsIgnoreCase("owl_slider")) {
                                    bannerImagesList.add(item);
                                }
                            }

                        }

                    } else {
                        return false;
                    }
                }
            } catch (JSONException | NumberFormatException e) {
                // Items added before the failing one remain in bannerImagesList and are still
                // handed to the callback with success false.
                e.printStackTrace();

                return false;
            }

        }else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // aBoolean becomes the success flag, so false covers a null reply, a server error and a
        // parse failure alike. errorCode is what tells the server error apart.
        delegate.getBannersOutput(errorCode, errorString, aBoolean, whichThread, bannerImagesList);
    }
}
