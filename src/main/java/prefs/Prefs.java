package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.blankj.utilcode.util.Utils;

import app.config.AppConfig;

/**
 * The app's settings, kept in its SharedPreferences. They are looked up on each call, so the
 * instance works as soon as it is created.
 */
public class Prefs {
    private static final String KEY_URL_MODE = "url_mode";
    private static final String KEY_DOMAIN = "domain";
    private static final Prefs instance = new Prefs();
    public static Prefs getInstance() {
        return instance;
    }
    private SharedPreferences preferences() {
        return Utils.getApp().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
    public String getUrlMode() {
        return preferences().getString(KEY_URL_MODE, "");
    }
    public void setUrlMode(String mode) {
        preferences().edit().putString(KEY_URL_MODE, mode).apply();
    }
    /**
     * Before any domain is stored this is the default domain.
     */
    public String getDomain() {
        return preferences().getString(KEY_DOMAIN, AppConfig.host);
    }
    public void setDomain(String domain) {
        preferences().edit().putString(KEY_DOMAIN, domain).apply();
    }
}
