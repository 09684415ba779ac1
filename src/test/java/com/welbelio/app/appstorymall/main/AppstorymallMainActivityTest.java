/*
 * Checks the main screen and every bridge method it exposes. The Analytics shadow records what
 * would reach Firebase Analytics. The bridge package is instrumented so that its time readings
 * follow SystemClock, which lets the back-key test set exact times. Each test opens a fresh screen
 * through open(), which stores the screen, its WebView and the bridge read back from that WebView.
 */
package com.welbelio.app.appstorymall.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.bridge.AnalyticsWebInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppstorymallMainActivityTest.Analytics.class,
        instrumentedPackages = "com.welbelio.app.appstorymall.bridge") // its System.currentTimeMillis() follows Robolectric's clock
public class AppstorymallMainActivityTest {

    /** Records what reaches Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class Analytics {

        static final List<Object[]> calls = new ArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Each call appends its name and value or Bundle; a test clears the list before the
            // calls it checks.
            calls.add(new Object[] {name, params});
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            calls.add(new Object[] {name, value});
        }
    }

    private AppstorymallMainActivity main;
    private WebView webView;
    private AnalyticsWebInterface bridge;

    private void open(Intent intent) {
        // setup() runs onCreate, so the bridge exists and the first URL has been loaded before any
        // check.
        main = Robolectric.buildActivity(AppstorymallMainActivity.class, intent).setup().get();
        webView = main.findViewById(R.id.webview);
        bridge = (AnalyticsWebInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    @Test
    public void opensTheStartPageOrGoUrlWithTheBridge() {
        final Context context = RuntimeEnvironment.getApplication();
        // Without GO_URL the start_url setting is loaded; with GO_URL, that URL is loaded instead.
        open(new Intent(context, AppstorymallMainActivity.class));
        assertEquals(context.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null);

        open(new Intent(context, AppstorymallMainActivity.class).putExtra("GO_URL", "http://localhost:18080/event/7"));
        assertEquals("http://localhost:18080/event/7", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void logEventAndUserPropertyReachAnalytics() {
        open(null);
        Analytics.calls.clear();
        // JSON values become Bundle entries by type: the string stays a String, 2 becomes an
        // Integer, 1.5 a Double, and the boolean is dropped. The malformed JSON still logs its
        // event, with an empty Bundle.
        bridge.logEvent("purchase", "{\"item\":\"shoes\",\"count\":2,\"price\":1.5,\"gift\":true}");
        bridge.logEvent("broken", "{not json");
        bridge.setUserProperty("grade", "gold");

        assertEquals("purchase", Analytics.calls.get(0)[0]);
        final Bundle params = (Bundle) Analytics.calls.get(0)[1];
        assertEquals("shoes", params.getString("item"));
        assertEquals(2, params.get("count"));
        assertEquals(1.5, params.get("price"));
        assertFalse(params.containsKey("gift"));
        assertTrue(((Bundle) Analytics.calls.get(1)[1]).isEmpty());
        // Each call is a separate entry, so index 2 is the user property.
        assertEquals("gold", Analytics.calls.get(2)[1]);
    }

    @Test
    public void bridgeToastsBackAndFinish() {
        open(null);
        // Type 0 gives a long toast and type 1 a short one.
        bridge.toast(0, "long one");
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.toast(1, "short one");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        bridge.toastLong("long");
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.toastShort("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // Two history entries make canGoBack true, so back() calls goBack once.
        shadowOf(webView).pushEntryToHistory("http://localhost:18080/a");
        shadowOf(webView).pushEntryToHistory("http://localhost:18080/b");
        bridge.back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        bridge.finish();
        // finish() on the bridge closes the hosting activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void emailAndPhoneNumber() {
        open(null);
        final ShadowAccountManager accounts = shadowOf(AccountManager.get(main));
        // With no accounts the result is an empty string, not null.
        assertEquals("", bridge.getEmail());
        accounts.addAccount(new Account("not an address", "other"));
        accounts.addAccount(new Account("kim@example.com", "other"));
        // With these two accounts the result stays empty; the example.com address alone is
        // returned once it is the only account.
        assertEquals("", bridge.getEmail());
        accounts.removeAllAccounts();
        accounts.addAccount(new Account("kim@example.com", "other"));
        assertEquals("kim@example.com", bridge.getEmail());
        final String[] byRank = {"kim@naver.com", "kim@hanmail.net", "kim@daum.net", "kim@gmail.com"};
        // Each address added from byRank replaces the previous answer, so every entry ranks above
        // the ones before it and above the example.com address.
        for (String address : byRank) {
            accounts.addAccount(new Account(address, "other"));
            assertEquals(address, bridge.getEmail());
        }

        // An unset line number also gives an empty string.
        assertEquals("", bridge.getPhoneNumber());
        shadowOf(main.getSystemService(TelephonyManager.class)).setLine1Number("01012345678");
        assertEquals("01012345678", bridge.getPhoneNumber());
    }

    @Test
    public void backKeyGoesBackThenAsksBeforeExiting() {
        open(null);
        shadowOf(webView).pushEntryToHistory("http://localhost:18080/a");
        shadowOf(webView).pushEntryToHistory("http://localhost:18080/b");
        // While the page has history, the back key only goes back and no exit toast is shown.
        main.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(0, ShadowToast.shownToastCount());

        SystemClock.setCurrentTimeMillis(1_800_000_000_000L); // a phone's clock, not Robolectric's 100 ms
        // The first press without history shows the exit prompt.
        main.onBackPressed();
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        SystemClock.setCurrentTimeMillis(1_800_000_002_100L);
        // A press 2100 ms after the prompt counts as a first press again and shows a second toast,
        // so the exit window is shorter than 2.1 s.
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        SystemClock.setCurrentTimeMillis(1_800_000_004_000L);
        // A press 1900 ms after the latest prompt falls inside the window, and the screen
        // finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
