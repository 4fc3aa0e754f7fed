/*
 * Static helpers over Android framework services: SDK-level checks, device and network queries,
 * package version lookup, keyboard toggling and field tinting. Several methods reach the system
 * through the application singleton instead of a passed Context, so they need that object created
 * first. The supported-device flag is computed once at class load and only read afterwards.
 */
package com.lorranix.hlstv.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorranix.hlstv.HlsIptvApplication;

import java.util.HashSet;
import java.util.Set;

import net.maximuma.iptv.R;

public class AndroidUtils {

  /**
   * Set once in the static block. It is true only on Ice Cream Sandwich or later with a model
   * outside the excluded list.
   */
  static final boolean supportedDevice;

  static {
    Set<String> unsupportedDevices = new HashSet<>();
    unsupportedDevices.add("HTC One V");
    unsupportedDevices.add("HTC One S");
    unsupportedDevices.add("HTC One X");
    unsupportedDevices.add("HTC One XL");

    // Build.MODEL must match exactly, case and spacing included. A model string that differs in
    // any way counts as supported.
    supportedDevice = isIceCreamSandwichOrLater() && !unsupportedDevices.contains(Build.MODEL);
  }

  public static float dpToPx(Context context, final float dp) {
    // Multiplies by the display density factor; for example, 8dp on a density-2.0 screen gives
    // 16px.
    return dp * context.getResources().getDisplayMetrics().density;
  }

  public static String buildUserAgentSuffix(Context context, String appName) {
    String versionName = getVersionName(context);
    int versionCode = getVersionCode(context);

    // Leading and trailing spaces let the suffix sit directly after the system http.agent string,
    // for example " app/X version/12 versionName/1.2 (Linux;Android 7.0) ".
    return " app/"
        + appName
        + " version/"
        + versionCode
        + " versionName/"
        + versionName
        + " (Linux;Android "
        + Build.VERSION.RELEASE
        + ") ";
  }

  private static void toggleSoftInput(Context context, int showKeyboard) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The flag goes in as showFlags with no hide flags. Because this toggles, a keyboard that is
    // already visible may be hidden instead.
    imm.toggleSoftInput(showKeyboard, 0);
  }

  public static void tintEditTextBackground(Context c, TextInputLayout textInputLayout) {
    // Does nothing when the layout has no EditText or the field has no background drawable. SRC_IN
    // recolours the background white while keeping its shape.
    if (textInputLayout.getEditText() != null
        && textInputLayout.getEditText().getBackground() != null) {
      textInputLayout.getEditText()
          .getBackground()
          .setColorFilter(android.support.v4.content.ContextCompat.getColor(c, android.R.color.white), PorterDuff.Mode.SRC_IN);
    }
  }

  public static boolean isSupportedDevice() {
    return supportedDevice;
  }

  public static String getVersionName(Context context) {
    final String pkgName = context.getPackageName();
    String versionName;
    try {
      versionName = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // Returns "?" when the package lookup fails, so the user-agent builder still gets a string.
      // getVersionCode keeps -1 in the same case.
      versionName = "?";
    }
    return versionName;
  }

  public static int getVersionCode(Context context) {
    final String pkgName = context.getPackageName();
    int versionCode = -1;
    try {
      versionCode = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  public static boolean isHoneycombDevice() {
    // True for non-phone devices on API 11 through 16 inclusive. It relies on isPhone, so it needs
    // the application instance.
    return !isPhone() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
  }

  public static void showSoftKeyboard(Context context) {
    toggleSoftInput(context, InputMethodManager.SHOW_IMPLICIT);
  }

  public static boolean isPhone() {
    TelephonyManager tm =
        (TelephonyManager) HlsIptvApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service and PHONE_TYPE_NONE both count as not a phone, so a tablet
    // without a radio returns false.
    return tm != null
        && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  public static void toggleSoftKeyboard(Context context) {
    toggleSoftInput(context, InputMethodManager.SHOW_IMPLICIT);
  }

  public static boolean isIceCreamSandwichOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean isKitKatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  public static boolean isLeanbackDevice() {
    return HlsIptvApplication.getInstance()
        .getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  public static String getSerialNumber() {
    // Upper-cases the build serial, which AppUtils appends to every user agent.
    return Build.SERIAL.toUpperCase();
  }

  public static boolean isNetworkConnected() {
    ConnectivityManager service =
        (ConnectivityManager) HlsIptvApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = service.getActiveNetworkInfo();
    // Returns false when there is no active network. A network that exists but is still connecting
    // also returns false.
    return activeNetwork != null && activeNetwork.isConnected();
  }

  public static void showNoInternetToast() {
    // The toast appears only when offline, so calling this after a failed request shows nothing if
    // the network is up.
    if (!isNetworkConnected()) {
      Toast.makeText(HlsIptvApplication.getInstance(),
          HlsIptvApplication.getInstance().getResources().getString(R.string.error_check_internet_connection),
          Toast.LENGTH_SHORT).show();
    }
  }
}
