/*
 * Plays the Android system's part for activities under Robolectric. It keeps its own back stack of
 * ActivityControllers, builds each activity the app starts, and honours clear-task, clear-top,
 * single-top, single-task and no-history. It hands a finished activity's result to the one below
 * and grants permission requests. settle() pumps the main looper, AsyncTask work and these stack
 * changes until several quiet rounds pass, and the user action methods find views by id name or
 * text, act, then settle. Intents that no app class handles are recorded in external, and the
 * browser page and WebView shadow carry payment flows over HTTP.
 */
package com.brareza.pishgammobile.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, as Android would: it builds the activities
 * the app starts, hands a finished activity's result to the one that asked for it, and runs the
 * main looper until the app settles. The start driver and the tests use it alike.
 */
public class Host {

    /**
     * One activity on the host's stack with the request code it was started for (-1 when no result
     * is wanted). state tracks how far its lifecycle has gone, so pause, stop and toFront only
     * drive the controller through steps it has not yet taken.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /** 2 resumed, 1 paused, 0 stopped. */
        int state = 2;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        /**
         * Only a resumed activity is paused; calling this again is a no-op.
         */
        void pause() {
            if (state == 2) {
                controller.pause();
                state = 1;
            }
        }

        /**
         * Stopping goes through pause first, so a resumed activity is paused and then stopped in
         * Android's order, and a stopped one is left alone.
         */
        void stop() {
            pause();
            if (state == 1) {
                controller.stop();
                state = 0;
            }
        }

        /**
         * A stopped activity needs restart and start before resume, a paused one only resume: from
         * state 0 this runs restart, start, resume and ends at 2.
         */
        void toFront() {
            if (state == 0) {
                controller.restart().start();
            }
            if (state < 2) {
                controller.resume();
                state = 2;
            }
        }

        /**
         * Destroy comes only after stop, so the controller never skips a lifecycle step.
         */
        void end() {
            stop();
            controller.destroy();
        }
    }

    /**
     * Bottom to top; the last entry is the foreground activity that current() returns.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Intents whose target class could not be loaded in the app, in the order they were sent, for
     * tests to see what left the app.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * The most recently built activity, whose shadow followActivities polls for activities the app
     * has started.
     */
    private Activity lastBuilt;
    /** The address the phone's browser shows: the last web page the app opened outside itself. */
    private String browserPage;
    /** Toasts already shown on a printed screen. */
    private int toastsSeen;
    /** AsyncTask.execute tasks handed over and not yet done (the pool does not show one whose thread is still starting). */
    private static final AtomicInteger serialTasks = new AtomicInteger();

    public Host() {
        // Frames then come only as the clock moves, so an endless progress animation does not
        // keep the main looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // Replaces AsyncTask's default executor with one that counts each task from hand-over
        // until it finishes on the serial executor, so settle() can see queued serial work that
        // the thread pool's own counts would miss.
        AsyncTask.setDefaultExecutor(task -> {
            serialTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    serialTasks.decrementAndGet();
                }
            });
        });
        installBrowser();
    }

    /** A web browser with Custom Tabs, as a phone has; what the app opens in it is listed in external. */
    private static void installBrowser() {
        // Registers a browser package with a VIEW filter for http and https links and a Custom
        // Tabs service, so the app finds a browser to open pages in. Its classes do not exist in
        // this process, so push records such intents in external and notes the page.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.android.chrome";
        browser.versionName = "120.0.6099.43";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(browser);
        ComponentName main = new ComponentName(browser.packageName, "com.google.android.apps.chrome.Main");
        ComponentName tabs = new ComponentName(browser.packageName, "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, view);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Pushed with -1, so no result is sent back. The returned activity is whatever is on top after
     * settling, which may differ from the one started if it at once started or finished another.
     */
    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return current();
    }

    /**
     * Null while the stack is empty.
     */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper, background tasks and started or finished activities until nothing moves. */
    public void settle() {
        // Each round idles the main looper, ends list animations, follows starts and finishes, and
        // checks the AsyncTask pool and serial counter. Any movement resets the quiet count, with
        // a 20 ms sleep while background work runs. Six quiet rounds in a row end the loop, and it
        // gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        int virtualMs = 0;
        while (System.currentTimeMillis() < end && quiet < 6) {
            shadowOf(Looper.getMainLooper()).idle();
            if (current() != null) {
                endItemAnimations(current().getWindow().getDecorView());
            }
            boolean moved = followActivities();
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialTasks.get() > 0;
            if (moved || busy) {
                quiet = 0;
                sleep(busy ? 20 : 0);
            } else {
                quiet++;
                // On a quiet round the virtual clock moves 100 ms and a frame is drawn, up to 3000
                // ms per settle, so delayed posts run without an endless animation holding the
                // loop. Six quiet rounds alone move the clock 600 ms.
                if (virtualMs < 3000) {
                    virtualMs += 100;
                    drawFrame();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                sleep(10);
            }
        }
    }

    /** Ends the lists' running item animations (a removed row fading out), so each list shows what it holds. */
    private static void endItemAnimations(View view) {
        // Only lists with running animations are ended; the recursion still visits every child.
        if (view instanceof RecyclerView && ((RecyclerView) view).isAnimating()) {
            ((RecyclerView) view).getItemAnimator().endAnimations();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                endItemAnimations(group.getChildAt(i));
            }
        }
    }

    /** Draws the screen once, as a frame would: animations driven by drawing (a drawer sliding open) move on. */
    private void drawFrame() {
        View decor = current() == null ? null : current().getWindow().getDecorView();
        // A decor view that has not been laid out has no size, and a zero-sized bitmap cannot be
        // created, so such a frame is skipped.
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * An interruption just shortens the pause; the caller goes on as after a normal wake.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Returns whether any activity was started or removed, so settle resets its quiet count.
     */
    private boolean followActivities() {
        boolean moved = false;
        // Starts first, while the activity that asked is still on the stack; one list of starts
        // serves them all, whichever activity's shadow reads it.
        ShadowActivity.IntentForResult started;
        while (lastBuilt != null && (started = shadowOf(lastBuilt).getNextStartedActivityForResult()) != null) {
            // requestPermissions shows up as a started intent with this action; it is answered in
            // place and never pushed as an activity.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                allow(started.intent, started.requestCode);
            } else {
                push(started.intent, started.requestCode);
            }
            moved = true;
        }
        // Walks down from the top so removing an entry does not shift the ones still to visit;
        // finished entries below the top are removed too.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            entry.pause();
            // A result is sent only for an entry started for one and only when an activity remains
            // below. It goes to the entry just beneath, after the finished one is paused and
            // before the one below resumes, as Android delivers onActivityResult before onResume.
            if (entry.requestCode >= 0 && i > 0) {
                ShadowActivity result = shadowOf(entry.controller.get());
                shadowOf(stack.get(i - 1).controller.get()).callOnActivityResult(entry.requestCode, result.getResultCode(), result.getResultIntent());
            }
            // Only when the finished activity was on top is the one below brought to the front,
            // and it resumes before the finished one is stopped and destroyed.
            if (top && !stack.isEmpty()) {
                stack.get(stack.size() - 1).toFront();
            }
            entry.end();
            moved = true;
        }
        return moved;
    }

    /** The system's permission dialog, answered as a user who allows what the app asks for. */
    private void allow(Intent request, int requestCode) {
        // Every requested permission is granted, and the zero-filled result array reads as
        // PERMISSION_GRANTED for each; the answer goes to the current top activity.
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        current().onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        // An intent without a component is resolved through the package manager, which finds the
        // registered browser for http and https views.
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        Class<? extends Activity> type;
        try {
            // A component whose class cannot be loaded here belongs to another app and is handled
            // as external.
            type = component == null ? null : (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null) {
            external.add(intent);
            // A chooser wraps the real intent in EXTRA_INTENT, so the inner one is checked for a
            // web address.
            Intent view = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            if (Intent.ACTION_VIEW.equals(view.getAction()) && view.getScheme() != null && view.getScheme().startsWith("http")) {
                browserPage = view.getDataString();
            }
            return;
        }
        ActivityInfo info = activityInfo(component);
        int flags = intent.getFlags();
        // Single-task is treated like single-top as well, so an instance already on top is reused.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // keep -1 ends every entry, leaving an empty stack for the new activity.
            clearAbove(-1);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == type) {
                    clearAbove(singleTop ? i : i - 1);
                    break;
                }
            }
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            // The reused activity is paused, or restarted and started if it was stopped, before
            // onNewIntent and resumed afterwards, which is the lifecycle Android wraps around
            // onNewIntent.
            if (singleTop && top.controller.get().getClass() == type) {
                top.pause();
                if (top.state == 0) {
                    top.controller.restart().start();
                    top.state = 1;
                }
                top.controller.newIntent(intent);
                top.toFront();
                return;
            }
            // A no-history activity is finished as it leaves the top; followActivities removes it
            // from the stack on a later round.
            if ((activityInfo(top.controller.get().getComponentName()).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                top.controller.get().finish();
            }
            top.pause();
        }
        // setup() takes the new activity through create, start, post-create, resume and visible
        // before the one below is stopped, the order Android uses when one activity covers
        // another.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        lastBuilt = controller.get();
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).stop();
        }
        stack.add(new Entry(controller, requestCode));
    }

    private static ActivityInfo activityInfo(ComponentName component) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component gives a default ActivityInfo: standard launch mode and no
            // flags.
            return new ActivityInfo();
        }
    }

    /**
     * Ends entries from the top until only indexes up to keep remain, finishing each one that is
     * not already finishing; with keep -1 the stack ends empty.
     */
    private void clearAbove(int keep) {
        while (stack.size() - 1 > keep) {
            Entry entry = stack.remove(stack.size() - 1);
            if (!entry.controller.get().isFinishing()) {
                entry.controller.get().finish();
            }
            entry.end();
        }
    }

    // ----- what the user sees and does -----

    public View root() {
        // A showing dialog covers the activity, so lookups and clicks go to the dialog's window
        // first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /**
     * Views without an id, or with an id that is not a resource, print with an empty name.
     */
    public static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** The texts the screen shows, one line each, with their view id names. */
    public String screen() {
        // The first line names the top activity. A showing dialog's texts come before the
        // activity's, and a toast is printed once, on the first call after it appears.
        StringBuilder out = new StringBuilder("== " + (current() == null ? "none" : current().getClass().getSimpleName()) + "\n");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
            out.append("-- under it\n");
        }
        // The count of shown toasts marks which have been printed, so each dump reports a toast at
        // most once.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        if (current() != null) {
            texts(current().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                // Trimmed and folded onto one line, so a dump has one line per text and line-based
                // regexes can match it.
                String line = text.toString().trim().replace('\n', ' ');
                if (view instanceof CompoundButton) {
                    line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
                }
                out.append(idName(view)).append(": ").append(line).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public View find(String idOrText) {
        View root = root();
        // The string is first tried as an id name in the app's package. If no such id exists, or
        // no visible view has it, it is matched against visible texts and content descriptions.
        int id = root.getResources().getIdentifier(idOrText, "id", RuntimeEnvironment.getApplication().getPackageName());
        View found = id == 0 ? null : findShown(root, id);
        return found != null ? found : findText(root, idOrText);
    }

    private static View findShown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // The match is exact after trimming the label, not a substring match.
        if (label != null && text.equals(label.toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest ancestor that takes clicks or is a row of a list. */
    public void click(String idOrText) {
        // A name that matches no visible view fails at once instead of clicking nothing.
        View view = find(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idOrText);
        }
        click(view);
    }

    /**
     * Walks up from the view: inside an AdapterView the row is clicked as an item, otherwise the
     * first view with a click listener, or a compound button, gets performClick. If the walk
     * reaches the root without either, the view itself is clicked.
     */
    public void click(View view) {
        View target = view;
        while (target != null) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                break;
            }
            // Compound buttons toggle on performClick even without a listener, so they count as
            // clickable.
            if (target.hasOnClickListeners() || target instanceof CompoundButton) {
                target.performClick();
                break;
            }
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target == null) {
            view.performClick();
        }
        settle();
    }

    /**
     * setText fires the field's text watchers, and the settle that follows runs whatever they
     * posted or started.
     */
    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
        settle();
    }

    /** Row, page or tab n of a list, pager, spinner or tab bar. */
    public void item(String id, int n) {
        View view = find(id);
        if (view instanceof Spinner) {
            ((Spinner) view).setSelection(n);
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // An AdapterView's children are only its visible rows, so row n is found relative to
            // the first visible position.
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            list.performItemClick(row, n, list.getItemIdAtPosition(n));
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Scrolls to row n and lays the list out at least 2000 pixels tall so the row is
            // bound, then clicks inside the bound row.
            list.scrollToPosition(n);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(list.getHeight(), 2000), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(n);
            if (holder == null) {
                throw new IllegalArgumentException("no row " + n + " in " + id);
            }
            // No settle here, since click(View) already settles.
            clickInside(holder.itemView);
            return;
        } else if (view instanceof ViewPager) {
            ((ViewPager) view).setCurrentItem(n);
        } else if (view instanceof TabLayout) {
            ((TabLayout) view).getTabAt(n).select();
        } else {
            throw new IllegalArgumentException(id + " is no list");
        }
        settle();
    }

    /** A row's own listener, or the first view inside it that takes clicks. */
    private void clickInside(View row) {
        click(firstClickable(row) != null ? firstClickable(row) : row);
    }

    /**
     * Depth first, visible views only; the row itself wins if it has a listener.
     */
    private static View firstClickable(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstClickable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Button n of the shown dialog: 1 positive, 2 negative, 3 neutral. */
    public void dialog(int n) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof android.support.v7.app.AlertDialog) && !(dialog instanceof android.app.AlertDialog)) {
            throw new IllegalStateException("no alert dialog shown");
        }
        // Any n other than 1 or 2 presses the neutral button, so 2 gives negative and 5 gives
        // neutral.
        int which = n == 1 ? android.content.DialogInterface.BUTTON_POSITIVE : n == 2 ? android.content.DialogInterface.BUTTON_NEGATIVE : android.content.DialogInterface.BUTTON_NEUTRAL;
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    public void menu(String id) {
        // The menu id is looked up by name, and the shadow's clickMenuItem passes it on to the
        // activity's options item handling.
        int itemId = current().getResources().getIdentifier(id, "id", current().getPackageName());
        shadowOf(current()).clickMenuItem(itemId);
        settle();
    }

    public void back() {
        // A showing dialog takes the back press before the activity does.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            current().onBackPressed();
        }
        settle();
    }

    /** Swipes a list to its end, so it reports its scrolling as on a device. */
    public void scroll(String id) {
        View view = find(id);
        if (view instanceof RecyclerView) {
            // Scrolls 100000 pixels in the list's own direction, so the list ends up at its last
            // rows and its scroll listeners fire.
            boolean across = ((RecyclerView) view).getLayoutManager().canScrollHorizontally();
            view.scrollBy(across ? 100000 : 0, across ? 0 : 100000);
        } else {
            ((AbsListView) view).scrollListBy(100000);
        }
        settle();
    }

    /** The keyboard's action key (search, done, ...) in a text field. */
    public void enter(String id) {
        TextView field = (TextView) find(id);
        // With no action set in the field's IME options, DONE is sent, as a keyboard's default
        // key.
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        settle();
    }

    /** Lets ms pass, as a user's pause does, so timers and delayed work run. */
    public void waitFor(long ms) {
        // The real sleep lets background threads run, and idleFor moves the looper's clock by the
        // same amount so delayed posts are due.
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /**
     * The user, in the phone's browser, follows the link with that id or text on the page the app
     * opened; where a page sends the browser to an intent: address, Android hands that intent to the app.
     */
    public void open(String idOrText) throws IOException, URISyntaxException {
        // Fetches the page the browser shows and takes the first anchor whose id or visible text
        // equals the argument; an anchor without an href never matches, and the href is unescaped.
        if (browserPage == null) {
            throw new IllegalStateException("no page open in the browser");
        }
        String address = null;
        Matcher a = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.DOTALL).matcher(fetch(browserPage, null));
        while (address == null && a.find()) {
            Matcher id = Pattern.compile("id=\"([^\"]*)\"").matcher(a.group(1));
            Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(a.group(1));
            if (href.find() && (id.find() && id.group(1).equals(idOrText) || Html.fromHtml(a.group(2)).toString().trim().equals(idOrText))) {
                address = Html.fromHtml(href.group(1)).toString();
            }
        }
        if (address == null) {
            throw new IllegalArgumentException("no link " + idOrText + " on " + browserPage);
        }
        // Follows the address relative to the current page, then each fetched page's location.href
        // redirect, until an intent: address is reached. A page without a redirect stays as the
        // browser page and nothing reaches the app.
        while (!address.startsWith("intent:")) {
            browserPage = new URL(new URL(browserPage), address).toString();
            Matcher redirect = Pattern.compile("location\\.href=\"([^\"]+)\"").matcher(fetch(browserPage, null));
            if (!redirect.find()) {
                return;
            }
            address = redirect.group(1);
        }
        // The intent: address becomes an Intent marked BROWSABLE, as Android marks links opened
        // from a browser, and is pushed as a plain start with no result.
        push(Intent.parseUri(address, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), -1);
        settle();
    }

    /** What a browser gets from the address: a GET, or with a form body a POST. */
    public static String fetch(String address, byte[] form) throws IOException {
        // With a form body this sends a form-urlencoded POST, otherwise a GET; the reply is read
        // whole as UTF-8, and an HTTP error status makes reading throw IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * A phone's WebView, for what the app asks of it (Robolectric's loads nothing): postUrl posts the
     * body to that address and then runs the WebViewClient's onPageFinished; a javascript: call that
     * hands the page's body to an interface the app added runs that interface's method with it.
     */
    @Implements(WebView.class)
    public static class PhoneWebView extends ShadowWebView {

        /**
         * The one javascript: call that hands the page's body to an interface: group 1 is the
         * interface name, group 2 the method.
         */
        private static final Pattern BODY_TO_INTERFACE = Pattern.compile(
                "javascript:(\\w+)\\.(\\w+)\\(document\\.getElementsByTagName\\('body'\\)\\[0\\]\\.innerHTML\\);?");

        @RealObject
        private WebView web;
        /**
         * The body of the last page postUrl loaded, empty until one arrives or when a load fails.
         */
        private String body = "";

        /**
         * The fetch runs on the AsyncTask pool so settle counts it as busy, and the result is
         * posted back to the main looper to store the body and run onPageFinished. A failed fetch,
         * or a page without a body tag, leaves an empty body.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            Handler main = new Handler(Looper.getMainLooper());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                String page;
                try {
                    page = fetch(url, postData);
                } catch (IOException e) {
                    page = "";
                }
                Matcher inner = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL).matcher(page);
                String loaded = inner.find() ? inner.group(1) : "";
                main.post(() -> {
                    body = loaded;
                    // The app must have set a WebViewClient before posting, since the callback is
                    // called on it directly.
                    getWebViewClient().onPageFinished(web, url);
                });
            });
        }

        @Override
        @Implementation
        protected void loadUrl(String url) {
            // The parent keeps the shadow's record of the last loaded URL before the call is
            // checked for a body hand-over.
            super.loadUrl(url);
            Matcher call = BODY_TO_INTERFACE.matcher(url);
            if (call.matches()) {
                // The interface is found by the name the app registered it under, and its method
                // must be public with one String parameter; it gets the last loaded page's body.
                Object target = getJavascriptInterface(call.group(1));
                try {
                    Method method = target.getClass().getMethod(call.group(2), String.class);
                    method.setAccessible(true);
                    method.invoke(target, body);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
