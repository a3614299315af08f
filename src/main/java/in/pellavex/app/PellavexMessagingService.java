/*
 * Turns Firebase data messages into notifications for the user whose id is stored in the "push"
 * preferences, and passes new push tokens to PushRegistration. show checks the user, the
 * permission, the channel state and the payload, then builds a notification that opens
 * MainActivity with a vetted URL. Ids already shown are kept per user in the same preferences, so
 * a repeated message is not posted again.
 */
package in.pellavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PellavexMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "pellavex_updates";

  static void createChannel(Context context) {
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Pellavex updates", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Leads, follow-ups and account updates");
    ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
  }

  @Override public void onNewToken(String token) { PushRegistration.register(this, token); }

  private static Bitmap notificationLogo(Context context) {
    // Sizes the large icon at 64 dp in pixels, so a density of 2.0 gives a 128 by 128 bitmap.
    int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Drawable logo = context.getDrawable(R.mipmap.ic_launcher);
    logo.setBounds(0, 0, size, size);
    logo.draw(new Canvas(bitmap));
    return bitmap;
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    show(this, message.getData());
  }

  /**
   * Returns false when the message is dropped, and true when it is posted or was already shown.
   * Being synchronized keeps the read, check and write of the shown set from interleaving between
   * calls.
   */
  static synchronized boolean show(Context context, Map<String, String> data) {
    SharedPreferences prefs = context.getSharedPreferences("push", MODE_PRIVATE);
    String currentUser = Long.toString(prefs.getLong("user_id", 0));
    // A missing user id reads as the default 0, so nothing is shown until a real id is stored, or
    // when the payload's user_id is absent or belongs to someone else.
    if (currentUser.equals("0") || !currentUser.equals(data.get("user_id"))) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    // The channel is created first so that getNotificationChannel below finds it. Creating a
    // channel that already exists leaves it as it is.
    createChannel(context);
    if (!manager.areNotificationsEnabled()) return false;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
    String launchUrl = data.get("url");
    if (!NavigationPolicy.isInternal(launchUrl == null ? "" : launchUrl)) launchUrl = context.getString(R.string.start_url);
    String id = data.get("notification_id");
    // Accepts only positive decimal ids with no leading zero, so "42" passes while "0" and "042"
    // fail.
    if (id == null || !id.matches("[1-9][0-9]*")) return false;
    // Skip notifications already shown for this user.
    String stateKey = "shown_" + currentUser;
    // The set is copied because the one returned by SharedPreferences must not be modified.
    Set<String> shown = new HashSet<>(prefs.getStringSet(stateKey, Collections.emptySet()));
    if (shown.contains(id)) return true;
    // With user 7 and id 42 this hashes "7:42". Together with the per-id action, this keeps
    // PendingIntents for different notifications apart.
    int requestId = (currentUser + ":" + id).hashCode();
    Intent open = new Intent(context, MainActivity.class)
      .putExtra("notification_url", launchUrl).putExtra("notification_user", currentUser)
      .setAction("in.pellavex.app.NOTIFICATION." + id)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, requestId, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Only a preview_version of "1" puts the payload's title and body on screen. Any other value
    // shows fixed generic text.
    boolean preview = "1".equals(data.get("preview_version"));
    String title = preview ? data.get("title") : "Pellavex";
    String text = preview ? data.get("body") : "You have a new notification. Open Pellavex to view details.";
    Notification notification = new Notification.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification).setLargeIcon(notificationLogo(context))
      .setColor(Color.rgb(22, 140, 214)).setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pending).setAutoCancel(true)
      .setVisibility(Notification.VISIBILITY_PRIVATE).build();
    manager.notify(currentUser + ":" + id, requestId, notification);
    shown.add(id);
    // commit writes synchronously, so the id is stored before the method returns.
    prefs.edit().putStringSet(stateKey, shown).commit();
    return true;
  }
}
