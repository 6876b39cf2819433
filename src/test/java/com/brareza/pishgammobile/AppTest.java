package com.brareza.pishgammobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brareza.pishgammobile.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopstub.ShopServer;

import static org.junit.Assert.assertEquals;

/**
 * Base of the tests that run the app against the shop server stand-in, with the same host as the
 * start command.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ShopServer server;
    protected Host host;

    @Before
    public void startServer() {
        server = ShopServer.launch();
        server.reset();
        host = new Host();
    }

    /** Starts the app from the launcher, as a user does; it settles on the home screen. */
    protected Activity startApp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return host.start(intent);
    }

    protected AppStarter app() {
        return (AppStarter) RuntimeEnvironment.getApplication();
    }

    protected void assertScreen(Class<? extends Activity> expected) {
        assertEquals(host.screen(), expected, host.current().getClass());
    }

    protected String text(String id) {
        View view = host.find(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
