/*
 * Keeps a URL in the app only for scheme https with a host exactly equal to HOST, so
 * pellavex.example.other.test fails.
 */
package in.pellavex.app;

import android.net.Uri;

final class NavigationPolicy {
  static final String HOST = "pellavex.example"; // start_url's host

  static boolean isInternal(String url) {
    Uri uri = Uri.parse(url);
    return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
  }
}
