/*
 * Drives push handling end to end under Robolectric. receive() feeds data payloads to the
 * messaging service, and tap() takes the one shown notification's intent. The assertions then
 * check what MainActivity loads or lets the WebView keep. Each test gets fresh fields, so the
 * activity has already run onCreate, and user 42 is signed in with notifications allowed.
 */
package in.pellavex.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.RemoteMessage;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class PellavexMessagingServiceTest {
  private static final String START = "https://pellavex.example/", PAGE = START + "a";
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private final PellavexMessagingService service = Robolectric.setupService(PellavexMessagingService.class);
  private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

  public PellavexMessagingServiceTest() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    activity.setUser(42);
  }

  private void receive(String user, String id, String... more) {
    Bundle push = new Bundle();
    push.putString("user_id", user);
    push.putString("notification_id", id);
    // Extra arguments are key and value pairs, so "url", PAGE adds url=PAGE. An odd count throws.
    for (int i = 0; i < more.length; i += 2) push.putString(more[i], more[i + 1]);
    service.onMessageReceived(new RemoteMessage(push));
  }

  private List<Notification> shown() { return shadowOf(manager).getAllNotifications(); }

  private Intent tap() {
    assertEquals(1, shown().size());
    Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
    // Cancelling after reading makes the next shown() count start from zero.
    manager.cancelAll();
    return tap;
  }

  private static String loaded(MainActivity activity) { return shadowOf(activity.web).getLastLoadedUrl(); }

  private boolean leaves(String url) { return activity.web.getWebViewClient().shouldOverrideUrlLoading(activity.web, url); }

  @Test public void pushIsShownForSignedInUserAndTapOpensIt() {
    receive("42", "7", "url", PAGE);
    Intent tap = tap();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // Building a new activity from the tap covers the cold-start path through onCreate.
    assertEquals(PAGE, loaded(Robolectric.buildActivity(MainActivity.class, tap).setup().get()));
  }

  @Test public void refusedPushesShowNothing() {
    // Refused in turn are another user, the id "07", no id, user 0 while signed out, and a denied
    // permission.
    receive("43", "1");
    receive("42", "07");
    receive("42", null);
    activity.setUser(0);
    receive("0", "2");
    activity.setUser(42);
    shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
    receive("42", "3");
    assertTrue(shown().isEmpty());
  }

  @Test public void repeatedIdShowsOnce() {
    receive("42", "7");
    tap();
    // The id is still refused after its notification was cancelled, so repeats are tracked beyond
    // what is on screen.
    receive("42", "7");
    assertTrue(shown().isEmpty());
  }

  @Test public void onlyPreviewShowsContentAndOnlyInternalUrlsOpen() {
    // An outside url becomes START in the tap and the title stays generic. Body text appears when
    // preview_version is "1".
    receive("42", "1", "url", "https://other.test/");
    assertEquals("Pellavex", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(START, tap().getStringExtra("notification_url"));
    receive("42", "2", "body", "Quote", "preview_version", "1");
    assertEquals("Quote", shown().get(0).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(START, tap().getStringExtra("notification_url"));
  }

  @Test public void newTokenIsKeptForThePage() {
    service.onNewToken("old");
    // Only the latest token survives.
    service.onNewToken("new");
    assertEquals("new", activity.pushToken());
  }

  @Test public void launcherOpensStartUrlAndTapsOpenTheirUrlOnlyForSignedInUser() {
    assertEquals(START, loaded(activity));
    assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    receive("42", "1", "url", PAGE);
    Intent tap = tap();
    // The same tap intent loads PAGE for user 42 but START after setUser(43), because open()
    // compares the stored user each time.
    activity.onNewIntent(tap);
    assertEquals(PAGE, loaded(activity));
    activity.setUser(43);
    activity.onNewIntent(tap);
    assertEquals(START, loaded(activity));
  }

  @Test public void onlyInternalLinksStay() {
    // Cleared so that the next started activity is the ACTION_VIEW for the http URL.
    shadowOf(activity).clearNextStartedActivities();
    assertFalse(leaves(PAGE));
    assertTrue(leaves("http://pellavex.example/"));
    assertTrue(leaves("https://pellavex.example.other.test/"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
  }
}
