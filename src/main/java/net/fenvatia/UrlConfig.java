/*
 * Builds the base URLs the app uses from a URL mode and a domain kept in Prefs. A single shared
 * instance is made at class load, and its constructor computes all URLs once. setMode and
 * updateScheme change the stored state and then rebuild, so the getters reflect Prefs changes only
 * when they are made through those two methods.
 */
package net.fenvatia;

import app.config.AppConfig;
import prefs.Prefs;

public class UrlConfig {
    public enum Mode {
        a,
        c;
    }
    /**
     * Field initializers run before the constructor body, so scheme, domain and legacyDomain are
     * already set when rebuildUrls runs here.
     */
    static UrlConfig instance = new UrlConfig();
    public static UrlConfig getInstance(){
        return instance;
    }
    public UrlConfig(){
        rebuildUrls();
    }
    private String legacyDomain = "gamehost.example";
    private String legacyHost = "clickhost.example";
    private String scheme = "https";

    private String domain = AppConfig.host;
    private String apiBase;
    private String portalBase;
    private String imageBase;
    private String userBase;
    private String clickUrl;
    private String gameBase;

    public boolean isAlphaMode() {
        String mode = Prefs.getInstance().getUrlMode();
        return Mode.a.name().equalsIgnoreCase(mode);
    }
    public String getApiBase() {
        return apiBase;
    }
    public String getPortalBase() {
        return portalBase;
    }
    public String getImageBase() {
        return imageBase;
    }
    public String getUserBase() {
        return userBase;
    }
    public String getClickUrl() {
        return clickUrl;
    }

    public String getGameBase() {
        if (gameBase == null) {
            return "";
        }
        return gameBase;
    }
    public boolean isDefaultDomain() {
        return Prefs.getInstance().getDomain().equalsIgnoreCase(AppConfig.host);
    }

    public boolean isCharlieMode() {
        String mode = Prefs.getInstance().getUrlMode();
        return Mode.c.name().equalsIgnoreCase(mode);
    }
    public final void rebuildUrls() {
        String mode = Prefs.getInstance().getUrlMode();
        String api;
        String user;
        String game;
        String click;
        if (Mode.a.name().equalsIgnoreCase(mode)) {
            api = "aaapi";
            user = "aau";
            game = "aagame";
            click = "aaclick";
        } else if (Mode.c.name().equalsIgnoreCase(mode)) {
            api = "ccapi";
            user = "ccu";
            game = "ccgame";
            click = "ccclick";
        } else {
            api = "yxh20";
            user = "u";
            game = "game";
            click = "click";
        }
        apiBase = scheme + "://" + api + "." + domain + "/";
        userBase = scheme + "://" + user + "." + domain + "/";
        gameBase = scheme + "://" + game + "." + this.legacyDomain + "/";
        portalBase = scheme + "://yxh20." + domain + "/";
        imageBase = scheme + "://image." + domain + "/";
        clickUrl = "https://" + click + "." + this.legacyHost + "/";
    }

    public void setMode(Mode mode) {
        // A null mode is stored as empty, which rebuildUrls treats as the default prefixes.
        Prefs.getInstance().setUrlMode(mode == null ? "" : mode.name());
        rebuildUrls();
    }

    public void updateScheme() {
        // Any stored domain other than AppConfig.host, compared ignoring case, switches to plain
        // http on that domain.
        if (isDefaultDomain()) {
            scheme = "https";
            domain = AppConfig.host;
        } else {
            scheme = "http";
            domain = Prefs.getInstance().getDomain();
        }
        rebuildUrls();
    }
}
