/*
 * Drives the image-upload flow end to end through the page's bridge. open() shows a chooser, and
 * the chosen item starts the camera or the gallery for a result. That result reaches ImageUploader
 * through the main activity's onActivityResult. MediaStoreProvider takes the media store and media
 * documents authorities, so every kind of Uri resolves to a real file path. Each test then waits
 * with Phone.runUntil until the WebView loads the receiveImage javascript URL that carries the
 * picture in Base64.
 */
package com.welbelio.app.appstorymall.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.welbelio.app.appstorymall.Phone;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.main.AppstorymallMainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageUploaderTest {

    /** The device's media store and its documents: a scanned file becomes image _ID 42; _ID 42 and 43 give it back. */
    public static class MediaStoreProvider extends ContentProvider {

        /**
         * The file last scanned by call() or set by a test; query() returns its path for the known
         * ids.
         */
        static File picture;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // call() takes the path to scan as its argument, remembers it, and answers with the
            // media Uri for _ID 42 under EXTRA_STREAM. The camera test then finds that Uri as
            // EXTRA_OUTPUT.
            picture = new File(path);
            final Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A lookup by selection passes the id in selectionArgs, while a direct media Uri such
            // as the one ending in 43 carries the id as its last segment. Any other id gives an
            // empty cursor.
            final String id = selectionArgs != null ? selectionArgs[0] : uri.getLastPathSegment();
            final MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (id.equals("42") || id.equals("43")) {
                cursor.addRow(new Object[] {picture.getPath()});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * The test registers MediaStoreProvider under this authority too, so document Uris such as
     * image:42 resolve.
     */
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    private AppstorymallMainActivity main;
    private WebView webView;
    private AnalyticsWebInterface bridge;

    @Before
    public void openMainScreen() throws Exception {
        Phone.install(org.robolectric.RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(AppstorymallMainActivity.class).setup().get();
        webView = main.findViewById(R.id.webview);
        bridge = (AnalyticsWebInterface) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // Both authorities point at the same provider class, so media Uris and document Uris lead
        // to the same picture.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MEDIA_DOCUMENTS);
    }

    /** The page's open(), then the chooser's item: the intent that the app sends for a result. */
    private ShadowActivity.IntentForResult choose(Activity screen, AnalyticsWebInterface pageBridge, int item, String targetId) {
        // In the chooser, item 0 is the camera and item 1 the gallery, as the tests use them.
        pageBridge.open("image", targetId);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private void pageReceives(String targetId, String mimeType, File picture) throws Exception {
        // The exact URL the page must be sent: target id, MIME type and the whole file in Base64
        // without line breaks, for example receiveImage('photo1','image/jpeg','...').
        final String url = "javascript:receiveImage('" + targetId + "','" + mimeType + "','"
                + Base64.encodeToString(Files.readAllBytes(picture.toPath()), Base64.NO_WRAP) + "')";
        // Polls until this exact URL is the WebView's last load, and fails after Phone.runUntil's
        // 10 s.
        assertTrue(Phone.runUntil(() -> url.equals(shadowOf(webView).getLastLoadedUrl())));
    }

    @Test
    public void cameraPictureReachesThePage() throws Exception {
        final ShadowActivity.IntentForResult camera = choose(main, bridge, 0, "photo1");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Android hands the camera the media store's Uri of the app's file:// output (targetSdk < 30).
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 42), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera's output file is the one whose path reached the provider's call().
        final File photo = MediaStoreProvider.picture;
        assertEquals(new File(StoragePaths.photoDir), photo.getParentFile());

        // Writes the picture the camera would have saved; the result then arrives with no data
        // Intent, as a camera returns it.
        Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        pageReceives("photo1", "image/jpeg", photo);
        // Reads the private pendingKey by reflection to check that the uploader clears its pending
        // target once the picture is delivered.
        final Field pendingKey = ImageUploader.class.getDeclaredField("pendingKey");
        pendingKey.setAccessible(true);
        assertNull(pendingKey.get(ImageUploader.getInstance(main, webView)));
    }

    @Test
    public void galleryPicturesReachThePage() throws Exception {
        final File picture = new File(main.getFilesDir(), "picked.png");
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 4, 5});
        MediaStoreProvider.picture = picture;

        // One pick of each Uri kind: a file Uri, a media document whose id 42 goes through
        // selectionArgs, and a media Uri whose id 43 is its last path segment. All three resolve
        // to the same PNG file.
        final Uri[] picks = {
            Uri.fromFile(picture),
            DocumentsContract.buildDocumentUri(MEDIA_DOCUMENTS, "image:42"),
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 43),
        };
        for (int i = 0; i < picks.length; i++) {
            final ShadowActivity.IntentForResult gallery = choose(main, bridge, 1, "pick" + i);
            // The started intent wraps the gallery pick in EXTRA_INTENT, as a chooser intent does.
            final Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picks[i]));
            pageReceives("pick" + i, "image/png", picture);
        }

        final String before = shadowOf(webView).getLastLoadedUrl();
        final ShadowActivity.IntentForResult gallery = choose(main, bridge, 1, "none");
        // A result that carries no Uri: after one step, the last loaded URL must be unchanged.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        // runUntil(() -> true) returns after a single 100 ms step, which lets work posted to the
        // main looper run.
        Phone.runUntil(() -> true);
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sendTellsTheOutcomeInAnAlert() throws Exception {
        bridge.send("true");
        // send reports by evaluating an alert script rather than by loadUrl, so the check reads
        // the last evaluated javascript.
        assertTrue(Phone.runUntil(() -> shadowOf(webView).getLastEvaluatedJavascript() != null));
        assertEquals("alert(\"정상적으로 이미지가 등록되었습니다..\");", shadowOf(webView).getLastEvaluatedJavascript());
        bridge.send("false");
        // The failure text differs from the success text, so this waits until the evaluated script
        // contains it.
        assertTrue(Phone.runUntil(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("등록되지 않았습니다")));
    }

    @Test
    public void aSecondMainScreenGetsItsOwnChooserAndPicture() throws Exception {
        // Opens a chooser on the first screen and leaves its request unanswered before finishing
        // that screen.
        choose(main, bridge, 0, "first");
        main.finish();
        final AppstorymallMainActivity second = Robolectric.buildActivity(AppstorymallMainActivity.class).setup().get();
        final WebView secondWebView = second.findViewById(R.id.webview);
        final AnalyticsWebInterface secondBridge = (AnalyticsWebInterface) shadowOf(secondWebView).getJavascriptInterface("AndroidBridge");
        // The second screen's chooser must start the camera from the second activity, because the
        // result is delivered there.
        final ShadowActivity.IntentForResult camera = choose(second, secondBridge, 0, "second");
        Files.write(MediaStoreProvider.picture.toPath(), new byte[] {7, 8, 9});
        shadowOf(second).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The picture must reach the second WebView under its own target id, not the first
        // screen's.
        assertTrue(Phone.runUntil(() -> String.valueOf(shadowOf(secondWebView).getLastLoadedUrl()).startsWith("javascript:receiveImage('second',")));
    }
}
