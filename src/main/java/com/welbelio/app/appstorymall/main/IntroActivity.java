/*
 * Splash screen that decides when to move on to the main screen. onCreate shows a full-screen
 * intro image, registers a connectivity receiver (removed in onDestroy), and copies any GO_URL
 * extra from a notification tap into the intent for AppstorymallMainActivity. It then runs an
 * ApiRequestTask with CALL_TYPE 1001 and compares the returned JSON_DATA with the installed
 * versionName. An older install gets an update popup. Otherwise, after 1.5 seconds, startApp
 * checks Google Play services and opens the main screen, first sending a 1003 request when no
 * token is stored. startMainActivity is the single exit that launches the main screen and finishes
 * this one.
 */
package com.welbelio.app.appstorymall.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.bridge.PrefStore;
import com.welbelio.app.appstorymall.callback.ResultCallback;
import com.welbelio.app.appstorymall.dialog.UpdatePopupFragment;
import com.welbelio.app.appstorymall.network.ApiRequestTask;
import com.welbelio.app.appstorymall.network.NetworkCheck;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IntroActivity extends AppCompatActivity {

    /**
     * Built in onCreate and filled with GO_URL there; startMainActivity depends on it being set.
     */
    private Intent mainIntent;
    private Intent launchIntent = null;
    private NetworkCheck networkCheck = null;
    private String userGcmId;

    private ApiRequestTask networkTask;

    private ImageView introImageView;
    private RelativeLayout.LayoutParams imageLayoutParams;
    private float screenWidth;
    private float screenHeight;
    private DisplayMetrics displayMetrics;

    //google play services check
    private boolean checkPlayServices() {
        // A recoverable problem shows the Play services dialog and keeps this screen open, while
        // an unrecoverable one closes it. Both cases return false, so startApp goes no further.
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, 9000);
                dialog.show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the Base64 (no line breaks) SHA digest of the first signature whose digest can be
     * computed. Returns null if package info is unavailable or no digest succeeds. Its only use
     * here is a log line in onCreate.
     */
    public static String getKeyHash(final Context context) {
        final PackageInfo packageInfo = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            return null;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                // try the next signature
            }
        }
        return null;
    }

    /**
     * Returns null when the package manager does not know this package, so callers must check for
     * null.
     */
    public static PackageInfo getPackageInfo(final Context context, final int flags) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        return pi;
    }

    //sharedpreference get gcm token value
    private String loadUserGcmId() {
        // The cast expects a String stored under user_gcm_id. Null and empty are treated alike by
        // startApp.
        return (String) PrefStore.getPref(this, "user_gcm_id");
    }

    private void registerGcm() {
        // The background step returns an empty string, so onPostExecute sends CALL_TYPE 1003 with
        // an empty MPID.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... args) {
                // no token is requested here; an empty MPID is sent
                return "";
            }

            @Override
            protected void onPostExecute(String resultId) {
                final Bundle params = new Bundle();
                params.putInt("CALL_TYPE", 1003);
                params.putString("MPID", resultId);

                networkTask = new ApiRequestTask(IntroActivity.this);
                networkTask.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Bundle result) {
                        // The result Bundle is not inspected; any reported result moves on to the
                        // main screen.
                        startMainActivity();
                    }
                });
                networkTask.execute(params);
            }
        }.execute(null, null, null);
    }

    private void startMainActivity(){
        // Start main activity and close current activity.
        startActivity(mainIntent);
        finish();
    }

    // update app check
    private void checkAppVersion() {
        final Bundle params = new Bundle();
        params.putInt("CALL_TYPE", 1001);

        networkTask = new ApiRequestTask(this);
        networkTask.execute(params);
        networkTask.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Bundle result) {
                // If JSON_DATA is missing, neither branch runs and the screen stays on the intro.
                final String strResult = result.getString("JSON_DATA");
                if (strResult != null) {
                    try {
                        // 기기의 App version
                        final PackageInfo packageInfo = IntroActivity.this.getPackageManager().getPackageInfo(IntroActivity.this.getPackageName(),0);
                        final String installAppVersion = packageInfo.versionName;
                        Log.d("AppStoryMall", " :: device App version :: >>> " + installAppVersion );

                        // A negative result means the installed version is older. For example,
                        // installed 1.9 against latest 1.10 gives -1, so the popup is shown.
                        if (compareVersions(installAppVersion, strResult) < 0) { // 업데이트가 필요한 경우
                            // Popup call
                            UpdatePopupFragment.show(IntroActivity.this, new UpdatePopupFragment.UpdateChoiceListener() {

                                @Override
                                public void onChoice(int which) {
                                    // Choice 1 opens the store and then finishes through the
                                    // fall-through; 0 only finishes; any other value does nothing.
                                    switch (which) {
                                        case 1:
                                            // open the store page, then close (falls through)
                                            final Intent goplayStore = new Intent(Intent.ACTION_VIEW);
                                            // The market URI targets this app's own package name.
                                            goplayStore.setData(Uri.parse("market://details?id=" + getPackageName()));
                                            startActivity(goplayStore);
                                        case 0:
                                            finish();
                                            break;
                                    }
                                }

                            });

                        } else { // 업데이트가 필요없는 경우
                            // 1.5초 후 다음 화면 으로 이동
                            final Handler hd = new Handler();
                            hd.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startApp();
                                }
                            }, 1500);
                        }
                    } catch (Exception e) {
                        // a version that can't be read doesn't keep the user on the intro
                        e.printStackTrace();
                        // An unreadable version, such as a non-numeric part that makes
                        // compareVersions throw, skips the popup. In that case startApp runs at
                        // once, without the 1.5-second delay.
                        startApp();
                    }
                }
            }
        });
    }

    // compares dotted version names number by number, so that 1.10 is newer than 1.9
    private static int compareVersions(final String installed, final String latest) {
        // Both names are split on literal dots, and a missing part counts as 0. For example, "1.2"
        // against "1.2.1" compares 2 with 2 and then 0 with 1, giving -1. A part like "2-beta"
        // throws NumberFormatException, which the caller's catch handles.
        final String[] a = installed.trim().split("\\.");
        final String[] b = latest.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = (i < a.length) ? Integer.parseInt(a[i]) : 0;
            final int y = (i < b.length) ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return (x < y) ? -1 : 1;
            }
        }
        return 0;
    }

    public void setupIntroImage(final ImageView imageView) {
        displayMetrics = getResources().getDisplayMetrics();

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The image is sized to the full display in pixels, as read at the time of the call.
        imageLayoutParams = new RelativeLayout.LayoutParams((int)screenWidth, (int)screenHeight);
        imageLayoutParams.setMargins(0,0,0,0);
        imageView.setLayoutParams(imageLayoutParams);

        imageView.setImageResource(R.drawable.intro_img);
    }

    public void startApp(){
        if (checkPlayServices()){
            d.a.a.b.e.a.a(this);

            userGcmId = loadUserGcmId();
            // A null or empty stored token goes through registerGcm before the main screen;
            // otherwise the main screen opens directly.
            if (userGcmId == null || userGcmId.equals("")) {
                registerGcm();
            } else {
                startMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_layout);

        // network connection state check
        final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkCheck = new NetworkCheck(this);
        registerReceiver(networkCheck, intentFilter);
        mainIntent = new Intent(this, AppstorymallMainActivity.class);

        // A tap on a push notification arrives here carrying GO_URL.
        launchIntent = getIntent();
        if (launchIntent != null) {
            // GO_URL set by the push notification is passed on to the main screen
            final String goUrl = launchIntent.getStringExtra("GO_URL");
            if (goUrl != null) {
                mainIntent.putExtra("GO_URL", goUrl);
            }
        }

        // Image 가로 세로 가변 설정
        introImageView = findViewById(R.id.intro_imageview);

        // The hash is only written to the log.
        final String hash = getKeyHash(IntroActivity.this);
        Log.d("TAG", "devuser >>> getKeyHash = " + hash);

        setupIntroImage(introImageView);

        // Runs last; everything after this continues from the request's callback.
        checkAppVersion();
    }

    @Override
    protected void onDestroy() {
        // The guard skips unregistering when the receiver was never created.
        if (networkCheck != null) {
            unregisterReceiver(networkCheck);
        }
        super.onDestroy();
    }
}
