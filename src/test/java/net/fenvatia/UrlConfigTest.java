/*
 * Checks that UrlConfig builds its base URLs from the stored mode and domain: the mode picks the
 * host prefixes and is saved to Prefs, a custom domain switches the scheme to http, and the
 * default domain, matched without regard to case, keeps https. Every test starts from empty Prefs.
 */
package net.fenvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AppConfig;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.Prefs;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {
  private UrlConfig urls;

  @Before
  public void setUp() {
    // Each test has a new application with empty Prefs; the UrlConfig singleton outlives it.
    Utils.init(RuntimeEnvironment.getApplication());
    urls = UrlConfig.getInstance();
    // Rereads the fresh, empty Prefs so that a domain stored by an earlier test does not carry
    // over into this one.
    urls.updateScheme();
  }

  @Test
  public void modeSelectsThePrefixesAndIsStored() {
    assertUrls("https", "yxh20", "u", "game", "click", AppConfig.host);

    urls.setMode(UrlConfig.Mode.a);
    assertEquals("a", Prefs.getInstance().getUrlMode());
    assertTrue(urls.isAlphaMode());
    assertFalse(urls.isCharlieMode());
    assertUrls("https", "aaapi", "aau", "aagame", "aaclick", AppConfig.host);

    urls.setMode(UrlConfig.Mode.c);
    assertEquals("c", Prefs.getInstance().getUrlMode());
    assertFalse(urls.isAlphaMode());
    assertTrue(urls.isCharlieMode());
    assertUrls("https", "ccapi", "ccu", "ccgame", "ccclick", AppConfig.host);

    urls.setMode(null);
    // Clearing the mode stores an empty string rather than keeping the last mode.
    assertEquals("", Prefs.getInstance().getUrlMode());
    assertFalse(urls.isAlphaMode());
    assertFalse(urls.isCharlieMode());
    assertUrls("https", "yxh20", "u", "game", "click", AppConfig.host);
  }

  @Test
  public void customDomainIsUsedOverHttpAndStays() {
    Prefs.getInstance().setDomain("my.test");
    urls.updateScheme();
    assertFalse(urls.isDefaultDomain());
    assertUrls("http", "yxh20", "u", "game", "click", "my.test");

    // A second updateScheme with the same stored domain must leave the bases unchanged.
    urls.updateScheme();
    assertUrls("http", "yxh20", "u", "game", "click", "my.test");
  }

  @Test
  public void defaultDomainInAnyCaseKeepsHttps() {
    Prefs.getInstance().setDomain("my.test");
    urls.updateScheme();
    // Differs from AppConfig.host only in case, so it counts as the default domain, and the bases
    // then use the lower-case form.
    Prefs.getInstance().setDomain("MainHost.Example");
    urls.updateScheme();
    assertTrue(urls.isDefaultDomain());
    assertUrls("https", "yxh20", "u", "game", "click", "mainhost.example");
  }

  @Test
  public void prefsAnswerTheBuildConstantsDomainBeforeAnyIsStored() {
    // Pins the build constant that the lower-case expectation in the previous test depends on.
    assertEquals("mainhost.example", AppConfig.host);
    assertEquals("mainhost.example", Prefs.getInstance().getDomain());
    assertTrue(urls.isDefaultDomain());
  }

  /**
   * The game and click hosts do not follow the stored domain, and the click URL stays https
   * whatever the scheme; the portal always uses the yxh20 prefix and the image base uses the image
   * prefix.
   */
  private void assertUrls(String scheme, String api, String user, String game, String click,
      String domain) {
    assertEquals(scheme + "://" + api + "." + domain + "/", urls.getApiBase());
    assertEquals(scheme + "://" + user + "." + domain + "/", urls.getUserBase());
    assertEquals(scheme + "://" + game + ".gamehost.example/", urls.getGameBase());
    assertEquals(scheme + "://yxh20." + domain + "/", urls.getPortalBase());
    assertEquals(scheme + "://image." + domain + "/", urls.getImageBase());
    assertEquals("https://" + click + ".clickhost.example/", urls.getClickUrl());
  }
}
