/*
 * Downloads the user's purchased files list in the background and reports it to the calling
 * screen. doInBackground expands args[0] with GC.makeFullAddress, logs it, requests JSON and
 * builds one PurchaseFilesItem per entry of the items array. onPostExecute always passes the
 * result flag, any error code and text, and the list to the GetFilesInterface delegate. The
 * constructing Context must implement that interface, since the constructor casts it.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.PurchaseFilesItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPurchaseFiles extends AsyncTask<String,Void, Boolean> {
    /**
     * Stay at -1 and empty unless the response carries both error_code and error.
     */
    private int errorCode = -1;
    private String errorString = "";
    Context context;

    ArrayList<PurchaseFilesItem> filesList = new ArrayList<>();

    public  interface GetFilesInterface {
        void GetFiles(boolean result, int errorCode, String errorString, ArrayList<PurchaseFilesItem> fileList);
    }

    public GetFilesInterface delegate = null;

    public GetPurchaseFiles(Context ctx){
        this.context = ctx;
        delegate=(GetFilesInterface)ctx;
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
                // Both keys present marks an error reply; a missing key throws, and the catch
                // block parses items instead.
                try {
                    errorCode = jsonObject.getInt("error_code");
                    errorString = jsonObject.getString("error");
                }catch (Exception ex) {
                    JSONArray items = jsonObject.getJSONArray("items");
                    PurchaseFilesItem fileItem;

                    JSONObject rowDetails;
                    // Every row must have all eight keys; a missing one throws JSONException to
                    // the outer catch, leaving Success false while filesList keeps the rows
                    // already added. An empty items array succeeds with an empty list.
                    for (int i = 0; i < items.length(); i++) {
                        rowDetails = items.getJSONObject(i);
                        fileItem= new PurchaseFilesItem();
                        fileItem.setDate(rowDetails.getString("date"));
                        fileItem.setFile_link(rowDetails.getString("file_link"));
                        fileItem.setFile_title(rowDetails.getString("file_title"));
                        fileItem.setId(rowDetails.getString("id"));
                        fileItem.setProduct_id(rowDetails.getString("product_id"));
                        fileItem.setProduct_title(rowDetails.getString("product_title"));
                        fileItem.setSize(rowDetails.getLong("size"));
                        fileItem.setSize_title(rowDetails.getString("size_title"));

                        filesList.add(fileItem);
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
        // send your result here
        delegate.GetFiles(result, errorCode, errorString, filesList);
    }

}
