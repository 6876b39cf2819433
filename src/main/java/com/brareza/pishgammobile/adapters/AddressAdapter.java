/*
 * RecyclerView adapter that lists customer addresses so the user can select one, edit one or
 * delete one. The index of the selected address is kept app-wide in
 * AppStarter.activeAddressPosition. The constructor sets it to 0, binding a checked row moves it
 * there, and addressChange and remove update it. Selecting a row unchecks the old active item,
 * checks the new one, and returns the index and the full list as the hosting activity's result
 * before finishing it. Deleting asks for confirmation and then runs DeleteCustemoerAddresses,
 * which calls remove on success. The context must be an Activity because it is cast for
 * startActivityForResult, setResult and finish.
 */
package com.brareza.pishgammobile.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.PropertyForm;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.CustomerAddressesItem;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.MyViewHolder> {
    /**
     * Held by reference, so remove and the checked-state changes also alter the caller's list.
     */
    private ArrayList<CustomerAddressesItem> addressList;
    Context context;
    String addressUrl = "";


    public AddressAdapter(ArrayList<CustomerAddressesItem> addressList, Context context) {
        this.context = context;
        this.addressList = addressList;
        // Base URL for the removal request; DeleteCustemoerAddresses appends the remove parameter
        // to it.
        addressUrl = this.context.getString(R.string.customer_address_url);

        // default state
        ((AppStarter) this.context.getApplicationContext()).activeAddressPosition = 0;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.address_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The listeners below capture this position, so they point at the wrong row after rows
        // shift unless the row is rebound; remove rebinds the shifted rows for this reason.
        final CustomerAddressesItem addressItem = addressList.get(position);
        holder.setId(addressItem.getAddress_id());
        holder.setPostion(position);

        // The radio button's own text is cleared because the name is shown in receiverNameText.
        holder.receiverNameView.setText("");
        holder.receiverNameText.setText(addressItem.getName() + " " + addressItem.getFamily());
        holder.receiverNameView.setChecked(addressItem.getChecked());

        // If several items are checked, activeAddressPosition ends at whichever of them was bound
        // last.
        if (addressItem.getChecked()) {
            // default active address
            ((AppStarter) context.getApplicationContext()).activeAddressPosition = position;

        }

        holder.stateView.setText(addressItem.getState());
        holder.cityView.setText(addressItem.getCity());
        holder.addressText.setText(addressItem.getAddress());
        holder.postalcodeView.setText(GC.toPersianNumber((addressItem.getPostalcode())));
        holder.mobileView.setText(GC.toPersianNumber((addressItem.getMobile())));


        // The radio button, the name text and the whole row (see MyViewHolder.onClick) all select
        // the address through addressChange.
        holder.receiverNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressChange(position);
            }
        });

        holder.receiverNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addressChange(position);
            }
        });


        holder.deleteAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The request uses the position from bind time and the item's address
                            // id.
                            new DeleteCustemoerAddresses(addressUrl, position, addressItem.getAddress_id()).execute();
                        }
                    }
                };

                new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                        .setMessage(context.getString(R.string.are_you_sure_delete))
                        .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(context.getString(R.string.no), dialogClickListener).show();

            }
        });


        holder.editAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1. The hosting activity receives the result, and the context is
                // cast to Activity, so it must be one.
                Intent myIntent = new Intent((Activity) context, PropertyForm.class);
                myIntent.putExtra("whichOperation", "editAddress");

                Bundle itemBundle = new Bundle();
                itemBundle.putSerializable("addressItem", addressItem);
                myIntent.putExtras(itemBundle);

                // The edited item and the whole list are both passed as serializable extras,
                // merged into one intent from two bundles.
                Bundle addressesBundle = new Bundle();
                addressesBundle.putSerializable("addressList", addressList);
                myIntent.putExtras(addressesBundle);

                ((Activity) context).startActivityForResult(myIntent, 1);

            }
        });

    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    /**
     * A click anywhere on the row selects the address at the position stored by the last bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RadioButton receiverNameView;
        private TypefacedTextView receiverNameText;
        private TypefacedTextView stateView;
        private TypefacedTextView cityView;
        private TypefacedTextView addressText;
        private TypefacedTextView postalcodeView;
        private TypefacedTextView mobileView;
        private ImageButton deleteAddress;
        private ImageButton editAddress;

        /**
         * Refreshed by setPostion on every bind; onClick reads it at click time.
         */
        private int position;

        private String id = "";
        private String title = "";

        public MyViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);

            receiverNameView = (RadioButton) view.findViewById(R.id.receiver_name);
            receiverNameText = (TypefacedTextView) view.findViewById(R.id.receiver_name_text);
            stateView = (TypefacedTextView) view.findViewById(R.id.state_text);
            cityView = (TypefacedTextView) view.findViewById(R.id.city_text);
            addressText = (TypefacedTextView) view.findViewById(R.id.address_text);
            postalcodeView = (TypefacedTextView) view.findViewById(R.id.postalcode_text);
            mobileView = (TypefacedTextView) view.findViewById(R.id.mobile_text);
            deleteAddress = (ImageButton) view.findViewById(R.id.delete_address);
            editAddress = (ImageButton) view.findViewById(R.id.edit_address);

        }

        @Override
        public void onClick(View view) {
            addressChange(this.position);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setPostion(int position) {
            this.position = position;
        }

    }

    /**
     * After a removal the active address stays active; if it was the one removed, the first
     * remaining address is marked checked. Row 0 is refreshed so its radio button shows the change.
     */
    public void remove(int position) {
        addressList.remove(position);

        // activeAddressPosition follows its address, so it stays a valid index of the same item.
        AppStarter appStarter = (AppStarter) context.getApplicationContext();
        // The active index moves with its address. For example, if the active index is 3 and row 1
        // is removed, it becomes 2. If the active row itself is removed, the index resets to 0 and
        // the new first item is checked. When the list becomes empty, the index is 0 with no item
        // behind it.
        if (appStarter.activeAddressPosition > position) {
            appStarter.activeAddressPosition--;
        } else if (appStarter.activeAddressPosition == position) {
            appStarter.activeAddressPosition = 0;
            if (addressList.size() > 0)
                addressList.get(0).setChecked(true);
        }

        // With five addresses and row 1 removed, the size becomes 4, so the range call rebinds
        // rows 1 to 3.
        notifyItemRemoved(position);
        // The rows below moved up; rebinding them renews the positions their listeners captured.
        notifyItemRangeChanged(position, addressList.size() - position);
        notifyItemChanged(0);
    }

    /**
     * Assumes activeAddressPosition is a valid index of addressList, since it is used to uncheck
     * the previous item before the new position is stored and checked.
     */
    private void addressChange(int position) {
        addressList.get(((AppStarter) context.getApplicationContext()).activeAddressPosition).setChecked(false);

        ((AppStarter) context.getApplicationContext()).activeAddressPosition = position;

        addressList.get(((AppStarter) context.getApplicationContext()).activeAddressPosition).setChecked(true);

        Intent intent = new Intent();
        // The caller receives the selected index under "activeAddress" and the updated list with
        // its new checked flags under "addressList". The activity is then finished with RESULT_OK.
        intent.putExtra("activeAddress", ((AppStarter) context.getApplicationContext()).activeAddressPosition);

        Bundle bundle = new Bundle();
        bundle.putSerializable("addressList", addressList);
        intent.putExtras(bundle);

        ((Activity) context).setResult(Activity.RESULT_OK, intent);
        ((Activity) context).finish();
    }

    /**
     * Async task to make a request to delete a customer address
     */
    class DeleteCustemoerAddresses extends AsyncTask<String, String, Boolean> {
        private int errorCode = -1;
        private String errorString = "";
        int position;
        String removeUrl;

        DeleteCustemoerAddresses(String baseUrl, int position, String addressId) {
            // The address id goes into the remove query parameter; position is kept so the
            // matching row can be dropped afterwards.
            this.removeUrl = baseUrl + "?remove=" + addressId;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            String requestUrl = GC.makeFullAddress(removeUrl, "", context);
            GC.monitorLog(requestUrl);

            JSONObject json = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), requestUrl, "GET");
            if (json == null)
                return result;

            // Any reply that lacks either error_code or error counts as success, with no other
            // field required. Only a reply that has both returns false.
            try {
                errorCode = json.getInt("error_code");
                errorString = json.getString("error");
            } catch (Exception e1) {
                return true;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Removes the row at the position captured when the delete button was bound.
                AddressAdapter.this.remove(position);

            } else {
                // On failure, errorCode is -1 only when the call returned null, so the generic
                // internet-failure text is shown; otherwise the server's message is shown.
                if (errorCode != -1)
                    GC.makeToast(context, errorString);
                else
                    GC.makeToast(context, context.getString(R.string.internet_fail));
            }
        }
    }
}
