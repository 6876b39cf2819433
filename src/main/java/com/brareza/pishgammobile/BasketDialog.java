/*
 * Shows a full-width, dimmed dialog where the user picks a variant and quantity of a product
 * described by the launching Intent, then adds it to the server-side basket. onCreate reads the
 * extras and sets up either the variant spinner or a single fixed price. manageClicks keeps the
 * count, unit price and shown total in step, and starts AddProductToBasket. That task sends the
 * request with the shared basket session and writes the returned count and session into the
 * application object and the local database. On success the activity returns RESULT_OK and closes;
 * an error code of 4 resets the session and sends the request again.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.TypefacedArrayAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.VariantItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketDialog extends AppCompatActivity {

    ImageView productImage;
    CircularProgressView progressView;
    TextView countItem;

    private String basketUrl="";
    String productTitle;
    private String productUniqueId;
    String variantIdQuery="";
    int quantity=1;
    long buyPrice=0;
    int countBuy=1;
    private DBHelper localDB = null;
    ArrayList<VariantItem> variantsList;
    List<String> list;
    TypefacedArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.basket_dialog);
        localDB =((AppStarter) getApplication()).appDB;
        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimary));

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.4f;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The product id is appended right after "?add=", then the variant query, then the
        // quantity, e.g. "...?add=42&variant_id=7&quantity=2".
        basketUrl=getString(R.string.basket_url)+"?add=";

        Intent in=getIntent();
        productUniqueId=in.getStringExtra("uniqueId");

        String productUnit=in.getStringExtra("product_unit");

        // The product_unit extra must be present, because a null string would throw here; a
        // non-empty unit takes the place of the count label.
        if(!productUnit.isEmpty())
        {
            ((TypefacedTextView)findViewById(R.id.count_label)).setVisibility(View.GONE);
            TypefacedTextView productUnitTV=(TypefacedTextView)findViewById(R.id.product_unit);
            productUnitTV.setText(productUnit);
            productUnitTV.setVisibility(View.VISIBLE);
        }

        // The variant list comes in as a Serializable extra; an empty list switches to the
        // single-price layout below.
        variantsList = (ArrayList) in.getExtras().getSerializable("variantsList");

        String productThumb=in.getStringExtra("product_thumb_theme1");
        productImage=(ImageView)findViewById(R.id.product_image);
        if(!productThumb.isEmpty())
        {
            Picasso.with(this).load(productThumb)
                    .placeholder(R.drawable.placeholder).into(productImage);
        }
        productTitle=in.getStringExtra("product_title");
        ((TextView)findViewById(R.id.product_title)).setText(productTitle);

        Spinner spinner=(Spinner)findViewById(R.id.spinner_model);
        countItem=(TextView)findViewById(R.id.count);
        countItem.setText(GC.toPersianNumber(""+1));

        TextView txtStatus=(TextView)findViewById(R.id.txt_status);
        TextView txtPrice =(TextView)findViewById(R.id.txt_price);

        if(variantsList.size()>0)
        {
            list = new ArrayList<>();
            for(int i=0;i<variantsList.size();i++)
            {
                VariantItem variant=variantsList.get(i);
                // The first variant becomes the default selection, so a request sent before any
                // spinner callback still names a variant.
                if(i==0)
                {
                    variantIdQuery = "&variant_id=" + variant.getUniqueId();
                }
                list.add(variant.getTitle());
            }
            adapter = new TypefacedArrayAdapter<>(getApplicationContext(), R.layout.spinner_place, list);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long l) {
                    VariantItem variant = variantsList.get(position);

                    // Each selection replaces the variant query, so only the last chosen variant
                    // is sent.
                    variantIdQuery = "&variant_id=" + variant.getUniqueId();

                    txtStatus.setText((variant.getStatus()?getString(R.string.exist):getString(R.string.no_exist)));

                    // The total is the current count times the variant's unit price, e.g. count 3
                    // and price "12000" show 36000.
                    Long selectedItemPrice = countBuy * Long.parseLong(variant.getPrice());
                    txtPrice.setText(GC.toPersianMoney(String.valueOf(selectedItemPrice)) + " " + getString(R.string.toman));
                    // Only the unit price is stored, so the plus and minus buttons can multiply it
                    // by the new count.
                    buyPrice = Long.parseLong(variant.getPrice());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
        else
        {
            findViewById(R.id.model_label).setVisibility(View.GONE);
            findViewById(R.id.spinner_model).setVisibility(View.GONE);
            findViewById(R.id.status_label).setVisibility(View.GONE);
            txtStatus.setVisibility(View.GONE);
            // Without variants the product_price extra is the unit price, and it must parse as a
            // long.
            String siglePrice=in.getStringExtra("product_price");
            txtPrice.setText(GC.toPersianMoney(siglePrice)+ " " +getString(R.string.toman));
            buyPrice=Long.parseLong(siglePrice);
        }

    }
    /**
     * Handles the count buttons and the add button by view id.
     */
    public void manageClicks(View v) {
        switch (v.getId()) {
            case R.id.numeric_up:
                // The count is read back from the displayed text, so the label is the single
                // source of the current count.
                int countNew = Integer.parseInt(countItem.getText().toString());
                // quantity is what gets sent to the server, and countBuy is what the spinner uses
                // for its total; both move with the label.
                quantity++;
                countNew++;
                countBuy=countNew;
                TextView txtPrice =(TextView)findViewById(R.id.txt_price);
                // The total is count times unit price, e.g. buyPrice 12000 and a new count of 3
                // show 36000.
                txtPrice.setText(GC.toPersianMoney(String.valueOf(countNew*buyPrice)) + " " + getString(R.string.toman));
                countItem.setText(GC.toPersianNumber("" + countNew));
                break;
            case R.id.numeric_down:
                int countIn = Integer.parseInt(countItem.getText().toString());
                // The count never drops below 1.
                if (countIn > 1) {
                    quantity--;
                    countIn--;
                    countBuy=countIn;
                    TextView txtPrice1 =(TextView)findViewById(R.id.txt_price);
                    txtPrice1.setText(GC.toPersianMoney(String.valueOf(countIn*buyPrice)) + " " + getString(R.string.toman));
                    countItem.setText(GC.toPersianNumber("" + countIn));
                }
                break;
            case R.id.add_to_basket:
                TypefacedButton addMeToBasket=(TypefacedButton) findViewById(R.id.add_to_basket);
                // The button is disabled while a request is running, which stops duplicate adds;
                // onPostExecute decides when it comes back.
                addMeToBasket.setEnabled(false);
                new AddProductToBasket().execute(basketUrl, productUniqueId, variantIdQuery);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends one add request off the UI thread. errorCode stays -1 unless the server reports an
     * error, and -1 is shown as a connection problem.
     */
    class AddProductToBasket extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";

        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
            progressView.startAnimation();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {

            boolean status = false;
            // The quantity is read from the field when the task runs, so it reflects the count at
            // the time of the click.
            String address = GC.makeFullAddress(args[0] + args[1] + args[2]+"&quantity="+quantity,
                    ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(address);
            JSONObject json=new WebRequest1().makeWebServiceCall(
                    getApplicationContext(),
                    address,
                    "GET"
            );
            // A null response returns false with errorCode -1, which leads to the no-internet
            // toast.
            if (json == null) {
                return status;
            }
            try {
                // The server marks success with the literal string "null" in the error field; any
                // other value carries an error_code and a message.
                if (!json.getString("error").equalsIgnoreCase("null")) {
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                } else {
                    ((AppStarter) getApplication()).basketCount = json.getInt("count");
                    localDB.updateInfo(
                            15,
                            "basketCount",
                            String.valueOf(((AppStarter) getApplication()).basketCount)
                    );
                    // A session id is stored only when none exists yet, so an existing session is
                    // kept across adds.
                    if (((AppStarter) getApplication()).basketSession.isEmpty()) {
                        ((AppStarter) getApplication()).basketSession =
                                json.getString("session_id");
                        localDB.updateInfo(
                                14,
                                "basketSession",
                                ((AppStarter) getApplication()).basketSession
                        );
                    }
                    status = true;
                }
            } catch (JSONException e) {
                // A malformed response leaves status false.
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            progressView.stopAnimation();
            progressView.setVisibility(View.INVISIBLE);

            runOnUiThread(new Runnable() {
                public void run() {
                    if (success) {
                        ((AppStarter) getApplication()).changeBasket = true;
                        Intent returnIntent = new Intent();
                        BasketDialog.this.setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else if (errorCode == 4) {
                        // Session expired on the server: reset it and retry the request
                        ((AppStarter) getApplication()).basketSession = "";
                        ((AppStarter) getApplication()).basketCount = 0;
                        // After the session is cleared, the retried request goes out without one,
                        // so its success path stores the new session_id from the response.
                        localDB.updateInfo(15, "basketCount", "0");
                        localDB.updateInfo(14, "basketSession", "");
                        new AddProductToBasket().execute(basketUrl, productUniqueId, variantIdQuery);
                    } else if (errorCode != -1) {
                        GC.makeToast(getApplicationContext(), errorString);
                    } else {
                        GC.makeToast(
                                getApplicationContext(),
                                getString(R.string.no_internet_connection)
                        );
                    }
                    // The button is enabled again on every non-success path except the retry path,
                    // whose own result enables it.
                    TypefacedButton addMeToBasket = (TypefacedButton)findViewById(R.id.add_to_basket);
                    addMeToBasket.setEnabled(errorCode != 4);
                }
            });

        }

    }

}
