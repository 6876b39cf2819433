/*
 * Shows the shopping basket fetched from a web service and leads the user into checkout. onCreate
 * sets up the list and, when the application-wide basket session is non-empty, starts a BasketList
 * load; onResume reloads on return when the changeBasket flag kept on the AppStarter application
 * object is set, and the basketManageRunNumber counter there decides when that flag is cleared.
 * Deleting a row goes through a confirm dialog to RemoveFromBasket, which updates the server, the
 * shared basket count and the local database. The register-order button starts a callback chain:
 * login if required, then either the user's address list, or basket user info, then states, then
 * cities, ending in Shipping or PropertyForm. At each end of that chain the shipping progress view
 * is hidden and the button is enabled again.
 */
package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.brareza.pishgammobile.adapters.BasketItemAdapter;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetBasketUserInfo;
import com.brareza.pishgammobile.customclasses.GetCitiesList;
import com.brareza.pishgammobile.customclasses.GetStatesList;
import com.brareza.pishgammobile.customclasses.GetUserAddresses;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.customviews.WrapContentLinearLayoutManager;
import com.brareza.pishgammobile.items.BasketProductItem;
import com.brareza.pishgammobile.items.CustomerAddressesItem;
import com.brareza.pishgammobile.items.LocationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives results from the loader tasks it starts, since it passes itself to them as the
 * listener; those callbacks continue or end the checkout chain.
 */
public class Cart extends AppCompatActivity implements GetStatesList.GetStatesListI, GetCitiesList.GetCitiesListI, GetUserAddresses.GetAddressesInterface, GetBasketUserInfo.GetUserInfo {

	CircularProgressView progressView;
	CircularProgressView shippingProgressView;
	RelativeLayout registerOrderBox;
	/**
	 * Request codes that onActivityResult uses to tell the login result from the add-address
	 * result.
	 */
	private static int REQ_CODE_LOGIN = 1;
	private static int REQ_CODE_ADD_ADDRESS = 2;
	
	/**
	 * Set on RemoveFromBasket's worker thread and read on the UI thread in its onPostExecute,
	 * which resets it to false after each removal.
	 */
	boolean removeBasketError = false;
	private RecyclerView basketRecyclerView;
	WrapContentLinearLayoutManager basketLayoutManagaer;
	private BasketItemAdapter basketAdapter;
	ArrayList<BasketProductItem> basketList;
	private String basketUrl;
	/**
	 * Stays false through the first onResume after onCreate, so that pass does not start a second
	 * load on top of the one onCreate already began.
	 */
	boolean activityInStack = false;
	private DBHelper localDB = null;
	/**
	 * Holds at most one item, set in getUserInfoLoaded; the state and city callbacks then write
	 * names into index 0.
	 */
	ArrayList<CustomerAddressesItem> addressList = new ArrayList<CustomerAddressesItem>();
	TypefacedButton btnRegisterOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The theme value "normal" picks the first layout and any other value the second; price
		// text elsewhere checks for "advanced" instead.
		if (GC.getStringConfig(this, "global_config", "global_theme").equalsIgnoreCase("normal"))
		    setContentView(R.layout.activity_cart1);
		else
		    setContentView(R.layout.activity_cart2);
		// Used to store the basket count after loads and removals.
		localDB = ((AppStarter)getApplication()).appDB;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.appbar_title, null);
		TextView txtTitle = (TextView) v.findViewById(R.id.title);
		txtTitle.setText(getResources().getString(R.string.basket_manage));
		actionBar.setCustomView(v);

		Intent intent = getIntent();
		// A payment_error extra is shown as a toast only when it is non-empty.
		String paymentError = intent.getStringExtra("payment_error");
		if (paymentError != null && !paymentError.isEmpty())
			GC.makeToast(this, paymentError);
		progressView = (CircularProgressView) findViewById(R.id.progress_view);
		progressView.setColor(getResources().getColor(R.color.colorPrimary));
		shippingProgressView = (CircularProgressView) findViewById(R.id.shipping_progress_view);
		shippingProgressView.setColor(Color.WHITE);

		((AppStarter)getApplication()).basketManageRunNumber++;

		basketUrl = getString(R.string.basket_url);

		btnRegisterOrder = (TypefacedButton) findViewById(R.id.register_order);
		registerOrderBox = (RelativeLayout)findViewById(R.id.register_order_box);
		
		// The recycler view and adapter are always created, so a basket made elsewhere can be
		// loaded on return. A basket session is needed for any basket request; without one only
		// the empty text is shown.
		basketRecyclerView = (RecyclerView) findViewById(R.id.basket_recycler_view);
		basketLayoutManagaer = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		basketRecyclerView.setLayoutManager(basketLayoutManagaer);
		basketList = new ArrayList<BasketProductItem>();
		// The adapter holds the same list object that BasketList later clears and refills, so
		// notifyDataSetChanged is enough to show new rows.
		basketAdapter = new BasketItemAdapter(basketList, this, GC.getStringConfig(this, "global_config", "global_theme"));
		basketRecyclerView.setAdapter(basketAdapter);
		if (!((AppStarter)getApplication()).basketSession.isEmpty()) {
			new BasketList().execute(basketUrl);
		} else {
			TypefacedTextView txtEmpty = (TypefacedTextView) findViewById(R.id.empty_text);
			txtEmpty.setVisibility(View.VISIBLE);
		}

	}
	
	@Override
	public void onResume(){
		super.onResume();
		// With no session, the order box is hidden, the adapter is detached and the empty text is
		// shown, even if rows were loaded before.
		if (((AppStarter)getApplication()).basketSession.isEmpty()) {
			registerOrderBox.setVisibility(View.GONE);
			basketRecyclerView.setAdapter(null);
			TypefacedTextView txtEmpty = (TypefacedTextView) findViewById(R.id.empty_text);
			txtEmpty.setVisibility(View.VISIBLE);
		} else {
			// Reloads only when coming back to an already shown instance and only when
			// changeBasket is set, as RemoveFromBasket does.
			if (activityInStack && ((AppStarter)getApplication()).changeBasket) {
				GC.monitorLog("changeBasket by onResume");
				// With a single counted Cart instance the flag is consumed here; with a count of 2
				// it stays set so the other instance also reloads when it resumes.
				if (((AppStarter)getApplication()).basketManageRunNumber == 1)
					((AppStarter)getApplication()).changeBasket = false;
				// Attached again, since an empty session detaches it above.
				basketRecyclerView.setAdapter(basketAdapter);
				new BasketList().execute(basketUrl);
			}
		}
		
		activityInStack = true;
		// Rebuilds the menu so the cart icon shows the current basketCount.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onStart(){
		super.onStart();

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.basket_menu, menu);
		
			// The cart icon is drawn with basketCount as its badge number.
			menu.findItem(R.id.basketAction).setIcon(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter)getApplication()).basketCount, R.drawable.ic_shopping_cart2));
		
		return true;
	}

	@Override
	public void GetAddresses(boolean result, int errorCode, String errorString, ArrayList<CustomerAddressesItem> items) {
		// A non-empty address list goes straight to Shipping; an empty one opens PropertyForm to
		// add an address, and its result arrives in onActivityResult. Both paths and the failure
		// toast end by resetting the progress view and button.
		if (result) {
			if (items.size() > 0) {
				Intent intent = new Intent(Cart.this, Shipping.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("addressList", items);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent(Cart.this, PropertyForm.class);
				intent.putExtra("whichOperation", "addAddress");
				Bundle bundle = new Bundle();
				bundle.putSerializable("addressList", items);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQ_CODE_ADD_ADDRESS);
			}
		} else
			GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
		shippingProgressView.setVisibility(View.GONE);
		shippingProgressView.stopAnimation();
		btnRegisterOrder.setEnabled(true);
	}

	@Override
	public void getUserInfoLoaded(CustomerAddressesItem item, Boolean result, int errorCode, String errorString) {
		if (result) {
			addressList.clear();
			// Both family and name must be non-empty to continue to the state lookup; otherwise
			// PropertyForm opens with the list that was just cleared.
			if (!item.getFamily().isEmpty() && !item.getName().isEmpty()) {
				// Reads and writes index 0 downstream; the list is cleared above, so it holds only
				// this checkout's item.
				addressList.add(item);
				// The state id travels with the request so getStatesList can match it.
				new GetStatesList(Cart.this, this).execute(getString(R.string.location_url), item.getState_id(), "");
			} else {
				Intent intent = new Intent(Cart.this, PropertyForm.class);
				intent.putExtra("whichOperation", "addAddress");
				Bundle bundle = new Bundle();
				bundle.putSerializable("addressList", addressList);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQ_CODE_ADD_ADDRESS);
				btnRegisterOrder.setEnabled(true);
				shippingProgressView.setVisibility(View.GONE);
				shippingProgressView.stopAnimation();
			}
		} else {
			GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
			btnRegisterOrder.setEnabled(true);
			shippingProgressView.setVisibility(View.GONE);
			shippingProgressView.stopAnimation();
		}
	}

	@Override
	public void getStatesList(Boolean result, ArrayList<LocationItem> listItems, String stateId, String cityId) {
		// The state id is matched case-insensitively; if more than one item matches, the last one
		// wins. The progress view is not reset on success, because the chain goes on to
		// getCitiesList.
		if (result) {
			if (listItems.size() > 0) {
				for (LocationItem li : listItems)
					if (li.getId().equalsIgnoreCase(stateId))
						addressList.get(0).setState(li.getName());
			}
			// As with the cities, an empty state list leaves the state name unset.
			new GetCitiesList(Cart.this, this).execute(getString(R.string.location_url) + "?state=" + stateId, addressList.get(0).getCity_id());
		} else {
			GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
			btnRegisterOrder.setEnabled(true);
			shippingProgressView.setVisibility(View.GONE);
			shippingProgressView.stopAnimation();
		}
	}

	@Override
	public void getCitiesList(Boolean result, ArrayList<LocationItem> listItems, String cityId) {
		// Shipping is started even when no city id matched, in which case the city name keeps its
		// previous value.
		if (result) {
			if (listItems.size() > 0) {
				for (LocationItem li : listItems)
					if (li.getId().equalsIgnoreCase(cityId))
						addressList.get(0).setCity(li.getName());
			}
			Intent intent = new Intent(Cart.this, Shipping.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("addressList", addressList);
			intent.putExtras(bundle);
			startActivity(intent);
		} else
			GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
		// Runs on both success and failure, closing the chain.
		btnRegisterOrder.setEnabled(true);
		shippingProgressView.setVisibility(View.GONE);
		shippingProgressView.stopAnimation();
	}

	/**
	 * Arguments are the basket URL, the row position, the product id and the variant id; on
	 * success the worker returns the position string for onPostExecute.
	 */
	class RemoveFromBasket extends AsyncTask<String, String, String> {
		private int errorCode = -1;
		private String errorString = "";
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
		}
		
		@Override
		protected String doInBackground(String... arg) {
			String basketUrl = arg[0];
			String removePosition = arg[1];
			String productId = arg[2];
			// A variant id of "0" adds no parameter: product "17" with variant "0" gives
			// "?remove=17", while variant "5" gives "?remove=17&variant_id=5".
			String variantId = arg[3].equalsIgnoreCase("0") ? "" : "&variant_id=" + arg[3];
			// The user id is joined with "&" because the URL already has a query after "?remove=".
			String address = GC.addUidToAddress(Cart.this, basketUrl + "?remove=" + productId + variantId, "&");
			address = GC.makeFullAddress(address, ((AppStarter)getApplication()).basketSession, getApplicationContext());
			GC.monitorLog(address);
			JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), address, "GET");
			try {
				// A null response sets the error flag while errorCode stays -1, which later shows
				// the no-internet toast.
				if (json == null) {
					removeBasketError = true;
					return null;
				}

				// The error fields are optional; if either key is missing, the defaults of -1 and
				// "" remain for that field.
				try {
					errorString = json.getString("error");
					errorCode = json.getInt("error_code");
				} catch (Exception e) {}
				((AppStarter)getApplication()).basketCount = json.getInt("count");
				localDB.updateInfo(15, "basketCount", String.valueOf(((AppStarter)getApplication()).basketCount));
				return removePosition;
			} catch (JSONException e) {
				e.printStackTrace();
				removeBasketError = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String removePosition){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!removeBasketError) {
						GC.monitorLog("Remove From Basket");
						invalidateOptionsMenu();
						// The row position comes from the delete button's tag; after removal,
						// fullPrice is recomputed from the adapter's remaining rows, and
						// changeBasket tells other Cart instances to reload when they resume.
						basketAdapter.removeAt(Integer.parseInt(removePosition));
						((AppStarter)getApplication()).changeBasket = true;
						((AppStarter) getApplication()).fullPrice = basketAdapter.getSumPrices();
						// When the last row is removed, the empty text replaces the list and the
						// order box is hidden but keeps its space.
						if (basketAdapter.getItemCount() == 0) {
							TypefacedTextView txtEmpty = (TypefacedTextView) findViewById(R.id.empty_text);
							txtEmpty.setVisibility(View.VISIBLE);
							registerOrderBox.setVisibility(View.INVISIBLE);
						} else {
						    // The advanced theme shows a two-line HTML price with the amount in
						    // green and renames the button; other themes show a single line.
						    if (GC.getStringConfig(Cart.this, "global_config", "global_theme").equalsIgnoreCase("advanced")) {
                                String finalPrice = getResources().getString(R.string.sum_price2) + "<br /><font color=#289e09>" + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman) + "</font>";
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(Html.fromHtml(finalPrice));
                                btnRegisterOrder.setText(getString(R.string.finished_buying));
                            } else
                                ((TypefacedTextView) findViewById(R.id.price_text)).setText(getResources().getString(R.string.sum_price) + " " + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman));
                        }
					} else {
						// Error codes 7 and 4 show the server message, clear the session and close
						// the screen. Other codes show nothing, and -1 means no usable response.
						if (errorCode != -1) {
							if (errorCode == 7 || errorCode == 4) {
								GC.makeToast(getApplicationContext(), errorString);
								GC.clearSession(Cart.this);
								finish();
							}
						} else
							GC.makeToast(getApplicationContext(), getString(R.string.no_internet_connection));
					}
					// Resetting the flag keeps one failure from marking the next removal as
					// failed; the button was disabled when the delete was confirmed.
					removeBasketError = false;
					btnRegisterOrder.setEnabled(true);
				}
				}
			);
		}
	}
	
	/**
	 * Loads the whole basket; the worker returns true only when every required field and item is
	 * parsed.
	 */
	class BasketList extends AsyncTask<String, String, Boolean> {
		private int errorCode = -1;
		private String errorString = "";
		/**
		 * Stays 0 unless basket_status is read; values above 2 make onPostExecute clear the
		 * session and close the screen.
		 */
		private int basketStatus = 0;
		// Filled on the worker thread; onPostExecute puts it into basketList.
		private ArrayList<BasketProductItem> loadedList = new ArrayList<BasketProductItem>();
		@Override
		protected void onPreExecute(){
			progressView.setVisibility(View.VISIBLE);
			progressView.startAnimation();
			registerOrderBox.setVisibility(View.GONE);
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(String... arg) {
			Boolean result = false;
			String basketUrl = arg[0];
			// The user id is added with "?" because the basket URL has no query yet; the session
			// and show_text are appended after it.
			basketUrl = GC.addUidToAddress(Cart.this, basketUrl, "?"); 
			basketUrl = GC.makeFullAddress(basketUrl, ((AppStarter)getApplication()).basketSession, getApplicationContext());
			// The same basket_text setting decides both the show_text parameter and whether the
			// basket_text field is read from the response.
			if (GC.getBoolConfig(Cart.this, "global_config", "basket_text"))
				basketUrl = GC.addParameterToAddress(basketUrl, "show_text", "1", getApplicationContext());
			else
				basketUrl = GC.addParameterToAddress(basketUrl, "show_text", "0", getApplicationContext());
			
			GC.monitorLog(basketUrl);
			JSONObject json = new WebRequest1().makeWebServiceCall(getApplicationContext(), basketUrl, "GET");
			JSONArray items;
			if (json == null)
				return result;
			else
				try {
					try {
						errorString = json.getString("error");
						errorCode = json.getInt("error_code");
					} catch (Exception e) {}
					// The keys basket_status, items, basket_price and basket_type are required. An
					// error response with error_code 11 but no items therefore returns false with
					// errorCode 11 and takes the empty-basket branch.
					basketStatus = json.getInt("basket_status");
					if (GC.getBoolConfig(Cart.this, "global_config", "basket_text")) {
						try {
							((AppStarter)getApplication()).basketText = json.getString("basket_text");
						} catch (Exception e) {}
					}
					items = json.getJSONArray("items");
					((AppStarter)getApplication()).fullPrice = json.getLong("basket_price");
					((AppStarter)getApplication()).basketType = json.getInt("basket_type");
					GC.monitorLog("((AppStarter)getApplication()).basketType: " + ((AppStarter)getApplication()).basketType);
					for(int i = 0; i < items.length(); i++) {
						JSONObject product = items.getJSONObject(i);
						BasketProductItem basketItem = new BasketProductItem();
						basketItem.setCode(product.getString("code"));
						basketItem.setCount(product.getString("count"));
						basketItem.setImageUrl(product.getString("image"));
						basketItem.setPrice(product.getString("price"));
						basketItem.setProductId(product.getString("product_id"));
						// Only sum_price is read as a number; the unit is optional and falls back
						// to "".
						basketItem.setSumPrice(product.getLong("sum_price"));
						basketItem.setTitle(product.getString("title"));
						basketItem.setType(product.getString("type"));
						basketItem.setVariantId(product.getString("variant_id"));
						basketItem.setVariantTitle(product.getString("variant_title"));
						try {
							basketItem.setProductUnit(product.getString("unit"));
						} catch (Exception e) {
							basketItem.setProductUnit("");
						}
						loadedList.add(basketItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return result;
				}  
			
			result = true;
			return result;
		}
		
		@Override
		protected void onPostExecute(final Boolean result){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The loaded rows replace the shown ones here, on the UI thread.
					basketList.clear();
					basketList.addAll(loadedList);
					basketAdapter.notifyDataSetChanged();
					progressView.stopAnimation();
					progressView.setVisibility(View.INVISIBLE);
					// After the session is cleared and finish is called, the rest of this method
					// still runs in the same pass.
					if (basketStatus > 2) {
						GC.monitorLog("Bug: Closed Session is using!!!!");
						GC.clearSession(Cart.this);
						finish();
					}

					// On success with rows, the order box and total are shown and the count is
					// stored. On success with no rows, only the order box is hidden.
					if (result) {
						if (basketList.size() > 0) {
							findViewById(R.id.empty_text).setVisibility(View.GONE);
							registerOrderBox.setVisibility(View.VISIBLE);
							if (GC.getStringConfig(Cart.this, "global_config", "global_theme").equalsIgnoreCase("advanced")) {
								String finalPrice = getResources().getString(R.string.sum_price2) + "<br /><font color=#289e09>" + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman) + "</font>";
								((TypefacedTextView) findViewById(R.id.price_text)).setText(Html.fromHtml(finalPrice));
								btnRegisterOrder.setText(getString(R.string.finished_buying));
							} else
								((TypefacedTextView) findViewById(R.id.price_text)).setText(getResources().getString(R.string.sum_price) + " " + GC.toPersianMoney(String.valueOf(((AppStarter) getApplication()).fullPrice)) + " " + getString(R.string.toman));
							basketAdapter.notifyDataSetChanged();
							((AppStarter) getApplication()).basketCount = basketList.size();
							// The stored count matches the number of loaded rows; the menu is then
							// redrawn to show it.
							localDB.updateInfo(15, "basketCount", String.valueOf(basketList.size()));
							invalidateOptionsMenu();
						} else {// The product is not in basket
							registerOrderBox.setVisibility(View.GONE);
						}
					} else {
						// On failure, code 11 shows the empty state and stores the row count, e.g.
						// 0 when no items were parsed. Code 10 clears the session and closes the
						// screen, and other codes show the server message. With no code at all,
						// NoInternet opens with the activity name "Cart" and this screen closes.
						if (errorCode != -1) {
							if (errorCode == 11) {// When our basket empty
								TypefacedTextView txtEmpty = (TypefacedTextView) findViewById(R.id.empty_text);
								txtEmpty.setVisibility(View.VISIBLE);
								registerOrderBox.setVisibility(View.GONE);
								
								basketAdapter.notifyDataSetChanged();
								((AppStarter)getApplication()).basketCount = basketList.size();
								localDB.updateInfo(15, "basketCount", String.valueOf(basketList.size()));
								invalidateOptionsMenu();
							} else if (errorCode == 10) {
								GC.makeToast(getApplicationContext(), errorString);
								GC.clearSession(Cart.this);
								finish();
							} else
								GC.makeToast(getApplicationContext(), errorString);
						} else {
							Intent intent = new Intent(Cart.this, NoInternet.class);
							intent.putExtra("whichActivity", "Cart");
							startActivity(intent);
							finish();
						}
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				btnRegisterOrder.setEnabled(false);
				shippingProgressView.setVisibility(View.VISIBLE);
				shippingProgressView.startAnimation();
				String userAddressesUrl = getString(R.string.customer_address_url);
				new GetUserAddresses(Cart.this).execute(userAddressesUrl);
			}
		} else if (requestCode == REQ_CODE_ADD_ADDRESS) {
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this, Shipping.class);
				// Expects the result to carry a non-empty addressList extra, since its first item
				// is read.
				ArrayList<CustomerAddressesItem> addressList = (ArrayList<CustomerAddressesItem>) data.getExtras().getSerializable("addressList");
				GC.monitorLog("addressId: " + addressList.get(0).getAddress_id());
				Bundle bundle = new Bundle();
				bundle.putSerializable("addressList", addressList);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	/**
	 * The back and register buttons are matched by id; any other view is treated as a delete
	 * button whose tag holds the row data.
	 */
	public void manageClicks(View v) {
		String[] IDs;
		switch (v.getId()) {
			case R.id.back_button:
				onBackPressed();
				break;
			case R.id.register_order:
				// Login is required only when the user is not signed in and the
				// buying_with_register setting is on. The login_method "normal_method" opens
				// LoginActivity and any other value RecieveMobileCode.
				if (!((AppStarter) getApplication()).signIn && GC.getBoolConfig(this, "global_config", "buying_with_register")) {
					if (GC.getStringConfig(this, "global_config", "login_method").equalsIgnoreCase("normal_method"))
						startActivityForResult(new Intent(this, LoginActivity.class), REQ_CODE_LOGIN);
					else
						startActivityForResult(new Intent(this, RecieveMobileCode.class), REQ_CODE_LOGIN);
					return;
				}
				// Without a private key, user info is fetched by appending the basket session to
				// the info URL, and nothing starts if the session is also empty. With a key, the
				// user's saved addresses are loaded instead.
				if (((AppStarter) getApplication()).privateKey.isEmpty()) {
					if (((AppStarter) getApplication()).privateKey.isEmpty() && !((AppStarter) getApplication()).basketSession.isEmpty()) {
						btnRegisterOrder.setEnabled(false);
						shippingProgressView.setVisibility(View.VISIBLE);
						shippingProgressView.startAnimation();
						String basketInfoUrl = getResources().getString(R.string.basket_info_url);
						new GetBasketUserInfo(Cart.this, this).execute(basketInfoUrl + ((AppStarter) getApplication()).basketSession);
					}
				} else {
					btnRegisterOrder.setEnabled(false);
					shippingProgressView.setVisibility(View.VISIBLE);
					shippingProgressView.startAnimation();
					String userAddressesUrl = getString(R.string.customer_address_url);
					new GetUserAddresses(Cart.this).execute(userAddressesUrl);
				}
				break;
			default:
				// The tag is split on "_", e.g. "2_17_0" gives row 2, product 17 and variant 0,
				// which removes that product with no variant parameter.
				IDs = v.getTag().toString().split("_");
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button starts a removal; the negative button just
						// dismisses the dialog.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								btnRegisterOrder.setEnabled(false);
								RemoveFromBasket removeFromBasket = new RemoveFromBasket();
								removeFromBasket.execute(basketUrl, IDs[0], IDs[1], IDs[2]);
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
				builder.setMessage(getString(R.string.are_you_sure_delete)).setPositiveButton(getString(R.string.yes), dialogClickListener).setNegativeButton(getString(R.string.no), dialogClickListener).show();
				break;
		}
	}
	
	/**
	 * The position string is parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException and a position outside the list throws IndexOutOfBoundsException.
	 */
	public Long getSumPrice(String postition) {
		return basketList.get(Integer.parseInt(postition)).getSumPrice();
	}
 
	@Override
	public void onBackPressed(){
		((AppStarter)getApplication()).basketManageRunNumber--;
		// The counter is raised in onCreate and lowered here. When it reaches 0, no counted Cart
		// instance is left, so the pending reload flag is dropped.
		if (((AppStarter)getApplication()).basketManageRunNumber == 0)
			((AppStarter)getApplication()).changeBasket = false;
		super.onBackPressed();
	}
	
}
