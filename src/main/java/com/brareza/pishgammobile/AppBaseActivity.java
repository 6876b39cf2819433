/*
 * Provides an abstract base activity that wraps every subclass screen in a navigation-drawer
 * layout and builds the drawer's side menu at runtime. onCreate installs the shared layout, and
 * the setContentView overrides then place each subclass's own layout inside the view_stub frame.
 * The drawer header shows either a sign-in row or a signed-in row. Tapping the signed-in row
 * switches navigationMenuStatus between menu levels 1 and 2 and rebuilds the menu for the new
 * level. The menu comes from XML (a string held on the application object, or an asset) through
 * makeDynamicNavigationMenu, or from a JSON asset through makeNavigationMenu, and each row's click
 * opens a screen chosen by its url_type. A login started for a protected entry reports back
 * through onActivityResult, which then opens that entry's target.
 */
package com.brareza.pishgammobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.brareza.pishgammobile.customclasses.DBHelper;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.GetPageInfo;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Subclasses must call super.onCreate before their own setContentView, because view_stub is only
 * found in onCreate and the overrides below silently drop any view while it is still null.
 * Implementing GetPageInfo.GetInfo makes every subclass a receiver for page-info results, which
 * getPageInfoFinished forwards to GC.
 */
public abstract class AppBaseActivity extends AppCompatActivity implements GetPageInfo.GetInfo {

    /**
     * The drawer layout and its toggle are created in onCreate. onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected forward to the toggle so the action bar
     * indicator stays in step with the drawer.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private FrameLayout view_stub; //This is the framelayout to keep your content view
    private NavigationView navigationView; // The new navigation view from Android Design Library. Can inflate menu resources. Easy

    /**
     * The header arrow handler and signOperation change this value. rotateImage reads it to pick
     * the rotation direction, and its string form is the level passed to
     * makeDynamicNavigationMenu.
     */
    int navigationMenuStatus =1;//1=open first level and 2=open second level

    /**
     * Request code 3 marks plain sign-in launches from the header or a SignIn entry. Code 4 marks
     * a login started by an IfLoginActivity entry; onActivityResult here acts only on code 4.
     */
    private static int REQ_CODE_LoginActivity = 3;
    private static int REQ_CODE_SideLoginActivity = 4;

    /**
     * Taken from the application object in onCreate, so it is null until then. The header user
     * name in onCreate and signOperation is read from it.
     */
    private DBHelper localDB = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * This is the base layout for our base activity
         */
        super.setContentView(R.layout.app_base_layout);


        // The cast requires getApplication() to return an AppStarter instance; any other
        // application class throws ClassCastException here.
        localDB = ((AppStarter) getApplication()).appDB;


        /**
         * Framelayout to keep your content view
         */
        view_stub = (FrameLayout) findViewById(R.id.view_stub);// The activity layout will be inflated into

        /**
         * Navigationview to keep your navigation menu view
         */
        navigationView = (NavigationView) findViewById(R.id.nav_view); // The navigation drawer

        /**
         * Load drawer elements
         */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Zero is passed for both the open and the close description string resources. The toggle
        // is tied to mDrawerLayout so the action bar home button opens and closes that drawer.
        mDrawerToggle  = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                0,
                0
        );

        // Registering the toggle as the drawer listener lets it redraw the indicator as the drawer
        // slides; without it the icon would not follow drag gestures.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        /**
         *      sign operation
         */
        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        // The no_login row is the signed-out entry point in the header. Its click opens a login
        // screen for a result under REQ_CODE_LoginActivity and then closes the drawer.
        RelativeLayout no_login = (RelativeLayout) header.findViewById(R.id.no_login);
        no_login.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                            // Only the config value mobile_method, in any letter case, sends the
                            // user to RecieveMobileCode; any other value opens LoginActivity.
                            if(GC.getStringConfig(AppBaseActivity.this,"global_config","login_method").equalsIgnoreCase("mobile_method")){

                                Intent intent = new Intent(getApplicationContext(), RecieveMobileCode.class);
                                startActivityForResult(intent, REQ_CODE_LoginActivity);

                            }else {
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivityForResult(intent, REQ_CODE_LoginActivity);
                            }

                        // The drawer is closed after the login screen is started, so it is already
                        // shut when the user comes back to this activity.
                        closeDrawer();
                    }
                }
        );
        // The login row is the signed-in header row. Its click toggles the menu between level 1
        // and level 2 and turns the arrow to match.
        RelativeLayout login = (RelativeLayout) header.findViewById(R.id.login);
        login.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The status is changed before rotateImage runs, because rotateImage reads
                        // the new value to choose its direction. For example, going from 1 to 2
                        // turns the arrow from 0 to 180 degrees, and going back from 2 to 1 turns
                        // it from 180 to 0. The menu is then rebuilt for the new level.
                        if(navigationMenuStatus == 1){
                            navigationMenuStatus = 2;
                            rotateImage(180f,250);
                            makeDynamicNavigationMenu(String.valueOf(navigationMenuStatus));

                        }
                        else{

                            navigationMenuStatus = 1;
                            rotateImage(180f,250);
                            makeDynamicNavigationMenu(String.valueOf(navigationMenuStatus));
                        }




                    }
                }
        );
        //-------------------------- control user is login or not ---
        if (((AppStarter) getApplication()).signIn) {
            // Only the row for the current sign-in state is made visible here. signOperation later
            // sets both rows explicitly when the state changes.
            login.setVisibility(View.VISIBLE);


            TypefacedTextView user_name = (TypefacedTextView) header.findViewById(R.id.user_name);
            // Info entry 12 holds the user name. When it is empty, the name saved under
            // "signInUser" in the main preferences is shown instead, or "" if none was
            // saved.
            if (localDB.getInfoData(12).isEmpty()) {
                //no stored user name, fall back to the saved sign-in user
                SharedPreferences sharedPref =getSharedPreferences(getString(R.string.preference_key),0);

                String signInUser = sharedPref.getString("signInUser","");
                user_name.setText(signInUser);
            } else{
                user_name.setText(localDB.getInfoData(12));
            }

        } else {


            no_login.setVisibility(View.VISIBLE);
        }


        //---------------------- set the logo ---------------
        int id = getResources().getIdentifier("toolbar_logo", "drawable", getPackageName());
        // getIdentifier returns 0 when the package has no drawable named toolbar_logo. The image
        // logo is therefore used only when the config asks for image and that drawable exists; in
        // every other case the text app name is shown.
        if(GC.getStringConfig(AppBaseActivity.this,"global_config","home_toolbar_title").equalsIgnoreCase("image") && id !=0){
            ((ImageView) header.findViewById(R.id.nav_menu_logo)).setImageResource(id);
            ((ImageView) header.findViewById(R.id.nav_menu_logo)).setVisibility(View.VISIBLE);
        }else{
            ((TypefacedTextView) header.findViewById(R.id.app_fa_name)).setVisibility(View.VISIBLE);
        }




    }//--------------- end of onCreate ----------------------------//

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the activity state has been restored makes the indicator match whether the
        // drawer was left open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setContentView(int layoutResID) {
        // This override routes a subclass layout into view_stub instead of replacing the base
        // layout. onCreate itself uses super.setContentView, so it does not pass through here.
        if (view_stub != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The layout is inflated against view_stub without attaching, so its root attributes
            // are resolved for a FrameLayout parent. The MATCH_PARENT params given to addView then
            // replace the root's size, so the content always fills the frame.
            View stubView = inflater.inflate(layoutResID, view_stub, false);
            view_stub.addView(stubView, params);
        }
    }

    @Override
    public void setContentView(View view) {
        if (view_stub != null) {
            // A view passed without params is sized to fill view_stub, the same as an inflated
            // layout.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view_stub.addView(view,params);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view_stub != null) {
            // Here the caller's params are used as given, so the view may take up less than the
            // whole frame.
            view_stub.addView(view, params);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button tap to open or close the drawer. All other items
        // fall through to the superclass, where subclasses can handle them.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout navigation = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (navigation.isDrawerOpen(Gravity.RIGHT)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
    private void closeDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
    }
    /**
     * The animation starts from the angle given by navigationMenuStatus, not from the arrow's
     * current angle. Status 1 animates from degree back to 0, and status 2 animates from 0 to
     * degree. With degree 180 the arrow flips between pointing one way and the other. A duration
     * of 0 snaps it straight to the end angle.
     */
    private void rotateImage(float degree,int duration){


        RotateAnimation rotate;

        if(navigationMenuStatus == 1){

            rotate = new RotateAnimation(degree,0,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);
        }else{
            rotate = new RotateAnimation(0,degree,RotateAnimation.RELATIVE_TO_SELF,0.5f,RotateAnimation.RELATIVE_TO_SELF,0.5f);

        }

        rotate.setDuration(duration);
        // setFillAfter keeps the arrow at its end angle after the animation finishes. Without it
        // the arrow would jump back to its layout orientation.
        rotate.setFillAfter(true);

        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        ImageView arrowImage = (ImageView)header.findViewById(R.id.arrowImage);
        arrowImage.startAnimation(rotate);
    }

    /**
     * Re-syncs the drawer with the current sign-in state. It is meant to be called after the state
     * changes, for example after login. It swaps the header rows, rebuilds the XML menu at level
     * 1, puts the arrow back, refreshes the floating basket badge and asks for the options menu to
     * be rebuilt. Unlike onCreate, it shows the stored user name with no fallback to the saved
     * preference.
     */
    public void signOperation() {
        // ------------ set navigationView -----------------------------
        // sign operation
        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

        if (((AppStarter) getApplication()).signIn) {
            ((RelativeLayout) header.findViewById(R.id.no_login)).setVisibility(View.GONE);
            ((RelativeLayout) header.findViewById(R.id.login)).setVisibility(View.VISIBLE);
            ((TypefacedTextView) header.findViewById(R.id.user_name)).setText(localDB.getInfoData(12));

        } else {
            ((RelativeLayout) header.findViewById(R.id.no_login)).setVisibility(View.VISIBLE);
            ((RelativeLayout) header.findViewById(R.id.login)).setVisibility(View.GONE);

        }

        //refresh dynamic menu before open it
        makeDynamicNavigationMenu("1");
        // The status must be set to 1 before rotateImage is called, because rotateImage reads it.
        // With status 1 and duration 0 the arrow snaps from 180 to 0, matching the level-1 menu
        // that was just built.
        navigationMenuStatus=1;
        rotateImage(180f,0);

        // float_basket is only present in some subclass layouts, so findViewById may return null.
        // The badge is redrawn only when the view exists.
        ImageView basket_layer = (ImageView) findViewById(R.id.float_basket);
        if(basket_layer!=null){
            basket_layer.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart));
        }

        /*
         * basket update
         */
        invalidateOptionsMenu();
    }

    /**
     * Rebuilds the side menu from XML, keeping only the entries whose menu attribute contains
     * menuStatus and whose login rule passes. Items live inside group elements. Each group with at
     * least one visible row becomes a vertical block followed by a divider, and an hr_line element
     * adds a divider directly. Any other tags are ignored.
     */
    public void makeDynamicNavigationMenu(String menuStatus) {

        boolean groupChild;
        LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
        // Clearing first lets the menu be rebuilt any number of times, for example on a level
        // toggle or a sign-out, without leaving duplicate rows.
        menu.removeAllViews();

        try {

            XmlPullParserFactory pullParserFactory ;
            XmlPullParser parser ;
            InputStream stream = null;
            pullParserFactory = XmlPullParserFactory.newInstance();
            parser = pullParserFactory.newPullParser();

            // The get_menu_from_net boolean resource chooses the source: the XML string held on
            // AppStarter, or the side_menu.xml asset. Namespace processing is off in both cases,
            // so attributes are read with a null namespace.
            if(getResources().getBoolean(R.bool.get_menu_from_net)){

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) getApplication()).dynamicMenuXml));
            }else{
                stream = getApplicationContext().getAssets().open("side_menu.xml");

                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // Passing a null encoding lets the parser detect the encoding of the asset stream
                // itself.
                parser.setInput(stream, null);

            }



            int checkEvent = parser.getEventType();

            LinearLayout itemRow = null, groupLayout = null;



            // Counts the rows built for the open group. A group whose count is still 0 at its end
            // tag is dropped, together with its divider. The count is reset for the next group.
            byte itemNum = 0;
            // Walks the pull-parser events once. A group start tag opens a new vertical container
            // (groupLayout). Each qualifying item start tag builds one row (itemRow). The matching end
            // tags attach the row to its group and then the group to the menu, so attachment
            // always happens on END_TAG, never on START_TAG.
            while (checkEvent != XmlPullParser.END_DOCUMENT) {

                switch (checkEvent) {
                    case XmlPullParser.START_TAG:
                        String type = parser.getName();

                        //if item exist or not
                        boolean item =false;
                        // The match is a substring test. For example, with status "2", a menu
                        // value of "12" shows the entry and a value of "1" hides it. An element
                        // with no menu attribute is never shown as a row or a divider.
                        if(parser.getAttributeValue(null,"menu") !=null)
                            item =parser.getAttributeValue(null, "menu").contains(menuStatus);


                        //if you can see page or not
                        boolean itemLogin=true; //for other group
                        // When if_login is absent, the entry is shown in both states. When it is
                        // present, the entry is shown only if the user is signed in and the value
                        // is "true" in any letter case. For example, if_login="true" with no
                        // signed-in user hides the entry.
                        if( parser.getAttributeValue(null,"if_login") !=null){
                            boolean ifLogin =parser.getAttributeValue(null, "if_login").equalsIgnoreCase("true"); //control user is login or not
                            if(((AppStarter) getApplication()).signIn)
                                itemLogin=ifLogin;
                            else
                                itemLogin=false;
                        }

                        // Any tag whose name starts with group opens a new container and replaces
                        // the previous groupLayout reference.
                        if (type.startsWith("group")) {
                            //new layout is create
                            groupLayout = new LinearLayout(AppBaseActivity.this);
                            LinearLayout.LayoutParams group = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            groupLayout.setOrientation(LinearLayout.VERTICAL);
                            groupLayout.setLayoutParams(group);
                            groupChild = false;

                        } else if (type.equalsIgnoreCase("item") && groupLayout != null && item && itemLogin) {
                            // groupChild is set to true just before the test below, so a fresh row
                            // is created for every qualifying item.
                            groupChild = true;

                            itemNum++;


                        /*
                        ---------------- child layout is created --------------
                         */
                            if (groupChild)
                                itemRow = new LinearLayout(AppBaseActivity.this);

                            itemRow.setOrientation(LinearLayout.HORIZONTAL);
                            itemRow.setBackgroundResource(R.drawable.navigation_menu_selector);

                            itemRow.setPadding(GC.dpToPx(10), GC.dpToPx(15), GC.dpToPx(10), GC.dpToPx(15));
                            itemRow.setClickable(true);
                            itemRow.setGravity(Gravity.CENTER_VERTICAL);

                            // All attributes are read now, while the parser sits on this start
                            // tag; once parser.next moves on they are no longer available. They
                            // are final so that the click listener below can capture them.
                            final String urlType = parser.getAttributeValue(null, "url_type");
                            final String urlLink = parser.getAttributeValue(null, "url_link");
                            final String urlTitle = parser.getAttributeValue(null, "title");
                            final String iconSource = parser.getAttributeValue(null, "icon");
                            final String icon_place = parser.getAttributeValue(null, "icon_place");
                            final String icon_type = parser.getAttributeValue(null, "icon_type");
                            // The settings map is built from the parser positioned on this item's
                            // start tag. The CategoryProducts click passes it on as an intent
                            // extra.
                            final HashMap itemSetting = GC.convertXmlToSetting(parser); // for other activities
                            final SVGImageView icon = new SVGImageView(AppBaseActivity.this);
                            icon.setLayoutParams(new LinearLayout.LayoutParams(GC.dpToPx(25), GC.dpToPx(25)));
                            // The SVGImageView is always added first as the icon slot. The
                            // branches below either fill it, hide it in favour of a separate
                            // image, or leave it empty.
                            itemRow.addView(icon);


                            // The branches form one else-if chain on icon_type. icon_place is only
                            // checked when icon_type is null or matches none of file, url,
                            // svg_base64 or png_base64.
                            if (icon_type != null && icon_type.equalsIgnoreCase("file")) {
                                LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(GC.dpToPx(25), GC.dpToPx(25));
                                ImageView image = new ImageView(AppBaseActivity.this);
                                image.setLayoutParams(image_params);

                                itemRow.addView(image);
                                // For file icons the icon attribute is a drawable resource name,
                                // resolved at runtime in this package.
                                image.setImageResource(getResources().getIdentifier(iconSource, "drawable", getPackageName()));
                                icon.setVisibility(View.GONE);


                            } else if (icon_type != null && icon_type.equalsIgnoreCase("url")) {

                                // Picasso loads the URL in the background, showing
                                // placeholder_square until the image arrives.
                                Picasso.with(getApplicationContext())
                                        .load(iconSource)
                                        .placeholder(R.drawable.placeholder_square)
                                        .into(icon);


                            }
                            else if(icon_type != null && icon_type.equalsIgnoreCase("svg_base64")){
                                if(iconSource != null){
                                    // new String with an explicit charset name can throw
                                    // UnsupportedEncodingException, which is an IOException and so
                                    // is caught by the method's outer catch. Only errors from SVG
                                    // parsing are handled locally.
                                    byte[] data = Base64.decode(iconSource,Base64.DEFAULT);
                                    String svg = new String(data, "UTF-8");
                                    try {
                                        icon.setSVG(SVG.getFromString(svg));
                                    }
                                    catch (Exception e){//here we catch the error..means this svg has bug
                                        GC.monitorLog("Bug in SVG!!!");
                                    }
                                }


                            }
                            else if (icon_type != null && icon_type.equalsIgnoreCase("png_base64")){
                                if(iconSource != null){
                                    try {
                                        byte[] data = Base64.decode(iconSource, Base64.DEFAULT);
                                        // decodeByteArray returns null for bytes it cannot decode,
                                        // which leaves the icon empty instead of throwing.
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        icon.setImageBitmap(bmp);
                                    }catch (Exception e){
                                        GC.monitorLog("Bug in PNG!!!");
                                    }
                                }
                            } else if (icon_place != null && icon_place.equalsIgnoreCase("false")) {
                                // icon_place="false" removes the empty icon slot so the title
                                // moves to the start of the row.
                                icon.setVisibility(View.GONE);
                            }


                            final String title = parser.getAttributeValue(null, "title");
                            TypefacedTextView text = new TypefacedTextView(AppBaseActivity.this);
                            text.setText(title);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                            text.setTextColor(getResources().getColor(R.color.navigationMenuColor));
                            text.setPadding(0, 0, GC.dpToPx(10), 0);
                            itemRow.addView(text);


                            //make basket for count value
                            String key = parser.getAttributeValue(null, "key");
                            // An entry whose key is basket gets a badge showing the application's
                            // basketCount, passed through GC.toPersianNumber. The count is read
                            // when the row is built, so a later change needs a menu rebuild to
                            // show.
                            if(key != null) {
                                if (key.equalsIgnoreCase("basket")) {
                                    RelativeLayout cart_layer = new RelativeLayout(AppBaseActivity.this);
                                    cart_layer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                    TypefacedTextView count = new TypefacedTextView(AppBaseActivity.this);
                                    RelativeLayout.LayoutParams count_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, GC.dpToPx(25));
                                    count.setMinWidth(GC.dpToPx(25));
                                    count.setText(GC.toPersianNumber(String.valueOf(((AppStarter) getApplication()).basketCount)));
                                    count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    count.setTextColor(Color.parseColor("#ffffff"));
                                    count.setGravity(Gravity.CENTER);
                                    count.setBackgroundResource(R.drawable.basket_counter);
                                 // cart_layer fills the rest of the row after the title, and
                                 // ALIGN_PARENT_LEFT places the badge at the left edge of that
                                 // space.
                                 count_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                    count.setLayoutParams(count_params);


                                    cart_layer.addView(count);
                                    itemRow.addView(cart_layer);
                                }
                            }

                            //------------------ itemRow is added to groupLayout at the item's end tag ---------------------
                            itemRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // Each click is handled according to url_type, compared
                                    // ignoring letter case. A value outside the listed types does
                                    // nothing, not even close the drawer.
                                    if (urlType.equalsIgnoreCase("URL")) {

                                        closeDrawer();
                                        GC.urlChooser(AppBaseActivity.this, urlLink);

                                    } else if(urlType.equalsIgnoreCase("Home")) {
                                        closeDrawer();

                                        //go back to the existing home screen, or restart from the splash screen

                                        if (((AppStarter) getApplication()).mainActivityinMemory) {
                                            // FLAG_ACTIVITY_CLEAR_TOP brings the existing
                                            // MainActivity to the front and finishes every
                                            // activity above it in the task.
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        } else {
                                            final Intent intent;
                                            // When MainActivity is not in memory, the app restarts
                                            // from the splash screen, and this activity finishes
                                            // so it does not stay behind in the stack.
                                            intent = new Intent(getApplicationContext(), SplashActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }

                                    }else if(urlType.equalsIgnoreCase("HtmlPage")){
                                        closeDrawer();
                                        Intent intent = new Intent(AppBaseActivity.this, HtmlPagesShow.class);
                                        // whichHtmlPage carries the url_type text exactly as
                                        // written in the menu, for example "HtmlPage".
                                        intent.putExtra("whichHtmlPage", urlType);
                                        intent.putExtra("pageTitle", title);

                                        // A numeric link is passed as a page id and anything else
                                        // as a page URL. For example, url_link "15" gives pageId
                                        // "15", while a web address gives pageUrl.
                                        if (GC.isNum(urlLink)) {
                                            intent.putExtra("pageId", urlLink);
                                        } else {
                                            intent.putExtra("pageUrl", urlLink);
                                        }

                                        startActivity(intent);
                                    }
                                    else if (urlType.equalsIgnoreCase("Activity")) {

                                        closeDrawer();
                                        try {

                                            // The target class name is the package name plus "."
                                            // plus url_link. For example, url_link "Profile"
                                            // resolves to the class Profile in that package. A
                                            // missing class or a failed launch is caught, logged
                                            // and shown as a needs-update toast.
                                            Intent intent = new Intent(AppBaseActivity.this, Class.forName(getPackageName() + "." + urlLink));
                                            intent.putExtra("title", urlTitle);
                                            AppBaseActivity.this.startActivity(intent);

                                        } catch (Exception ex) {
                                            GC.monitorLog(ex.toString());
                                            GC.makeToast(AppBaseActivity.this, getString(R.string.use_this_item_need_update));
                                        }


                                    }
                                    else if(urlType.equalsIgnoreCase("IfLoginActivity")){

                                        closeDrawer();
                                        // A signed-in user opens the target at once. Otherwise a
                                        // login screen is started under
                                        // REQ_CODE_SideLoginActivity, carrying url_link as
                                        // "extra", so that onActivityResult can open the target
                                        // after a successful login.
                                        if(((AppStarter) getApplicationContext()).signIn) {
                                            try {
                                                Intent intent = new Intent(AppBaseActivity.this, Class.forName(getPackageName() + "." + urlLink));
                                                AppBaseActivity.this.startActivity(intent);

                                            } catch (Exception e) {
                                                GC.monitorLog(e.toString());
                                                GC.makeToast(AppBaseActivity.this, getString(R.string.use_this_item_need_update));
                                            }
                                        }
                                        else{

                                            // Here only normal_method selects LoginActivity, and
                                            // every other value selects RecieveMobileCode.
                                            if(GC.getStringConfig(AppBaseActivity.this,"global_config","login_method").equalsIgnoreCase("normal_method")) {
                                                Intent loginIntent = new Intent(AppBaseActivity.this, LoginActivity.class);
                                                loginIntent.putExtra("extra",urlLink);
                                                startActivityForResult(loginIntent,REQ_CODE_SideLoginActivity);//for if_login and back code

                                            }

                                            else{
                                                Intent loginIntent = new Intent(AppBaseActivity.this, RecieveMobileCode.class);
                                                loginIntent.putExtra("extra",urlLink);
                                                startActivityForResult(loginIntent,REQ_CODE_SideLoginActivity);//for if_login and back code
                                            }





                                        }


                                    }
                                    else if(urlType.equalsIgnoreCase("Product")){
                                        // For a Product entry, url_link is the product's unique id
                                        // and the title becomes the product page title. The drawer
                                        // is closed after the launch.
                                        Intent intent = new Intent(AppBaseActivity.this,ProductPage.class);
                                        intent.putExtra("uniqueId",urlLink);
                                        intent.putExtra("productTitle",title);
                                        startActivity(intent);
                                        closeDrawer();

                                    }else if(urlType.equalsIgnoreCase("CategoryProducts")){
                                        closeDrawer();
                                        Intent intent = new Intent(AppBaseActivity.this,CategoryProducts.class);
                                        intent.putExtra("pageTitle",title);
                                        // HashMap is Serializable, so the whole settings map
                                        // travels in the intent as one extra.
                                        intent.putExtra("itemSetting",itemSetting);
                                        startActivity(intent);

                                    }
                                    else if (urlType.equalsIgnoreCase("SignIn")) {


                                        // Only normal_method opens LoginActivity; any other value
                                        // opens RecieveMobileCode. The result arrives under
                                        // REQ_CODE_LoginActivity.
                                        if(GC.getStringConfig(AppBaseActivity.this,"global_config","login_method").equalsIgnoreCase("normal_method")) {

                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            startActivityForResult(intent, REQ_CODE_LoginActivity);

                                        }

                                        else{
                                            Intent intent = new Intent(getApplicationContext(), RecieveMobileCode.class);
                                            startActivityForResult(intent, REQ_CODE_LoginActivity);


                                        }


                                        closeDrawer();

                                    } else if (urlType.equalsIgnoreCase("SignOut")) {

                                        closeDrawer();

                                        // One listener serves both dialog buttons and tells them
                                        // apart by the which code. Only the positive button
                                        // changes any state.
                                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        //User ok to signOut

                                                        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

                                                        ((RelativeLayout) header.findViewById(R.id.login)).setVisibility(View.GONE);
                                                        ((RelativeLayout) header.findViewById(R.id.no_login)).setVisibility(View.VISIBLE);

                                                        // The header rows are switched before GC.signOut
                                                        // runs. The basket counters are redrawn after it,
                                                        // from the application's basketCount as it stands
                                                        // then.
                                                        GC.signOut(getApplicationContext());



                                                        /*
                                                         * refresh basket counters in UI
                                                         */
                                                        ImageView cart_layer = (ImageView) findViewById(R.id.float_basket);
                                                        if (cart_layer != null) {
                                                            cart_layer.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart));
                                                        }
                                                        // basket_icon, like float_basket, may be missing
                                                        // from a subclass layout, so each badge is redrawn
                                                        // only when its view exists.
                                                        ImageView cart_layer2 = (ImageView) findViewById(R.id.basket_icon);
                                                        if (cart_layer2!=null){
                                                            cart_layer2.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart2));
                                                        }

                                                        // Invalidating the options menu makes the subclass
                                                        // menus, including basket icons, get built again.
                                                        invalidateOptionsMenu();


                                                        // The menu is rebuilt at level 1, and now that the
                                                        // user is signed out every entry that carries
                                                        // if_login is hidden.
                                                        makeDynamicNavigationMenu("1");

                                                        break;

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        //No button clicked
                                                        break;
                                                }
                                            }
                                        };

                                        // The confirmation uses MyAlertDialogStyle. Nothing is
                                        // signed out until the user picks the positive button.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(AppBaseActivity.this,R.style.MyAlertDialogStyle);
                                        builder.setMessage(getString(R.string.are_you_sure_signout)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                                                .setNegativeButton(getString(R.string.no), dialogClickListener).show();

                                    }




                                }

                            });

                        } else if (type.startsWith("hr_line") && item) {
                            // An hr_line tag adds a divider straight to the menu, outside any
                            // group, and only when its menu attribute matches the level.
                            menu.addView(makeDivider());
                        }

                        break;
                    case XmlPullParser.TEXT:

                        break;
                    // Rows and groups are attached here rather than when they are created. A row
                    // is added to its group only on an "item" end tag while both itemRow and groupLayout
                    // exist. A group is added to the menu only on its own end tag.
                    case XmlPullParser.END_TAG:
                        String name = parser.getName();

                        // End tags seen while no group is open are ignored.
                        if (groupLayout != null) {
                            if (name.startsWith("group")) {

                                if (itemNum > 0) {
                                    menu.addView(groupLayout);
                                    menu.addView(makeDivider());
                                }

                                // Resetting both fields means an item outside any group (groupLayout ==
                                // null) is never built, because the START_TAG branch requires
                                // groupLayout != null.
                                groupLayout = null;
                                itemNum = 0;

                            } else if (itemRow != null) {
                                // itemRow is cleared after attaching so that a later end tag of a
                                // skipped item cannot add the same row to the group a second time.
                                if (name.equalsIgnoreCase("item")) {
                                    groupLayout.addView(itemRow);
                                    itemRow = null;
                                }
                            }

                        }

                        break;
                }
                // next() moves to the following event; the loop stops at END_DOCUMENT.
                checkEvent = parser.next();
            }
            // Only the asset source opens a stream. The network source reads from a StringReader
            // and leaves stream null.
            if (stream != null)
                stream.close();
        } catch (XmlPullParserException xmlE) {
            // A parse error stops the build. Rows and groups already attached stay in the menu,
            // and a group still open at that point is not shown.
            xmlE.printStackTrace();
        } catch (IOException ioE) {
            ioE.printStackTrace();
        }


    }


    /**
     * Builds the side menu from the side_menu.json asset. Its "groups" value is an array of
     * arrays, and each inner array of item objects becomes one vertical group. Entries are
     * filtered by menu level and login rule in the same way as the XML builder. Rows are attached
     * as soon as they are built, and there is no separate divider element.
     */
    public void makeNavigationMenu(String menuStatus) {

        JSONArray m_jArry;
        JSONArray jArry;
        JSONObject jObj;

        LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
        menu.removeAllViews();

        String json = GC.loadJSONFromAsset(AppBaseActivity.this,"side_menu.json");
        try {
            JSONObject jsonObj = new JSONObject(json);
            m_jArry = jsonObj.getJSONArray("groups");

            /*
             * check items and groups and levels
             */
            for(int i=0; i < m_jArry.length(); i++){

                jArry = m_jArry.getJSONArray(i);


                //this is new layer that we create
                LinearLayout groupLayout = new LinearLayout(AppBaseActivity.this);
                LinearLayout.LayoutParams group = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                groupLayout.setOrientation(LinearLayout.VERTICAL);
                groupLayout.setLayoutParams(group);


                for (int j=0; j < jArry.length(); j++){
                    jObj = jArry.getJSONObject(j);

                    // if item exist or not
                    boolean item =jObj.getString("menu").contains(menuStatus);

                    //if you can see page or not
                    boolean itemLogin=true; //items without if_login are always shown
                    // A missing if_login throws inside this local try, so itemLogin stays true.
                    // parseBoolean accepts "true" in any letter case and treats every other value
                    // as false.
                    try {
                        boolean ifLogin = Boolean.parseBoolean(jObj.getString("if_login")); //control user is login or not

                        if(((AppStarter) getApplication()).signIn)
                            itemLogin=ifLogin;
                        else
                            itemLogin=false;
                    }
                    catch (JSONException e){
                        //do nothing
                    }

                    if(item && itemLogin){


                            /*
                            ---------------- child layout is created --------------
                             */

                            LinearLayout itemRow = new LinearLayout(AppBaseActivity.this);

                            itemRow.setOrientation(LinearLayout.HORIZONTAL);
                            itemRow.setBackgroundResource(R.drawable.navigation_menu_selector);

                            itemRow.setPadding(GC.dpToPx(10), GC.dpToPx(15), GC.dpToPx(10), GC.dpToPx(15));
                            itemRow.setClickable(true);
                            itemRow.setGravity(Gravity.CENTER_VERTICAL);

                            // Every shown entry needs url_type, url_link, title, icon, icon_place
                            // and icon_type. Any of them missing makes getString throw and ends
                            // the build, keeping only the groups already added.
                            final String urlType = jObj.getString("url_type");
                            final String urlLink = jObj.getString("url_link");
                            final String urlTitle = jObj.getString("title");
                            final String iconSource = jObj.getString("icon");
                            final String icon_place = jObj.getString("icon_place");
                            final String icon_type = jObj.getString("icon_type");
                            final HashMap itemSetting = GC.convertJsonToSetting(jObj); // for other activities
                            final SVGImageView icon = new SVGImageView(AppBaseActivity.this);
                            icon.setLayoutParams(new LinearLayout.LayoutParams(GC.dpToPx(25), GC.dpToPx(25)));
                            itemRow.addView(icon);


                            if ( icon_type != null && icon_type.equalsIgnoreCase("file")) {
                                LinearLayout.LayoutParams image_params = new LinearLayout.LayoutParams(GC.dpToPx(25), GC.dpToPx(25));
                                ImageView image = new ImageView(AppBaseActivity.this);
                                image.setLayoutParams(image_params);

                                itemRow.addView(image);
                                image.setImageResource(getResources().getIdentifier(iconSource, "drawable", getPackageName()));
                                icon.setVisibility(View.GONE);


                            } else if (icon_type != null && icon_type.equalsIgnoreCase("url")) {

                                Picasso.with(getApplicationContext())
                                        .load(iconSource)
                                        .placeholder(R.drawable.placeholder_square)
                                        .into(icon);

                            }
                            else if(icon_type != null && icon_type.equalsIgnoreCase("svg_base64")){
                                if(iconSource != null){
                                    byte[] data = Base64.decode(iconSource,Base64.DEFAULT);
                                    String svg = new String(data, "UTF-8");
                                    try {
                                        icon.setSVG(SVG.getFromString(svg));
                                    }
                                    catch (Exception e){//here we catch the error..means this svg has bug
                                        GC.monitorLog("Bug in SVG!!!");
                                    }
                                }


                            }
                            else if (icon_type != null && icon_type.equalsIgnoreCase("png_base64")){
                                if(iconSource != null){
                                    try {
                                        byte[] data = Base64.decode(iconSource, Base64.DEFAULT);
                                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        icon.setImageBitmap(bmp);
                                    }catch (Exception e){
                                        GC.monitorLog("Bug in PNG!!!");
                                    }
                                }

                            } else if (icon_place.equalsIgnoreCase("false")) {
                                icon.setVisibility(View.GONE);
                            }

                            final String title = jObj.getString("title");
                            TypefacedTextView text = new TypefacedTextView(AppBaseActivity.this);
                            text.setText(title);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            text.setTextColor(getResources().getColor(R.color.navigationMenuColor));
                            text.setPadding(0, 0, GC.dpToPx(10), 0);
                            itemRow.addView(text);


                            //make basket for count value
                            String key="";
                            // A missing key is caught locally and leaves key as "", so the entry
                            // simply gets no basket badge.
                            try {
                                key = jObj.getString("key");
                            } catch (JSONException e) {
                                 //do nothing
                            }
                            if(key != null) {
                                if (key.equalsIgnoreCase("basket")) {
                                    RelativeLayout cart_layer = new RelativeLayout(AppBaseActivity.this);
                                    cart_layer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                    TypefacedTextView count = new TypefacedTextView(AppBaseActivity.this);
                                    RelativeLayout.LayoutParams count_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, GC.dpToPx(25));
                                    count.setMinWidth(GC.dpToPx(25));
                                    count.setText(GC.toPersianNumber(String.valueOf(((AppStarter) getApplication()).basketCount)));
                                    count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    count.setTextColor(Color.parseColor("#ffffff"));
                                    count.setGravity(Gravity.CENTER);
                                    count.setBackgroundResource(R.drawable.basket_counter);
                                    count_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                                    count.setLayoutParams(count_params);
                                    cart_layer.addView(count);
                                    itemRow.addView(cart_layer);
                                }


                            }

                            //------------------ add this itemRow to groupLayout ---------------------
                            itemRow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    // The click handling matches the XML builder's listener type
                                    // for type. The only difference is that SignOut rebuilds the
                                    // menu from JSON.
                                    if (urlType.equalsIgnoreCase("URL")) {

                                        closeDrawer();
                                        GC.urlChooser(AppBaseActivity.this, urlLink);

                                    } else if(urlType.equalsIgnoreCase("Home")) {
                                        closeDrawer();
                                        //go back to the existing home screen, or restart from the splash screen

                                        if (((AppStarter) getApplication()).mainActivityinMemory) {
                                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        } else {
                                            final Intent intent;
                                            intent = new Intent(getApplicationContext(), SplashActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }

                                    }else if(urlType.equalsIgnoreCase("HtmlPage")){
                                        closeDrawer();
                                        Intent intent = new Intent(AppBaseActivity.this, HtmlPagesShow.class);
                                        intent.putExtra("whichHtmlPage", urlType);
                                        intent.putExtra("pageTitle", title);

                                        if (GC.isNum(urlLink)) {
                                            intent.putExtra("pageId", urlLink);
                                        } else {
                                            intent.putExtra("pageUrl", urlLink);
                                        }

                                        startActivity(intent);
                                    }
                                    else if (urlType.equalsIgnoreCase("Activity")) {

                                        closeDrawer();
                                        try {
                                            Intent intent = new Intent(AppBaseActivity.this, Class.forName(getPackageName() + "." + urlLink));
                                            intent.putExtra("title", urlTitle);
                                            AppBaseActivity.this.startActivity(intent);

                                        } catch (Exception ex) {
                                            GC.monitorLog(ex.toString());
                                            GC.makeToast(AppBaseActivity.this, getString(R.string.use_this_item_need_update));
                                        }


                                    }
                                    else if(urlType.equalsIgnoreCase("IfLoginActivity")){

                                        closeDrawer();
                                        if(((AppStarter) getApplicationContext()).signIn) {
                                            try {
                                                Intent intent = new Intent(AppBaseActivity.this, Class.forName(getPackageName() + "." + urlLink));
                                                AppBaseActivity.this.startActivity(intent);

                                            } catch (Exception e) {
                                                GC.monitorLog(e.toString());
                                                GC.makeToast(AppBaseActivity.this, getString(R.string.use_this_item_need_update));
                                            }
                                        }
                                        else{

                                            if(GC.getStringConfig(AppBaseActivity.this,"global_config","login_method").equalsIgnoreCase("normal_method")) {
                                                Intent loginIntent = new Intent(AppBaseActivity.this, LoginActivity.class);
                                                loginIntent.putExtra("extra",urlLink);
                                                startActivityForResult(loginIntent,REQ_CODE_SideLoginActivity);//for if_login and back code

                                            }

                                            else{
                                                Intent loginIntent = new Intent(AppBaseActivity.this, RecieveMobileCode.class);
                                                loginIntent.putExtra("extra",urlLink);
                                                startActivityForResult(loginIntent,REQ_CODE_SideLoginActivity);//for if_login and back code
                                            }



                                        }

                                    }
                                    else if(urlType.equalsIgnoreCase("Product")){
                                        Intent intent = new Intent(AppBaseActivity.this,ProductPage.class);
                                        intent.putExtra("uniqueId",urlLink);
                                        intent.putExtra("productTitle",title);
                                        startActivity(intent);
                                        closeDrawer();

                                    }else if(urlType.equalsIgnoreCase("CategoryProducts")){
                                        closeDrawer();
                                        Intent intent = new Intent(AppBaseActivity.this,CategoryProducts.class);
                                        intent.putExtra("pageTitle",title);
                                        intent.putExtra("itemSetting",itemSetting);
                                        startActivity(intent);

                                    }
                                    else if (urlType.equalsIgnoreCase("SignIn")) {



                                        if(GC.getStringConfig(AppBaseActivity.this,"global_config","login_method").equalsIgnoreCase("normal_method")) {

                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            startActivityForResult(intent, REQ_CODE_LoginActivity);

                                        }

                                        else{
                                            Intent intent = new Intent(getApplicationContext(), RecieveMobileCode.class);
                                            startActivityForResult(intent, REQ_CODE_LoginActivity);


                                        }



                                        closeDrawer();

                                    } else if (urlType.equalsIgnoreCase("SignOut")) {

                                        closeDrawer();

                                        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        //User ok to signOut

                                                        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

                                                        ((RelativeLayout) header.findViewById(R.id.login)).setVisibility(View.GONE);
                                                        ((RelativeLayout) header.findViewById(R.id.no_login)).setVisibility(View.VISIBLE);

                                                        GC.signOut(getApplicationContext());



                                                        /*
                                                         * refresh basket counters in UI
                                                         */
                                                        ImageView cart_layer = (ImageView) findViewById(R.id.float_basket);
                                                        if (cart_layer != null) {
                                                            cart_layer.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart));
                                                        }
                                                        ImageView cart_layer2 = (ImageView) findViewById(R.id.basket_icon);
                                                        if (cart_layer2!=null){
                                                            cart_layer2.setImageDrawable(GC.buildCounterDrawable(getApplicationContext(), ((AppStarter) getApplication()).basketCount, R.drawable.ic_shopping_cart2));
                                                        }

                                                        invalidateOptionsMenu();


                                                        // After sign-out the JSON menu is rebuilt at level
                                                        // 1, which hides every entry that carries if_login.
                                                        makeNavigationMenu("1");

                                                        break;

                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        //No button clicked
                                                        break;
                                                }
                                            }
                                        };

                                        AlertDialog.Builder builder = new AlertDialog.Builder(AppBaseActivity.this,R.style.MyAlertDialogStyle);
                                        builder.setMessage(getString(R.string.are_you_sure_signout)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                                                .setNegativeButton(getString(R.string.no), dialogClickListener).show();

                                    }



                                }

                            });

                            // The row is attached as soon as it is built, since the JSON nesting
                            // already shows which group it belongs to.
                            groupLayout.addView(itemRow);

                        }
                }

                // Every group is added with a divider, including one whose entries were all
                // filtered out; the XML builder drops such groups instead.
                menu.addView(groupLayout);
                menu.addView(makeDivider());

            }

        } catch (Exception e) {
            // Any exception, whether a JSON error, a missing key or a failure while building the
            // views, ends the build. What was already added stays on screen.
            e.printStackTrace();
        }



    }

    @Override
    public void getPageInfoFinished(PageInfoItem response) {
        // Receives the page info fetched by GetPageInfo and lets GC.gotoPageByInfo open the
        // matching screen from this activity.
        GC.gotoPageByInfo(AppBaseActivity.this,response);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets fragments and the support library see the result before this
        // activity acts on it.
        super.onActivityResult(requestCode, resultCode, data);
        //open the activity that was requested before login
        if (requestCode == REQ_CODE_SideLoginActivity && resultCode == AppCompatActivity.RESULT_OK) {

            try {
                // The login screen must return its data with an "extra" naming the target class.
                // For example, "Orders" resolves to the class Orders in this package. If data is
                // null or the class cannot be loaded, the exception is caught, logged and shown as
                // a needs-update toast.
                Intent intent = new Intent(AppBaseActivity.this, Class.forName(getPackageName() + "." + data.getStringExtra("extra")));
                startActivity(intent);

            } catch (Exception e) {
                 GC.monitorLog(e.toString());
                 GC.makeToast(AppBaseActivity.this, getString(R.string.use_this_item_need_update));
            }

        }
    }


    /**
     * Builds a full-width, 1 dp tall view filled with dividerColor. Both menu builders place one
     * after each group, and the XML builder also uses it for hr_line.
     */
    private View makeDivider() {
        View view = new View(AppBaseActivity.this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GC.dpToPx(1)));
        view.setBackgroundResource(R.color.dividerColor);
        return view;
    }

}
