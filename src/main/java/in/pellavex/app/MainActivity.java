/*
 * Hosts the web app in one WebView and bridges it to push notifications. Page script reaches
 * pushToken and setUser as PellavexApp, and both use the "push" preferences shared with
 * PushRegistration. The launch intent and later notification taps both go through open().
 */
package in.pellavex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load internal links itself, while every other link goes
        // to whichever app handles ACTION_VIEW.
        if (NavigationPolicy.isInternal(url)) return false;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
    });
    web.addJavascriptInterface(this, "PellavexApp");
    setContentView(web);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 0);
    open(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); open(intent); }

  private void open(Intent intent) {
    // An intent without notification_user yields null, so a launcher start loads start_url. With
    // user_id 42 stored, only an extra of "42" loads notification_url.
    boolean signedIn = Long.toString(getSharedPreferences("push", MODE_PRIVATE).getLong("user_id", 0)).equals(intent.getStringExtra("notification_user"));
    web.loadUrl(signedIn ? intent.getStringExtra("notification_url") : getString(R.string.start_url));
  }

  @JavascriptInterface public String pushToken() { return getSharedPreferences("push", MODE_PRIVATE).getString("token", null); }

  @JavascriptInterface public void setUser(long userId) { getSharedPreferences("push", MODE_PRIVATE).edit().putLong("user_id", userId).commit(); }
}
