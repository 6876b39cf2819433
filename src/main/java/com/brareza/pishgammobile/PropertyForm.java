/*
 * Shows a form for entering or editing a customer address, with contact fields and a state and
 * city picked from two spinners, and returns the address list to the calling activity. onCreate
 * reads the operation extra and fills the fields when editing. It then hides or marks as required
 * each text field from the shipping-field settings held on the application object, and starts
 * loading the state list. The state callback fills the state spinner and either loads cities for a
 * fixed or saved state, or waits for the user to pick one. attemptRegister checks the fields in a
 * fixed order; it then posts the address through RegisterProperty when the application holds a
 * non-empty private key, or otherwise adds it to the list locally. The add and guest paths, and an
 * edit that succeeds, finish with RESULT_OK and the list under the "addressList" extra.
 */
package com.brareza.pishgammobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.brareza.pishgammobile.adapters.TypefacedArrayAdapter;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetCitiesList;
import com.brareza.pishgammobile.customclasses.GetStatesList;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.CustomerAddressesItem;
import com.brareza.pishgammobile.items.InfoFieldsItem;
import com.brareza.pishgammobile.items.LocationItem;
import com.brareza.pishgammobile.items.SiteFieldsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both location callbacks, because the GetStatesList and GetCitiesList tasks are
 * created with this activity as their listener and hand their results back through it.
 */
public class PropertyForm extends AppCompatActivity implements GetStatesList.GetStatesListI, GetCitiesList.GetCitiesListI {
    /**
     * Operation name from the launching intent, compared case-insensitively with "addAddress" and
     * "editAddress". It must be non-null because every check calls equalsIgnoreCase on it; any
     * other value skips reading the list and filling the form.
     */
    String whichOperation;
    SiteFieldsItem fileFieldsItem;
    SiteFieldsItem stuffFieldsItem;
    /**
     * Supplies the fixed state and city ids that the location callbacks use when the location
     * setting is "0".
     */
    InfoFieldsItem infoFieldsItem;
    /**
     * Settings that drive field visibility and the required checks: stuffFieldsItem when the
     * application's basketType is 1, fileFieldsItem otherwise.
     */
    SiteFieldsItem siteFieldsItem;
    /**
     * Address being edited; it fills the form and later takes the new values in attemptRegister.
     */
    CustomerAddressesItem addressItem;
    String locationUrl;
    /**
     * List received under the "addressList" extra for add and edit; it is changed in place and
     * sent back as the activity result.
     */
    ArrayList<CustomerAddressesItem> customerAddressesList;

    Spinner spinnerState, spinnerCity;
    private EditText userNameView, familyView, addressView, postalCodeView, telView, mobileView, descriptionView, emailView;
    /**
     * The ids start as empty strings so the isEmpty checks in attemptRegister work before any
     * location callback arrives; an empty stateId or cityId blocks the save.
     */
    String userNameValue, familyValue, addressValue, postalCodeValue, telValue, mobileValue, descriptionValue, emailValue, stateId = "", cityId = "", stateName = "", cityName = "";
    /**
     * Non-null while a save request is running, so attemptRegister returns at once and a second
     * tap cannot send a duplicate; the task clears it when done.
     */
    private RegisterProperty registerTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_form2);
        Intent intent = getIntent();
        // Read before the rest of setup, because the title, the button text and which extras are
        // read below all depend on it.
        whichOperation = intent.getStringExtra("whichOperation");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.appbar_title, null);
        // Editing shows the edit-property string as the custom toolbar title; the other operations
        // show the activity title.
        if (whichOperation.equalsIgnoreCase("editAddress")) {
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getString(R.string.edit_property));
        } else {
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(getTitle());
        }
        ab.setCustomView(v);

        // Base URL for both location lists; a city request appends "?state=" and the state id to
        // it.
        locationUrl = getString(R.string.location_url);

        spinnerState = (Spinner) findViewById(R.id.spinner_state);
        spinnerCity = (Spinner) findViewById(R.id.spinner_city);
        userNameView = (EditText) findViewById(R.id.userName);
        familyView = (EditText) findViewById(R.id.family);
        addressView = (EditText) findViewById(R.id.address);
        postalCodeView = (EditText) findViewById(R.id.postalcode);
        telView = (EditText) findViewById(R.id.tel);
        mobileView = (EditText) findViewById(R.id.mobile);
        descriptionView = (EditText) findViewById(R.id.description);
        emailView = (EditText) findViewById(R.id.email);

        // Only add and edit carry the address list; for any other operation customerAddressesList
        // stays null.
        if (whichOperation.equalsIgnoreCase("addAddress") || whichOperation.equalsIgnoreCase("editAddress")) {
            Bundle b = intent.getExtras();
            customerAddressesList = (ArrayList<CustomerAddressesItem>) b.getSerializable("addressList");
        }

        if (whichOperation.equalsIgnoreCase("editAddress")) {
            final TypefacedTextView button = (TypefacedTextView) findViewById(R.id.register_property_button);
            button.setText(getString(R.string.edit_property));
            Bundle b = intent.getExtras();
            addressItem = (CustomerAddressesItem) b.getSerializable("addressItem");
            // When no single address was passed, the first list entry is edited, so an edit launch
            // needs either the "addressItem" extra or a non-empty list.
            if (addressItem == null) {
                addressItem = customerAddressesList.get(0);
            }
            userNameView.setText(addressItem.getName());
            familyView.setText(addressItem.getFamily());
            addressView.setText(addressItem.getAddress());
            postalCodeView.setText(addressItem.getPostalcode());
            telView.setText(addressItem.getTel());
            mobileView.setText(addressItem.getMobile());
            descriptionView.setText(addressItem.getDescription());
            emailView.setText(addressItem.getEmail());
        }

        // Runs only after the EditTexts are bound, since it hides them or rewrites their hints.
        ShowAccessableFields();


        // Each spinner starts with a prompt-only adapter, so it shows the state or city prompt
        // until the location lists arrive.
        List<String> listState = new ArrayList<String>();
        listState.add(getString(R.string.state));
        TypefacedArrayAdapter dataAdapterState = new TypefacedArrayAdapter<String>(getApplicationContext(),R.layout.spinner_place, listState);
        dataAdapterState.setDropDownViewResource(R.layout.spinner_item);
        spinnerState.setAdapter(dataAdapterState);

        List<String> listcity = new ArrayList<String>();

        listcity.add(getString(R.string.city));
        TypefacedArrayAdapter dataAdaptercity = new TypefacedArrayAdapter<String>(getApplicationContext(),R.layout.spinner_place, listcity);
        dataAdaptercity.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(dataAdaptercity);

        // Starts the state request; its result comes back through getStatesList on this activity.
        new GetStatesList(this, this).execute(locationUrl, "", "");
    }


    /**
     * Applies the per-field settings from the application's shippingInfoItem: "0" hides the view,
     * "2" appends the required text in parentheses to its hint, and any other value leaves the
     * field visible with its layout hint. attemptRegister reads the same "2" values from
     * siteFieldsItem for its required checks, so a hidden field is never required. For example, an
     * email setting of "2" gives a hint of the email text followed by "(", the required text and
     * ")".
     */
    private void ShowAccessableFields() {
        infoFieldsItem = ((AppStarter) this.getApplicationContext()).shippingInfoItem.getInfoField();
        stuffFieldsItem = ((AppStarter) this.getApplicationContext()).shippingInfoItem.getStuffFields();
        fileFieldsItem = ((AppStarter) this.getApplicationContext()).shippingInfoItem.getFileFields();
        // basketType 1 selects the stuff settings; any other value selects the file settings.
        if (((AppStarter) this.getApplication()).basketType == 1) {
            siteFieldsItem = stuffFieldsItem;
        } else {
            siteFieldsItem = fileFieldsItem;
        }
        if (siteFieldsItem.getName().equalsIgnoreCase("0")) {
            userNameView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getName().equalsIgnoreCase("2")) {
            userNameView.setHint(getString(R.string.name) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getFamily().equalsIgnoreCase("0")) {
            familyView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getFamily().equalsIgnoreCase("2")) {
            familyView.setHint(getString(R.string.family) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getAddress().equalsIgnoreCase("0")) {
            addressView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getAddress().equalsIgnoreCase("2")) {
            addressView.setHint(getString(R.string.address) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getPostalcode().equalsIgnoreCase("0")) {
            postalCodeView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getPostalcode().equalsIgnoreCase("2")) {
            postalCodeView.setHint(getString(R.string.postalcode) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getTel().equalsIgnoreCase("0")) {
            telView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getTel().equalsIgnoreCase("2")) {
            telView.setHint(getString(R.string.tel) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getMobile().equalsIgnoreCase("0")) {
            mobileView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getMobile().equalsIgnoreCase("2")) {
            mobileView.setHint(getString(R.string.mobile) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getDescription().equalsIgnoreCase("0")) {
            descriptionView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getDescription().equalsIgnoreCase("2")) {
            descriptionView.setHint(getString(R.string.description) + "(" + getString(R.string.require) + ")");
        }
        if (siteFieldsItem.getEmail().equalsIgnoreCase("0")) {
            emailView.setVisibility(View.GONE);
        } else if (siteFieldsItem.getEmail().equalsIgnoreCase("2")) {
            emailView.setHint(getString(R.string.email) + "(" + getString(R.string.require) + ")");
        }

    }

    @Override
    public void getStatesList(Boolean result, final ArrayList<LocationItem> stateList, String requestStateId, String requestCityId) {
        if (result) {
            if (stateList.size() > 0) {
                if (stuffFieldsItem.getLocation().equalsIgnoreCase("0")) {
                    List<String> listState = new ArrayList<String>();
                    // The loop stops at the first matching id; if none matches, the adapter is
                    // empty and stateId keeps its previous value.
                    for (LocationItem cs : stateList) {
                        if (cs.getId().equalsIgnoreCase(infoFieldsItem.getState())) {
                            listState.add(cs.getName());
                            stateId = cs.getId();
                            stateName = cs.getName();
                            break;
                        }
                    }
                    TypefacedArrayAdapter dataAdapterState = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, listState);
                    dataAdapterState.setDropDownViewResource(R.layout.spinner_item);
                    spinnerState.setAdapter(dataAdapterState);

                    new GetCitiesList(this, this).execute(locationUrl + "?state=" + infoFieldsItem.getState(), "");


                } else {

                    // The selected row is offset by one because row 0 is the prompt; a match at
                    // stateList index 3 selects row 4. It stays 0, the prompt, when the saved
                    // state is not in the list.
                    int selectedState = 0;
                    List<String> listState = new ArrayList<String>();
                    listState.add(getString(R.string.state));


                    for (int i = 0; i < stateList.size(); i++) {

                        LocationItem item = stateList.get(i);

                        listState.add(item.getName());
                        if (whichOperation.equalsIgnoreCase("editAddress")) {
                            if (addressItem.getState_id().equalsIgnoreCase(item.getId())) {
                                selectedState = i + 1;
                            }
                        }

                    }
                    TypefacedArrayAdapter dataAdapterState = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, listState);
                    dataAdapterState.setDropDownViewResource(R.layout.spinner_item);
                    spinnerState.setAdapter(dataAdapterState);
                    // In edit mode the saved state is selected, its id and name come straight from
                    // addressItem, and its cities are requested so the city spinner can be
                    // restored.
                    if (whichOperation.equalsIgnoreCase("editAddress")) {
                        spinnerState.setSelection(selectedState);
                        stateId = addressItem.getState_id();
                        stateName = addressItem.getState();
                        new GetCitiesList(this, this).execute(locationUrl + "?state=" + addressItem.getState_id(), "");

                    }

                    spinnerState.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                                    LocationItem item = new LocationItem();
                                    // Clearing first means choosing the prompt row leaves no state
                                    // selected, which attemptRegister then rejects.
                                    stateId = "";
                                    stateName = "";
                                    if (i > 0) {
                                        // Row i maps to stateList index i - 1 because of the
                                        // prompt row.
                                        item = stateList.get(i - 1);
                                        stateId = item.getId();
                                        stateName = item.getName();
                                        // The city spinner goes back to its prompt before the new
                                        // request, so the previous state's cities are not shown
                                        // while it runs.
                                        clearSpinnerCity();
                                        spinnerCity.setSelection(0);
                                        getCities(locationUrl + "?state=" + item.getId(), "");
                                    } else {
                                        // Picking the state prompt leaves only the city prompt,
                                        // since no state's cities apply.
                                        List<String> listCity = new ArrayList<String>();

                                        listCity.add(getString(R.string.city));
                                        TypefacedArrayAdapter dataAdapter = new TypefacedArrayAdapter<String>(PropertyForm.this, R.layout.spinner_place, listCity);
                                        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                                        spinnerCity.setAdapter(dataAdapter);
                                    }


                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                            }
                    );


                }

            }

        }
    }


    /**
     * Starts a city request whose result comes back through getCitiesList, with requestCityId
     * handed to the task unchanged.
     */
    private void getCities(String url, String requestCityId) {
        new GetCitiesList(this, this).execute(url, requestCityId);

    }


    @Override
    public void getCitiesList(Boolean result, final ArrayList<LocationItem> cityList, String requestCityId) {
        if (result) {
            if (cityList.size() > 0) {

                if (stuffFieldsItem.getLocation().equalsIgnoreCase("0")) {
                    List<String> listCity = new ArrayList<String>();
                    for (LocationItem cs : cityList) {
                        if (cs.getId().equalsIgnoreCase(infoFieldsItem.getCity())) {
                            listCity.add(cs.getName());
                            cityId = cs.getId();
                            cityName = cs.getName();
                            break;
                        }
                    }

                    TypefacedArrayAdapter dataAdapter = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, listCity);

                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinnerCity.setAdapter(dataAdapter);
                } else {
                    List<String> listCity = new ArrayList<String>();
                    listCity.add(getString(R.string.city));


                    // As with states, the match is offset by one for the prompt row; a city at
                    // index 0 selects row 1.
                    int selectedCity = 0;
                    for (int i = 0; i < cityList.size(); i++) {

                        LocationItem item = cityList.get(i);

                        listCity.add(item.getName());
                        if (whichOperation.equalsIgnoreCase("editAddress")) {
                            if (addressItem.getCity_id().equalsIgnoreCase(item.getId())) {
                                selectedCity = i + 1;
                            }
                        }

                    }

                    TypefacedArrayAdapter dataAdapter = new TypefacedArrayAdapter<String>(this, R.layout.spinner_place, listCity);

                    dataAdapter.setDropDownViewResource(R.layout.spinner_item);
                    spinnerCity.setAdapter(dataAdapter);
                    // Row 0 is selected first so that a fresh list starts at the prompt; in edit
                    // mode the saved city's row then replaces it.
                    spinnerCity.setSelection(0);
                    if (whichOperation.equalsIgnoreCase("editAddress")) {
                        spinnerCity.setSelection(selectedCity);
                        // In edit mode the saved id and name are taken from addressItem rather
                        // than from the spinner row.
                        cityId = addressItem.getCity_id();
                        cityName = addressItem.getCity();

                    }


                    spinnerCity.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                                    LocationItem item = new LocationItem();
                                    cityId = "";
                                    cityName = "";
                                    if (i > 0) {
                                        // Row i maps to cityList index i - 1; the prompt row
                                        // leaves cityId empty, so attemptRegister shows the city
                                        // error.
                                        item = cityList.get(i - 1);
                                        cityId = item.getId();
                                        cityName = item.getName();
                                    }


                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }

                            }
                    );
                }

            }
        }


    }


    /**
     * Sends clicks on by view id: back closes the form with no result set, and register starts
     * checking and saving; other ids are ignored.
     */
    public void manageClicks(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.register_property:
                attemptRegister();
                break;
            default:
                break;
        }
    }

    /**
     * Checks the form and saves it. Only the first failing field gets an error and focus, in the
     * order name, family, tel, mobile, email, address, postal code and description. State and city
     * are checked only after every text check passes, and they are reported by toast with no field
     * focused. A valid form is posted when the application's private key is non-empty; otherwise
     * it is stored only in the returned list.
     */
    private void attemptRegister() {
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        userNameView.setError(null);
        familyView.setError(null);
        addressView.setError(null);
        postalCodeView.setError(null);
        telView.setError(null);
        mobileView.setError(null);

        // Store values at the time of the register attempt.
        userNameValue = userNameView.getText().toString();
        familyValue = familyView.getText().toString();
        addressValue = addressView.getText().toString();
        postalCodeValue = postalCodeView.getText().toString();
        telValue = telView.getText().toString();
        mobileValue = mobileView.getText().toString();
        descriptionValue = descriptionView.getText().toString();
        emailValue = emailView.getText().toString();

        // In edit mode addressItem takes the form values and the current spinner choice before the
        // checks run, so it holds them even when the save is then rejected.
        if (whichOperation.equalsIgnoreCase("editAddress")) {
            addressItem.setName(userNameValue);
            addressItem.setFamily(familyValue);
            addressItem.setAddress(addressValue);
            addressItem.setPostalcode(postalCodeValue);
            addressItem.setTel(telValue);
            addressItem.setMobile(mobileValue);
            addressItem.setDescription(descriptionValue);
            addressItem.setEmail(emailValue);
            addressItem.setState(stateName);
            addressItem.setCity(cityName);
            addressItem.setState_id(stateId);
            addressItem.setCity_id(cityId);
        }
        boolean isCancel = false;
        View focusView = null;


        // Each required check fires only for a field whose setting is "2"; fields hidden by a "0"
        // setting are never checked.
        if (siteFieldsItem.getName().equalsIgnoreCase("2") && TextUtils.isEmpty(userNameValue)) {
            userNameView.setError(getString(R.string.name) + " " + getString(R.string.fill_error));
            focusView = userNameView;
            isCancel = true;
        } else if (siteFieldsItem.getFamily().equalsIgnoreCase("2") && TextUtils.isEmpty(familyValue)) {
            familyView.setError(getString(R.string.family) + " " + getString(R.string.fill_error));
            focusView = familyView;
            isCancel = true;
        } else if (siteFieldsItem.getTel().equalsIgnoreCase("2") && (TextUtils.isEmpty(telValue) || (telValue.length() != 11 && telValue.length() != 8))) {
            if (TextUtils.isEmpty(telValue)) {
                telView.setError(getString(R.string.tel) + " " + getString(R.string.fill_error));
            } else {

                telView.setError(getString(R.string.tel_number_isnt_correct));
            }
            focusView = telView;
            isCancel = true;
        } else if (siteFieldsItem.getMobile().equalsIgnoreCase("2") && (TextUtils.isEmpty(mobileValue) || mobileValue.length() > 11 || mobileValue.length() < 10)) {
            if (TextUtils.isEmpty(mobileValue)) {
                mobileView.setError(getString(R.string.mobile) + " " + getString(R.string.fill_error));
            } else {

                mobileView.setError(getString(R.string.mobile_number_isnt_correct));
            }

            focusView = mobileView;
            isCancel = true;
        } else if ((siteFieldsItem.getEmail().equalsIgnoreCase("2") && TextUtils.isEmpty(emailValue)) || (!emailValue.isEmpty() && !GC.isEmailValid(emailValue))) {
            if (TextUtils.isEmpty(emailValue)) {
                emailView.setError(getString(R.string.email) + " " + getString(R.string.fill_error));
            } else {

                emailView.setError(getString(R.string.email_isnt_correct));
            }
            focusView = emailView;
            isCancel = true;
        } else if (siteFieldsItem.getAddress().equalsIgnoreCase("2") && TextUtils.isEmpty(addressValue)) {
            addressView.setError(getString(R.string.address) + " " + getString(R.string.fill_error));

            focusView = addressView;
            isCancel = true;
        } else if (siteFieldsItem.getPostalcode().equalsIgnoreCase("2") && (TextUtils.isEmpty(postalCodeValue) || (postalCodeValue.length() != 10))) {
            if (TextUtils.isEmpty(postalCodeValue)) {
                postalCodeView.setError(getString(R.string.postalcode) + " " + getString(R.string.fill_error));
            } else {

                postalCodeView.setError(getString(R.string.postal_code_is_10));
            }

            focusView = postalCodeView;
            isCancel = true;
        } else if (siteFieldsItem.getDescription().equalsIgnoreCase("2") && TextUtils.isEmpty(descriptionValue)) {
            descriptionView.setError(getString(R.string.description) + " " + getString(R.string.fill_error));

            focusView = descriptionView;
            isCancel = true;
        }
        if (!isCancel) {
            // Only reached when every text field passed; focusView is cleared so no field takes
            // focus for a toast-only error.
            if (stateId.isEmpty()) {
                GC.makeToast(this.getApplicationContext(), getString(R.string.state_error));
                isCancel = true;
                focusView = null;
            }
        }
        if (!isCancel) {
            if (cityId.isEmpty()) {
                GC.makeToast(this.getApplicationContext(), getString(R.string.city_error));
                isCancel = true;
                focusView = null;
            }
        }

        if (isCancel) {
            // There was an error; don't attempt to register and focus the
            // form field with an error, if any.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else if (!((AppStarter) getApplication()).privateKey.isEmpty()) {
            // Kick off a background task to send the address to the server.
            registerTask = new RegisterProperty();
            // The URL from the resource is completed with the basket session inside the task
            // before it is sent.
            registerTask.execute(getString(R.string.customer_address_url));
        } else {
            // With an empty private key nothing is sent; the address is built locally from the
            // captured values.
            GC.monitorLog("Send For Unregistered Users");
            CustomerAddressesItem address = new CustomerAddressesItem();
            address.setName(userNameValue);
            address.setFamily(familyValue);
            address.setChecked(false);
            // No server id exists on this path, so the new entry gets an empty address id.
            address.setAddress_id("");
            address.setAddress(addressValue);
            address.setDescription(descriptionValue);
            address.setEmail(emailValue);
            address.setCity(cityName);
            address.setCity_id(cityId);
            address.setState(stateName);
            address.setState_id(stateId);
            address.setPostalcode(postalCodeValue);
            address.setTel(telValue);
            address.setMobile(mobileValue);
            // An edit has already put the new values into addressItem, the guest list's own entry.
            if (!whichOperation.equalsIgnoreCase("editAddress"))
                customerAddressesList.add(address);
            // The caller receives the whole list, not only the new entry, under the same
            // "addressList" key it was launched with.
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("addressList", customerAddressesList);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Replaces the city adapter with one that holds only the prompt row, so no city row can be
     * picked until the next list arrives.
     */
    private void clearSpinnerCity() {


        List<String> listCity = new ArrayList<String>();
        listCity.add(getString(R.string.city));
        TypefacedArrayAdapter dataAdapter = new TypefacedArrayAdapter<String>(this.getApplicationContext(), R.layout.spinner_place, listCity);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerCity.setAdapter(dataAdapter);

    }

    /**
     * Posts the values captured by attemptRegister to the address URL and, on success, updates
     * customerAddressesList and finishes with it as the result. It reads the activity's value
     * fields, so it must start only after attemptRegister has stored them.
     */
    class RegisterProperty extends AsyncTask<String, String, Boolean> {
        /**
         * -1 means no server error was read, which lets onPostExecute tell a server-reported error
         * apart from a failed or unreadable request.
         */
        private int errorCode = -1;
        private String errorString = "";
        /**
         * Id of the new address read from the response; only the add path uses it.
         */
        public String resultID;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            String url = strings[0];
            HashMap<String, String> postDataParams = new HashMap<>();
            // An edit sends the existing address id under "update"; every other operation sends
            // "add" set to "true".
            if (whichOperation.equalsIgnoreCase("editAddress")) {
                postDataParams.put("update", addressItem.getAddress_id());
            } else {
                postDataParams.put("add", "true");
            }
            // Empty optional values are left out of the POST body, while state_id and city_id are
            // always sent.
            if (!userNameValue.isEmpty()) {
                postDataParams.put("name", userNameValue);
            }
            if (!familyValue.isEmpty()) {
                postDataParams.put("family", familyValue);
            }
            if (!addressValue.isEmpty()) {
                postDataParams.put("address", addressValue);
            }
            if (!postalCodeValue.isEmpty()) {
                postDataParams.put("postalcode", postalCodeValue);
            }
            if (!telValue.isEmpty()) {
                postDataParams.put("tel", telValue);
            }
            if (!mobileValue.isEmpty()) {
                postDataParams.put("mobile", mobileValue);
            }
            postDataParams.put("state_id", stateId);
            postDataParams.put("city_id", cityId);
            if (!descriptionValue.isEmpty()) {
                postDataParams.put("description", descriptionValue);
            }
            if (!emailValue.isEmpty()) {
                postDataParams.put("email", emailValue);
            }

            // The basket session from the application object is built into the URL before the
            // POST.
            url = GC.makeFullAddress(url, ((AppStarter) getApplication()).basketSession, getApplicationContext());
            GC.monitorLog(url);
            JSONObject jsonObject = new WebRequest1().makeWebServiceCall(getApplicationContext(), url, "POST", postDataParams);
            // A null response returns false with errorCode still -1, which leads to the
            // connection-failure toast.
            if (jsonObject == null) {
                return false;
            } else {
                try {
                    // A response without an error field carries the new address id.
                    try {
                        // When error_code is present, the code and the error text are kept and the
                        // save fails. getInt throws when the key is missing, and that throw moves
                        // control to reading the id.
                        errorCode = jsonObject.getInt("error_code");
                        errorString = jsonObject.getString("error");
                        return false;
                    } catch (Exception ignored) {
                        // If "id" is also missing, this getString throws a JSONException from
                        // inside the catch block; the outer catch handles it and returns false.
                        resultID = jsonObject.getString("id");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }

            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
            // once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result is handled only for add and edit; for any other operation the
                    // activity stays open after a successful save.
                    if (success) {
                        if (whichOperation.equalsIgnoreCase("addAddress")) {
                            // The new entry carries the id from the server, so a later edit of it
                            // can send that id under "update".
                            CustomerAddressesItem address = new CustomerAddressesItem();
                            address.setName(userNameValue);
                            address.setFamily(familyValue);
                            address.setChecked(false);
                            address.setAddress_id(resultID);
                            address.setAddress(addressValue);
                            address.setDescription(descriptionValue);
                            address.setEmail(emailValue);
                            address.setCity(cityName);
                            address.setCity_id(cityId);
                            address.setState(stateName);
                            address.setState_id(stateId);
                            address.setPostalcode(postalCodeValue);
                            address.setTel(telValue);
                            address.setMobile(mobileValue);
                            customerAddressesList.add(address);
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            b.putSerializable("addressList", customerAddressesList);
                            intent.putExtras(b);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (whichOperation.equalsIgnoreCase("editAddress")) {
                            // Replaces the first entry whose address id matches addressItem's,
                            // compared case-insensitively; with no match the list is returned
                            // unchanged.
                            for (int i = 0; i < customerAddressesList.size(); i++) {
                                if (addressItem.getAddress_id().equalsIgnoreCase(customerAddressesList.get(i).getAddress_id())) {
                                    customerAddressesList.set(i, addressItem);
                                    break;
                                }
                            }
                            Intent intent = new Intent();
                            Bundle b = new Bundle();
                            b.putSerializable("addressList", customerAddressesList);
                            intent.putExtras(b);
                            setResult(RESULT_OK, intent);
                            finish();
                        }


                    } else {
                        // A server error shows the server's own error text; any other failure
                        // shows the connection-failure message.
                        if (errorCode != -1) {
                            GC.makeToast(getApplicationContext(), errorString);
                        } else {
                            GC.makeToast(getApplicationContext(), getString(R.string.internet_fail));
                        }
                    }
                    // Cleared on every outcome so that a failed save can be retried from the same
                    // form.
                    registerTask = null;
                }
            });
        }
    }
}
