/*
 * Stores the push token where MainActivity.pushToken reads it, and each call replaces the previous
 * token.
 */
package in.pellavex.app;

import android.content.Context;

final class PushRegistration {
  static void register(Context context, String token) {
    context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).commit();
  }
}
