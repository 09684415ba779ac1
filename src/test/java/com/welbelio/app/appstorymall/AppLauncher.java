/*
 * Runs the app inside Robolectric as a command-line program. main passes the optional URL through
 * a system property, because a JUnit test takes no arguments, and exits with 0 or 1 according to
 * the test's outcome. run installs the package, starts the local server, launches the launcher
 * activity and hands printWhatShows to Phone.runUntil. runUntil polls that method at every step,
 * and each poll follows activity starts and prints new dialogs, toasts and WebView URLs. The field
 * current always holds the screen being watched.
 */
package com.welbelio.app.appstorymall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import appserver.AppServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): does a phone's part and no more. Starts the app's server
 * stand-in, has Robolectric create the application and start the launcher activity (with GO_URL
 * when given), lets the app's time pass, and prints each activity, dialog and toast, and the URL
 * that the main screen's WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PlayServices.class)
public class AppLauncher {

    public static void main(String[] args) {
        // An empty string means no URL was given; run checks isEmpty before it adds GO_URL.
        System.setProperty("go.url", args.length > 0 ? args[0] : "");
        final Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity current;
    private Dialog shownDialog;
    private int shownToasts;
    private String loadedUrl;

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Phone.install(app);
        // The latest.version property, or 1.0 when it is unset, is handed to the server as its
        // latest version.
        final AppServer server = Phone.startServer(app, System.getProperty("latest.version", "1.0"));
        try {
            final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (!System.getProperty("go.url").isEmpty()) {
                launch.putExtra("GO_URL", System.getProperty("go.url"));
            }
            current = start(launch);
            // printWhatShows always returns false, so this always runs the full 10 s of
            // Phone.runUntil before the final state is printed.
            Phone.runUntil(this::printWhatShows);
            System.out.println((current.isFinishing() ? "closed: " : "showing: ") + current.getLocalClassName());
        } finally {
            // Stopped in finally so that the server does not outlive a launch that throws.
            server.stop();
        }
    }

    /** Starts the next activity of the app, and prints what changed on the screen; never done. */
    private boolean printWhatShows() {
        // An intent with a component is one of the app's own activities; it is started here and
        // becomes current. An intent without a component, such as a link handed to another app, is
        // only printed with its data.
        final Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            current = start(next);
        } else if (next != null) {
            System.out.println("opens: " + next.getData());
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Compared by identity with the last printed dialog, so each dialog is printed once while
        // it stays up.
        if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
            shownDialog = dialog;
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        // A changed count means at least one new toast since the last poll, but only the latest
        // toast's text is printed.
        if (ShadowToast.shownToastCount() != shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        final WebView webView = current.findViewById(R.id.webview);
        // Only a change from the last printed URL is printed, and that includes the switch to a
        // new activity's WebView.
        if (webView != null && !shadowOf(webView).getLastLoadedUrl().equals(loadedUrl)) {
            loadedUrl = shadowOf(webView).getLastLoadedUrl();
            System.out.println("WebView loaded: " + loadedUrl);
        }
        return false;
    }

    private static Activity start(Intent intent) {
        System.out.println("activity: " + intent.getComponent().getShortClassName() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        try {
            // setup() takes the activity through create, start, resume and visible, as a launch on
            // a device would.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks the view tree depth first and adds the text of every non-empty TextView, in layout
     * order, to found, which it also returns.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
