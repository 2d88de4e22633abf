/*
 * Holds build-time constants as static finals, so they are inlined where used. Within this
 * document only host is read: UrlConfig starts its domain from it and compares the stored domain
 * with it to choose between https and http.
 */
package app.config;

public final class AppConfig {
  public static final String host = "mainhost.example";
  public static final boolean debug = false;
  public static final String packageName = "com.example.gamebox";
  public static final String flavor = "shadow";
  public static final String appName = "yxh20";
  public static final String versionName = "6.2.4190";
  public static final int versionCode = 4190;
  public static final String channelName = "yxh20";
  public static final String brand = "partner";
  public static final String backupHost = "backuphost.example";
  public static final String extPackageName = "com.example.gamebox.ext";
  public static final String testPackageName = "com.example.foza.test3";
  public static final String code = "92msd";
  public static final boolean enabled = true;
  public static final String appId = "com.example.gamebox";
  public static final String signature = "0C7EF1C64A8197E04A8FEC3586069256";
}
