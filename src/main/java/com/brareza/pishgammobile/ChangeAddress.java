/*
 * Shows the customer's addresses in a list and hands the current list back to the caller when the
 * screen closes. The list comes from the launching intent's "addressList" extra, or, when the
 * intent has no extras, from a background GetUserAddresses request that reports back through
 * GetAddresses. The floating button opens PropertyForm with the current list, and a RESULT_OK
 * reply brings a replacement list. customerAddressesList is the shared state: each source replaces
 * it and binds a new AddressAdapter to it, and finishOperation returns it with the application's
 * activeAddressPosition.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.AddressAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetUserAddresses;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.CustomerAddressesItem;

import java.util.ArrayList;

public class ChangeAddress extends AppCompatActivity implements GetUserAddresses.GetAddressesInterface {

    public AddressAdapter addressAdapter;
    /**
     * Starts empty so that, until a list arrives or when the fetch fails, PropertyForm and the
     * returned result get an empty list.
     */
    ArrayList<CustomerAddressesItem> customerAddressesList = new ArrayList<CustomerAddressesItem>();
    RecyclerView addressRecyclerView;
    WrapContentLinearLayoutManager addressLayoutManagaer;
    /**
     * Matched in onActivityResult to recognise PropertyForm's reply.
     */
    private static int REQ_CODE_PropertyForm = 1;
    CircularProgressView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);

        View v = inflator.inflate(R.layout.appbar_title, null);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.manage_address));
        ab.setCustomView(v);

        progressView = (CircularProgressView) findViewById(R.id.progress_view);
        progressView.setColor(getResources().getColor(R.color.colorPrimaryDark));
        // The spinner runs from the start; it is stopped either just below, when the list comes
        // with the intent, or in GetAddresses once the request finishes.
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();

        FloatingActionButton addressFab = (FloatingActionButton) findViewById(R.id.fab);
        addressFab.setBackgroundTintList(ColorStateList.valueOf(GC.getColorWithAlpha(getResources().getColor(R.color.colorPrimary),1.0f)));
        addressFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChangeAddress.this, PropertyForm.class);
                // Sends an operation tag and the current list to PropertyForm; its reply arrives
                // in onActivityResult under REQ_CODE_PropertyForm.
                intent.putExtra("whichOperation","addAddress");
                Bundle bundle = new Bundle();
                bundle.putSerializable("addressList", customerAddressesList);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQ_CODE_PropertyForm);
            }
        });

        // Looked up here, so an address added before the list arrives can still be shown.
        addressRecyclerView = (RecyclerView) findViewById(R.id.address_recycler);
        addressLayoutManagaer = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        addressRecyclerView.setLayoutManager(addressLayoutManagaer);

        // get extras bundles
        Bundle extras = getIntent().getExtras();
        // A caller that passes extras is expected to supply the list, so no network request is
        // made on this path.
        if (extras != null) {
            progressView.setVisibility(View.INVISIBLE);
            progressView.stopAnimation();
            customerAddressesList = (ArrayList<CustomerAddressesItem>) extras.getSerializable("addressList");
            addressAdapter = new AddressAdapter(customerAddressesList, this);
            addressRecyclerView.setAdapter(addressAdapter);
        } else {
            // The task reports back through this activity's GetAddresses, the interface method
            // this class implements.
            new GetUserAddresses(this).execute(getString(R.string.customer_address_url));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQ_CODE_PropertyForm) {
            // Only RESULT_OK replaces the list; on any other result the current list and adapter
            // stay as they are.
            if (resultCode == RESULT_OK) { //from Register Property
                GC.monitorLog("from Register Property");
                customerAddressesList = (ArrayList<CustomerAddressesItem>) intent.getExtras().getSerializable("addressList");
                addressAdapter = new AddressAdapter(customerAddressesList, this);
                // addressRecyclerView is set up in onCreate, even when the list never arrived.
                addressRecyclerView.setAdapter(addressAdapter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finishOperation sets the result before finishing
        finishOperation();
    }

    public void manageClicks(View v) {
        if (v.getId() == R.id.back_button) {
            finishOperation();
        }
    }

    /**
     * Used by both the back button and the system back key, so both return the same result.
     */
    private void finishOperation() {
        Intent returnIntent = new Intent();
        // activeAddressPosition is read from the application object and is not changed by this
        // activity.
        returnIntent.putExtra("activeAddress",((AppStarter)getApplication()).activeAddressPosition);
        Bundle bundle = new Bundle();
        bundle.putSerializable("addressList", customerAddressesList);
        returnIntent.putExtras(bundle);
        // The result is always RESULT_OK, even when the list was never changed or never loaded.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void GetAddresses(boolean success, int errorCode, String errorMessage, ArrayList<CustomerAddressesItem> arrayOfAddresses) {
        // The spinner is stopped whatever the outcome, so a failed request does not leave it
        // spinning.
        progressView.setVisibility(View.INVISIBLE);
        progressView.stopAnimation();

        if (success) {
            customerAddressesList = arrayOfAddresses;
            addressAdapter = new AddressAdapter(customerAddressesList, this);
            addressRecyclerView.setAdapter(addressAdapter);
        } else {
            // An errorCode of -1 is taken to mean a connection failure and gets the generic
            // internet_fail text; any other code shows the message that came with it.
            if (errorCode != -1) {
                GC.makeToast(getApplicationContext(), errorMessage);
            } else {
                GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
            }
        }
    }
}
