/*
 * Checks how MyFirebaseMessagingService turns data messages into notifications. It covers the
 * title, the text and a big picture from the image field, the channel id, and the notification id
 * kept in the pushMap preferences. It also covers the tap intent. The first test follows the tap
 * through IntroActivity to the main screen, showing that goURL decides which page is loaded.
 */
package com.welbelio.app.appstorymall.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.welbelio.app.appstorymall.Phone;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.bridge.PrefStore;
import com.welbelio.app.appstorymall.main.AppstorymallMainActivity;
import com.welbelio.app.appstorymall.main.IntroActivity;

import appserver.AppServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PlayServices.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * A drawable from the project, given as a file: URI so that the picture can be loaded without
     * a network.
     */
    private final String picture = new File("src/main/res/drawable-nodpi/intro_img.png").toURI().toString();

    private int lastId() {
        // Reads the id of the latest notification from the pushMap preferences; the value is 1
        // before any notification is posted.
        return app.getSharedPreferences("pushMap", 0).getInt("lastKey", 1);
    }

    @Test
    public void aNotificationOpensTheAppAtItsPage() throws Exception {
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "오늘의 특가")
                .addData("message", "지금 확인하세요").addData("image", picture)
                .addData("goURL", "http://localhost:18080/event/1").build());

        final Notification notification = notifications.getNotification(lastId());
        // The channel id is asserted exactly as the service spells it.
        assertEquals("ChannerID", notification.getChannelId());
        assertEquals("오늘의 특가", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("지금 확인하세요", notification.extras.getString(Notification.EXTRA_TEXT));
        // The image value becomes the notification's big picture.
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));

        // These are set up before the intro screen runs: the package signature and permissions, a
        // stored push token under user_gcm_id, and the local server.
        Phone.install(app);
        PrefStore.setPref(app, "user_gcm_id", "token-1");
        final AppServer server = Phone.startServer(app, "1.0");
        try {
            // The intent saved in the PendingIntent is what a tap would start.
            final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(IntroActivity.class.getName(), tap.getComponent().getClassName());
            final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, tap).setup().get();
            // The intro screen finishes on its own after its background work, and runUntil gives
            // it up to 10 s.
            assertTrue(Phone.runUntil(intro::isFinishing));
            // The intent that intro started carries goURL on, as the main screen's loaded URL then
            // shows.
            final Intent next = shadowOf(intro).getNextStartedActivity();
            final AppstorymallMainActivity main = Robolectric.buildActivity(AppstorymallMainActivity.class, next).setup().get();
            assertEquals("http://localhost:18080/event/1", shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMessageWithoutAPictureIsPostedPlain() {
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "공지").build());
        final Notification notification = notifications.getNotification(lastId());
        assertEquals("공지", notification.extras.getString(Notification.EXTRA_TITLE));
        // With no image value, the notification has no big picture.
        assertNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void eachNotificationTakesTheNextIdAndAnEmptyMessagePostsNothing() {
        // A message without data posts no notification at all.
        service.onMessageReceived(new RemoteMessage.Builder("sender").build());
        assertEquals(0, notifications.size());

        for (int i = 1; i <= 2; i++) {
            final int before = lastId();
            service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "알림 " + i)
                    .addData("message", "내용").addData("image", picture).addData("goURL", "http://localhost:18080/").build());
            // The id only grows, so each notification gets its own id and the second does not
            // replace the first, as the final size of 2 confirms.
            assertTrue(lastId() > before);
            assertEquals("알림 " + i, notifications.getNotification(lastId()).extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(2, notifications.size());
    }
}
