package com.app.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.webkit.MimeTypeMap;

import dalvik.system.DexClassLoader;

import exif.ExifParser;
import exif.ExifTag;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
  static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
  static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
  static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

  // Flag untuk mengecek apakah merek perangkat adalah Allwinner
  public static final boolean isAllwinner = "Allwinner".compareTo(Build.BRAND) == 0;
  public static final SecureRandom secureRandom = new SecureRandom();
  // Buffer untuk bekerja dengan path dan koordinat persegi panjang
  public static final Path roundRectPath = new Path();
  public static final RectF tempRectF = new RectF();
  public static final Rect workAreaRect = new Rect();
  // Array berisi PID untuk query memori proses
  public static final int[] pidArray = {0};

  /**
   * Mendapatkan statistik memori yang digunakan oleh aplikasi saat ini.
   * @return Total penggunaan memori dalam byte
   */
  public static long getUsedMemory() {
    ActivityManager activityManager =
        (ActivityManager) App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
    // Array untuk mengambil ID proses (PID) aplikasi saat ini
    pidArray[0] = android.os.Process.myPid();
    // Mendapatkan statistik memori proses aplikasi
    Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pidArray);
    // Mengembalikan total penggunaan memori dalam byte
    return memoryInfoArray[0].getTotalPss() * 1024L; // Dikalikan 1024 untuk konversi dari KB ke byte
  }

  /**
   * Mendapatkan informasi mengenai frekuensi CPU maksimum pada perangkat.
   * @return Frekuensi CPU maksimum dalam MHz
   */
  public static int getDeviceCpuMhzFrequency() {
    // Inisialisasi frekuensi default
    int frequency = 0;
    // Membuka file yang berisi informasi frekuensi CPU maksimum
    try (RandomAccessFile randomAccessFile = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r")) {
      // Membaca baris frekuensi
      String line = randomAccessFile.readLine();
      // Mengonversi frekuensi dari string ke MHz
      frequency = Integer.parseInt(line) / 1000;
    } catch (Exception exception) {
      // Mencetak stack trace jika terjadi kesalahan
      exception.printStackTrace();
    }
    return frequency;
  }

  /**
   * Mendapatkan total memori perangkat dari /proc/meminfo.
   * @return Total memori dalam byte, atau 128000000 jika file tidak dapat dibaca
   */
  public static long getTotalMemory() {
    // This default of 128000000 is kept when reading fails with an IOException. A
    // NumberFormatException from an unexpected format is not caught here.
    long total = 128000000L;
    try {
      RandomAccessFile file = new RandomAccessFile("/proc/meminfo", "r");
      // Only the first line of /proc/meminfo is read, and the number before " kB" is taken as KiB.
      // For example, "MemTotal:  3809012 kB" gives 3809012 * 1024 bytes.
      String[] parts = file.readLine().split(" kB")[0].split(" ");
      total = Long.parseLong(parts[parts.length - 1]) * 1024L;
      file.close();
    } catch (IOException ignore) {
    }
    return total;
  }

  public static String cacheDirectory;

  /**
   * Mendapatkan path direktori cache dari aplikasi.
   * Direktori cache digunakan untuk menyimpan data sementara yang dapat dibersihkan oleh sistem jika diperlukan.
   * @return Path absolut dari direktori cache
   */
  public static String getCacheDirectory() {
    if (cacheDirectory == null) {
      cacheDirectory = App.sActivity.getCacheDir().getAbsolutePath(); // Inisialisasi path direktori cache
    }
    return cacheDirectory;
  }

  public static long startTimeMillis;

  /**
   * Menyimpan waktu saat ini dalam milidetik sebagai waktu mulai jika belum diatur sebelumnya.
   */
  public static void printTime() {
    // Only the first call records a time. Later calls have no effect while startTimeMillis is
    // non-zero.
    long currentTimeMillis = System.currentTimeMillis(); // Mendapatkan waktu saat ini dalam milidetik
    if (startTimeMillis == 0) {                         // Memeriksa apakah waktu mulai belum diatur
      startTimeMillis = currentTimeMillis;              // Mengatur waktu mulai ke waktu saat ini
    }
  }

  public static String deviceId;

  /**
   * Mendapatkan ID perangkat yang unik.
   * Jika ID belum ada, maka akan dibuat dan disimpan secara permanen.
   * @return ID perangkat
   */
  public static String getDeviceID() {
    if (deviceId == null) {
      Context context = App.sActivity;                                          // Mendapatkan konteks aplikasi
      SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE); // Mengakses shared preferences
      deviceId = prefs.getString("deviceID", null);                             // Mengambil ID perangkat dari shared preferences
      if (deviceId == null) {                                                   // Jika ID belum ada
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {                                                // Jika ID Android null
          StringBuilder sb = new StringBuilder();
          UUID uuid = UUID.randomUUID();                                        // Membuat UUID baru
          long msb = uuid.getMostSignificantBits();                             // Mendapatkan bit paling signifikan dari UUID
          long lsb = uuid.getLeastSignificantBits();                            // Mendapatkan bit paling tidak signifikan dari UUID
          // Mengonversi UUID ke format string
          int i;
          // Bytes are emitted lowest first, because each step masks the low 8 bits and then shifts
          // right by 8. The msb half fills hex characters 1 to 16 and the lsb half fills 17 to 32,
          // giving a 32-character string.
          for (i = 0; i < 8; i++, msb >>= 8)
            sb.append(String.format("%02x", (byte)(msb & 0xff))); // Menambahkan byte UUID ke string
          for (; i < 16; i++, lsb >>= 8)
            sb.append(String.format("%02x", (byte)(lsb & 0xff)));
          androidId = sb.toString();
        }
        // Format ID: model perangkat + ID unik Android (atau UUID)
        deviceId = Build.MODEL.replace(" ", "_") + "_" + androidId;
        // commit() writes the value synchronously. Later calls then read the same ID from the
        // prefs even after a restart, and the in-memory field saves repeat lookups within one run.
        prefs.edit().putString("deviceID", deviceId).commit(); // Menyimpan ID perangkat ke shared preferences
      }
    }
    return deviceId;  // Mengembalikan ID perangkat
  }

  /**
   * Mendapatkan informasi mengenai orientasi perangkat saat ini.
   * @return Orientasi perangkat (Landscape/Portrait)
   */
  public static int getScreenOrientation() {
    Display display = App.sActivity.getWindowManager().getDefaultDisplay();
    int rotation = display.getRotation();
    return mapRotationToOrientation(rotation);
  }

  /**
   * Mendapatkan direktori tempat file eksternal disimpan.
   * Jika direktori eksternal tidak tersedia, akan menggunakan direktori internal.
   * @return Path absolut dari direktori file eksternal
   */
  public static String getExchangeDirectory() {
    Context context = App.sActivity;
    if (context != null) {
      File external = context.getExternalFilesDir(null);
      // If external storage is unavailable, the internal files directory is used, so a non-null
      // path comes back whenever an activity is set.
      if (external == null)
        external = context.getFilesDir();
      return external.getAbsolutePath();
    }
    return null;
  }

  /**
   * Mendapatkan path direktori penyimpanan data dari aplikasi.
   * @return Path absolut dari direktori data aplikasi
   */
  public static String getDataDirectory() {
    return App.sActivity.getFilesDir().getAbsolutePath();
  }

  /**
   * Mendapatkan direktori aplikasi.
   * @return Path absolut dari direktori aplikasi
   */
  public static String getAppDirectory() {
    return App.sActivity.getFilesDir().getParentFile().getAbsolutePath();
  }

  /**
   * Mendapatkan path direktori eksternal untuk menyimpan file aplikasi.
   * @return Path absolut dari external storage directory
   */
  public static String getExternalStorageDirectory() {
    String result = null;
    // With removable primary storage, that storage is returned. Otherwise the SECONDARY_STORAGE
    // environment variable is tried. A path is returned only if it exists.
    if (Environment.isExternalStorageRemovable()) {
      result = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else {
      result = System.getenv("SECONDARY_STORAGE");
    }
    if (result != null && new File(result).exists())
      return result;
    return null;
  }

  /**
   * Mendapatkan path direktori internal untuk menyimpan file aplikasi.
   * @return Path absolut dari internal storage directory, atau null jika tidak tersedia
   */
  public static String getInternalStorageDirectory() {
    if (!Environment.isExternalStorageRemovable()) {
      return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    return null;
  }

  /**
   * Mendapatkan path direktori dokumen dari aplikasi.
   * @return Path absolut dari direktori dokumen
   */
  public static String getDocumentsDirectory() {
    File documentsDir = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    if (documentsDir != null) {
      if (!documentsDir.exists())
        if (!documentsDir.mkdirs())
          documentsDir = null;
    }
    if (documentsDir != null)
      return documentsDir.getAbsolutePath();
    // This returns an empty string rather than null when the folder cannot be created, unlike
    // getDownloadsDirectory.
    return "";
  }

  /**
   * Mendapatkan path direktori unduhan dari aplikasi.
   * @return Path absolut dari direktori unduhan atau null
   */
  public static String getDownloadsDirectory() {
    File documentsDir = Environment
        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (documentsDir != null) {
      if (!documentsDir.exists())
        if (!documentsDir.mkdirs())
          documentsDir = null;
    }
    if (documentsDir != null)
      return documentsDir.getAbsolutePath();
    return null;
  }

  /**
   * Mendapatkan path direktori galeri.
   * @return String "content://gallery"
   */
  public static String getGalleryDirectory() {
    return "content://gallery";
  }

  /**
   * Mendapatkan path direktori file terbaru.
   * @return String URI direktori file terbaru dalam external storage
   */
  public static String getRecentDirectory() {
    return MediaStore.Files.getContentUri("external").toString();
  }

  /**
   * Mendapatkan dimensi (lebar dan tinggi) layar perangkat.
   * @return Objek Point yang berisi dimensi layar
   */
  public static Point getScreenSize() {
    Point size = new Point();
    Activity activity = App.sActivity;
    if (activity != null)
      // Mendapatkan dimensi nyata layar
      activity.getWindowManager().getDefaultDisplay().getRealSize(size);
    return size;
  }

  /**
   * Mendapatkan tinggi status bar.
   * @return Tinggi status bar dalam pixel
   */
  public static int getStatusBarHeight() {
    // The -1 sentinel means the value is not yet read. It stays -1 when there is no activity or
    // the resource is missing, so the lookup is retried on the next call.
    if (statusBarHeight == -1) {
      Context context = App.sActivity;
      if (context != null) {

        // The navigation bar info is initialised here as a side effect, so the width and height
        // fields are ready for getWorkArea.
        if (navigationBarHeight == -1) {
          initNavigationBarInfo();
        }
        Resources res = context.getResources();
        int id = res.getIdentifier(
            "status_bar_height", "dimen", "android");
        if (id > 0) {
          try {
            statusBarHeight = res.getDimensionPixelSize(id);
          } catch (Resources.NotFoundException ignore) {
          }
        }
      }
    }
    return statusBarHeight;
  }

  /**
   * Mendapatkan tinggi navigation bar portrait.
   * @return Tinggi navigation bar dalam pixel
   */
  public static int getNavigationBarHeight() {
    if (navigationBarHeight == -1) {
      initNavigationBarInfo();
    }
    return hasNavigationBar ? navigationBarHeight : 0;
  }

  /**
   * Mendapatkan tinggi navigation bar landscape.
   * @return Tinggi navigation bar dalam pixel
   */
  public static int getNavigationBarHeightLandscape() {
    if (navigationBarHeightLandscape == -1) {
      initNavigationBarInfo();
    }
    return hasNavigationBar ? navigationBarHeightLandscape : 0;
  }

  /**
   * Mendapatkan lebar navigation bar.
   * @return Lebar navigation bar dalam pixel
   */
  public static int getNavigationBarWidth() {
    if (navigationBarWidth == -1) {
      initNavigationBarInfo();
    }
    return hasNavigationBar ? navigationBarWidth : 0;
  }

  /**
   * Mendapatkan area kerja layar, yaitu area total dikurangi status bar dan navigation bar.
   * @return Objek Rect yang mendefinisikan area kerja
   */
  public static Rect getWorkArea() {
    if (App.sActivity != null) {
      Point screenSize = getScreenSize();
      int orientation = getScreenOrientation();
      boolean isPortrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
          orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      int navHeight = isPortrait ?
          getNavigationBarHeight() :
          getNavigationBarHeightLandscape();
      // In landscape the bar may sit at the side, so its width is subtracted from the right edge.
      // In portrait only heights are subtracted.
      int navWidth = isPortrait ? 0 : Utils.getNavigationBarWidth();
      // This returns the shared static Rect. Callers that keep it will see it change on the next
      // call, and concurrent callers share it.
      Rect result = workAreaRect;
      result.left = 0;
      result.top = 0;
      result.right = screenSize.x - navWidth;
      // For example, a 1080x2400 portrait screen with a 63 px status bar and a 126 px navigation
      // bar gives a bottom of 2211.
      result.bottom = screenSize.y - getStatusBarHeight() - navHeight;
      return result;
    }
    return null;
  }

  public static boolean hasNavigationBar = false;
  public static int statusBarHeight = -1;

  public static int navigationBarHeight = -1;
  public static int navigationBarHeightLandscape = -1;
  public static int navigationBarWidth = -1;

  /**
   * Menginisialisasi informasi tentang navigation bar.
   * Menentukan apakah aplikasi menggunakan navigation bar,
   * serta ukurannya jika tersedia.
   */
  public static void initNavigationBarInfo() {
    Context context = App.sActivity;

    if (context != null) {
      Resources resource = context.getResources();

      int id = resource.getIdentifier("config_showNavigationBar",
          "bool", "android");
      if (id > 0) {
        try {
          hasNavigationBar = resource.getBoolean(id);
        } catch (Resources.NotFoundException ignore) {
        }
      }

      try {
        Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
        Method m = systemPropertiesClass.getMethod("get", String.class);
        // A system property can override the resource flag. "1" means hardware keys are present,
        // so there is no bar. "0" forces a check of whether the real size differs from the usable
        // size.
        String navBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
        if ("1".equals(navBarOverride)) {
          hasNavigationBar = false;
        } else if ("0".equals(navBarOverride)) {
          Point navSize = getScreenSize();
          Display display = App.sActivity.getWindowManager().getDefaultDisplay();
          // getRealSize includes system decorations while getHeight excludes them, so a height
          // difference means part of the screen is taken by a bar.
          if (navSize.y != display.getHeight()) {
            hasNavigationBar = true;
          }
        } else {
          // With no override, from API 25 on the resource value is kept. Below 25, the bar is
          // inferred from the difference between the real and reported display size.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Point navSize = getScreenSize();
            Display display = App.sActivity.getWindowManager().getDefaultDisplay();
            hasNavigationBar = navSize.x != display.getWidth() || navSize.y != display.getHeight();
          }
        }
      } catch (Exception ignore) {
      }

      // These two are reset before the measurement. If there is no navigation bar, they end at 0,
      // which also stops the -1 lazy checks in the getters from calling this again.
      // navigationBarHeight is not reset here, so without a bar it can stay -1.
      navigationBarHeightLandscape = 0;
      navigationBarWidth = 0;
      if (hasNavigationBar) {
        id = resource.getIdentifier("navigation_bar_height",
            "dimen", "android");
        if (id > 0) {
          try {
            navigationBarHeight = resource.getDimensionPixelSize(id);
          } catch (Resources.NotFoundException ignore) {
          }
        }

        // Tentukan apakah navigasi berada di samping dan lebarnya.
        Point screenSize = getScreenSize();
        // This converts the shorter screen side from pixels to dp (px * 160 / dpi) and compares it
        // with 570 dp. For example, 1080 px at 420 dpi gives 411 dp, which counts as a small
        // screen, so the bar is treated as sitting at the side and its width is read. A larger
        // screen reads the landscape height instead.
        boolean smallScreen = Math.min(screenSize.x, screenSize.y) * 160 / getScreenDpi() < 570;
        if (smallScreen) {
          id = resource.getIdentifier("navigation_bar_width",
              "dimen", "android");
          if (id > 0) {
            try {
              navigationBarWidth = resource.getDimensionPixelSize(id);
            } catch (Resources.NotFoundException ignore) {
            }
          }
        } else {
          navigationBarWidth = 0;
          id = resource.getIdentifier("navigation_bar_height_landscape",
              "dimen", "android");
          if (id > 0) {
            try {
              navigationBarHeightLandscape = resource.getDimensionPixelSize(id);
            } catch (Resources.NotFoundException ignore) {
            }
          }
        }
      }
    }
  }

  //orientasi layar saat init
  public static boolean orientationInitialized = false;
  public static boolean isNaturalPortrait = true;

  /**
   * Memetakan nilai rotasi ke konstanta orientasi aplikasi.
   * @param rotation Nilai rotasi dari layar perangkat
   * @return Konstanta orientasi (seperti PORTRAIT, LANDSCAPE, dll.)
   */
  public static int mapRotationToOrientation(int rotation) {
    if (!orientationInitialized) {
      Point size = getScreenSize();
      // The natural orientation is worked out once, from the rotation seen at the first call
      // together with the current size. A rotation of 0 or 180 with width <= height, or 90 or 270
      // with width >= height, means the device is naturally portrait.
      isNaturalPortrait = (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && size.x <= size.y)
          || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
          && size.x >= size.y));
      // After this flag is set, later size changes such as a resized window do not recompute the
      // natural orientation.
      orientationInitialized = true;
    }
    if (isNaturalPortrait) {
      switch (rotation) {
        case Surface.ROTATION_0: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        case Surface.ROTATION_90: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        case Surface.ROTATION_180: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        case Surface.ROTATION_270: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
    } else {
      // On a device that is naturally landscape, each rotation maps one quarter turn away from the
      // portrait table. For example, ROTATION_270 is upright portrait.
      switch (rotation) {
        case Surface.ROTATION_0:
          return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

        case Surface.ROTATION_90:
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

        case Surface.ROTATION_180:
          return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

        case Surface.ROTATION_270:
          return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }

    // Reached only for a rotation value outside the four Surface constants.
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  /**
   * Mendapatkan kepadatan layar dalam DPI (dots per inch).
   * Jika perangkat allwinner, menggunakan rata-rata xdpi dan ydpi.
   * @return Nilai DPI layar
   */
  public static int getScreenDpi() {
    DisplayMetrics metrics = App.sActivity.getResources().getDisplayMetrics();
    if (isAllwinner) {
      // On Allwinner the cast applies to the float sum before dividing. For example, xdpi 160.5
      // and ydpi 159.7 give 320 / 2 = 160.
      return (int)(metrics.xdpi + metrics.ydpi) / 2;
    } else {
      return metrics.densityDpi;
    }
  }

  /**
   * Mengecek apakah perangkat adalah tablet.
   * Pada perangkat allwinner, diagonal layar (dalam inci) minimal 7 dianggap tablet.
   * @return true jika perangkat adalah tablet
   */
  public static boolean isTablet() {
    if (isAllwinner) {
      Display display = App.sActivity.getWindowManager().getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      float widthInches = metrics.widthPixels / metrics.xdpi;
      float heightInches = metrics.heightPixels / metrics.ydpi;
      // The diagonal in inches comes from the pixel counts divided by dpi. For example, 1280/160 =
      // 8 and 800/160 = 5 give a diagonal of about 9.43, which counts as a tablet.
      return Math.sqrt(Math.pow(heightInches, 2.0) + Math.pow(widthInches, 2.0)) >= 7.0;
    }
    // The screenLayout size bits are compared numerically, so LARGE and XLARGE both count as a
    // tablet.
    return (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Mendapatkan versi Android yang digunakan oleh aplikasi.
   * @return Kode versi API Android
   */
  public static int getAndroidVersionCode() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Mendapatkan versi OS Android yang terinstal.
   * @return Versi OS Android dalam format string
   */
  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Mendapatkan locale default perangkat.
   * @return String locale (in_ID diganti menjadi id_ID)
   */
  public static String getDefaultLocale() {
    // kode negara
    String defaultLocale = Locale.getDefault().toString();
    // Java keeps the old ISO code "in" for Indonesian, so this is converted to "id" before it is
    // returned.
    if(defaultLocale.compareTo("in_ID") == 0) {
      defaultLocale = "id_ID";
    }
    return defaultLocale;
  }

  /**
   * Mendapatkan informasi mengenai zona waktu di perangkat yang sedang berjalan saat ini.
   * @return Offset zona waktu saat ini dalam milidetik
   */
  public static int getTimeZoneCurrentOffset() {
    TimeZone tz = TimeZone.getDefault();
    int offset = tz.getOffset(System.currentTimeMillis());
    return offset;
  }

  /**
   * Mendapatkan ID zona waktu default dari perangkat.
   * @return ID zona waktu dalam format string
   */
  public static String getDefaultTimeZoneID() {
    TimeZone tz = TimeZone.getDefault();
    return tz.getID();
  }

  /**
   * Mengecek apakah saat ini adalah masa waktu musim panas.
   * @return true jika saat ini adalah masa waktu musim panas, false sebaliknya
   */
  public static boolean isDaylightTime() {
    TimeZone tz = TimeZone.getDefault();
    return tz.inDaylightTime(new Date());
  }

  /**
   * Mendapatkan offset GMT default dari perangkat.
   * @return Offset GMT dalam milidetik
   */
  public static int getTimeZoneRawOffset() {
    return TimeZone.getDefault().getRawOffset();
  }

  /**
   * Mendapatkan waktu lokal saat ini dalam milidetik.
   * Menggunakan waktu UTC saat ini dan menambahkan offset zona waktu
   * untuk mendapatkan waktu lokal.
   * @return Waktu lokal saat ini dalam milidetik sejak awal epoch
   */
  public static long getLocalTimeMillis() {
    long utcTimeMillis = System.currentTimeMillis();
    // This shifts epoch milliseconds by the current offset, DST included, so the result is a local
    // wall-clock value, not a true UTC instant.
    return utcTimeMillis + TimeZone.getDefault().getOffset(utcTimeMillis);
  }

  /**
   * Mendapatkan informasi mengenai perubahan nilai zona waktu saat daylight saving time masuk.
   * @return Nilai perubahan zona waktu dalam milidetik
   */
  public static int getTimeZoneDSTSavings() {
    return TimeZone.getDefault().getDSTSavings();
  }

  /**
   * Mendapatkan timestamp dengan format YYYYMMDD_HHMMSS.
   * @return String timestamp dalam waktu lokal
   */
  public static String getTimestamp() {
    // Mendapatkan waktu saat ini per detik
    Calendar cal = Calendar.getInstance();
    // Calendar.MONTH is zero-based, hence the +1. Locale.US keeps ASCII digits whatever the device
    // locale. The year already has four digits.
    return String.format(Locale.US, "%02d", cal.get(Calendar.YEAR)) +
        String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1) +
        String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)) +
        "_" +
        String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY)) +
        String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)) +
        String.format(Locale.US, "%02d", cal.get(Calendar.SECOND));
  }

  /**
   * Membuat file dengan nama berdasarkan timestamp dalam direktori cache.
   * Jika direktori belum ada, akan dibuat secara otomatis.
   * @param folderName Nama folder di dalam direktori cache
   * @param extension Ekstensi file (e.g., .jpg, .png)
   * @return Objek File yang dibuat di direktori tersebut atau null jika gagal
   */
  public static File createCacheFile(String folderName, String extension) {
    File file = null;

    try {
      String cacheDir = getCacheDirectory();
      File dir;

      dir = new File(cacheDir + "/" + folderName);
      // Membuat direktori jika belum ada.
      if (dir.exists() || dir.mkdirs()) {
        // The permission calls on the file run before it is created, so they only take effect when
        // a file with that name already exists.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        dir.setWritable(true, false);
        // Memanggil fungsi untuk mendapatkan timestamp saat ini.
        String timestamp = getTimestamp();
        // Names have one-second resolution, so two calls within the same second share a file.
        String fileName = timestamp + extension;

        file = new File(dir, fileName);
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, false);

        // Membuat file jika belum ada.
        if (!file.exists()) {
          // createNewFile returning false means another thread or process created the file first,
          // so null is returned. A file that already exists with the same timestamp is reused
          // instead.
          if (!file.createNewFile()) {
            file = null;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      file = null;
    }

    return file;
  }

  /**
   * Daftar izin yang diminta di manifes aplikasi.
   */
  public static List requestedPermissions = null;

  /**
   * Mengecek apakah semua izin yang diberikan tercantum di manifes aplikasi.
   * @param permissions Array string izin yang akan dicek
   * @return true jika semua izin tersedia, false sebaliknya
   */
  public static boolean hasPermissions(String[] permissions) {
    Context context = App.sActivity;
    if (context != null && requestedPermissions == null) {
      try {
        PackageInfo info = context.getPackageManager()
            .getPackageInfo(App.sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info != null) {
          String[] requestedPermissions = info.requestedPermissions;
          if (requestedPermissions != null && requestedPermissions.length > 0) {
            Utils.requestedPermissions = Arrays.asList(requestedPermissions);
          }
        }
      } catch (PackageManager.NameNotFoundException ignore) {
      }
    }
    if (permissions.length > 0) {
      // The manifest list is cached after the first successful lookup. Every permission requested
      // here must appear in it. An empty array always returns false.
      return requestedPermissions != null && requestedPermissions.containsAll(Arrays.asList(permissions));
    }
    return false;
  }

  /**
   * Membaca seluruh isi asset sebagai byte array.
   * @param str Path asset
   * @return Byte array isi asset atau null jika gagal
   */
  public static byte[] loadAsset(String str) {
    byte[] bytes = null;
    InputStream in = null;
    try {
      in = App.sActivity.getAssets().open(str);
      // available() is taken as the full asset size, and a single read fills the buffer. A short
      // read would leave trailing zero bytes.
      byte[] data = new byte[in.available()];
      in.read(data);
      bytes = data;
    } catch (Exception ignore) {
    } finally {
      closeQuietly(in);
    }
    return bytes;
  }

  /**
   * Mendapatkan ukuran dari sebuah asset dalam byte.
   * @param str Path asset
   * @return Ukuran asset dalam byte
   * @throws IOException Jika terjadi kesalahan saat membuka asset
   */
  public static int findAsset(String str) throws IOException {
    // Mendapatkan instance dari AssetManager untuk mengakses aset dalam aplikasi.
    AssetManager am = App.sActivity.getAssets();

    // Membuka aset bernama str.
    InputStream is = am.open(str);

    // Mendapatkan ukuran aset dalam byte.
    int size = is.available();

    // Menutup stream untuk melepaskan sumber daya.
    is.close();

    // Mengembalikan ukuran aset.
    return size;
  }

  /**
   * Mendapatkan daftar file dalam path asset.
   * @param path Path asset
   * @return Array string yang berisi daftar file dalam path tersebut
   */
  public static String[] getAssetList(String path) {
    try {
      return App.sActivity.getAssets().list(path);
    } catch (IOException ignore) {
    }
    return new String[]{};
  }

  /**
   * Membaca string dari native library.
   * @param key Kunci string yang akan dibaca
   */
  public static native String NativeLoadString(String key);

  /**
   * Menyalin file dari assets ke direktori tujuan.
   * Method ini membuat direktori tujuan jika belum ada,
   * lalu menyalin file tersebut dari assets ke direktori tersebut.
   *
   * @param filename  Nama file yang akan disalin.
   * @param source    Direktori sumber di assets.
   * @param dest      Direktori tujuan untuk menyalin file.
   * @return `true` jika file berhasil disalin, `false` jika gagal.
   */
  public static boolean copyAssetToFile(String filename, String source, String dest) {
    // Mengganti karakter backslash dengan forward slash dan menghilangkan slash ganda
    source = source.replace('\\', '/').replaceAll("//", "/");
    dest = dest.replace('\\', '/').replaceAll("//", "/");

    InputStream in = null;
    FileOutputStream out = null;

    // Membuat objek File untuk direktori tujuan
    File tempFileObj = new File(dest);
    boolean result = false;

    // Membuat direktori tujuan jika belum ada
    if (tempFileObj.exists() || tempFileObj.mkdirs()) {
      try {
        // Membuka file dari assets
        in = App.sActivity.getAssets().open(source + filename);
        // Membuka file keluaran di tujuan yang diinginkan
        out = new FileOutputStream(dest + filename);

        // Menyalin data dari in ke out
        Utils.copyStream(in, out);
        result = true;
      } catch (Exception e) {
        // Jika terjadi kesalahan, tetapkan result menjadi false
        result = false;
      } finally {
        // Menutup stream input dan output
        closeQuietly(in);
        closeQuietly(out);
      }
    }

    // Mengembalikan hasil penyalinan file
    return result;
  }

  /**
   * Menghapus konten berdasarkan URI.
   * Pada Android sebelum Q, file fisik yang terkait juga dihapus terlebih dahulu.
   * @param cacheDir URI konten yang akan dihapus
   * @return true jika konten berhasil dihapus
   */
  public static boolean removeContent(String cacheDir) {
    Context context = App.sActivity;
    Uri uri = Uri.parse(cacheDir);
    File file = null;
    Cursor cursor = null;
    String filePath = null;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      Uri uriObj;
      String host;
      boolean resolved = false;

      uriObj = Uri.parse(cacheDir);
      try {
        host = uriObj.getHost();
        // Before Q, a media-provider document URI such as "image:123" is split on ':' to get the
        // row ID. The MediaStore images table is then queried for the file path, so the file
        // itself can be deleted.
        if (host != null && host.contains("com.android.providers.media")) {
          String id = DocumentsContract.getDocumentId(uriObj).split(":")[1];
          String[] projection = {MediaStore.Images.Media.DATA};
          String selection = MediaStore.Images.Media._ID + "=?";
          String[] selectionArgs = {id};
          cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              int columnIndex = cursor.getColumnIndex(projection[0]);
              filePath = columnIndex != -1 ? cursor.getString(columnIndex) : null;
            }
            cursor.close();
          }
          // This is set only when the media-provider branch ran without throwing. Any other URI,
          // or a failure above, falls through to querying the URI directly for a DATA column.
          resolved = true;
        }
      } catch (Exception ignore) {
      }
      if (!resolved) {
        try {
          String[] proj = {MediaStore.Images.Media.DATA};
          cursor = context.getContentResolver().query(uriObj, proj, null, null, null);
          if (cursor != null) {
            if (cursor.moveToFirst()) {
              int columnIndex = cursor.getColumnIndex(proj[0]);
              filePath = columnIndex != -1 ? cursor.getString(columnIndex) : null;
            }
            try {
              cursor.close();
            } catch (Exception ignore) {
            }
          }
        } catch (Exception ignore) {
        }
      }
    }

    boolean result = false;
    // Starting at true means that when no file path is found, or the file is already gone, the
    // content row is still deleted. A failed file delete skips the row delete, and the method
    // returns false.
    boolean isRemoved = true;

    if (filePath != null) {
      file = new File(filePath);
      if (file.exists()) {
        isRemoved = file.delete();
      }
    }

    if (isRemoved) {
      // Only a positive row count counts as success. Zero deleted rows return false.
      result = context.getContentResolver().delete(uri, null, null) > 0;
    }

    return result;
  }

  /**
   * Membuat objek Bitmap dari input stream.
   * @param inputStream Stream data gambar
   * @return Objek Bitmap jika berhasil dibuat, null jika gagal
   */
  public static Bitmap createBitmap(InputStream inputStream) {
    return BitmapFactory.decodeStream(inputStream);
  }

  /**
   * Membuat objek Bitmap dari path yang diberikan.
   * @param path Path file bitmap
   * @return Objek Bitmap jika berhasil dibuat, null jika gagal
   */
  public static Bitmap createBitmap(String path) {
    return BitmapFactory.decodeFile(path);
  }

  /**
   * Membuat objek Bitmap dari array warna, lebar, dan tinggi yang diberikan.
   * @param colors Array warna
   * @param width Lebar bitmap
   * @param height Tinggi bitmap
   * @return Objek Bitmap yang dibuat
   */
  public static Bitmap createBitmap(int[] colors, int width, int height) {
    return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
  }

  /**
   * Membuat path rounded rectangle dengan koordinat dan radius yang diberikan.
   * @param l Koordinat sisi kiri persegi panjang
   * @param t Koordinat sisi atas persegi panjang
   * @param r Koordinat sisi kanan persegi panjang
   * @param b Koordinat sisi bawah persegi panjang
   * @param radius Radius sudut-sudut rounded
   * @return Path yang dibuat
   */
  public static Path createRoundRectPath(float l, float t, float r, float b, float radius) {
    // This returns the shared static Path, reset on every call. It changes the next time this
    // method runs.
    Path path = roundRectPath;
    path.reset();
    final float tmp = 2.f * radius;
    path.moveTo(l+radius, t);
    RectF rect = tempRectF;
    rect.set(l, t, l + tmp, t + tmp);
    // Each arc sweeps -90 degrees, counterclockwise from the given start angle, so the corners are
    // traced left, bottom, right, top. The shared RectF is moved one edge at a time.
    path.arcTo(rect, 270.f, -90.f, false); //top left
    path.lineTo(l, b - radius);
    rect.top = b - tmp; rect.bottom = b;
    path.arcTo(rect, 180.f, -90.f, false); //bottom left
    path.lineTo(r - radius, b);
    rect.left = r - tmp; rect.right = r;
    path.arcTo(rect, 90.f, -90.f, false); //bottom right
    path.lineTo(r, t + radius);
    rect.top = t; rect.bottom = t + tmp;
    path.arcTo(rect, 0.f, -90.f, false); //top right
    path.close();
    return path;
  }

  /**
   * Mengisi buffer dengan byte acak dan menandainya sebagai GUID versi 4 (varian RFC 4122).
   * @param buf Buffer tujuan
   */
  public static void generateGUID(byte[] buf) {
    secureRandom.nextBytes(buf);
    // The bytes stay random except for these fixed bits. The high nibble of byte 6 becomes 4,
    // which marks version 4. The top two bits of byte 8 become binary 10, which marks the RFC 4122
    // variant. The buffer must therefore hold at least 9 bytes. For example, a random byte 0xd3 at
    // index 6 becomes 0x43.
    buf[6] &= 0x0f;
    buf[6] |= 0x40;
    buf[8] &= 0x3f;
    buf[8] |= 0x80;
  }

  /**
   * Mengecek apakah aplikasi dapat menggunakan penyimpanan eksternal.
   * Mulai Android Q, izin MANAGE_EXTERNAL_STORAGE harus tercantum di manifes.
   */
  public static boolean canUseExternalStorage() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      String[] permission = new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE};
      // The check only looks at whether the permission is declared in the manifest, not whether it
      // was granted.
      return hasPermissions(permission);
    }
    return true;
  }

  /**
   * Mengonversi nilai density-independent pixel (dp) menjadi piksel (px) berdasarkan kepadatan layar perangkat.
   * @param context Konteks aplikasi
   * @param dp Nilai dalam dp yang akan dikonversi
   * @return Nilai dalam pixel (px) dari dp yang diberikan
   */
  public static int dpToPx(Context context, int dp) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return Math.round(dp * metrics.density);
  }

  /**
   * Membuka InputStream dari URI yang diberikan.
   * @param srcUri URI file sumber
   * @return InputStream file atau null jika gagal
   */
  public static InputStream openFileInputStream(String srcUri) {
    Uri uri = Uri.parse(srcUri);
    try {
      return App.sActivity.getContentResolver().openInputStream(uri);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Menyalin seluruh isi input stream ke output stream, lalu menutup keduanya.
   * @param input Stream sumber
   * @param output Stream tujuan
   * @throws IOException Jika terjadi kesalahan saat membaca atau menulis stream
   */
  public static void copyStream(InputStream input, OutputStream output) throws IOException {
    final int BUFFER_SIZE = 1024;
    byte  data[] = new byte[BUFFER_SIZE];

    try {
      int count;

      //Loop sambil membaca data dari input stream dan menuliskannya ke output stream
      while ((count = input.read(data, 0, BUFFER_SIZE)) != -1) {
        output.write(data, 0, count);
      }
      output.flush();
    } finally {
      // Membersihkan input dan output stream setelah selesai
      Utils.closeQuietly(input);
      Utils.closeQuietly(output);
    }
  }

  /**
   * Menghapus semua file di dalam folder secara rekursif.
   * Folder itu sendiri dan subfoldernya tidak dihapus.
   * @param folder File atau folder yang akan dibersihkan
   */
  public static void deleteRecursively(File folder) {
    if (folder.exists()) {
      if (folder.isDirectory()) {
        File[] innerFiles = folder.listFiles();  // Ambil semua file dan subfolder dalam folder
        if (innerFiles != null) {
          for (File child : innerFiles) {
            // Recursion reaches every level, but only regular files are deleted, and individual
            // delete failures are ignored.
            deleteRecursively(child);
          }
        }
      } else {
        folder.delete();
      }
    }
  }

  /**
   * Mengembalikan stack trace dari exception sebagai string.
   * @param th Exception yang dicetak stack trace-nya
   */
  public static String stackTraceToString(Exception th) {
    StringWriter stringWriter = new StringWriter();
    th.printStackTrace(new PrintWriter(stringWriter));
    return stringWriter.toString();
  }

  /**
   * Method untuk menutup Closeable dengan aman tanpa melempar exception.
   *
   * @param closeable Objek Closeable yang ingin ditutup (misalnya FileInputStream, FileOutputStream)
   */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignore) {
    }
  }

  /**
   * Mendapatkan path perpustakaan (library) dari aplikasi.
   * @return Path perpustakaan native dari aplikasi
   */
  public static String getLibraryPath() {
    return App.sActivity.getApplicationInfo().nativeLibraryDir;
  }

  /**
   * Memuat perpustakaan (library) baru dengan menggunakan DexClassLoader.
   * Direktori optimasi berada di "code_cache".
   * @param libraryPath Path perpustakaan yang akan dimuat
   * @param libraryName Nama perpustakaan yang akan dimuat
   * @return DexClassLoader yang digunakan untuk memuat perpustakaan
   */
  public static DexClassLoader loadJavaLibrary(String libraryPath, String libraryName) {
    final String codeCache = "code_cache";
    File dir = App.sActivity.getFilesDir();
    dir = dir.getParentFile();
    dir = new File(dir, codeCache);
    if (!dir.exists()) { dir.mkdirs(); }
    // The dex file path is libraryPath + libraryName, so libraryPath must end with a separator.
    // Optimised output goes to code_cache beside the files directory. The parent is the system
    // class loader, not the app's loader.
    return new DexClassLoader(
        libraryPath + libraryName,
        dir.getAbsolutePath(),
        libraryPath,
        ClassLoader.getSystemClassLoader());
  }

  /**
   * Membersihkan file yang disimpan dalam direktori "code_cache".
   */
  public static void clearJavaCache() {
    File dir = App.sActivity.getFilesDir();
    dir = dir.getParentFile();
    // Only files inside code_cache are deleted. The directory tree itself stays, as
    // deleteRecursively never removes directories.
    deleteRecursively(new File(dir, "code_cache"));
  }

  /**
   * Menyalin native library untuk ABI utama dari APK split_config ke direktori tujuan.
   * @param filename Nama file library
   * @param destination_dir Direktori tujuan
   * @return true jika library berhasil disalin
   */
  public static boolean copyNativeLibFromApk(String filename, String destination_dir) {
    // Menormalkan pemisah path direktori tujuan
    destination_dir = destination_dir.replace('\\', '/').replaceAll("//", "/");

    String path = App.sActivity.getApplicationInfo().sourceDir;
    File fullPath = new File(path);
    File dir = fullPath.getParentFile();

    boolean result = false;
    ZipInputStream zip = null;

    try {
      // The library is read from the split APK for the primary ABI, which sits next to the base
      // APK. Dashes in the ABI name become underscores. For example, arm64-v8a maps to
      // split_config.arm64_v8a.apk.
      String splitApkName = "split_config." + Build.SUPPORTED_ABIS[0].replace('-', '_') + ".apk";

      File splitApk = new File(dir, splitApkName);
      zip = new ZipInputStream(new FileInputStream(splitApk));
      // The entry name keeps the ABI with its dash, for example lib/arm64-v8a/libfoo.so.
      String item = "lib/" + Build.SUPPORTED_ABIS[0] + "/" + filename;

      ZipEntry entry = null;
      while ((entry = zip.getNextEntry()) != null) {
        // Iterasi melalui setiap entri dalam file APK.
        if (entry.isDirectory()) {
          continue;
        }

        if (item.equals(entry.getName())) {
          // Menyalin data dari entri ke file tujuan
          try (OutputStream output = new FileOutputStream(destination_dir + filename)) {
            // copyStream closes its input as well, which closes the zip stream here. The loop then
            // breaks right away, so no further entries are read. The later closeQuietly call is
            // then a second close.
            copyStream(zip, output);
            result = true;
          } catch (Exception e) {
            e.printStackTrace();
          }

          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Menutup sumber daya yang digunakan.
      closeQuietly(zip);
    }

    return result;
  }

  public static String getAppNameFromPkgName() {
    PackageManager packageManager;
    try {
      packageManager = App.sActivity.getPackageManager();
      ApplicationInfo ai = packageManager.getApplicationInfo(App.sActivity.getPackageName(), PackageManager.GET_META_DATA);
      return (String) packageManager.getApplicationLabel(ai);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Membuat URI untuk path file yang diberikan melalui ExFileProvider.
   * @param filePath path file yang akan diwakili oleh URI
   * @return URI yang baru dibuat
   */
  public static Uri createUri(String filePath) {
    Uri myUri = ExFileProvider.resolveUri(App.sActivity, filePath);
    return myUri;
  }

  /**
   * Mendapatkan tipe MIME dari URI atau path file.
   * @param path URI atau path file
   * @return Tipe MIME atau null jika tidak diketahui
   */
  public static String getMimeType(String path) {
    Uri uri = Uri.parse(path);
    String type;
    if ("content".equals(uri.getScheme())) {
      type = App.sActivity.getContentResolver().getType(uri);
    } else {
      String extension = MimeTypeMap.getFileExtensionFromUrl(path);
      // The extension comes from a URL-style parse and is lowercased, because MimeTypeMap lookups
      // are case-sensitive. An unknown extension gives null.
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
    return type;
  }

  /**
   * Membandingkan ukuran layar perangkat dengan dua kali jumlah prosesor.
   * @return true jika perangkat dianggap lambat
   */
  public static boolean isDeviceSlow() {
    int cores = Runtime.getRuntime().availableProcessors();
    // This compares the screenLayout size class (1 to 4) with twice the core count. For example, a
    // LARGE layout (3) is at least 2 only when cores <= 1, so any multi-core device returns false.
    return (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= cores * 2;
  }

  /**
   * Menghitung penggunaan CPU aplikasi.
   * Metode ini menghitung persentase penggunaan CPU oleh aplikasi.
   *
   * @return Persentase penggunaan CPU aplikasi, atau 0 jika terjadi kesalahan.
   */
  public static float appCpuTotalUsage() {
    float cpuUsage = 0;
    try {
      // Mengambil PID (Process ID) aplikasi.
      int pid = android.os.Process.myPid();
      // Perintah shell untuk mendapatkan informasi CPU aplikasi
      String command = "ps -p " + pid + " -o %cpu";
      // This reads the ps output. The second line must hold just the %cpu number, and anything
      // else leaves the result at 0.
      Process process = Runtime.getRuntime().exec(command);
      InputStream inputStream = process.getInputStream();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      Utils.copyStream(inputStream, outputStream);

      byte[] data = outputStream.toByteArray();
      String str = new String(data);
      if (!str.isEmpty()) {
        // Memisahkan output perintah shell menjadi baris-baris
        String[] lines = str.split("\n");
        if (lines.length >= 2) {
          // Mendapatkan penggunaan CPU dari baris yang sesuai.
          cpuUsage = Float.parseFloat(lines[1]);
        }
      }
    } catch (Exception ignored) {
    }
    return cpuUsage;
  }

  /**
   * Memuat bitmap dari URI dan memutarnya sesuai orientasi gambar
   * (dari kolom orientation MediaStore atau tag EXIF).
   * @param srcUri URI gambar
   * @return Bitmap yang sudah diputar atau null jika gagal
   */
  public static Bitmap loadBitmapWithRotation(String srcUri) {
    Bitmap outBmp = null;
    InputStream inputStream = null;
    try {
      Uri uri = Uri.parse(srcUri);
      ContentResolver contentResolver = App.sActivity.getContentResolver();
      int orientation = 0;
      Cursor cur = null;
      try {
        cur = contentResolver.query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
      } catch (Exception ignore) {
      }
      if (cur != null) {
        if (cur.moveToFirst()) {
          orientation = cur.getInt(0);
        }
        cur.close();
      } else {
        // This path is used only when the query returned no cursor. Its stream is closed before
        // the image is reopened, because the EXIF parse consumes the stream.
        inputStream = contentResolver.openInputStream(uri);
        ExifParser parser = new ExifParser(inputStream);
        ExifTag tag = parser.findTag("Orientation");
        if (tag != null) {
          try {
            orientation = tag.getIntValue(parser.byteOrder);
          } catch (NumberFormatException ignore) {
          }
        }
        inputStream.close();
        // Mengubah nilai orientasi EXIF menjadi sudut rotasi
        orientation = (orientation == 8) ? 270 : (orientation == 3) ? 180 : (orientation == 6) ? 90 : 0;
      }
      // The image is opened a second time for decoding, since the first stream was read by the
      // EXIF parser. The finally block closes this second stream.
      inputStream = contentResolver.openInputStream(uri);
      outBmp = BitmapFactory.decodeStream(inputStream);
      if (orientation != 0) {
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        // With filter false, the rotated copy uses nearest sampling. For multiples of 90 degrees
        // this keeps the pixels exact.
        outBmp = Bitmap.createBitmap(outBmp, 0, 0, outBmp.getWidth(), outBmp.getHeight(), matrix, false);
      }
    } catch (Exception ignore) {
      outBmp = null;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignore) {
        }
      }
    }
    return outBmp;
  }

  /**
   * Memilih gambar splash dari folder asset "logo" yang paling cocok dengan ukuran layar.
   * Nama file berformat logo_<lebar>x<tinggi>.png.
   */
  public static String chooseSplash(double displayWidth, double displayHeight) {

    String choosen = null;
    String logoPath = "logo";
    String[] files = Utils.getAssetList(logoPath);
    if (files.length > 0) {
      int[] widths = new int[files.length];
      int[] heights = new int[files.length];
      for (int i = 0; i < files.length; i++) {
        String file = files[i];
        if (file.startsWith("logo_") && file.endsWith(".png")) {
          // The characters between "logo_" and ".png" are split on 'x'. For example,
          // "logo_1080x1920.png" gives 1080 and 1920. Files that do not match, or that fail to
          // parse, keep width 0 and are skipped below.
          String[] dimensions = file.substring(5, file.length() - 4).split("x"); // Memisahkan nama file dengan "x" untuk mendapatkan lebar dan tinggi gambar
          try {
            widths[i] = Integer.parseInt(dimensions[0]); // Mengonversi lebar gambar dari string ke integer
            heights[i] = Integer.parseInt(dimensions[1]); // Mengonversi tinggi gambar dari string ke integer
          } catch (NumberFormatException | ArrayIndexOutOfBoundsException exception) {
            widths[i] = 0; // Mengatur lebar gambar ke nilai default 0 jika terjadi kesalahan
            heights[i] = 0; // Mengatur tinggi gambar ke nilai default 0 jika terjadi kesalahan
          }
        }
      }

      int selectedIndex = -1;
      // The first valid candidate is always taken, because of the selectedIndex == -1 check, so
      // this starting value only matters as a placeholder.
      double selectedScore = displayWidth; // Skor awal untuk gambar yang menunjukkan seberapa cocok dengan layar

      // Loop melalui setiap gambar untuk memilih gambar terbaik
      for (int index = 0; index < files.length; index++) {
        if (widths[index] > 0 && heights[index] > 0) {
          // The larger ratio scales the image to cover the whole screen. For example, a 1080x1920
          // screen and a 720x1280 image give a scale of 1.5.
          double scale = Math.max(displayWidth / widths[index], displayHeight / heights[index]); // Skala gambar agar sesuai dengan layar
          // The overflow beyond the screen is measured. Horizontal overflow is halved because it
          // is cropped from both sides, while vertical overflow is counted in full.
          double score = Math.max((widths[index] * scale - displayWidth) / 2, (heights[index] * scale - displayHeight)); // Hitung skor kecocokan gambar dengan layar
          // The score is penalised in proportion to how far the image must be resized, so
          // near-native sizes win. A scale of 1.5 multiplies the score by 1.5.
          score *= 1 + Math.abs(scale - 1); // Kalikan skor dengan faktor penskalaan

          // Pilih gambar dengan skor terendah atau jika masih belum dipilih
          if (selectedIndex == -1 || score < selectedScore) {
            selectedIndex = index;
            selectedScore = score;
          }
        }
      }
      if (selectedIndex >= 0) choosen = logoPath + "/" + files[selectedIndex]; // Path gambar yang dipilih
    }
    return choosen; // Mengembalikan path gambar yang dipilih
  }

  /**
   * Mengompresi bitmap ke stream dalam format JPEG atau PNG.
   * Pada Android O sampai P digunakan kualitas 95, selain itu 100.
   */
  public static boolean compressBitmap(Bitmap bitmap, boolean jpeg, OutputStream outputStream) {
    final Bitmap.CompressFormat format = jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    final int sdk_int = Build.VERSION.SDK_INT;
    // Quality is 95 on API 26 to 28 and 100 elsewhere. PNG output ignores the quality value.
    final int quality = (sdk_int >= Build.VERSION_CODES.O && sdk_int <= Build.VERSION_CODES.P) ? 95 : 100;
    return bitmap.compress(format, quality, outputStream);
  }

  /**
   * Menggabungkan dua bitmap secara vertikal; bitmap kedua diletakkan di bawah bitmap pertama
   * dan diskalakan ke lebar bitmap pertama.
   */
  public static Bitmap concatBitmap(Bitmap bitmapLogo, Bitmap bitmapHeader) {
    int w = bitmapLogo.getWidth();
    int h = bitmapLogo.getHeight();
    int headerHeight = bitmapHeader.getHeight();
    int totalHeight = h + headerHeight;
    // The result uses the logo's config, and its height is the sum of both bitmap heights.
    Bitmap bitmap = Bitmap.createBitmap(w, totalHeight, bitmapLogo.getConfig()); // Membuat bitmap baru dengan lebar dan tinggi total
    Canvas canvas = new Canvas(bitmap); // Membuat canvas untuk menggabungkan gambar
    canvas.drawBitmap(bitmapLogo, new Matrix(), null); // Menggambar bitmapLogo pada canvas
    // A null source rectangle draws the whole header, stretched into a rectangle as wide as the
    // logo and as tall as the header. The header's own width is ignored.
    canvas.drawBitmap(bitmapHeader, null, // Menskalakan bitmapHeader sebelum digambar pada canvas
        new Rect(0, h, bitmapLogo.getWidth(), h + bitmapHeader.getHeight()), null);

    return bitmap;
  }

  /**
   * Membuat intent dengan aksi, data, paket, kelas, kategori, tipe, ekstra, selector, dan clip data yang diberikan.
   */
  public static Intent createIntent(String action, String data, String packageName,
      String className, String[] categories, String type, Bundle extras, Intent selector,
      ClipData clipData) {
    Intent intent = new Intent();
    // action, packageName and className must be non-null, because isEmpty is called on them. An
    // empty string means "not set".
    if (!action.isEmpty())
      intent.setAction(action);
    if (!packageName.isEmpty()) {
      // An empty class name targets only the package. Otherwise the intent is explicit to that
      // component.
      if (className.isEmpty())
        intent.setPackage(packageName);
      else
        intent.setClassName(packageName, className);
    }
    if (categories != null)
      for (String category : categories)
        intent.addCategory(category);

    boolean hasClipData = clipData != null;

    boolean hasType = type != null && !type.isEmpty();
    boolean hasData = data != null && !data.isEmpty();
    // setDataAndType is used when both are given, because calling setType alone clears the data
    // and setData alone clears the type.
    if (hasType && hasData) {
      // The data path goes through ExFileProvider rather than Uri.parse, so a file path can become
      // a shareable URI.
      intent.setDataAndType(ExFileProvider.resolveUri(App.sActivity, data), type);
    } else if (hasType) {
      intent.setType(type);
    } else if (hasData) {
      intent.setData(ExFileProvider.resolveUri(App.sActivity, data));
    }
    if (hasClipData) {
      intent.setClipData(clipData);
    }
    if (selector != null) {
      intent.setSelector(selector);
    }
    if (extras != null && extras.size() > 0) {
      intent.putExtras(extras);
    }

    return intent;
  }

  /**
   * Mengubah array string URI menjadi array Uri.
   * @param uris Array string URI
   */
  public static Uri[] createUriArray(String[] uris) {
    Uri[] parcelables = null;
    if (uris != null) {
      parcelables = new Uri[uris.length];
      for (int i = 0; i < uris.length; i++)
        parcelables[i] = Uri.parse(uris[i]);
    }
    return parcelables;
  }

  /**
   * Mengubah array path menjadi ArrayList Uri melalui ExFileProvider.
   * @param uris Array path file
   */
  public static ArrayList<Uri> createUriArrayList(String[] uris) {
    ArrayList<Uri> parcelables = null;
    if (uris != null) {
      parcelables = new ArrayList<Uri>(uris.length);
      for (String s : uris)
        parcelables.add(ExFileProvider.resolveUri(App.sActivity, s));
    }
    return parcelables;
  }

  /**
   * Mengubah array string menjadi ArrayList.
   * @param strings Array string
   */
  public static ArrayList<String> createStringArrayList(String[] strings) {
    return strings != null ? new ArrayList<String>(Arrays.asList(strings)) : null;
  }

  /**
   * Mengubah array Parcelable menjadi ArrayList.
   */
  public static ArrayList<Parcelable> createParcelableArrayList(Parcelable[] parcelables) {
    return parcelables != null ? new ArrayList<Parcelable>(Arrays.asList(parcelables)) : null;
  }

  /**
   * Membuat objek Location dengan provider pasif dan data yang diberikan.
   */
  public static Location createLocation(long time, double latitude, double longitude,
      double altitude, float bearing, float speed, float accuracy) {
    // The passive provider is only a label. No location updates are requested here.
    Location location = new Location(LocationManager.PASSIVE_PROVIDER);
    location.setTime(time);
    location.setLongitude(longitude);
    location.setLatitude(latitude);
    location.setAltitude(altitude);
    location.setBearing(bearing);
    location.setSpeed(speed);
    location.setAccuracy(accuracy);
    return location;
  }

  /**
   * Membuat objek Address dengan locale default dan data alamat yang diberikan.
   */
  public static Address createAddressData(String city, String admin, String zip, String country_name, String street, String housenumber) {
    Address selectedAddr = new Address(Locale.getDefault());
    selectedAddr.setLocality(city);
    selectedAddr.setAdminArea(admin);
    selectedAddr.setPostalCode(zip);
    selectedAddr.setCountryName(country_name);
    selectedAddr.setThoroughfare(street);
    selectedAddr.setSubThoroughfare(housenumber);
    return selectedAddr;
  }

  /**
   * Meminta MediaScanner untuk memindai file pada path yang diberikan.
   * @param path Path file
   */
  public static void scanContent(String path) {
    MediaScannerConnection.scanFile(App.sActivity, new String[]{path}, null, null);
  }

  /**
   * Mengecek apakah aplikasi memiliki izin MANAGE_EXTERNAL_STORAGE.
   * Metode ini memeriksa apakah aplikasi memiliki izin MANAGE_EXTERNAL_STORAGE.
   * Izin ini diperlukan untuk memiliki akses ke penyimpanan eksternal.
   */
  public static boolean isExternalStorageManager() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Below API 30 this permission does not exist, so true is returned.
      return Environment.isExternalStorageManager();
    }

    return true;
  }

  /**
   * Membuka pengaturan izin akses semua file untuk aplikasi ini.
   * Jika gagal, membuka daftar pengaturan akses semua file.
   */
  public static void askForManageExternalStoragePermission() {

    Context context = App.sActivity;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && context != null) {

      try {
        Uri uri = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
        // The package-specific settings screen is tried first. If it cannot be started, the
        // general all-files access list is opened.
        context.startActivity(intent);
      } catch (Exception e) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        context.startActivity(intent);
      }
    }
  }
}
