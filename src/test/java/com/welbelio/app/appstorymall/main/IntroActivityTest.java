/*
 * Tests IntroActivity under Robolectric through its start-up paths: the intro image, the update
 * popup and its buttons, the Play Services check, push-token registration and the network toast.
 * Most tests call launch, which starts a local AppServer reporting the given latest version and
 * then builds the activity. They then use Phone.runUntil to require that the popup appears under
 * its fragment tag or that the activity finishes, and read the started Intent from the activity's
 * shadow. In these tests, "1.1" and "2.0" bring up the popup, while "1.0", "0.9" and non-decimal
 * strings go on to AppstorymallMainActivity.
 */
package com.welbelio.app.appstorymall.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.welbelio.app.appstorymall.Phone;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.bridge.PrefStore;
import com.welbelio.app.appstorymall.dialog.UpdatePopupFragment;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests set the static playServicesResult of the Phone.PlayServices shadow to choose the outcome
 * of the activity's Play Services check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PlayServices.class)
public class IntroActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void installApp() throws Exception {
        Phone.install(app);
    }

    @After
    public void stopServer() {
        // The field is static and outlives the test, so a test that sets SERVICE_MISSING or
        // SIGN_IN_REQUIRED would otherwise change every later test.
        Phone.PlayServices.playServicesResult = ConnectionResult.SUCCESS;
        if (server != null) {
            server.stop();
        }
    }

    private IntroActivity launch(String latestVersion) throws Exception {
        // The server starts before the activity is built, so it is already listening when setup()
        // runs the activity's start-up.
        server = Phone.startServer(app, latestVersion);
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private static DialogFragment popup(IntroActivity intro) {
        // Returns null until a popup has been added under the tag "AppUpdatePopup".
        return (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("AppUpdatePopup");
    }

    @Test
    public void showsTheIntroImageAcrossTheScreen() {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        final ImageView image = intro.findViewById(R.id.intro_imageview);
        final DisplayMetrics metrics = intro.getResources().getDisplayMetrics();
        // These checks expect explicit pixel sizes equal to the display, so a MATCH_PARENT value
        // (-1) in the layout params would fail them.
        assertEquals(metrics.widthPixels, image.getLayoutParams().width);
        assertEquals(metrics.heightPixels, image.getLayoutParams().height);
        assertEquals(R.drawable.intro_img, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newerVersionAsksToUpdateAndConfirmOpensTheStore() throws Exception {
        final IntroActivity intro = launch("1.1");
        assertTrue(Phone.runUntil(() -> popup(intro) != null));
        popup(intro).getView().findViewById(R.id.confirm_button).performClick();
        // Confirm starts an Intent whose data is the Play Store market URI for the app's package,
        // then finishes the intro.
        assertEquals("market://details?id=com.welbelio.app.appstorymall", shadowOf(intro).getNextStartedActivity().getDataString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void cancelClosesTheIntro() throws Exception {
        final IntroActivity intro = launch("2.0");
        assertTrue(Phone.runUntil(() -> popup(intro) != null));
        popup(intro).getView().findViewById(R.id.cancel_button).performClick();
        assertTrue(intro.isFinishing());
        // Cancel starts nothing; the intro only finishes.
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void aShownPopupSurvivesTheScreensRecreation() throws Exception {
        final ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        // The popup is shown directly with a listener that does nothing, so no version check takes
        // part.
        UpdatePopupFragment.show(controller.get(), which -> { });
        assertTrue(Phone.runUntil(() -> popup(controller.get()) != null));
        // recreate() replaces the activity, so controller.get() now returns a new instance, and
        // the popup must come back from the saved fragment state and still be showing.
        controller.recreate();
        assertTrue(popup(controller.get()).getDialog().isShowing());
    }

    @Test
    public void versionsThatAreNoPlainDecimalStillOpenTheMainScreen() throws Exception {
        PrefStore.setPref(app, "user_gcm_id", "token-1");
        final IntroActivity intro = launch("abc");
        assertTrue(Phone.runUntil(intro::isFinishing));
        assertEquals(AppstorymallMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // Stopped here because the next launch overwrites the server field, and @After stops only
        // the server that field holds.
        server.stop();

        // A three-part installed version, 1.0.1, against a latest version of 1.0 must also skip
        // the popup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        final IntroActivity again = launch("1.0");
        assertTrue(Phone.runUntil(again::isFinishing));
        assertEquals(AppstorymallMainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aShownPopupIsDismissedBeforeTheNextOne() throws Exception {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        UpdatePopupFragment.show(intro, which -> { });
        assertTrue(Phone.runUntil(() -> popup(intro) != null));
        final DialogFragment first = popup(intro);
        UpdatePopupFragment.show(intro, which -> { });
        // Waits until the tag resolves to another fragment; first.getDialog() being null then
        // shows that the earlier popup was dismissed and not just covered.
        assertTrue(Phone.runUntil(() -> popup(intro) != first));
        assertNull(first.getDialog());
        assertTrue(popup(intro).getDialog().isShowing());
    }

    @Test
    public void missingPlayServicesShowGooglesDialogAndUnrecoverableOnesClose() throws Exception {
        Phone.PlayServices.playServicesResult = ConnectionResult.SERVICE_MISSING;
        final IntroActivity intro = launch("1.0");
        // SERVICE_MISSING is an error the user can resolve, so Google's error dialog is shown and
        // the intro stays open.
        assertTrue(Phone.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(intro.isFinishing());

        Phone.PlayServices.playServicesResult = ConnectionResult.SIGN_IN_REQUIRED;
        // SIGN_IN_REQUIRED must end with the intro finishing and no Intent started.
        final IntroActivity again = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertTrue(Phone.runUntil(again::isFinishing));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void withoutAStoredIdTheAppRegistersThenOpensTheMainScreen() throws Exception {
        final IntroActivity intro = launch("1.0");
        assertTrue(Phone.runUntil(intro::isFinishing));
        // With no stored "user_gcm_id", exactly one MPID is registered before the main screen
        // opens.
        assertEquals(1, server.registeredMpids().size());
        assertEquals(AppstorymallMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withAStoredIdTheMainScreenOpensWithoutRegistering() throws Exception {
        PrefStore.setPref(app, "user_gcm_id", "token-1");
        final IntroActivity intro = launch("0.9");
        assertTrue(Phone.runUntil(intro::isFinishing));
        // A stored "user_gcm_id" makes the app skip registration, which the empty MPID list
        // confirms.
        assertTrue(server.registeredMpids().isEmpty());
        assertEquals(AppstorymallMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectivityLossIsToldInAToast() {
        Robolectric.buildActivity(IntroActivity.class).setup();
        // Robolectric's default active network counts as connected, so this broadcast must raise
        // no toast; idling the main looper delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        // With no active network, the same broadcast must show the network_disconnected text.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
    }
}
