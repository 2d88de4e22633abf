/*
 * Shows both features in one Robolectric run: it prints UrlConfig's URL bases under each mode and
 * after a stored custom domain, then obtains a projection, records three simulated seconds with
 * ScreenRecorder and prints the recorded file's path. Nothing is asserted, and all output goes to
 * standard out.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import java.time.Duration;
import java.util.List;

import net.fenvatia.UrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prefs.Prefs;
import recorder.ScreenRecorder;

/**
 * Not part of the test suite: run by the README's example command. It does a caller's part, and
 * the system's part (storage permission, screen-capture consent) that Robolectric cannot.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
  @Test
  public void run() {
    Application app = RuntimeEnvironment.getApplication();
    // Must come before any Prefs or UrlConfig call, since Prefs reaches its SharedPreferences
    // through Utils.getApp().
    Utils.init(app);

    UrlConfig urls = UrlConfig.getInstance();
    printUrls("default mode", urls);
    urls.setMode(UrlConfig.Mode.a);
    printUrls("mode a", urls);
    urls.setMode(UrlConfig.Mode.c);
    printUrls("mode c", urls);
    // A null mode is stored as an empty string, which the tests expect to give back the default
    // prefixes.
    urls.setMode(null);
    Prefs.getInstance().setDomain("my.test");
    // The stored domain is only picked up by updateScheme, so it is called after setDomain; a
    // custom domain also switches the bases to http.
    urls.updateScheme();
    printUrls("domain " + Prefs.getInstance().getDomain(), urls);

    MediaProjection projection = grantStorageAndScreenCapture(app);
    ScreenRecorder recorder = ScreenRecorder.getInstance();
    // Portrait with sides 721 by 1281; the recorder makes them even, giving 720 by 1280 as the
    // portrait test expects.
    recorder.configure(false, 721, 1281, 2, 0);
    recorder.setCallback(new ScreenRecorder.Callback() {
      @Override
      public void onStart() {
        System.out.println("onStart");
      }

      @Override
      public void onProgress(long second) {
        System.out.println("onProgress " + second);
      }

      @Override
      public void onError(Throwable e) {
        System.out.println("onError " + e);
      }
    });
    recorder.setProjection(projection);
    recorder.start();
    // Advances the main looper's simulated clock by three seconds so the once-a-second onProgress
    // calls run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    recorder.stop();
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    // The last broadcast is the media-scan intent sent on stop, and its data is the file URI of
    // the recording.
    System.out.println("recorded: " + broadcasts.get(broadcasts.size() - 1).getData().getPath());
  }

  /**
   * The system's part: the user grants storage and agrees to screen capture. The callback is
   * registered before the projection is used, as Android 14 and later require.
   */
  public static MediaProjection grantStorageAndScreenCapture(Application app) {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Bundle consent = new Bundle();
    // getMediaProjection takes RESULT_OK and a result intent holding a binder under this extra.
    consent.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
    MediaProjection projection = app.getSystemService(MediaProjectionManager.class)
        .getMediaProjection(Activity.RESULT_OK, new Intent().putExtras(consent));
    projection.registerCallback(new MediaProjection.Callback() {}, new Handler(Looper.getMainLooper()));
    return projection;
  }

  private static void printUrls(String title, UrlConfig urls) {
    System.out.println(title + ": api " + urls.getApiBase() + ", user " + urls.getUserBase()
        + ", game " + urls.getGameBase() + ", portal " + urls.getPortalBase()
        + ", image " + urls.getImageBase() + ", click " + urls.getClickUrl());
  }
}
