/*
 * A dialog that offers four sort orders as radio buttons. It checks the button for the current
 * order, reports a newly chosen order through GetWhichOrder, and closes on any choice.
 */
package com.brareza.pishgammobile.customclasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.brareza.pishgammobile.R;

public class SortingPopup extends Dialog {

    public Activity activity;
    Typeface font;
    /**
     * Recognised keys are "new", "top", "ascPrice" and "descPrice". A currentOrder matching none
     * leaves every button unchecked, and a null one makes onCreate throw NullPointerException.
     */
    String order = "new";
    Context context;
    public GetWhichOrder getWhichOrder;


    public SortingPopup(Activity a,String currentOrder,Typeface font,Context context,GetWhichOrder getWhichOrder) {


        super(a);
        order = currentOrder;
        this.font = font;
        this.context = context;
        this.activity = a;
        this.getWhichOrder = getWhichOrder;
    }

    public interface GetWhichOrder{
        void onOrderClick(String order);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorting_popup);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getWindow();
        // copyFrom keeps the dialog's other window attributes, so only the width and height
        // change.
        params.copyFrom(window.getAttributes());
        // For example, a screen width of 1080 gives a dialog 900 wide.
        params.width = (int) (GC.getScreenWidth(context) / 1.2);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);


        RadioButton newRadioBTN = (RadioButton) findViewById(R.id.new_products);
        RadioButton topRadioBTN = (RadioButton) findViewById(R.id.top_products);
        RadioButton ascRadioBTN = (RadioButton) findViewById(R.id.asc_price_sort);
        RadioButton descRadioBTN = (RadioButton) findViewById(R.id.desc_price_sort);

        newRadioBTN.setTypeface(font);
        topRadioBTN.setTypeface(font);
        ascRadioBTN.setTypeface(font);
        descRadioBTN.setTypeface(font);

        if(order.equalsIgnoreCase("new")){
            newRadioBTN.setChecked(true);
        }else if(order.equalsIgnoreCase("top")){
            topRadioBTN.setChecked(true);
        }else if(order.equalsIgnoreCase("ascPrice")){
            ascRadioBTN.setChecked(true);
        }else if(order.equalsIgnoreCase("descPrice")){
            descRadioBTN.setChecked(true);
        }

        newRadioBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderClickedPerform("new");
            }
        });

        topRadioBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderClickedPerform("top");
            }
        });

        ascRadioBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderClickedPerform("ascPrice");
            }
        });

        descRadioBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orderClickedPerform("descPrice");
            }
        });

    }

    /**
     * The callback fires only when the chosen key differs, ignoring case, from the current order.
     * So picking "new" while the order is "New" just closes the dialog.
     */
    private void orderClickedPerform(String orderItem){

        if(!order.equalsIgnoreCase(orderItem)){
            order = orderItem;
            getWhichOrder.onOrderClick(order);
        }

        dismiss();
    }
}
