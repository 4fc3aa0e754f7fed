/*
 * Application-wide helpers for the HTTP user agent, time and duration text, MD5 hashing, exiting
 * the app and reporting exceptions to Crashlytics. The user agent joins the system agent, app and
 * OS versions, an optional token, the device serial and an optional user name. The token and user
 * name are read from preferences on each call. Resource-backed helpers get their strings through
 * the application singleton.
 */
package com.lorranix.hlstv.util;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.common.hash.Hashing;
import com.crashlytics.android.Crashlytics;
import com.lorranix.hlstv.HlsIptvApplication;
import com.lorranix.hlstv.settings.AppPrefs;

import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;

import net.maximuma.iptv.R;

public final class AppUtils {

  public static String buildUserAgent() {
    StringBuilder sb = new StringBuilder();
    sb.append(System.getProperty("http.agent"))
        .append(AndroidUtils.buildUserAgentSuffix(HlsIptvApplication.getInstance(),
                HlsIptvApplication.getInstance().getString(R.string.app_name)))
        .append(buildTrackingParam())
        .append(" ")
        .append(AndroidUtils.getSerialNumber());
    // The user name is appended after a "|" only when one is stored, for example "...
    // ABC123|user".
    String userName = AppPrefs.getInstance().getUserName();
    if (userName != null) {
      sb.append("|").append(userName);
    }
    return sb.toString();
  }

  public static String formatTime(long timestamp) {
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    // The timestamp is in seconds and is converted to milliseconds. For example, 3600 is 01:00
    // UTC, shown in the device time zone.
    calendar.setTimeInMillis(timestamp * 1000);
    return DateFormat.format("HH:mm", calendar).toString();
  }

  public static String hashString(String value) {
    return Hashing.md5().hashString(value, Charset.forName("UTF-8")).toString();
  }

  public static void exitApp(Activity activity) {
    activity.finish();
    // finish() alone leaves the process running; System.exit then ends it at once.
    System.exit(0);
  }

  public static void logException(String event, String logger, Throwable t) {
    try {
      // Unknown-host failures, such as those caused by having no network, are not reported at all.
      if (!(t instanceof UnknownHostException)) {
        final String userName = AppPrefs.getInstance().getUserName();
        if (event != null) {
          Crashlytics.log("EV:" + event);
        }
        if (logger != null) {
          Crashlytics.log("CUSTOM LOG:" + logger);
        }
        Crashlytics.log("EX:" + t.getMessage());
        if (userName != null) {
          Crashlytics.log("UN:" + userName);
        }
        Crashlytics.logException(t);
      }
    } catch (Exception e) {
      // If reading preferences or logging throws, the secondary exception is reported in place of
      // the original one.
      e.printStackTrace();
      Crashlytics.log("EX:" + t.getMessage());
      Crashlytics.logException(e);
    }
  }

  public static void logException(String event, Throwable t) {
    logException(event, null, t);
  }

  private static String buildTrackingParam() {
    String tk = "";
    if (AppPrefs.getInstance().getToken() != null) {
      // Empty when no token is stored; otherwise " tk/<token>" with a leading space.
      tk = " tk/" + AppPrefs.getInstance().getToken();
    }
    return tk;
  }

  /**
   * Formats a duration in seconds as a human readable string of days, hours and minutes.
   */
  public static String formatDuration(long seconds) {
    long SECONDS_IN_MINUTE = 60;
    long SECONDS_IN_HOUR = 3600;
    long SECONDS_IN_DAY = 86400;

    long days = seconds / SECONDS_IN_DAY;
    // Each unit is taken modulo the next larger one. For example, 90061 s gives 1 day, 1 hour and
    // 1 minute, while 59 s leaves all three at zero.
    long minutes = (seconds / SECONDS_IN_MINUTE) % 60;
    long hours = (seconds / SECONDS_IN_HOUR) % 24;

    StringBuilder builder = new StringBuilder();

    if (days != 0) {
      builder.append(HlsIptvApplication.getInstance().getString(R.string.time_days, days)).append(" ");
    }

    if (hours != 0) {
      builder.append(HlsIptvApplication.getInstance().getString(R.string.time_hours, hours)).append(" ");
    }

    if (minutes != 0) {
      builder.append(HlsIptvApplication.getInstance().getString(R.string.time_minutes, minutes));
    }

    // Durations under one minute, zero included, produce only the less-than-a-minute text.
    if (TextUtils.isEmpty(builder.toString())) {
      builder.append(HlsIptvApplication.getInstance().getString(R.string.time_less_than_one_minute));
    }

    return builder.toString();
  }
}
