// Stand-in for the Glass platform's NetworkUtil, written from its callers: pings a URL taken from
// a system property.
package com.google.glass.net;

import android.os.SystemProperties;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/** Network helpers. */
public class NetworkUtil {

  private static final String TAG = NetworkUtil.class.getSimpleName();

  /** System property with the URL that {@link #pingGoogle()} requests. */
  public static final String PING_URL_PROPERTY = "glass.ping_url";

  /** URL requested when {@link #PING_URL_PROPERTY} is not set. */
  public static final String DEFAULT_PING_URL = "http://clients3.google.com/generate_204";

  public static final int TIMEOUT_MILLIS = 5000;

  private NetworkUtil() {}

  /**
   * Sends a GET request to the ping URL. Returns true when it answers with a 2xx status within the
   * timeouts, false otherwise. Blocks; call off the main thread.
   */
  public static boolean pingGoogle() {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(SystemProperties.get(PING_URL_PROPERTY, DEFAULT_PING_URL));
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      connection.setUseCaches(false);
      int code = connection.getResponseCode();
      return code >= 200 && code < 300;
    } catch (Exception e) {
      Log.w(TAG, "Ping failed.", e);
      return false;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
