/*
 * Static helpers for an Android app: screen and permission checks, device naming and IDs, package
 * info, GL ES version reading, and bitmap sizing, decoding and conversion. The methods are
 * independent except that getDeviceName relies on sanitizeName and stripNonPrintable,
 * getGlEsVersion on getGlMajorVersion, and the scaled decoders on calculateInSampleSize.
 */
package rtc.droid.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;

public final class DeviceUtils {

  /**
   * A square screen counts as not landscape.
   */
  public static boolean isLandscape(Context context) {
    Point screenSize = getScreenSize(context);
    return screenSize.x > screenSize.y;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public static Point getScreenSize(Context context) {
    final Point screenSize = new Point();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();

    display.getSize(screenSize);
    return screenSize;
  }

  public static void assertTrue(boolean condition) {
    if (!condition) {
      throw new AssertionError("Expected condition to be true");
    }
  }

  public static boolean hasPermission(Context context, String permission) {
    // A null context gives false instead of a check.
    return context != null && context.checkPermission(
            permission, Process.myPid(), Process.myUid())
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Keeps only characters 0x20 through 0x7e, so tabs, newlines and any non-ASCII letter are
   * dropped: "café" plus a newline becomes "caf".
   */
  public static String stripNonPrintable(String str) {
    StringBuilder builder = new StringBuilder();
    int length = str.length();
    for (int i = 0; i < length; i++) {
      char ch = str.charAt(i);
      if (ch > 0x1f && ch < 0x7f) {
        builder.append(ch);
      }
    }
    return builder.toString();
  }

  /**
   * Returns null when the name, ignoring case, starts with one of the generic platform prefixes or
   * already appears inside the model, so it isn't printed twice: "Samsung" with model "Samsung
   * Galaxy" gives null, with "SM-G960" gives "Samsung". An empty name is always inside the model
   * and gives null.
   */
  public static String sanitizeName(String name, String model) {
    String lowerName = name.toLowerCase(Locale.ENGLISH);

    if (lowerName.startsWith("unknown")
            || lowerName.startsWith("alps")
            || lowerName.startsWith("android")
            || lowerName.startsWith("sprd")
            || lowerName.startsWith("spreadtrum")
            || lowerName.startsWith("rockchip")
            || lowerName.startsWith("wondermedia")
            || lowerName.startsWith("mtk")
            || lowerName.startsWith("mt65")
            || lowerName.startsWith("nvidia")
            || lowerName.startsWith("brcm")
            || lowerName.startsWith("marvell")) {
      return null;
    }

    if (model.toLowerCase(Locale.ENGLISH).contains(lowerName)) {
      return null;
    }

    return name;
  }

  public static int getGlEsVersion(Context context) {
    final ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    final ConfigurationInfo configurationInfo =
            activityManager.getDeviceConfigurationInfo();
    // A zero value is reported as version 1.
    if (configurationInfo.reqGlEsVersion != 0) {
      return getGlMajorVersion(configurationInfo.reqGlEsVersion);
    } else {
      return 1;
    }
  }

  public static String getSystemInfo() {
    StringBuilder builder = new StringBuilder();
    builder.append("os version:");
    builder.append(android.os.Build.VERSION.RELEASE);
    builder.append(", Android SDK_INT:");
    builder.append(android.os.Build.VERSION.SDK_INT);
    builder.append(", SoC Hardware:").append(Build.HARDWARE);
    return stripNonPrintable(builder.toString().trim());
  }

  /**
   * The ID is generated on the first call and read back from the "rtc_qos" preferences after that.
   */
  public static String getSdkId(Context context) {
    SharedPreferences shared = context.getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = shared.edit();
    String id = shared.getString("SDK_ID", null);
    if (id == null) {
      id = generateId();
      editor.putString("SDK_ID", id);
      editor.apply();
    }
    return id;
  }

  public static String getDeviceName() {
    String model = Build.MODEL.trim();
    String name = Build.MANUFACTURER.trim();
    name = sanitizeName(name, model);
    // sanitizeName returns null for a rejected manufacturer, which TextUtils.isEmpty treats like
    // empty, so the brand is tried next.
    if (TextUtils.isEmpty(name)) {
      name = Build.BRAND.trim();
      name = sanitizeName(name, model);
    }
    StringBuilder builder = new StringBuilder();
    builder.append(name == null ? "" : name + " ").append(model);
    // Example: manufacturer "Google", model "Pixel 5" gives "Google Pixel 5", then
    // "Google_Pixel_5"; if the brand is also rejected only the model remains.
    return stripNonPrintable(builder.toString()).replace(" ", "_");
  }

  /**
   * A missing package leaves the empty string.
   */
  public static String getPackageName(Context context) {
    String packageName = "";
    try {
      PackageInfo packageInfo = context.getPackageManager().
              getPackageInfo(context.getPackageName(), 0);
      packageName = packageInfo.packageName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return packageName;
  }

  public static String getVersionName(Context context) {
    String versionName = "";
    try {
      PackageInfo packageInfo = context.getPackageManager().
              getPackageInfo(context.getPackageName(), 0);
      versionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  /**
   * Milliseconds since the epoch followed by a random 0 to 998 with no padding, so 1234 ms and 7
   * give "12347".
   */
  public static String generateId() {
    Random random = new Random();
    return System.currentTimeMillis() + "" + random.nextInt(999);
  }

  public static boolean isHuawei() {
    return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public static int getDefaultSizeLimit() {
    // 32 on devices whose manufacturer is Huawei in any case, 16 otherwise.
    return isHuawei() ? 32 : 16;
  }

  /**
   * The major version sits in the upper 16 bits: 0x00030002 gives 3.
   */
  public static int getGlMajorVersion(int reqGlEsVersion) {
    return (reqGlEsVersion & 0xffff0000) >> 16;
  }

  public static boolean isTestingEnvEnabled(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("com.qiniu.rtn.testing", Context.MODE_PRIVATE);
    // False unless the flag was stored.
    return preferences.getBoolean("QNRTCTestingEnvEnabled", false);
  }

  /**
   * Scales by the side that limits the fit: raw 4000x3000 (1.33) against requested 1000x1000 (1.0)
   * is wider, so 4000/1000 = 4. Integer division can give 0 when the raw image is smaller than
   * requested, which BitmapFactory treats as 1.
   */
  public static int calculateInSampleSize(int rawWidth, int rawHeight, int reqWidth, int reqHeight) {
    float rawAspectRatio = (float) rawWidth / rawHeight;
    float reqAspectRatio = (float) reqWidth / reqHeight;
    return (rawAspectRatio > reqAspectRatio) ? rawWidth / reqWidth : rawHeight / reqHeight;
  }

  public static Point getResourceBitmapSize(Resources resources, int resId) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes only the bounds, filling outWidth and outHeight without pixel memory.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(resources, resId, options);
    return new Point(options.outWidth, options.outHeight);
  }

  public static Point getFileBitmapSize(String filePath) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(filePath, options);
    return new Point(options.outWidth, options.outHeight);
  }

  public static Bitmap decodeResourceScaled(Resources resources, int resId, int reqWidth, int reqHeight) {
    BitmapFactory.Options options = null;
    // With either requested size non-positive, options stays null and the image decodes at full
    // size; otherwise a bounds-only pass supplies the raw size for the sample factor before the
    // real decode.
    if (reqWidth > 0 && reqHeight > 0) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeResource(resources, resId, options);
      options.inScaled = true;
      options.inJustDecodeBounds = false;
      options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }
    return BitmapFactory.decodeResource(resources, resId, options);
  }

  /**
   * Same two-pass decode as decodeResourceScaled, reading from a file path.
   */
  public static Bitmap decodeFileScaled(String filePath, int reqWidth, int reqHeight) {
    android.graphics.BitmapFactory.Options options = null;
    if (reqWidth > 0 && reqHeight > 0) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filePath, options);
      options.inJustDecodeBounds = false;
      options.inScaled = true;
      options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
    }
    return BitmapFactory.decodeFile(filePath, options);
  }

  public static Bitmap scaleBitmap(Bitmap raw, int reqWidth, int reqHeight) {
    // Non-positive sizes return the same bitmap instance unscaled.
    if (reqWidth > 0 && reqHeight > 0) {
      return Bitmap.createScaledBitmap(raw, reqWidth, reqHeight, true);
    }
    return raw;
  }

  /**
   * Allocates 4 bytes per pixel; only ARGB_8888 bitmaps are copied, others come back as a
   * zero-filled buffer.
   */
  public static ByteBuffer bitmapToBuffer(Bitmap bitmap) {
    ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
      bitmap.copyPixelsToBuffer(buffer);
      // copyPixelsToBuffer advances the position, so it is rewound for readers starting at 0.
      buffer.position(0);
    }
    return buffer;
  }

}
