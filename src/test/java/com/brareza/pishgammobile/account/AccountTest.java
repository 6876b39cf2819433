/*
 * Drives each account flow through the Host helper against the local ShopServer, then checks the
 * result in three places: the screen and its widgets, the app's own state (the signIn flag,
 * privateKey, appDB info rows and GC preferences), and the server's record of the user, read over
 * HTTP. AppTest resets the server and builds a new Host before each test, and most tests begin at
 * the launcher. The drawer helpers find side-menu rows by their visible text. signIn only fills
 * and submits the password form, so each caller asserts where the app went next.
 */
package com.brareza.pishgammobile.account;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.ProductPage;
import com.brareza.pishgammobile.Profile;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.RecieveMobileCode;
import com.brareza.pishgammobile.SendMobileCode;
import com.brareza.pishgammobile.SignInWithPass;
import com.brareza.pishgammobile.customclasses.GC;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign in, sign up, SMS code, forgotten password and profile, against the shop server stand-in. */
public class AccountTest extends AppTest {

    /**
     * Resolves the resource through the application, so the assertions compare against the same
     * localized text the app displays.
     */
    private String str(int id) {
        return app().getString(id);
    }

    /**
     * Only the latest toast is kept, so each check must follow the action that raised it; the
     * result is null when no toast was shown, which the forgotten-password test relies on.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Casts to EditText, so the id must name one; the result is null when no error is set, which
     * makes the callers' toString fail when an expected error is missing.
     */
    private CharSequence error(String id) {
        return ((EditText) host.find(id)).getError();
    }

    /** The user the stand-in maps the app's private key to. */
    private JSONObject serverUser() throws Exception {
        // The private key the app holds after sign-in selects the user on port 18080, so this
        // shows what the server recorded rather than what the app cached.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/user?private_key=" + app().privateKey).openStream()) {
            // The "\\A" delimiter makes Scanner return the whole body as one token, which is
            // parsed before its "user" object is taken.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("user");
        }
    }

    /** The row of the side menu (built, though the host keeps the drawer closed) that shows text. */
    private View drawerRow(View view, String text) {
        // A depth-first search that matches a TextView whose trimmed text equals the wanted text,
        // so padding spaces around a row's label don't prevent a match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        // The instanceof test is repeated on every pass, so a view that is not a group ends the
        // search with no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = drawerRow(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Callers receive null when no row matches; the sign-in test uses this to assert that a
        // row exists.
        return null;
    }

    private View drawerRow(String text) {
        // Starts from the current screen's nav_view; when the screen has none, findViewById
        // returns null and the search returns null at once.
        return drawerRow(host.current().findViewById(R.id.nav_view), text);
    }

    /** Home, then the side menu's profile row, which asks a guest to sign in first. */
    private void openLoginFromMenu() {
        startApp();
        host.click(drawerRow("پروفایل"));
        assertScreen(LoginActivity.class);
    }

    private void signIn(String user, String password) {
        host.type("userName", user);
        host.type("password", password);
        host.click("sign_in_button");
    }

    @Test
    public void signInWithPasswordReturnsToTheScreenThatAsked() throws Exception {
        // Submitting both fields empty shows the required error on each field at once.
        openLoginFromMenu();
        host.click("sign_in_button");
        assertEquals(str(R.string.error_field_required), error("userName").toString());
        assertEquals(str(R.string.error_field_required), error("password").toString());

        // A wrong password keeps LoginActivity on screen, raises the invalid-credentials toast and
        // leaves app().signIn false.
        signIn("test", "12");
        assertScreen(LoginActivity.class);
        assertEquals(str(R.string.error_invalid_userpass), toast());
        assertFalse(app().signIn);

        // With the right password the app goes on to Profile, the screen the menu row asked for,
        // which shows the nickname the server holds.
        signIn("test", "1234");
        assertScreen(Profile.class);
        assertEquals("کاربر آزمایشی", text("userName"));
        assertEquals("test", serverUser().getString("username"));

        // Back on MainActivity, the drawer header shows the login view with the nickname, and
        // opening it offers the sign-out row.
        host.back();
        assertScreen(MainActivity.class);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.login).getVisibility());
        assertEquals("کاربر آزمایشی", ((TextView) host.current().findViewById(R.id.user_name)).getText().toString());
        host.click(host.current().findViewById(R.id.login));
        assertTrue(drawerRow("خروج از حساب") != null);
    }

    @Test
    public void signUpTabSignsANewMobileUpAndReturns() throws Exception {
        startApp();
        // Wishing a product as a guest opens LoginActivity; tab 0 leads to mobile entry.
        host.click("گوشی سامسونگ Galaxy A51");
        host.click("wish_product");
        assertScreen(LoginActivity.class);
        host.item("tabs", 0);
        assertScreen(RecieveMobileCode.class);
        host.type("mobile_number", "09351234567");
        host.click("mobile_reg_btn");
        assertScreen(SendMobileCode.class);
        // Typing the code the server sent finishes sign-up with no extra click, and the app
        // returns to ProductPage, the screen that asked.
        host.type("code_edt", server.lastSmsCode("09351234567"));

        assertScreen(ProductPage.class);
        assertTrue(app().signIn);
        // a new user has no nickname: the user name (the mobile) stands for it
        assertEquals("09351234567", app().appDB.getInfoData(12));
        JSONObject user = serverUser();
        assertEquals("09351234567", user.getString("mobile"));
        // The wishlist body is fetched as raw text and only checked for the product name, which
        // shows that the wish made before sign-up was kept.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/wishlist?private_key=" + app().privateKey).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Galaxy A51"));
        }
    }

    @Test
    public void forgotPasswordSendsTheUserName() {
        openLoginFromMenu();
        // An empty user name puts the enter-email error on the field and sends no request, so no
        // toast appears.
        host.click("forget_password_text");
        assertEquals(str(R.string.please_enter_your_email), error("userName").toString());
        assertNull(toast());

        // An unknown user gets the server's message as a toast, and a known user gets the
        // recovery-sent resource text.
        host.type("userName", "nobody");
        host.click("forget_password_text");
        assertEquals("کاربری با این مشخصات یافت نشد", toast());

        host.type("userName", "test");
        host.click("forget_password_text");
        assertEquals(str(R.string.recovery_email_send), toast());
    }

    @Test
    public void smsCodeSignsInWithResendAndTheCallersExtra() throws Exception {
        Activity main = startApp();
        // as the side menu does for a sign-in-only item under login_method "mobile_method"
        main.startActivityForResult(new android.content.Intent(main, RecieveMobileCode.class).putExtra("extra", "Profile"), 4);
        host.settle();
        // Without a number the app shows a toast and stays on RecieveMobileCode.
        host.click("mobile_reg_btn");
        assertEquals(str(R.string.please_enter_mobile_number), toast());
        assertScreen(RecieveMobileCode.class);

        host.type("mobile_number", "09120000000");
        host.click("mobile_reg_btn");
        assertScreen(SendMobileCode.class);
        // The caller's extra is passed on to SendMobileCode, which later uses it to choose Profile
        // as the destination.
        assertEquals("Profile", host.current().getIntent().getStringExtra("extra"));
        String first = server.lastSmsCode("09120000000");
        // A resend makes the server issue a new code; the first code is then refused with a toast
        // and the screen stays.
        host.click("resend_code");
        String second = server.lastSmsCode("09120000000");
        assertNotEquals(first, second);
        host.type("code_edt", first);
        assertEquals("کد وارد شده صحیح نیست", toast());
        assertScreen(SendMobileCode.class);

        host.type("code_edt", second);
        assertScreen(Profile.class);
        assertEquals("test@example.com", text("email"));
        assertEquals("1", serverUser().getString("id"));
    }

    @Test
    public void signInWithPassTakesAnEmailAndPassword() throws Exception {
        openLoginFromMenu();
        host.item("tabs", 0);
        // An email typed into the sign-up tab's mobile field routes to SignInWithPass instead of
        // SendMobileCode.
        host.type("mobile_number", "test@example.com");
        host.click("mobile_reg_btn");
        assertScreen(SignInWithPass.class);
        host.click("forget_password_text");
        assertEquals(str(R.string.recovery_email_send), toast());
        // An empty password gets the resource toast, and a wrong password gets the server's
        // message as a toast.
        host.click("signin");
        assertEquals(str(R.string.please_enter_password), toast());
        host.type("password_edt", "bad");
        host.click("signin");
        assertEquals("نام کاربری یا رمز عبور اشتباه است", toast());
        assertScreen(SignInWithPass.class);

        host.type("password_edt", "1234");
        host.click("signin");
        // back through the sign-up tab and LoginActivity to the side menu, which opens the profile
        assertScreen(Profile.class);
        assertEquals("test", serverUser().getString("username"));
    }

    @Test
    public void profileChecksItsFieldsAndSaves() throws Exception {
        openLoginFromMenu();
        signIn("test", "1234");
        assertScreen(Profile.class);
        // Profile is filled from the signed-in user, including the mobile number and the male
        // radio button.
        assertEquals("09120000000", text("mobile"));
        assertTrue(((android.widget.RadioButton) host.find("maleRadio")).isChecked());

        // Each field is made valid before the next one is tested, so each click reports only the
        // field under test.
        host.type("userName", "");
        host.click("register_profile");
        assertEquals(str(R.string.name_and_family) + " " + str(R.string.fill_error), error("userName").toString());
        host.type("userName", "علی");
        host.type("mobile", "");
        host.click("register_profile");
        assertEquals(str(R.string.mobile) + " " + str(R.string.fill_error), error("mobile").toString());
        // Both a 9-digit and a 12-digit number get the incorrect-mobile error; "09127654321", with
        // 11 digits, is then accepted.
        for (String bad : new String[]{"091234567", "091234567890"}) {
            host.type("mobile", bad);
            host.click("register_profile");
            assertEquals(str(R.string.mobile_number_isnt_correct), error("mobile").toString());
        }
        host.type("mobile", "09127654321");
        host.type("email", "ali@");
        host.click("register_profile");
        assertEquals(str(R.string.email_isnt_correct), error("email").toString());
        assertScreen(Profile.class);
        assertEquals("test@example.com", serverUser().getString("email"));

        host.type("email", "ali@example.com");
        // The female choice reaches the server as gender "2", and the saved nickname also replaces
        // appDB row 12 and the stored preferences.
        host.click("femaleRadio");
        host.click("register_profile");
        assertEquals(str(R.string.your_profile_updated), toast());
        assertScreen(MainActivity.class);
        JSONObject user = serverUser();
        assertEquals("علی", user.getString("nickname"));
        assertEquals("09127654321", user.getString("mobile"));
        assertEquals("ali@example.com", user.getString("email"));
        assertEquals("2", user.getString("gender"));
        assertEquals("علی", app().appDB.getInfoData(12));
        // where the comment, stock-alert and profile screens read them
        assertEquals("ali@example.com", GC.getStringPreference(app(), "signInEmail"));
        assertEquals("09127654321", GC.getStringPreference(app(), "signInMobile"));
    }

    @Test
    public void signInDoneAndSignOutKeepTheirRows() {
        openLoginFromMenu();
        signIn("test", "1234");
        String key = app().privateKey;
        // After sign-in the private key is 32 characters long, and appDB row 9 holds "1", row 11
        // the key and row 12 the nickname.
        assertEquals(32, key.length());
        assertEquals("1", app().appDB.getInfoData(9));
        assertEquals(key, app().appDB.getInfoData(11));
        assertEquals("کاربر آزمایشی", app().appDB.getInfoData(12));
        assertEquals("test", GC.getStringPreference(app(), "signInUser"));
        assertEquals("test@example.com", GC.getStringPreference(app(), "signInEmail"));
        assertEquals("09120000000", GC.getStringPreference(app(), "signInMobile"));

        host.back();
        host.click(host.current().findViewById(R.id.login));
        // Confirming with dialog button 1 signs out: the flag, the key and rows 9, 11 and 12 are
        // cleared and no_login is shown, but the signInUser preference keeps "test".
        host.click(drawerRow("خروج از حساب"));
        host.dialog(1);
        assertFalse(app().signIn);
        assertEquals("", app().privateKey);
        assertEquals("0", app().appDB.getInfoData(9));
        assertEquals("", app().appDB.getInfoData(11));
        assertEquals("", app().appDB.getInfoData(12));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.no_login).getVisibility());
        assertEquals("test", GC.getStringPreference(app(), "signInUser"));
    }
}
