/*
 * Drives the app by hand inside Robolectric. main passes an optional link to the test method
 * through the host.link system property and exits with 0 or 1 from the JUnit result. run starts
 * the shop server, optionally sets the phone model, and launches the splash through Host, either
 * with the link or as from the launcher. It then reads standard input line by line and dispatches
 * each line's first word to one Host action. After each action it prints and clears the intents
 * that left the app, stops once no activity is current, and otherwise prints the screen again.
 */
package com.brareza.pishgammobile.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.brareza.pishgammobile.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start command: runs the app in Robolectric as Android would, against the shop server
 * stand-in, and takes one user action a line from standard input (see README.md).
 * Not a test: it is run through JUnitCore from main, which gives it Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {

    public static void main(String[] args) {
        if (args.length > 0) {
            // A system property is used because JUnitCore runs the class with no arguments; run
            // reads it back under the same key.
            System.setProperty("host.link", args[0]);
        }
        // Any exception escaping run, for instance from launching the server or reading input,
        // fails the run and gives exit status 1.
        System.exit(JUnitCore.runClasses(HostDriver.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        shopstub.ShopServer.launch();
        // The phone's model, as Build.MODEL reports it: Robolectric's own unless PHONE_MODEL gives one.
        String model = System.getenv("PHONE_MODEL");
        if (model != null && !model.isEmpty()) {
            ShadowBuild.setModel(model);
        }
        Host host = new Host();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        String link = System.getProperty("host.link");
        if (link != null) {
            // With a link, the splash receives it as ACTION_VIEW data, as when a link is opened
            // from another app; without one it starts as from the launcher.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        host.start(intent);
        for (Intent external : host.external) {
            System.out.println("-> outside the app: " + external);
        }
        // Cleared so each outgoing intent is reported once; the loop below does the same after
        // every action.
        host.external.clear();
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // Split into at most three words, so the text of type keeps its spaces: "type phone
            // 0912 345" gives field phone and text "0912 345". A missing word makes words[1] or
            // words[2] throw, and the catch reports it.
            String[] words = line.trim().split(" ", 3);
            try {
                switch (words[0]) {
                    case "click":
                        // click and open take the rest of the trimmed line after the keyword and
                        // its space (6 and 5 characters), so a target may contain spaces; a bare
                        // keyword throws and is reported.
                        host.click(line.trim().substring(6).trim());
                        break;
                    case "open":
                        host.open(line.trim().substring(5).trim());
                        break;
                    case "type":
                        // Without text, an empty string is typed.
                        host.type(words[1], words.length > 2 ? words[2] : "");
                        break;
                    case "item":
                        host.item(words[1], Integer.parseInt(words[2]));
                        break;
                    case "dialog":
                        host.dialog(Integer.parseInt(words[1]));
                        break;
                    case "menu":
                        host.menu(words[1]);
                        break;
                    case "back":
                        host.back();
                        break;
                    case "scroll":
                        host.scroll(words[1]);
                        break;
                    case "enter":
                        host.enter(words[1]);
                        break;
                    case "wait":
                        host.waitFor(Long.parseLong(words[1]));
                        break;
                    case "shot":
                        shot(host.root(), words[1]);
                        break;
                    case "quit":
                        // quit ends run normally, so main exits with 0.
                        return;
                    // Blank lines and unknown words skip the report below and print no screen.
                    case "":
                        continue;
                    default:
                        System.out.println("?? actions: click, open, type, item, dialog, menu, back, scroll, enter, wait, shot, quit");
                        continue;
                }
            } catch (Exception e) {
                // A failed action is printed rather than thrown, so the session goes on and the
                // screen is still printed below.
                System.out.println("!! " + e);
            }
            for (Intent external : host.external) {
                System.out.println("-> outside the app: " + external);
            }
            host.external.clear();
            // A null current activity means the last one has finished; the loop ends and the run
            // counts as successful.
            if (host.current() == null) {
                System.out.println("== the app has closed");
                return;
            }
            System.out.print(host.screen());
        }
    }

    private static void shot(View root, String file) throws Exception {
        // Each side is at least 1 pixel because createBitmap rejects zero, as for a view with
        // width 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Drawing relies on the NATIVE graphics mode set on the class; PNG is lossless, so the
        // quality value 100 is ignored.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- saved " + file);
    }
}
