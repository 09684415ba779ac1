/*
 * Supplies device pieces that Robolectric lacks, and is shared by the launcher and the tests.
 * PlayServices is a Robolectric shadow that answers availability checks from a static field.
 * install signs the package and grants its requested permissions, so it belongs before any code
 * that reads either. runUntil advances the main looper while background threads run in real time.
 */
package com.welbelio.app.appstorymall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import appserver.AppServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * What a phone has and Robolectric lacks, for the launcher and the tests: the Google Play services
 * app, the signature and permissions that the installer gives the package, and time that passes.
 */
public final class Phone {

    /** The device's Play services app: answers playServicesResult (SUCCESS unless a test sets it). */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {

        public static int playServicesResult = ConnectionResult.SUCCESS;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Every call returns the field's current value, whatever context is passed.
            return playServicesResult;
        }
    }

    /** Signs the package and grants what its manifest asks for, as the installer does (targetSdk 22). */
    public static void install(Application app) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = app.getPackageManager();
        // Writes a fixed signature into the package info that Robolectric keeps, so code that
        // reads the package's signatures finds one.
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        final PackageInfo info = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants exactly the permissions the manifest requests, read back with GET_PERMISSIONS.
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /** Starts the app's server stand-in on the port of the api_server_url setting. */
    public static AppServer startServer(Context context, String latestVersion) throws Exception {
        // Uri.getPort returns -1 when the URL names no port, so the setting must carry an explicit
        // port for this to listen where the app posts.
        return AppServer.start(Uri.parse(context.getString(R.string.api_server_url)).getPort(), latestVersion);
    }

    /** Lets the main thread's time pass, 100 ms a step, while background work runs, until done or 10 s. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The 10 s deadline uses the real clock, while each step moves Robolectric's clock by 100
        // ms. A check that never turns true therefore returns false after about 10 s of wall time.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            // Gives AsyncTask and other worker threads real time to finish, so their results are
            // posted to the main looper before the next idle runs them.
            Thread.sleep(20);
        }
        return false;
    }
}
