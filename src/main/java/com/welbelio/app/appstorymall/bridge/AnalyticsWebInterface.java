/*
 * Exposes native actions to JavaScript running in a WebView: each @JavascriptInterface method can
 * be called from the page. The methods forward events and user properties to FirebaseAnalytics,
 * drive the hosting Activity (back, finish, toasts), read the device account email and line
 * number, and hand picture choosing and upload results to ImageUploader. The constructor casts the
 * given Context to Activity, so it must be built with an Activity. Every later call uses the
 * activity, analytics, TelephonyManager and WebView captured there. Event parameters arrive as a
 * JSON string and are turned into a Bundle by parseParams before logging.
 */
package com.welbelio.app.appstorymall.bridge;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsWebInterface {

    private Activity activity;
    private FirebaseAnalytics analytics;
    private TelephonyManager telephonyManager;
    private WebView webView;

    private String sttTargetId;

    /**
     * Instantiates a new Analytics web interface.
     *
     * @param context the context, the activity that shows the page
     * @param webView the page's WebView
     */
    public AnalyticsWebInterface(Context context, WebView webView) {
        analytics = FirebaseAnalytics.getInstance(context);
        // Throws ClassCastException if the context is not an Activity, so the interface cannot be
        // built from an application context.
        activity = (Activity) context;
        this.webView = webView;
        // Kept for getPhoneNumber, which reads the line number from it on each call.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void logDebug(final String content) {
        // debug logging is disabled
    }

    /**
     * Converts a flat JSON object into a Bundle, keeping only String, Integer and Double values.
     * For example, {"item":"a","qty":2,"price":1.5,"ok":true} yields item, qty and price, and a
     * warning is logged for ok. Values that JSONObject holds as Long or Boolean, and nested
     * objects or arrays, are skipped the same way. Null or empty input gives an empty Bundle.
     */
    private Bundle parseParams(final String str) {
        Bundle params = null;
        if (TextUtils.isEmpty(str)) {
            params = new Bundle();
        } else {
            params = new Bundle();
            try {
                final JSONObject jsonObject = new JSONObject(str);
                final Iterator<String> keys = jsonObject.keys();
                String key = null;
                Object value = null;
                while (keys.hasNext()) {
                    key = keys.next();
                    value = jsonObject.get(key);
                    if (value instanceof String) {
                        params.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        params.putInt(key, (Integer) value);
                    } else if (value instanceof Double) {
                        params.putDouble(key, (Double) value);
                    } else {
                        Log.w("AnalyticsWebInterface", "Value for key " + key + " not one of [String, Integer, Double]");
                    }
                }
            } catch (JSONException e) {
                // Entries already copied before the parse error are discarded, so the event is
                // still logged, but with no parameters.
                Log.w("AnalyticsWebInterface", "Failed to parse JSON, returning empty Bundle.", e);
                params = new Bundle();
            }
        }
        return params;
    }

    /**
     * 이전 화면으로 이동 합니다
     */
    @JavascriptInterface
    public void back() {
        // Delegates to the activity's own back handling, so whatever that activity does on back
        // applies here too.
        activity.onBackPressed();
    }

    /**
     * Finish.
     */
    @JavascriptInterface
    public void finish() {
        activity.finish();
    }

    /**
     * Email을 저장한 AccountManager에서 얻어오기.
     * gmail, daum, hanmail, naver 순으로 찾고, 없으면 첫 계정이 이메일 형식일 때 그 계정을 돌려줍니다.
     *
     * @return email
     */
    @JavascriptInterface
    public String getEmail() {
        Account[] accounts = AccountManager.get(activity).getAccounts();
        String gmailAddress = null;
        String daumAddress = null;
        String hanmailAddress = null;
        String naverAddress = null;

        for (Account account : accounts) {
            if (account.name.contains("gmail") && gmailAddress == null) {
                gmailAddress = account.name;
            }
            if (account.name.contains("daum") && daumAddress == null) {
                daumAddress = account.name;
            }
            if (account.name.contains("hanmail") && hanmailAddress == null) {
                hanmailAddress = account.name;
            }
            if (account.name.contains("naver") && naverAddress == null) {
                naverAddress = account.name;
            }
        }

        if (gmailAddress != null) {
            return gmailAddress;
        } else if (daumAddress != null) {
            return daumAddress;
        } else if (hanmailAddress != null) {
            return hanmailAddress;
        } else if (naverAddress != null) {
            return naverAddress;
        } else if (accounts.length > 0 && accounts[0].name.matches("([_0-9a-zA-Z-]+[_a-z0-9-.]{1,})@([a-z0-9-]{2,}.[a-z0-9]{1,}.[a-z0-9]{1,})*")) {
            return accounts[0].name;
        } else {
            return "";
        }
    }

    /**
     * Phone number string.
     *
     * @return the string
     */
    @JavascriptInterface
    public String getPhoneNumber() {
        // getLine1Number may return null, which is mapped to an empty string so JavaScript never
        // receives null from this call.
        String number = telephonyManager.getLine1Number();
        if (number == null) {
            number = "";
        }

        return number;
    }

    /**
     * Stt target id string.
     *
     * @return the string
     */
    @JavascriptInterface
    public String getSttTargetId() {
        return sttTargetId;
    }

    /**
     * Log event.
     *
     * @param key  the key
     * @param json the json
     */
    @JavascriptInterface
    public void logEvent(final String key, final String json) {
        logDebug("logEvent:" + key);
        // The event name is passed through unchanged; malformed or empty JSON still logs the
        // event, with an empty Bundle.
        final Bundle params = parseParams(json);
        analytics.logEvent(key, params);
    }

    /**
     * Shows the picture chooser of the image uploader.
     *
     * @param mediaType the media type
     * @param targetId  the target id
     * @return always null
     */
    @JavascriptInterface
    public Uri open(final String mediaType, final String targetId) {
        // The return value carries nothing; the page gets no result from this call itself.
        ImageUploader.getInstance(activity, webView).showPictureChooser(targetId, mediaType);
        return null;
    }

    /**
     * Send file.
     *
     * @param result the result
     * @return always null
     */
    @JavascriptInterface
    public File send(final String result) {

        // As with open, the null return carries no information to the page.
        ImageUploader.getInstance(activity, webView).showUploadResult(result);
        return null;
    }

    /**
     * Sets user property.
     *
     * @param key     the key
     * @param content the content
     */
    @JavascriptInterface
    public void setUserProperty(final String key, final String content) {
        logDebug("setUserProperty:" + key);
        // Key and value are forwarded unchanged to FirebaseAnalytics.
        analytics.setUserProperty(key, content);
    }

    /**
     * Toast.
     *
     * @param length  the length
     * @param message the message
     */
    @JavascriptInterface
    public void toast(final int length, final String message) {
        // A length of 0 maps to LENGTH_LONG; any other value, such as 1, maps to LENGTH_SHORT.
        Toast.makeText(activity, message, ((length == 0) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
    }

    /**
     * Toast long.
     *
     * @param message the message
     */
    @JavascriptInterface
    public void toastLong(final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Toast short.
     *
     * @param message the message
     */
    @JavascriptInterface
    public void toastShort(final String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

}
