package com.brareza.pishgammobile.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brareza.pishgammobile.AppTest;
import com.brareza.pishgammobile.MainActivity;
import com.brareza.pishgammobile.R;

import static org.junit.Assert.assertNotNull;

/** Opens the side menu as a user does: the toolbar's home button, then a row by its title. */
abstract class MenuAppTest extends AppTest {

    protected void drawer(String title) {
        host.menu("android:id/home");
        View row = row(title);
        assertNotNull("no menu row " + title + "\n" + host.screen(), row);
        host.click(row);
    }

    /** The side menu's row with this title, or null. */
    protected View row(String title) {
        return find(host.current().findViewById(R.id.menu), title);
    }

    private static View find(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void home() {
        while (!(host.current() instanceof MainActivity)) {
            host.back();
        }
    }
}
