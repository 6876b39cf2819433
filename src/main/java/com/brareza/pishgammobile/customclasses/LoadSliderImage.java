/*
 * Fetches the slider entries in the background and builds SliderImageItem objects holding image,
 * title and link. It also reads the slide dimensions when the response gives them. The result goes
 * to the getSliderImages delegate passed to the constructor. listLength is parsed into whichThread
 * and handed back as listL, so the caller can match each answer to its request.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.os.AsyncTask;

import com.brareza.pishgammobile.items.SliderImageItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSliderImage extends AsyncTask<String,Void,Boolean> {

    Context context;
    ArrayList<SliderImageItem> sliderImagesList;
    String sliderUrl;
    int whichThread;
    private int errorCode = -1;
    private String errorString = "";

    public interface getSliderImages {
        void getSliderOutput(int errorCode, String errorString,boolean Result,int listL,ArrayList<SliderImageItem> sliderImages,int sliderImageWidth,int sliderImageHeight);

    }

    /**
     * Defaults are reported when the response has no readable "slide_dimension". If only "x"
     * reads, x is updated and y keeps 314.
     */
    int sliderDimensionX = 855;
    int sliderDimensionY = 314;

    public LoadSliderImage(getSliderImages delgate, String listLength,String sliderUrl,Context context) {
        // Integer.parseInt throws NumberFormatException here when listLength is not a whole
        // number.
        whichThread = Integer.parseInt(listLength);
        this.sliderUrl = sliderUrl;
        this.context = context;
        this.delegate = delgate;
        sliderImagesList = new ArrayList<>();
    }

    public getSliderImages delegate = null;
    @Override
    protected Boolean doInBackground(String... strings) {
        String urlR = GC.makeFullAddress(sliderUrl,"",context);
        GC.monitorLog(urlR);

        WebRequest1 webreq = new WebRequest1();
        JSONObject jsonObj = webreq.makeWebServiceCall(context.getApplicationContext(), urlR, "GET");


        if (jsonObj == null) {
            return false;
        }

        try {
            try {
                errorString = jsonObj.getString("error");
                errorCode = jsonObj.getInt("error_code");
                return false;
            } catch (Exception e) {
                // errorString here is either still empty or was set from "error" when "error_code"
                // was missing. Only empty or literal "null" text lets parsing go on. For example,
                // {"error":"x"} gives result true, errorCode -1, errorString "x" and an empty
                // list.
                if(errorString.isEmpty() || errorString.equalsIgnoreCase("null")){
                    //items
                    JSONArray items = jsonObj.getJSONArray("items");


                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        SliderImageItem singleSliderItem = new SliderImageItem();

                        singleSliderItem.setImageUrl(item.getString("image"));
                        singleSliderItem.setTilte(item.getString("title"));
                        singleSliderItem.setLink(item.getString("link"));

                        sliderImagesList.add(singleSliderItem);
                    }

                    // The dimensions are read after the items, and failures are ignored, so a bad
                    // size block never drops the list.
                    try {
                        JSONObject size = jsonObj.getJSONObject("slide_dimension");
                        sliderDimensionX = size.getInt("x");
                        sliderDimensionY = size.getInt("y");
                    }catch (Exception e1){
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing or malformed item field fails the task, but the entries already added are
            // still passed on.
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean accepted) {
        delegate.getSliderOutput(errorCode,errorString,accepted,whichThread,sliderImagesList,sliderDimensionX,sliderDimensionY);
    }
}
