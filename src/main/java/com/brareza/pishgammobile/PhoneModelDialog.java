/*
 * Shows a floating dialog-style window with a phone picture and model name. onCreate sizes the
 * window and starts LoadPhonePicture, whose onPostExecute fills the views on the UI thread; the
 * picture address is read from localDB info id 27 and the name from the application's phoneModel.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.squareup.picasso.Picasso;

public class PhoneModelDialog extends Activity  {
    private DBHelper localDB=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_model_dialog);

        localDB=((AppStarter)getApplication()).appDB;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());
        // Width is the screen width divided by 1.3 and truncated, e.g. 1080 gives 830; height
        // follows the content.
        params.width = (int)(GC.getScreenWidth(this)/1.3);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Removes the default window background so the area outside the layout shows through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        new LoadPhonePicture().execute();
    }

    public void manageClicks(View v){
        switch (v.getId()){
            case R.id.close_img:
                finish();
                break;
        }
    }

    class LoadPhonePicture extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // No background work; the task always reports success, so onPostExecute always fills
            // the views.
            return true;
        }
        protected void onPostExecute(final Boolean success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        ImageView phoneImage=(ImageView)findViewById(R.id.phone_image);
                        GC.monitorLog("GC.db.getInfoData(27): "+localDB.getInfoData(27));
                        GC.monitorLog(localDB.getInfoData(27));
                        // An empty address skips Picasso and leaves the view's image from the
                        // layout; otherwise the placeholder shows until the download finishes.
                        if(!localDB.getInfoData(27).isEmpty()) {

                            Picasso.with(PhoneModelDialog.this).load(localDB.getInfoData(27)).placeholder(R.drawable.placeholder).into(phoneImage);
                        }
                        ((TypefacedTextView)findViewById(R.id.phone_name_txt)).setText(((AppStarter)getApplication()).phoneModel);


                    }

                }
            });

        }
    }

}
